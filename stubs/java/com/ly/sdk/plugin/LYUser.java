// Stand-in for the LY super-SDK's LYUser: holds the channel's user plug-in and routes calls the plug-in supports to it.
package com.ly.sdk.plugin;

import android.app.Activity;

import com.ly.sdk.LYSDK;
import com.ly.sdk.LYUserAdapter;
import com.ly.sdk.UserExtraData;

public class LYUser {
    private static final LYUser instance = new LYUser();
    private LYUserAdapter plugin;

    public static LYUser getInstance() {
        return instance;
    }

    public void init(Activity activity, String className) {
        plugin = (LYUserAdapter) LYSDK.newPlugin(className, activity);
    }

    public boolean isSupport(String method) {
        return plugin != null && plugin.isSupportMethod(method);
    }

    public void login() {
        if (isSupport("login")) {
            plugin.login();
        }
    }

    public void switchLogin() {
        if (isSupport("switchLogin")) {
            plugin.switchLogin();
        }
    }

    public void logout() {
        if (isSupport("logout")) {
            plugin.logout();
        }
    }

    public void exit() {
        if (isSupport("exit")) {
            plugin.exit();
        }
    }

    public void submitExtraData(UserExtraData data) {
        if (isSupport("submitExtraData")) {
            plugin.submitExtraData(data);
        }
    }

    public String getOAIDParams() {
        return isSupport("getOAIDParams") ? plugin.getOAIDParams() : "";
    }
}
