/*
 * Holds the channel name and token a login passes on. It is built either empty or from a Mirotro
 * user JSON, and ToJsonString turns it back into JSON with the same two keys.
 */
package com.mirotro.sdk.android.xinyoushe;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XinyousheLoginInfo {
    public String channelName = "";
    public String channelToken = "";

    public XinyousheLoginInfo() {
    }

    /**
     * Takes the JSON of MirotroUserModel.toInfo(): the Mirotro account is the channel and its
     * uuidToken the token.
     */
    public XinyousheLoginInfo(String mirotroUserInfo) {
        try {
            JSONObject jsonObject = new JSONObject(mirotroUserInfo);
            // The name is set before the token is read. A JSON without uuidToken therefore leaves
            // the name "mirotro" with an empty token, while unparsable JSON leaves both empty.
            this.channelName = "mirotro";
            this.channelToken = jsonObject.getString("uuidToken");
        } catch (JSONException e) {
            Log.e("[xinyoushe]", "登录信息错误" + e.getMessage());
        }
    }

    public String ToJsonString() {
        Map<String, Object> map = new HashMap<>();
        map.put("channelName", channelName);
        map.put("channelToken", channelToken);
        return new JSONObject(map).toString();
    }
}
