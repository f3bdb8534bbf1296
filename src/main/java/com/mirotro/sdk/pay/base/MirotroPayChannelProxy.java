/*
 * Gives pay channel modules the JSON result builder by delegating to MirotroUserTools, so pay and
 * user results share one format.
 */
package com.mirotro.sdk.pay.base;

import com.mirotro.sdk.android.MirotroUserV2.MirotroUserTools;

/**
 * 功能描述: 支付渠道模块的公共方法
 */
public class MirotroPayChannelProxy {

    /**
     * Builds {"code":…,"message":…,"data":…}, the same shape as MirotroUserTools.messageToJson.
     * data may be a String or a JSON value.
     */
    public static String messageToJson(int code, String message, Object data) {
        return MirotroUserTools.messageToJson(code, message, data);
    }
}
