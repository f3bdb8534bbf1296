package com.mirotro.sdk.android.MirotroPayV2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: 心悦购买参数
 */
public class MirotroPayV2BuyParam {
    /**
     * 心悦商品数据
     */
    public MirotroPayV2Product mirotroProduct;
    /**
     * 扩展参数
     */
    public String ext;

    /**
     * 获取JSON
     *
     * @return JSONString
     */
    public String toJsonString() {
        // Stays "" if building the JSON fails.
        String param = "";
        JSONObject jsonObject = new JSONObject();
        try {
            // With org.json, a null ext removes the key instead of writing null.
            jsonObject.put("ext", ext);
            // The product goes in as a JSON string, not a nested object, e.g.
            // {"ext":"a","product":"{\"appId\":...}"}, so readers must parse it twice. A null
            // mirotroProduct throws NullPointerException.
            jsonObject.put("product", mirotroProduct.toJsonString());

            param = jsonObject.toString();
        } catch (JSONException e) {
            Log.e("[MirotroPayParam]", "Json 解析错误!");
        }
        return param;
    }

    @Override
    public String toString() {
        return "MirotroPayParam{" +
                ", mirotroProduct=" + mirotroProduct +
                ", ext='" + ext + '\'' +
                '}';
    }
}
