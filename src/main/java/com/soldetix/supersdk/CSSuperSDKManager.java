/*
 * Connects the LYSDK framework to UCGameSdk. init registers an event receiver, starts the UC SDK
 * with the game id and current screen orientation, and installs an activity callback adapter with
 * LYSDK. login, logout, exit, pay and submitExtraData forward to UCGameSdk, and most of their
 * results come back later through the receiver, which turns UC event numbers into LYSDK onResult,
 * onLoginResult, onLogout and onExit calls. pay stores the order id in mOrderId. When the user
 * leaves payment, QueryOrderTask uses that id to ask the LY server for the order state off the
 * main thread, and parseResult reports 10 or 11. Events reach LYSDK only after init has registered
 * the receiver.
 */
package com.soldetix.supersdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.ly.sdk.ActivityCallbackAdapter;
import com.ly.sdk.LYSDK;
import com.ly.sdk.PayParams;
import com.ly.sdk.SDKTools;
import com.ly.sdk.UserExtraData;
import com.ly.sdk.utils.GUtils;
import com.ly.sdk.utils.LYHttpUtils;
import com.ly.sdk.verify.LYProxy;
import com.ly.sdk.verify.UToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * UC游戏SDK管理类
 */
public class CSSuperSDKManager {

    /**
     * Created lazily by getInstance; the lock there makes sure only one instance is ever built.
     */
    private static CSSuperSDKManager instance = null;
    /**
     * Activity回调适配器
     */
    private ActivityCallbackAdapter activityAdapter = null;
    /**
     * Holds the cpOrderId from the last pay call whose extAppData parsed. It is read later on a
     * worker thread by queryOrderResult. While it is still "" (no successful pay yet),
     * Long.parseLong fails there and the query returns "".
     */
    private String mOrderId = "";

    public static synchronized CSSuperSDKManager getInstance() {
        if (instance == null) {
            instance = new CSSuperSDKManager();
        }
        Log.i("LYSDK_ALIGAME", "instance = " + (instance.toString()));
        return instance;
    }

