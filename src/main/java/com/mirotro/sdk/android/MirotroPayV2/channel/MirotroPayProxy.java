/*
 * Contract each pay channel module implements: init with a config and listener, then product-list,
 * buy and consume calls that take JSON strings.
 */
package com.mirotro.sdk.android.MirotroPayV2.channel;

import android.app.Activity;

/**
 * 功能描述: 支付渠道接口
 */
public interface MirotroPayProxy {
    void Buy(Activity activity, String jsonData);

    void Consume(String jsonData);

    void GetProductList(String jsonData);

    void Init(Activity context, MirotroPayConfig config, MirotroPayListener listener);

    String getName();

    int getStatus();
}
