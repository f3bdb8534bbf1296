// Stand-in for the LY super-SDK's LYProxy: the LY server address, a setting (runs and tests point it at the LY server stand-in).
package com.ly.sdk.verify;

public class LYProxy {
    private static String serverUrl;

    public static void setLYServerUrl(String url) {
        serverUrl = url;
    }

    public static String getLYServerUrl() {
        return serverUrl;
    }
}
