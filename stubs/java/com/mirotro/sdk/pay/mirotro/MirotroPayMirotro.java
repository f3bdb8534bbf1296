// Stand-in for the maker's web pay channel module: it sells the running app's products from the backend data, a purchase is unpaid unless a test calls payNextPurchase(); results go to MirotroPayLogic.doBuyResult.
package com.mirotro.sdk.pay.mirotro;

import android.app.Activity;

import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayLogic;
import com.mirotro.sdk.pay.base.MirotroPayChannelCallback;
import com.mirotro.sdk.pay.base.MirotroPayChannelProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dart.Backend;

public class MirotroPayMirotro {
    private static boolean payNext = false;
    private static int orderCount = 0;
    private MirotroPayChannelCallback mCallback;

    /** A test's own call: the next purchase is paid. */
    public static void payNextPurchase() {
        payNext = true;
    }

    public void Init(Activity activity, String config, MirotroPayChannelCallback callback) {
        mCallback = callback;
        mCallback.InitCallback(0, "初始化成功", MirotroPayChannelProxy.messageToJson(0, "初始化成功", config));
    }

    /** The web pay sells the backend's products as they are: no store listing. */
    public void GetProductList(String ids) {
        mCallback.GetProductListCallback(0, "SUCCESS", MirotroPayChannelProxy.messageToJson(0, "SUCCESS", new JSONArray()));
    }

    /** json: {"ext":…,"product":"{\"mirotroProductId\":…}"} (MirotroPayV2BuyParam.toJsonString). */
    public void Buy(Activity activity, String json) {
        String ext = "";
        try {
            JSONObject in = new JSONObject(json);
            ext = in.optString("ext");
            String productId = new JSONObject(in.getString("product")).getString("mirotroProductId");
            if (!Backend.get().sells(MirotroLogic.getInstance().MirotroAppId, productId)) {
                MirotroPayLogic.getInstance().doBuyResult(1, "商品不存在", "", ext);
            } else if (!payNext) {
                MirotroPayLogic.getInstance().doBuyResult(1, "未支付", "", ext);
            } else {
                payNext = false;
                MirotroPayLogic.getInstance().doBuyResult(0, "支付成功", productId + "." + (++orderCount), ext);
            }
        } catch (JSONException e) {
            MirotroPayLogic.getInstance().doBuyResult(6, "支付参数错误", "", ext);
        }
    }

    public void Consume(String json) {
        mCallback.ConsumeCallback(0, "消耗成功", MirotroPayChannelProxy.messageToJson(0, "消耗成功", json));
    }
}
