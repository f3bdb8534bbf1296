/*
 * Each outcome comes as a code, a message and a JSON payload, with one method per kind: user info,
 * init, login, logout or an unknown error.
 */
package com.mirotro.sdk.login.base;

/**
 * Handed to a login channel module's Init; the module reports every result through it.
 */
public interface MirotroLoginChannelCallback {
    void GetUserInfoCallback(int code, String message, String json);

    void InitCallback(int code, String message, String json);

    void LoginCallback(int code, String message, String json);

    void LogoutCallback(int code, String message, String json);

    void UnknownError(int code, String message, String json);
}
