/*
 * Callbacks a login channel uses to report the outcome of init, login, logout, token refresh,
 * channel switch and user-info requests, each as a code and a message.
 */
package com.mirotro.sdk.android.MirotroUserV2.Channel;

/**
 * What a login channel reports back; tag is the channel name.
 */
public interface MirotroLoginListener {
    void initCallback(String tag, int code, String msg);

    void loginCallback(String tag, int code, String msg);

    void logoutCallback(String tag, int code, String msg);

    void refreshTokenCallback(String tag, int code, String msg);

    void switchChannelCallback(String tag, int code, String msg);

    void getUserInfoCallback(String tag, int code, String msg);
}
