package com.mirotro.sdk.android.MirotroPayV2;

/**
 * Static entry point. Each call delegates to the shared MirotroPayLogic instance.
 */
public class MirotroPayV2 {

    /**
     * Numeric status codes exposed to callers. Keep the values stable.
     */
    public static final int MirotroPayStatusSuccess = 0;
    public static final int MirotroPayStatusChannelError = -1;
    public static final int MirotroPayStatusError = 1;
    public static final int MirotroPayStatusJsonError = 6;
    public static final int MirotroPayStatusServerError = 7;
    public static final int MirotroPayStatusListIsEmpty = 8;

    public static final String CHANNEL_HUAWEI = "CHANNEL_HUAWEI";
    public static final String CHANNEL_GOOGLE = "CHANNEL_GOOGLE";
    public static final String CHANNEL_MIROTRO = "CHANNEL_MIROTRO";
    /**
     * Has no case in MirotroPayStatistics, so events for it show the channel as "错误".
     */
    public static final String CHANNEL_QUICK = "CHANNEL_QUICK";

    public static void Init(MirotroPayV2Listener listener) {
        MirotroPayLogic.getInstance().Init(listener);
    }

    public static void GetProductList() {
        MirotroPayLogic.getInstance().GetProductList();
    }

    public static void Buy(MirotroPayV2BuyParam buyParam) {
        MirotroPayLogic.getInstance().Buy(buyParam);
    }

}
