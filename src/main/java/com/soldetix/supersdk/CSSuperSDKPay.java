/*
 * LY's pay plug-in for this channel. It declares "pay" as its only supported method and hands each
 * PayParams unchanged to the CSSuperSDKManager singleton.
 */
package com.soldetix.supersdk;

import android.app.Activity;

import com.ly.sdk.LYPayAdapter;
import com.ly.sdk.PayParams;
import com.ly.sdk.log.Log;
import com.ly.sdk.utils.Arrays;

/**
 * 渠道支付实现类
 */
public class CSSuperSDKPay extends LYPayAdapter {
    /**
     * 支持的方法
     */
    private String[] supportedMethods = {"pay"};

    /**
     * 构造函数
     */
    public CSSuperSDKPay(final Activity activity) {
        // The manager is already inited by CSSuperSDKUser, which LY creates first.
        Log.i("LYSDK", "CSSuperSDKPay thead === > " + Thread.currentThread().getName());
    }

    /**
     * 判断支持方法
     */
    @Override
    public boolean isSupportMethod(String name) {
        // Only "pay" answers true, because supportedMethods holds just that name.
        return Arrays.contain(supportedMethods, name);
    }

    /**
     * 支付
     */
    @Override
    public void pay(PayParams payParams) {
        CSSuperSDKManager.getInstance().pay(payParams);
    }
}
