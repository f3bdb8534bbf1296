/*
 * Holds one login channel's settings, all defaulting to empty strings and false.
 */
package com.mirotro.sdk.android.MirotroUserV2.Channel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One login channel's settings from the profile. The channel module gets them as toJsonString.
 */
public class MirotroLoginConfig {
    public String ChannelName = "";
    public String AppKey = "";
    public boolean status = false;
    public String ProtocolUrl = "";
    public String PrivacyUrl = "";
    public String className = "";
    public String Extension1 = "";

    /**
     * Builds the JSON handed to the channel. className is not included, so only the other six
     * fields reach it, and key order follows the HashMap, not the field order.
     */
    public String toJsonString() {
        Map<String, Object> map = new HashMap<>();
        map.put("ChannelName", ChannelName);
        map.put("AppKey", AppKey);
        map.put("status", status);
        map.put("ProtocolUrl", ProtocolUrl);
        map.put("PrivacyUrl", PrivacyUrl);
        map.put("Extension1", Extension1);
        return new JSONObject(map).toString();
    }
}
