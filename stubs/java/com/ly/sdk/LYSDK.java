// Stand-in for the LY super-SDK's LYSDK: the game's start call (init), which creates the user and pay plug-ins named in
// assets/ly_developer_config.properties, and the results the plug-ins hand back to the game's listener.
package com.ly.sdk;

import android.app.Activity;

import com.ly.sdk.log.Log;
import com.ly.sdk.plugin.LYPay;
import com.ly.sdk.plugin.LYUser;
import com.ly.sdk.verify.UToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LYSDK {
    private static final LYSDK instance = new LYSDK();

    private Activity context;
    private LYSDKListener listener;
    private SDKParams params = new SDKParams(new HashMap<String, String>());
    private final List<ActivityCallbackAdapter> activityCallbacks = new ArrayList<>();
    private UToken uToken;
    private long lastUserID;

    public static LYSDK getInstance() {
        return instance;
    }

    /** The game's start call: keeps the activity and listener, reads the config, creates the plug-ins it names. */
    public void init(Activity activity, LYSDKListener listener) {
        this.context = activity;
        this.listener = listener;
        this.uToken = null;
        this.activityCallbacks.clear();
        this.params = new SDKParams(SDKTools.getAssetPropConfig(activity, "ly_developer_config.properties"));
        LYUser.getInstance().init(activity, params.getString("LY_USER_PLUGIN"));
        LYPay.getInstance().init(activity, params.getString("LY_PAY_PLUGIN"));
    }

    /** Creates a plug-in by class name through its (Activity) constructor; null when that fails. */
    public static Object newPlugin(String className, Activity activity) {
        try {
            return Class.forName(className).getConstructor(Activity.class).newInstance(activity);
        } catch (Exception e) {
            Log.e("LYSDK", "cannot create plug-in " + className, e);
            return null;
        }
    }

    public Activity getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return params;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public int getCurrChannel() {
        return params.getInt("LY_CHANNEL");
    }

    public String getAppKey() {
        return params.getString("LY_APPKEY");
    }

    public UToken getUToken() {
        return uToken;
    }

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        activityCallbacks.add(callback);
    }

    /** The game's activity hands on its back press. */
    public void onBackPressed() {
        for (ActivityCallbackAdapter callback : new ArrayList<>(activityCallbacks)) {
            callback.onBackPressed();
        }
    }

    /** The game's activity hands on its destruction. */
    public void onDestroy() {
        for (ActivityCallbackAdapter callback : new ArrayList<>(activityCallbacks)) {
            callback.onDestroy();
        }
    }

    public void onResult(int code, String msg) {
        Log.i("LYSDK", "onResult " + code + " " + msg);
        if (listener != null) {
            listener.onResult(code, msg);
        }
    }

    /** The channel's login data ({"sid":…}) becomes the token of a new LY user. */
    public void onLoginResult(String result) {
        String sid = "";
        try {
            sid = new JSONObject(result).optString("sid");
        } catch (JSONException e) {
            Log.e("LYSDK", "bad login result " + result, e);
        }
        uToken = new UToken(++lastUserID, sid, result);
        if (listener != null) {
            listener.onLoginResult(uToken);
        }
    }

    public void onLogout() {
        uToken = null;
        if (listener != null) {
            listener.onLogout();
        }
    }

    public void onExit(int code) {
        if (listener != null) {
            listener.onExit(code);
        }
    }
}
