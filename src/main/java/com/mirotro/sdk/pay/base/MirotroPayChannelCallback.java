/*
 * Each result is a code, a message and a data string, with one method per operation: buy, consume,
 * product list and init.
 */
package com.mirotro.sdk.pay.base;

/**
 * 功能描述: 支付渠道模块的回调，渠道模块通过它把结果交回 SDK
 */
public interface MirotroPayChannelCallback {
    void BuyCallback(int code, String msg, String data);

    void ConsumeCallback(int code, String msg, String data);

    void GetProductListCallback(int code, String msg, String data);

    void InitCallback(int code, String msg, String data);
}
