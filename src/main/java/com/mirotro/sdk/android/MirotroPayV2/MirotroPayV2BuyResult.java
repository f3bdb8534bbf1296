package com.mirotro.sdk.android.MirotroPayV2;

/**
 * 功能描述: 心悦购买结果
 */
public class MirotroPayV2BuyResult {
    /**
     * 0 成功，非 0 失败
     */
    public int code;
    /**
     * 提示语
     */
    public String message;
    /**
     * 心悦订单 ID
     */
    public String orderId;
    /**
     * 透传参数
     */
    public String ext;
}
