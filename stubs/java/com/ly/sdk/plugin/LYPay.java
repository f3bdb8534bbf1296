// Stand-in for the LY super-SDK's LYPay: holds the channel's pay plug-in and hands it the order; result 11 without one.
package com.ly.sdk.plugin;

import android.app.Activity;

import com.ly.sdk.LYPayAdapter;
import com.ly.sdk.LYSDK;
import com.ly.sdk.PayParams;

public class LYPay {
    private static final LYPay instance = new LYPay();
    private LYPayAdapter plugin;

    public static LYPay getInstance() {
        return instance;
    }

    public void init(Activity activity, String className) {
        plugin = (LYPayAdapter) LYSDK.newPlugin(className, activity);
    }

    public void pay(PayParams params) {
        if (plugin != null && plugin.isSupportMethod("pay")) {
            plugin.pay(params);
        } else {
            LYSDK.getInstance().onResult(11, "pay not supported");
        }
    }
}
