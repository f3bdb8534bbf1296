// Stand-in for the Google sign-in login channel module, which MirotroLoginFactory loads by reflection.
package com.mirotro.sdk.login.google;

import android.app.Activity;
import android.content.Intent;

import com.mirotro.sdk.login.base.MirotroLoginChannelCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroLoginGoogle {
    /** Each lifecycle call this module received, as "onStart" and so on, so a run can show them. */
    public static final List<String> lifecycle = new ArrayList<>();

    private MirotroLoginChannelCallback mCallback;
    private String mClientId = "";
    private String mAccountId;

    public void Init(Activity activity, MirotroLoginChannelCallback callback, String config) {
        mCallback = callback;
        try {
            mClientId = new JSONObject(config).optString("AppKey");
        } catch (JSONException e) {
            mClientId = "";
        }
        if (mClientId.isEmpty()) {
            callback.InitCallback(1, "no client id", "");
        } else {
            callback.InitCallback(0, "success", "");
        }
    }

    public void Login(Activity activity) {
        // The device's signed-in account stays the same for this client until Logout.
        if (mAccountId == null) {
            mAccountId = UUID.nameUUIDFromBytes((mClientId + activity.getPackageName()).getBytes()).toString();
        }
        try {
            JSONObject data = new JSONObject().put("uid", mAccountId).put("token", UUID.randomUUID().toString());
            mCallback.LoginCallback(0, "success", new JSONObject().put("code", 0).put("data", data).toString());
        } catch (JSONException e) {
            mCallback.LoginCallback(1, e.getMessage(), "");
        }
    }

    public void Logout() {
        mAccountId = null;
        mCallback.LogoutCallback(0, "success", "");
    }

    public void GetUserInfo() {
        mCallback.GetUserInfoCallback(mAccountId == null ? 1 : 0, "", mAccountId == null ? "" : mAccountId);
    }

    public void RefreshToken(String token) {
    }

    public void onCreate(Activity activity) { lifecycle.add("onCreate"); }

    public void onStart(Activity activity) { lifecycle.add("onStart"); }

    public void onRestart(Activity activity) { lifecycle.add("onRestart"); }

    public void onResume(Activity activity) { lifecycle.add("onResume"); }

    public void onPause(Activity activity) { lifecycle.add("onPause"); }

    public void onStop(Activity activity) { lifecycle.add("onStop"); }

    public void onDestroy(Activity activity) { lifecycle.add("onDestroy"); }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        lifecycle.add("onActivityResult");
    }

    public void onNewIntent(Intent intent) { lifecycle.add("onNewIntent"); }
}
