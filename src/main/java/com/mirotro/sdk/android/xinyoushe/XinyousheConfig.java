/*
 * Holds the app id, base URL and env used to start the Flutter side. It can be built empty or from
 * JSON, and ToJsonString serializes it for the manager's init call.
 */
package com.mirotro.sdk.android.xinyoushe;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XinyousheConfig {
    public String MirotroAppId = "";
    public String baseUrl = "";

    public int env = 2;
    public XinyousheConfig( ) {
    }

    // 从JSON字符串解析配置的构造函数
    public XinyousheConfig(String json) {
        // Keys are read in order and the first missing one throws, which is caught and logged.
        // Fields read before it keep their parsed values and the rest keep their defaults. JSON
        // with mirotroAppId and baseUrl but no env, for example, leaves env at 2.
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.MirotroAppId = jsonObject.getString("mirotroAppId");
            this.baseUrl = jsonObject.getString("baseUrl");
            this.env = jsonObject.getInt("env");
        } catch (JSONException e) {
            Log.e("[xinyoushe]", "初始化配置错误" + e.getMessage());
        }
    }

    public String ToJsonString() {
        Map<String, Object> map = new HashMap<>();
        // The same id is written under both "mirotroAppId" and "appId".
        map.put("mirotroAppId", MirotroAppId);
        map.put("appId", MirotroAppId);
        map.put("baseUrl", baseUrl);
        map.put("env", env);

        // The map is a HashMap, so the key order in the output string is not fixed.
        return new JSONObject(map).toString();
    }
}
