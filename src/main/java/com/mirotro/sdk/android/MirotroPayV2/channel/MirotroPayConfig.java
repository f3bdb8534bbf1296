/*
 * Holds one pay channel's name and enabled status, defaulting to an empty name and false. toString
 * renders both as a JSON object with keys ChannelName and status.
 */
package com.mirotro.sdk.android.MirotroPayV2.channel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: 支付渠道配置，toString 是交给渠道模块的 JSON
 */
public class MirotroPayConfig {
    public String ChannelName = "";
    public boolean status = false;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelName", ChannelName);
            jsonObject.put("status", status);
        } catch (JSONException ignored) {
        }
        return jsonObject.toString();
    }
}
