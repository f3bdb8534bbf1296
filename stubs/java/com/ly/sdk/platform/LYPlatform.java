// Stand-in for the LY super-SDK's LYPlatform: routes login, logout, role data, exit and pay (after the LY server made the
// order) to the plug-ins; the other services answer from the developer config and record what they were asked.
package com.ly.sdk.platform;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.ly.sdk.LYSDK;
import com.ly.sdk.PayParams;
import com.ly.sdk.SDKParams;
import com.ly.sdk.UserExtraData;
import com.ly.sdk.log.Log;
import com.ly.sdk.plugin.LYPay;
import com.ly.sdk.plugin.LYUser;
import com.ly.sdk.utils.GUtils;
import com.ly.sdk.utils.LYHttpUtils;
import com.ly.sdk.verify.LYProxy;
import com.ly.sdk.verify.UToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LYPlatform {
    private static final LYPlatform instance = new LYPlatform();

    /** What the services were asked, oldest first, e.g. "showWebProtocol 1". */
    public final List<String> asked = new ArrayList<>();

    public static LYPlatform getInstance() {
        return instance;
    }

    private SDKParams config() {
        return LYSDK.getInstance().getSDKParams();
    }

    private void record(String what) {
        Log.i("LYSDK", "LYPlatform " + what);
        asked.add(what);
    }

    public void login(Activity activity) {
        LYUser.getInstance().login();
    }

    public void logout() {
        LYUser.getInstance().logout();
    }

    public void submitExtraData(UserExtraData data) {
        LYUser.getInstance().submitExtraData(data);
    }

    public void exitSDK() {
        LYUser.getInstance().exit();
    }

    public String getOAIDParams() {
        return LYUser.getInstance().getOAIDParams();
    }

    /** Asks the LY server for an order, then hands the pay plug-in the order in extAppData; result 11 when refused. */
    public void pay(Activity activity, final PayParams params) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                LYSDK sdk = LYSDK.getInstance();
                Map<String, String> form = new HashMap<>();
                UToken token = sdk.getUToken();
                if (token != null) {
                    form.put("userID", String.valueOf(token.getUserID()));
                    form.put("accountId", token.getSdkUserID());
                }
                form.put("channelID", String.valueOf(sdk.getCurrChannel()));
                form.put("packageName", sdk.getPackageName());
                form.put("deviceID", GUtils.getDeviceID(sdk.getContext()));
                form.put("productID", params.getProductId());
                form.put("productName", params.getProductName());
                form.put("money", String.valueOf(params.getPrice()));
                form.put("extension", params.getExtension());
                form.put("notifyUrl", params.getPayNotifyUrl());
                return LYHttpUtils.httpPost(LYProxy.getLYServerUrl() + "/pay/getOrderID", form);
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optInt("state") != 1) {
                        LYSDK.getInstance().onResult(11, "order refused: " + json.optString("message"));
                        return;
                    }
                    params.setExtAppData(json.getString("data"));
                } catch (Exception e) {
                    Log.e("LYSDK", "bad order answer " + result, e);
                    LYSDK.getInstance().onResult(11, "order failed");
                    return;
                }
                LYPay.getInstance().pay(params);
            }
        }.execute();
    }

    public String getChannelSortId() {
        return config().getString("LY_CHANNEL_SORTID");
    }

    public String getAdId() {
        return config().getString("LY_ADID");
    }

    /** The developer config plus the device's android_id. */
    public Map<String, Object> getPublicData(Activity activity) {
        Map<String, Object> data = new HashMap<>();
        for (String key : new String[]{"LY_APPID", "LY_CHANNEL", "LY_CHANNEL_SORTID", "LY_ADID"}) {
            data.put(key, config().getString(key));
        }
        data.put("android_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        return data;
    }

    public boolean isCanShowServicer() {
        return config().getBoolean("LY_SERVICER");
    }

    public void showServicer(UserExtraData data) {
        record("showServicer " + data.getRoleID());
    }

    public boolean isCanShowAccountCenter() {
        return config().getBoolean("LY_ACCOUNT_CENTER");
    }

    public void showAccountCenter() {
        record("showAccountCenter");
    }

    public void doCustomizeEvent(Activity activity, String eventName, HashMap<String, Object> params) {
        record("doCustomizeEvent " + eventName + " " + params);
    }

    /** No user plug-in offers the phone code here, so the answer is a non-zero status. */
    public void getAuthorizePhoneCode(Activity activity, String ext, String groupId, ICallBack callBack) {
        record("getAuthorizePhoneCode " + ext + " " + groupId);
        callBack.onResult("{\"status\":-1,\"msg\":\"getAuthorizePhoneCode not supported\"}");
    }

    public void showWebProtocol(Activity activity, int type) {
        record("showWebProtocol " + type);
    }

    public boolean isSupportTaptapView() {
        return config().getBoolean("LY_TAPTAP");
    }

    /** Code 0 when the TapTap app is installed on the device, else 1. */
    public void openReviewInTapTap(ICallBack callBack) {
        record("openReviewInTapTap");
        try {
            LYSDK.getInstance().getContext().getPackageManager().getPackageInfo("com.taptap", 0);
            callBack.onResult("{\"code\":0}");
        } catch (PackageManager.NameNotFoundException e) {
            callBack.onResult("{\"code\":1,\"msg\":\"TapTap not installed\"}");
        }
    }
}
