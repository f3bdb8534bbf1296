package com.mirotro.sdk.pay.base;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: 支付渠道模块的公共方法
 */
public class MirotroPayChannelProxy {

    /**
     * Builds {"code":…,"message":…,"data":…}. data may be a String or a JSON value.
     */
    public static String messageToJson(int code, String message, Object data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("message", message);
            jsonObject.put("data", data);
        } catch (JSONException e) {
            Log.e("[MirotroPay]", "MessageToJson: " + e.getMessage());
        }

        return jsonObject.toString();
    }
}
