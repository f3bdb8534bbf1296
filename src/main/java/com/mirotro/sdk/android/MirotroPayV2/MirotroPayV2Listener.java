/*
 * Results of MirotroPayV2's Init, GetProductList and Buy, delivered to the game through these
 * three methods.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import java.util.List;

/**
 * 功能描述: 心悦支付回调，由游戏实现
 */
public interface MirotroPayV2Listener {
    void InitCallback(int code, String message);

    void GetProductListCallback(int code, String message, List<MirotroPayV2Product> productList);

    void BuyProductCallback(MirotroPayV2BuyResult result);
}
