/*
 * Sends pay-flow analytics events to the Flutter side. Each public method turns a channel constant
 * into a display label and packs its arguments into a properties map. It wraps that map with an
 * event name as {"eventName":…,"properties":{…}} and passes the JSON text to sendStatistics.
 * sendStatistics hands the text to MirotroPayLogic.getInstance().callFlutter under one method
 * name, with a callback whose three handlers are empty, so the outcome of each send never reaches
 * the caller.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MirotroPayStatistics {

    private static final String TAG = "MirotroPayStatistics";

    private static final String EventNamePayInit = "mirotro_sdk_pay_init";
    private static final String EventNamePayGetProductList = "mirotro_sdk_pay_get_product_list";
    private static final String EventNamePayStart = "mirotro_sdk_pay_start";

    /**
     * Values for the status argument of StatisticsPayInit; each is sent unchanged as the status
     * property text.
     */
    protected final static String PayInitStatusStart = "初始化开始";
    protected final static String PayInitStatusSuccess = "初始化成功";
    protected final static String PayInitStatusFailure = "初始化失败";

    /**
     * Values for the status argument of StatisticsPayGetProductList, marking the start, the
     * channel and configuration steps and the end of a product fetch.
     */
    protected final static String GetProductListStart = "开始";
    protected final static String GetProductListChannelStart = "渠道开始";
    protected final static String GetProductListChannelFailure = "渠道失败";
    protected final static String GetProductListChannelSuccess = "渠道成功";
    protected final static String GetProductListMirotroSuccess = "心悦后台配置成功";
    protected final static String GetProductListMirotroFailure = "心悦后台配置失败";
    protected final static String GetProductListEnd = "结束";

    private static final String nativeCallFlutterMethodStatisticsPay = "pay_nativeCallFlutterMethodStatisticsPay";

    protected static void StatisticsPayInit(String channel, String status) {
        String xyChannel;
        // Any channel other than the three cases, CHANNEL_QUICK included, is sent with the label
        // "错误". A null channel throws NullPointerException, because a switch on a String calls
        // hashCode.
        switch (channel) {
            case MirotroPayV2.CHANNEL_MIROTRO:
                xyChannel = "心悦";
                break;
            case MirotroPayV2.CHANNEL_HUAWEI:
                xyChannel = "华为";
                break;
            case MirotroPayV2.CHANNEL_GOOGLE:
                xyChannel = "Google";
                break;
            default:
                xyChannel = "错误";
                break;
        }

        Map<String, Object> properties = new HashMap<>();
        properties.put("channel", xyChannel); /// string
        properties.put("status", status); /// string

        Map<String, Object> statisticsMap = new HashMap<>();
        statisticsMap.put("eventName", EventNamePayInit);
        statisticsMap.put("properties", properties);

        // A JSONObject built from a HashMap nests the inner map as an object, e.g.
        // {"eventName":"mirotro_sdk_pay_init","properties":{"channel":"Google","status":"初始化成功"}};
        // the key order within each object is not fixed.
        JSONObject json = new JSONObject(statisticsMap);
        sendStatistics(json.toString());
    }

    protected static void StatisticsPayGetProductList(String channel, String status, int code, String message) {
        String xyChannel;
        switch (channel) {
            case MirotroPayV2.CHANNEL_MIROTRO:
                xyChannel = "心悦";
                break;
            case MirotroPayV2.CHANNEL_HUAWEI:
                xyChannel = "华为";
                break;
            case MirotroPayV2.CHANNEL_GOOGLE:
                xyChannel = "Google";
                break;
            default:
                xyChannel = "错误";
                break;
        }

        Map<String, Object> properties = new HashMap<>();
        properties.put("channel", xyChannel); /// string
        properties.put("status", status); /// string
        // code goes in as a JSON number. A null status or message leaves its key out of the event,
        // since JSONObject drops entries whose value is null.
        properties.put("code", code); /// int
        properties.put("message", message); /// string

        Map<String, Object> statisticsMap = new HashMap<>();
        statisticsMap.put("eventName", EventNamePayGetProductList);
        statisticsMap.put("properties", properties);

        JSONObject json = new JSONObject(statisticsMap);
        sendStatistics(json.toString());
    }

    protected static void  StatisticsPayStart(String channel, String productId) {
        String xyChannel;
        switch (channel) {
            case MirotroPayV2.CHANNEL_MIROTRO:
                xyChannel = "心悦";
                break;
            case MirotroPayV2.CHANNEL_HUAWEI:
                xyChannel = "华为";
                break;
            case MirotroPayV2.CHANNEL_GOOGLE:
                xyChannel = "Google";
                break;
            default:
                xyChannel = "错误";
                break;
        }

        Map<String, Object> properties = new HashMap<>();
        properties.put("channel", xyChannel); /// string
        // productId is sent as given; a null productId drops its key in the same way.
        properties.put("productId", productId); /// string

        Map<String, Object> statisticsMap = new HashMap<>();
        statisticsMap.put("eventName", EventNamePayStart);
        statisticsMap.put("properties", properties);

        JSONObject json = new JSONObject(statisticsMap);
        sendStatistics(json.toString());
    }

    private static void sendStatistics(String jsonStr) {
        // The callback discards success, error and notImplemented alike, so a failed or unhandled
        // Flutter call goes unnoticed here.
        MirotroPayLogic.getInstance().callFlutter(nativeCallFlutterMethodStatisticsPay, jsonStr, new MethodChannel.Result() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }
}
