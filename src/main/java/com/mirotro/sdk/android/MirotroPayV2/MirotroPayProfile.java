/*
 * Builds the per-channel pay configs from the profile JSON. The constructor parses one section per
 * channel and puts a MirotroPayConfig holding that section's status into the map under the
 * channel's constant.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pay sections of the profile JSON. Each section sits under "data" and is parsed on its own, so a
 * missing or malformed section only leaves its own channel out.
 */
public class MirotroPayProfile
{
    private final Map<String, MirotroPayConfig> mPayConfigMap = new HashMap<>(); // 支付渠道配置

    public MirotroPayProfile(String originString)
    {
        doPay(originString, "PayGoogle", MirotroPayV2.CHANNEL_GOOGLE);
        doPay(originString, "PayHuawei", MirotroPayV2.CHANNEL_HUAWEI);
    }

    private void doPay(String json, String section, String channelName)
    {
        MirotroLog.logD("处理 " + section + " 支付渠道配置");
        try {
            // Reparses the whole string for each section. A missing data object or section, or a
            // status that is not a boolean, throws JSONException, and only that channel is left
            // out. For example, {"data":{"PayGoogle":{"status":true}}} yields one entry:
            // CHANNEL_GOOGLE with status true.
            JSONObject rootJo = new JSONObject(json);
            JSONObject dataJo = rootJo.getJSONObject("data");
            JSONObject payJo = dataJo.getJSONObject(section);

            MirotroPayConfig config = new MirotroPayConfig();
            config.ChannelName = channelName;
            config.status = payJo.getBoolean("status");

            mPayConfigMap.put(channelName, config);
        } catch (JSONException e) {
            MirotroLog.logD(section + " 支付渠道未配置或错误。");
        }
    }

    /**
     * Channel configs keyed CHANNEL_GOOGLE / CHANNEL_HUAWEI.
     */
    public Map<String, MirotroPayConfig> getLoginConfigMap()
    {
        return mPayConfigMap;
    }
}
