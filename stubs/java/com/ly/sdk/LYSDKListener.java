// Stand-in for the LY super-SDK's game listener: the results LYSDK hands to the game.
package com.ly.sdk;

import com.ly.sdk.verify.UToken;

public interface LYSDKListener {
    void onResult(int code, String msg);

    void onLoginResult(UToken token);

    void onLogout();

    void onExit(int code);
}