    /**
     * The receiver is registered before initSdk so the init result events (1 and 2) have somewhere
     * to arrive. The adapter is installed even if initSdk throws.
     */
    public void init(Activity activity) {
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
        com.ly.sdk.SDKParams param = getSDKParams(activity);
        // The game id comes from ly_developer_config.properties, read through getSDKParams.
        int gameId = param.getInt("CHANNEL_GAMEID");
        try {
            ParamInfo gameParamInfo = new ParamInfo();
            gameParamInfo.setGameId(gameId);
            // Any orientation other than portrait, including an undefined one, is sent to UC as
            // LANDSCAPE.
            if (isScreenOriatationPortrait(activity)) {
                gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
            } else {
                gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
            }
            SDKParams sdkParams = new SDKParams();
            sdkParams.put("gameParams", gameParamInfo);
            // 标记游戏已经申请了权限
            sdkParams.put("game_had_request_permission", true);
            UCGameSdk.defaultSdk().initSdk(activity, sdkParams);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LYSDK", "splashActivityInit err!!!");
        }
        // Most callbacks here only log. Only onBackPressed and onDestroy act on the UC SDK.
        activityAdapter = new ActivityCallbackAdapter() {
            @Override
            public void onStart() {
                Log.i("LYSDK_ALIGAME", "onStart");
            }

            @Override
            public void onRestart() {
                Log.i("LYSDK_ALIGAME", "onRestart");
            }

            @Override
            public void onBackPressed() {
                Log.i("LYSDK_ALIGAME", "onBackPressed");
                try {
                    // The back press is handed to the UC exit flow. Its outcome comes back as
                    // event 15 or 16, which becomes onExit(36) or onExit(37).
                    UCGameSdk.defaultSdk().exit(LYSDK.getInstance().getContext(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStop() {
                Log.i("LYSDK_ALIGAME", "onStop");
            }

            @Override
            public void onCreate() {
                Log.i("LYSDK_ALIGAME", "onCreate");
            }

            @Override
            public void onPause() {
                Log.i("LYSDK_ALIGAME", "onPause");
            }

            @Override
            public void onResume() {
                Log.i("LYSDK_ALIGAME", "onResume");
            }

            @Override
            public void onDestroy() {
                Log.i("LYSDK_ALIGAME", "onDestroy");
                // After this call no UC events reach LYSDK until init registers the receiver
                // again.
                UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                Log.i("LYSDK_ALIGAME", "onActivityResult");
            }

            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
                Log.i("LYSDK_ALIGAME", "onRequestPermissionResult");
            }

            @Override
            public void onNewIntent(Intent newIntent) {
                Log.i("LYSDK_ALIGAME", "onNewIntent");
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                Log.i("LYSDK_ALIGAME", "onConfigurationChanged");
            }

        };
        LYSDK.getInstance().setActivityCallback(activityAdapter);
    }

    public void login() {
        try {
            // The login outcome arrives as event 4 or 5. Code 5 is reported directly only when
            // this call throws.
            UCGameSdk.defaultSdk().login(LYSDK.getInstance().getContext(), null);
        } catch (Exception e) {
            LYSDK.getInstance().onResult(5, "login failed");
        }
    }

    public void submitExtraData(UserExtraData data) {
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("roleId", data.getRoleID());
        sdkParams.put("roleName", data.getRoleName());
        // A null or empty role level is sent as 0. Otherwise it is parsed as a decimal long, for
        // example "35" becomes 35L.
        if (data.getRoleLevel() != null && !data.getRoleLevel().equals(""))
            sdkParams.put("roleLevel", Long.parseLong(data.getRoleLevel()));
        else {
            sdkParams.put("roleLevel", 0);
        }
        // The server id is sent as a string, for example 3 becomes "3".
        sdkParams.put("zoneId", "" + data.getServerID());
        sdkParams.put("zoneName", data.getServerName());
        sdkParams.put("roleCTime", data.getRoleCreateTime());

        // Only the two UC exceptions are caught, and they are just printed; LYSDK gets no result
        // from this method.
        try {
            UCGameSdk.defaultSdk().submitRoleData(LYSDK.getInstance().getContext(), sdkParams);
        } catch (AliNotInitException e) {
            e.printStackTrace();
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    public void pay(PayParams data) {
        UToken token = LYSDK.getInstance().getUToken();
        // Without a token the user sees a "login expired" toast, code 11 is reported, and UC is
        // never called.
        if (token == null) {
            Toast.makeText(LYSDK.getInstance().getContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
            LYSDK.getInstance().onResult(11, "pay fail");
            return;
        }

        String miscJson = data.getExtAppData();

        String callbackInfo = null;
        String payCallUrl = "";
        String amount = null;
        String sign = null;
        String orderId = null;
        String signType = null;

        String accountId = "";
        // When extAppData is null or blank, parsing is skipped. callbackInfo, amount, sign,
        // cpOrderId and signType stay null, notifyUrl and accountId stay "", and they are still
        // sent. mOrderId also keeps the value from the previous pay.
        if (miscJson != null && !"".equals(miscJson.trim())) {
            try {
                JSONObject jsonObj = new JSONObject(miscJson);
                callbackInfo = jsonObj.optString("callbackInfo", "");
                payCallUrl = jsonObj.optString("notifyUrl", "");
                amount = jsonObj.optString("amount", "");
                sign = jsonObj.optString("sign","");
                signType = jsonObj.optString("signType","");
                orderId = jsonObj.optString("cpOrderId", "");
                accountId = jsonObj.optString("accountId", "");
                // A JSON string without cpOrderId sets mOrderId to "". A later order query then
                // fails to parse it and reports 11.
                mOrderId = orderId;
            } catch (Exception e) {
                LYSDK.getInstance().onResult(11, "pay fail");
                return;
            }
        }

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("callbackInfo", callbackInfo);
        paramMap.put("notifyUrl", payCallUrl);
        paramMap.put("amount", amount);
        paramMap.put("cpOrderId", orderId);
        paramMap.put("accountId", accountId);
        paramMap.put("signType", signType);

        SDKParams sdkParams = new SDKParams();
        //添加扩展参数
        Map<String, Object> map = new HashMap<String, Object>();
        //透传参数
        map.putAll(paramMap);
        sdkParams.putAll(map);
        //订单签名
        sdkParams.put("sign", sign);
        System.out.println("sdkParams:" + sdkParams.toString());
        try {
            // Success here only means the request was handed over. The payment result is reported
            // later through the event 8 query, and only exceptions thrown by this call report 11
            // directly.
            UCGameSdk.defaultSdk().pay(LYSDK.getInstance().getContext(), sdkParams);
        } catch (Exception e) {
            e.printStackTrace();
            LYSDK.getInstance().onResult(11, "pay fail");
        }
    }

    SDKEventReceiver receiver = new SDKEventReceiver() {

        @Subscribe(event = 1)
        private void onInitSucc() {
            Log.i("LYSDK_ALIGAME", "onInitSucc >> ");
            LYSDK.getInstance().onResult(1, "init success");
        }

        @Subscribe(event = 2)
        private void onInitFailed(String data) {
            Log.i("LYSDK_ALIGAME", "onInitFailed >> ");
            LYSDK.getInstance().onResult(2, "init failed.");
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            Log.i("LYSDK_ALIGAME", "onLoginSucc = " + sid);
            Map<String, String> map = new HashMap<String, String>();
            map.put("sid", sid);
            // For example, sid "abc" produces {"sid":"abc"}.
            JSONObject loginResult = new JSONObject(map);
            LYSDK.getInstance().onLoginResult(loginResult.toString());
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String desc) {
            Log.i("LYSDK_ALIGAME", "onLoginFailed = " + desc);
            LYSDK.getInstance().onResult(5, "login failed." + desc);
        }

        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            // Order creation only logs. Payment success or failure reaches LYSDK only through the
            // query started by event 8.
            Log.i("LYSDK_ALIGAME", "onCreateOrderSucc = " + orderInfo);
        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            Log.i("LYSDK_ALIGAME", "onPayUserExit = " + orderInfo);
            // A new task is created on each event because an AsyncTask instance can be executed
            // only once.
            QueryOrderTask task = new QueryOrderTask();
            task.execute();
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            Log.i("LYSDK_ALIGAME", "onLogoutSucc = " + "");
            LYSDK.getInstance().onLogout();
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Log.i("LYSDK_ALIGAME", "onLogoutFailed = " + "");
        }

        @Subscribe(event = 15)
        private void onExit(String desc) {
            Log.i("LYSDK_ALIGAME", "onExit = " + desc);
            LYSDK.getInstance().onExit(36);
        }

        @Subscribe(event = 16)
        private void onExitCanceled(String desc) {
            Log.i("LYSDK_ALIGAME", "onExitCanceled = " + desc);
            LYSDK.getInstance().onExit(37);
        }

        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String sid) {
            Log.i("LYSDK_ALIGAME", "onAccountSwitchRequest = " + sid);
            // An account switch request is reported as a logout. No new login is started here.
            LYSDK.getInstance().onLogout();
        }
    };

    public void exit() {
        Log.i("LYSDK_ALIGAME", "call exit ");
        Log.i("LYSDK_ALIGAME", "call" + toString());
        try {
            // The exit outcome arrives as event 15 or 16.
            UCGameSdk.defaultSdk().exit(LYSDK.getInstance().getContext(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null intent. A non-blank data string is replaced by the "data" string
     * extra; otherwise the data string is returned as is, either null or blank.
     */
    private String getPullupInfo(Intent intent) {
        if (intent == null) {
            return null;
        }

        String pullupInfo = intent.getDataString();

        if (pullupInfo != null && !pullupInfo.trim().equals("")) {
            pullupInfo = intent.getStringExtra("data");
        }

        return pullupInfo;
    }

    public void logout() {
        try {
            // The logout outcome arrives as event 13 or 14. Exceptions are only printed.
            UCGameSdk.defaultSdk().logout(LYSDK.getInstance().getContext(), null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断屏幕的方向
     */
    public static boolean isScreenOriatationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Keys are sorted in ascending String order and appended as key=value with no separator. A
     * null value counts as "" and is skipped when nullExcluded is true. Example: {b:"2", a:"1",
     * c:null} gives "a=1b=2" with true and "a=1b=2c=" with false. An empty map gives "".
     */
    public static String generateUrlSortedParamString(Map<String, String> params, boolean nullExcluded) {
        StringBuffer content = new StringBuffer();

        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value;
            if (params.get(key) == null) {
                value = "";
            } else {
                value = params.get(key).toString();
            }

            if (nullExcluded && value.length() == 0) {
                continue;
            }

            content.append(key + '=' + value);
        }

        return content.toString();
    }
    public com.ly.sdk.SDKParams getSDKParams(Context context) {
        // The properties asset is read again on each call; nothing is cached.
        Map<String, String> configs = SDKTools.getAssetPropConfig(context, "ly_developer_config.properties");
        return new com.ly.sdk.SDKParams(configs);
    }

    /**
     * This is an inner class so that queryOrderResult can read the manager's mOrderId.
     * doInBackground runs on a worker thread, and onPostExecute runs on the main thread.
     */
    class QueryOrderTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... voids) {

            return queryOrderResult();
        }

        @Override
        protected void onPostExecute(String s) {
            parseResult(s);
        }
    }

    /**
     * Code 10 is reported only when state is 1, data is non-empty JSON, and its orderState is 2 or
     * 3. Every other path, including a missing state (optInt gives 0) or a parse error, reports
     * 11. Example: {"state":1,"data":{"orderState":3}} gives 10, because optString turns the
     * nested object into text that is parsed again.
     */
    private void parseResult(String resultStr) {
        if (TextUtils.isEmpty(resultStr)) {
            Log.i("LYSDK_ALIGAME", "onCreateOrderSucc = 查询服务器结果为空。 ");
            LYSDK.getInstance().onResult(11, "pay failed");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            int state = jsonObject.optInt("state");
            String msg = jsonObject.optString("message");
            if (state == 1) {
                String data = jsonObject.optString("data");
                if (!TextUtils.isEmpty(data)) {
                    JSONObject orderInfo = new JSONObject(data);
                    int orderState = orderInfo.optInt("orderState");
                    com.ly.sdk.log.Log.i("LYSDK", "query orderState==" + orderState);
                    if (orderState == 2 || orderState == 3) {
                        LYSDK.getInstance().onResult(10, "pay success");
                    } else {
                        LYSDK.getInstance().onResult(11, "pay failed");
                    }
                } else {
                    Log.i("LYSDK_ALIGAME", "onCreateOrderSucc = 查询服务器结果data为空");
                    LYSDK.getInstance().onResult(11, "pay failed");
                }
            } else {
                Log.i("LYSDK_ALIGAME", "onCreateOrderSucc = 查询服务器结果state== " + state + ",msg==" + msg);
                LYSDK.getInstance().onResult(11, "pay failed");
            }
        } catch (Exception e) {
            Log.i("LYSDK_ALIGAME", "onCreateOrderSucc = 查询服务器结果解析出现异常。 ");
            LYSDK.getInstance().onResult(11, "pay failed");
        }
    }

    /**
     * Returns the raw server response. It returns "" without a request when the channel id, order
     * id or user id is not positive (the user id stays 0 without a token), and "" on any
     * exception.
     */
    private String queryOrderResult() {
        try {
            int channelID = LYSDK.getInstance().getCurrChannel();
            // mOrderId must hold a decimal long. A non-numeric or empty cpOrderId ends in the
            // catch below, which returns "" for parseResult to report as 11.
            long orderID = Long.parseLong(mOrderId);
            String packageName = LYSDK.getInstance().getPackageName();
            long userID = 0;
            if (LYSDK.getInstance().getUToken() != null) {
                userID = LYSDK.getInstance().getUToken().getUserID();
            }
            String deviceID = GUtils.getDeviceID(LYSDK.getInstance().getContext());
            String appKey = LYSDK.getInstance().getAppKey();
            if (channelID > 0 && orderID > 0 && userID > 0) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("channelID", String.valueOf(channelID));
                params.put("orderID", String.valueOf(orderID));
                params.put("packageName", packageName);
                params.put("userID", String.valueOf(userID));
                params.put("deviceID", deviceID);
                String sign = Utils.generateSign(params, appKey);
                // sign is added after it is generated, so it is not part of its own input.
                params.put("sign", sign);
                return LYHttpUtils.httpPost(LYProxy.getLYServerUrl() + "/pay/queryOrder", params);
            } else {
                com.ly.sdk.log.Log.i("LYSDK", "channelID=" + channelID + ",orderId=" + orderID + ",userId=" + userID);
            }
        } catch (Exception e) {
            com.ly.sdk.log.Log.e("LYSDK_ALIGAME", "queryOrderResult error", e);
        }
        return "";
    }
}
