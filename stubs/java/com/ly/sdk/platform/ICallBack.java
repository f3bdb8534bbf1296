// Stand-in for the LY super-SDK's ICallBack: one JSON result string.
package com.ly.sdk.platform;

public interface ICallBack {
    void onResult(String result);
}
