// Stand-in for the LY super-SDK's LYPayAdapter: the base of a channel's pay plug-in; it supports nothing until overridden.
package com.ly.sdk;

public class LYPayAdapter {
    public boolean isSupportMethod(String name) {
        return false;
    }

    public void pay(PayParams data) {
    }
}
