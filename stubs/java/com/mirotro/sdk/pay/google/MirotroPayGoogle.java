// Stand-in for the Google Play billing channel module: prices from the store price list, purchases unpaid unless a test calls payNextPurchase().
package com.mirotro.sdk.pay.google;

import android.app.Activity;

import com.mirotro.sdk.pay.StorePrices;
import com.mirotro.sdk.pay.base.MirotroPayChannelCallback;
import com.mirotro.sdk.pay.base.MirotroPayChannelProxy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MirotroPayGoogle {
    private static boolean payNext = false;
    private static final List<String> consumed = new ArrayList<>();
    private final Set<String> owned = new HashSet<>();
    private MirotroPayChannelCallback mCallback;

    /** A test's own call: the next purchase is paid. */
    public static void payNextPurchase() {
        payNext = true;
    }

    /** Purchase tokens consumed so far. */
    public static List<String> consumedTokens() {
        return consumed;
    }

    public void Init(Activity activity, String config, MirotroPayChannelCallback callback) {
        mCallback = callback;
        mCallback.InitCallback(0, "初始化成功", MirotroPayChannelProxy.messageToJson(0, "初始化成功", config));
    }

    public void GetProductList(String ids) {
        try {
            JSONArray list = StorePrices.list("Google", new JSONArray(ids));
            mCallback.GetProductListCallback(0, "SUCCESS", MirotroPayChannelProxy.messageToJson(0, "SUCCESS", list));
        } catch (JSONException e) {
            mCallback.GetProductListCallback(1, "商品参数错误", MirotroPayChannelProxy.messageToJson(1, "商品参数错误", ""));
        }
    }

    public void Buy(Activity activity, String json) {
        JSONObject data = new JSONObject();
        try {
            JSONObject in = new JSONObject(json);
            String orderId = in.getString("mirotroOrderId");
            String productId = in.getString("productId");
            data.put("mirotroOrderId", orderId);
            if (StorePrices.find("Google", productId) == null) {
                mCallback.BuyCallback(4, "商品不存在", MirotroPayChannelProxy.messageToJson(4, "商品不存在", data));
                return;
            }
            if (!payNext) {
                mCallback.BuyCallback(1, "未支付", MirotroPayChannelProxy.messageToJson(1, "未支付", data));
                return;
            }
            payNext = false;
            String token = "token." + orderId;
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA." + orderId);
            purchase.put("productId", productId);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("purchaseToken", token);
            data.put("productId", productId);
            data.put("originalJson", purchase.toString());
            owned.add(token);
            mCallback.BuyCallback(0, "购买成功", MirotroPayChannelProxy.messageToJson(0, "购买成功", data));
        } catch (JSONException e) {
            mCallback.BuyCallback(5, "购买参数错误", MirotroPayChannelProxy.messageToJson(5, "购买参数错误", data));
        }
    }

    public void Consume(String purchaseToken) {
        if (!owned.remove(purchaseToken)) {
            mCallback.ConsumeCallback(8, "商品未拥有", MirotroPayChannelProxy.messageToJson(8, "商品未拥有", purchaseToken));
            return;
        }
        consumed.add(purchaseToken);
        mCallback.ConsumeCallback(0, "消耗成功", MirotroPayChannelProxy.messageToJson(0, "消耗成功", purchaseToken));
    }
}
