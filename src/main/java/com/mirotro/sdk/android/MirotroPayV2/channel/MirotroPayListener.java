/*
 * Callbacks a pay channel uses to report its init, product-list, buy and consume results, each
 * with the channel name, a code and a message.
 */
package com.mirotro.sdk.android.MirotroPayV2.channel;

/**
 * 功能描述: 支付渠道结果监听，channel 为渠道名称（如 CHANNEL_GOOGLE）
 */
public interface MirotroPayListener {
    void initCallback(String channel, int code, String msg);

    void getProductListCallback(String channel, int code, String msg);

    void buyCallback(String channel, int code, String msg);

    void consumeCallback(String channel, int code, String msg);
}
