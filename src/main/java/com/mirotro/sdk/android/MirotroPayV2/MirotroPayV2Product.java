/*
 * Holds one product as the server describes it, plus its price on the store. initWithJsonObject or
 * setInfoWithJsonString fills the product fields from server JSON, and addChannelJsonObject adds
 * the store's price fields. toJsonString writes all of them back out. getChannelProductId reads
 * one store's product id from the productChannelInfo value captured during initialisation.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: 心悦商品详情
 */
public class MirotroPayV2Product {

    /**
     * 各渠道商品 ID
     */
    public Object channelProductId;
    /**
     * 商品应用 ID
     */
    public String appId = "";
    /**
     * 商品状态
     */
    public int status = 0;
    /**
     * META_DATA
     */
    public Object metaInfo;
    /**
     * 商品 ID
     */
    public String mirotroProductId = "";
    /**
     * 商品名称
     */
    public String productName = "";
    /**
     * 描述
     */
    public String productDes = "";
    /**
     * 商品金额
     */
    public double amount = 0;

    /**
     * 渠道商品信息
     */
    public JSONObject channelProductInfo;

    ///渠道商品的显示价格、货币和金额
    public String formattedPrice = "";   ///￥1.22
    public String priceCurrencyCode = ""; ///CNY USD
    /**
     * Price in millionths of a unit, so a price of 1.22 is stored as 1220000.
     */
    public long priceAmountMicros = 0; ///元 * 1000000

    /**
     * The object reference is stored before parsing, and the keys are read in order, so the first
     * missing or mistyped key stops the rest. For example, with no priceCurrencyCode,
     * formattedPrice is updated while priceCurrencyCode and priceAmountMicros keep their previous
     * values.
     */
    public void addChannelJsonObject(JSONObject jsonObject) {
        channelProductInfo = jsonObject;
        try {
            formattedPrice = jsonObject.getString("formattedPrice");
            priceCurrencyCode = jsonObject.getString("priceCurrencyCode");
            priceAmountMicros = jsonObject.getLong("priceAmountMicros");
        } catch (JSONException ignored) {
        }
    }

    public void addChannelInfo(Object obj) {

    }

    /**
     * 初始化商品信息
     * @param jsonObject 服务器返回数据
     */
    public void initWithJsonObject(JSONObject jsonObject) {
        // Fields read before the failing key take new values and later ones keep their old values,
        // so a missing productDes leaves amount and channelProductId unchanged.
        try {
            appId = jsonObject.getString("appId");
            status = jsonObject.getInt("status");
            // get returns any JSON value, so metaInfo and channelProductId may hold nested
            // objects, arrays, strings or JSONObject.NULL.
            metaInfo = jsonObject.get("data");
            mirotroProductId = jsonObject.getString("productId");
            productName = jsonObject.getString("productName");
            productDes = jsonObject.getString("productDes");
            amount = jsonObject.getDouble("productAmount");
            channelProductId = jsonObject.get("productChannelInfo");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("[Error]", "initWithJsonObject: " + e);
        }
    }

    /**
     * Invalid JSON text is only logged, and every field stays as it was.
     */
    public void setInfoWithJsonString(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            initWithJsonObject(jsonObject);
        } catch (JSONException e) {
            Log.e("[Error]", "initWithJsonObject: " + e);
        }
    }

    public String toJsonString() {
        String jsonObjectString = "";

        try {
            JSONObject jsonObject = new JSONObject();
            // Output key names differ from the input names (productId→mirotroProductId,
            // productAmount→amount, data→metaInfo, productChannelInfo→channelProductId), so
            // initWithJsonObject cannot read this back. Null objects drop their keys.
            jsonObject.put("appId", appId);
            jsonObject.put("status", status);
            jsonObject.put("mirotroProductId", mirotroProductId);
            jsonObject.put("productName", productName);
            jsonObject.put("productDes", productDes);
            // put(double) throws JSONException when amount is NaN or infinite, and the method then
            // returns the empty string.
            jsonObject.put("amount", amount);
            jsonObject.put("channelProductId", channelProductId);
            jsonObject.put("metaInfo", metaInfo);
            jsonObject.put("priceAmountMicros", priceAmountMicros);
            jsonObject.put("priceCurrencyCode", priceCurrencyCode);
            jsonObject.put("formattedPrice", formattedPrice);

            jsonObject.put("channelProductInfo", channelProductInfo);
            jsonObjectString = jsonObject.toString();
        } catch (JSONException e) {
            Log.e("[Error]", "initWithJsonObject: " + e);
        }
        return jsonObjectString;
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    public String getChannelProductId(String channel) {
        String productId = "";

        String mirotroChannel = "";
        // Both the constant and the plain label are accepted, and other channels, CHANNEL_MIROTRO
        // included, get no mapped key. A null channel throws NullPointerException.
        if (channel.equals(MirotroPayV2.CHANNEL_GOOGLE) || channel.equals("Google")) {
            mirotroChannel = "Google";
        } else if (channel.equals(MirotroPayV2.CHANNEL_HUAWEI) || channel.equals("Huawei")) {
            mirotroChannel = "Huawei";
        }
        if (channelProductId == null) {
            return productId;
        }
        // Expects productChannelInfo to have been an object such as {"Google":…,"Huawei":…}. Any
        // other value type, JSONObject.NULL included, throws ClassCastException here, while a
        // missing key is logged and yields "".
        JSONObject jsonObject = (JSONObject) channelProductId;
        try {
            productId = jsonObject.getString(mirotroChannel);
        } catch (JSONException e) {
            Log.d("[Error]", "getChannelProductId: " + e);
        }
        return productId;
    }
}
