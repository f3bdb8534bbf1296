// Stand-in for the LY super-SDK's LYUserAdapter: the base of a channel's user plug-in; it supports nothing until overridden.
package com.ly.sdk;

public class LYUserAdapter {
    public boolean isSupportMethod(String name) {
        return false;
    }

    public void login() {
    }

    public void switchLogin() {
    }

    public void logout() {
    }

    public void exit() {
    }

    public void submitExtraData(UserExtraData data) {
    }

    public int supportGameLimmitType() {
        return 0;
    }

    public void queryRealNameInfo() {
    }

    public String getOAIDParams() {
        return null;
    }
}
