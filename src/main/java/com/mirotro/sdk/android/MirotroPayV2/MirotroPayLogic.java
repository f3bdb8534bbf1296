/*
 * Runs in-app purchases for the SDK through one shared singleton that links three sides: the game
 * listener, a channel proxy (Google, Huawei or Mirotro), and the Flutter method channel that talks
 * to the SDK's own server. Init picks one channel from the pay profile, and the channel's init
 * callback moves the status int from initializing to available or back to uninitialized.
 * GetProductList fetches server products, asks the channel about their channel ids, and keeps only
 * the products present on both sides. Buy creates a server order, launches the channel purchase,
 * then on the channel result verifies the order and reports to the game. Every path ends in
 * doBuyResult, which clears the current purchase and sets the status back to available.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayConfig;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayFactory;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayListener;
import com.mirotro.sdk.android.MirotroPayV2.channel.MirotroPayProxy;
import com.mirotro.sdk.android.MirotroUserV2.UserManager;

import io.flutter.plugin.common.MethodChannel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all purchase state in one instance, so at most one purchase can run at a time: Buy refuses
 * to start unless status is PAY_AVAILABLE.
 */
public class MirotroPayLogic {
    private static String TAG = "[MirotroPay]";

    /**
     * Name of the private SharedPreferences file that Init opens and that setValueWithKey and
     * getValueFromKey read and write.
     */
    protected static String MirotroSharedPreferencesName = "MirotroSharedPreferencesName";

    /**
     * Created lazily by getInstance; every caller shares this one object, and with it status,
     * currentParam and the product cache.
     */
    private static MirotroPayLogic mInstance = null;

    /**
     * Moves through MirotroPayLogicStatus values: Init sets initializing, doInitCallback sets
     * available or uninitialized, Buy sets create-order, doCreateOrderResult sets channel-start,
     * buyCallback sets channel-callback, and doBuyResult sets available again.
     */
    private int status = MirotroPayLogicStatus.PAY_UNINITIALIZED;
    /**
     * The purchase in progress; set by Buy and cleared by doBuyResult, and createOrderId reports
     * an error when it is null.
     */
    private MirotroPayV2BuyParam currentParam;

    /**
     * Game-side listener that receives init, product-list and buy results; Init sets it only when
     * a non-null listener is passed.
     */
    private MirotroPayV2Listener mListener;

    /**
     * The single active channel; Init replaces it through one of the initXxxChannel methods, and
     * every other method calls it without a null check, so Init must run first.
     */
    private MirotroPayProxy mCurrentProxy;
    protected MirotroPayProfile mPayProfile;
    /**
     * Product cache; it is filled from the server list and then reduced to the products the
     * channel also knows, and Buy checks purchases against it.
     */
    private List<MirotroPayV2Product> mProductList = new ArrayList<>();
    /**
     * Time in epoch milliseconds of the last server fetch; GetProductList serves the cache when
     * less than ten minutes have passed since then.
     */
    private long mGetProductTime = 0;
    /**
     * Stays null until Init opens it, so setValueWithKey and getValueFromKey need Init to have run
     * first.
     */
    protected SharedPreferences mSharedPreferences = null;

    /**
     * Every Flutter method name below starts with this prefix, which keeps pay calls apart from
     * other calls on the shared SDK channel.
     */
    protected static final String prefix = "pay_";
    protected static final String nativeCallFlutterMethodGetProductList = prefix + "nativeCallFlutterMethodGetProductList";
    protected static final String nativeCallFlutterMethodOrderCreate = prefix + "nativeCallFlutterMethodOrderCreate";
    protected static final String nativeCallFlutterMethodOrderCancel = prefix + "nativeCallFlutterMethodOrderCancel";
    protected static final String nativeCallFlutterMethodOrderCheck = prefix + "nativeCallFlutterMethodOrderCheck";
    protected static final String nativeCallFlutterMethodOrderVerify = prefix + "nativeCallFlutterMethodOrderVerify";


    /**
     * Lazily creates the instance on the first call and returns the same object on every later
     * call.
     */
    public static MirotroPayLogic getInstance() {
        if (null == mInstance) {
            mInstance = new MirotroPayLogic();
        }
        return mInstance;
    }

    /**
     * SOURCE retention means the annotation exists only in source code; the int constants inside
     * it are what the status field actually stores.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface MirotroPayLogicStatus {
        int PAY_AVAILABLE = 0;                      //支付模块已经初始化，可用
        int PAY_UNINITIALIZED = -1;                 //支付模块未初始化
        int PAY_CREATE_ORDER = 1;                   //当前正在创建订单
        int PAY_CHANNEL_START = 2;                  //渠道支付正在进行中
        int PAY_CHANNEL_CALLBACK = 3;               //渠道支付正在处理回调
        int PAY_INITIALIZING = 4;                   //支付渠道初始化
    }

    /**
     * All channel calls and UI-thread hops go through the Activity held by MirotroLogic, so that
     * Activity must exist when these methods run.
     */
    private Activity getContext() {
        return MirotroLogic.getInstance().getContext();
    }


    //region 私有方法
    //region 初始化模块
    private void initGoogleChannel() {
        // Locks on this instance so that checking the current proxy and replacing it happen as one
        // step, and two threads cannot both build a Google proxy.
        synchronized (this) {
            if (this.mCurrentProxy != null && this.mCurrentProxy.getName() == MirotroPayV2.CHANNEL_GOOGLE) {
                Log.d(TAG, "心悦支付渠道已经初始化 CHANNEL_GOOGLE");
                return;
            }
            // MirotroPayFactory gets a class-name string, the channel constant and a display name,
            // and from them it builds the proxy for that channel.
            this.mCurrentProxy = new MirotroPayFactory("MirotroPayGoogle", MirotroPayV2.CHANNEL_GOOGLE, "Google");
            // Passes mChannelListener so that the channel's init, product, buy and consume results
            // all come back into this class.
            this.mCurrentProxy.Init(this.getContext(), new MirotroPayConfig(), this.mChannelListener);
        }
    }

    /**
     * Fallback channel, chosen by Init when neither Google nor Huawei is enabled in the pay
     * profile; it follows the same guarded-replace pattern as the Google method.
     */
    private void initMirotroChannel() {
        Log.d(TAG, "初始化心悦支付渠道！");
        synchronized (this) {
            if (this.mCurrentProxy != null && this.mCurrentProxy.getName() == MirotroPayV2.CHANNEL_MIROTRO) {
                Log.d(TAG, "心悦支付渠道已经初始化 CHANNEL_MIROTRO");
                return;
            }
            this.mCurrentProxy = new MirotroPayFactory("MirotroPayMirotro", MirotroPayV2.CHANNEL_MIROTRO, "Mirotro");
            this.mCurrentProxy.Init(this.getContext(), new MirotroPayConfig(), this.mChannelListener);
        }
    }

    /**
     * Same pattern as initGoogleChannel, but it builds the Huawei proxy.
     */
    private void initHuaweiChannel() {
        synchronized (this) {
            if (this.mCurrentProxy != null && this.mCurrentProxy.getName() == MirotroPayV2.CHANNEL_HUAWEI) {
                Log.d(TAG, "心悦支付渠道已经初始化 CHANNEL_HUAWEI");
                return;
            }
            this.mCurrentProxy = new MirotroPayFactory("MirotroPayHuawei", MirotroPayV2.CHANNEL_HUAWEI, "Huawei");
            this.mCurrentProxy.Init(this.getContext(), new MirotroPayConfig(), this.mChannelListener);
        }
    }
    //endregion

    //region 支付回调处理

    /**
     * 从 channel 回调
     * 1、处理渠道回调的 json，判断是否支付成功
     * 2、如果成功，校验订单【verifyOrder（）】
     * 3、获取当前的心悦订单ID
     * 4、如果支付失败，取消心悦订单【cancelOrder（）】
     * 5、本地清除当前支付，保证可以重新手动发起支付
     * 6、将支付结果返回至游戏
     *
     * @param channel 渠道标识
     * @param code    0为成功，非0表示失败
     * @param json    渠道返回的json
     */
    private void doChannelBuyResult(String channel, int code, String json) {
        // Google and Huawei results share one parser because both put mirotroOrderId under data;
        // the switch has no case for any other channel, so their buy results are never reported
        // from here.
        switch (channel) {
            case MirotroPayV2.CHANNEL_GOOGLE:
            case MirotroPayV2.CHANNEL_HUAWEI:
                doGoogleBuyResult(channel, code, json);
                break;
        }
    }

    /**
     * Google 支付回调
     *
     * @param channel 渠道
     * @param code 渠道返回码
     * @param json 渠道返回的 json
     */
    private void doGoogleBuyResult(String channel, int code, String json) {
        // {"code":0,"message":"购买成功","data":{"productId":"star_6","orderId":
        // "GPA.xxxx-xxxx-xxxx-xxxxx","packageName":"com.mirotro.sdk.demo.gp",
        // "purchaseTime":1592208911058,"purchaseState":1,"purchaseToken":
        // "<purchaseToken>","signature":""}}

        // 默认结果
        if (json == null || json.isEmpty()) {
            // A null or empty channel payload is reported as a channel error right away, without
            // trying to cancel the server order.
            doBuyResult(MirotroPayV2.MirotroPayStatusChannelError, "渠道支付失败！");
            return;
        }

        try {
            // The channel payload needs both code and message; if either is missing, the
            // JSONException handler at the bottom reports a JSON error instead.
            JSONObject jsonObject = new JSONObject(json);
            final int jsonCode = jsonObject.getInt("code");
            String jsonMessage = jsonObject.getString("message");

            // A purchase counts as failed when either the callback code or the JSON code is
            // non-zero; for example, code 0 with a JSON code of 1 still fails.
            if (code != 0 || jsonCode != 0) {

                // 支付失败
                if (jsonMessage.isEmpty()) {
                    jsonMessage = "渠道支付失败";
                }
                // The game gets the failure before the cancel request is sent, so the game result
                // does not depend on whether the server cancel succeeds.
                doBuyResult(MirotroPayV2.MirotroPayStatusChannelError, jsonMessage);

                //取消心悦订单
                try {
                    // The inner try means that a failure payload without data or mirotroOrderId
                    // only logs the problem; the failure was already reported one line above.
                    JSONObject JSON_data = jsonObject.getJSONObject("data");
                    MirotroLog.logD("支付失败信息：" + "data = " + JSON_data);

                    String mirotroOrderId = JSON_data.getString("mirotroOrderId");
                    cancelOrder(mirotroOrderId, jsonMessage);
                } catch (JSONException e) {
                    MirotroLog.logE("渠道支付回调失败，取消订单，解析参数错误！" + e.getMessage());
                }
                return;
            }

            // On success the mirotroOrderId put into the Buy request by doCreateOrderResult comes
            // back from the channel, and it links this result to the saved database row.
            JSONObject JSON_data = jsonObject.getJSONObject("data");
            String mirotroOrderId = JSON_data.getString("mirotroOrderId");

            // 获取订单信息
            List<MirotroPaySQLParam> list = MirotroPaySQLTools.getInstance(getContext()).queryParam(mirotroOrderId);

            MirotroLog.logD("查询数据库 : list = " + list);

            // The ext of an empty param is the fallback, used when the database has zero rows or
            // more than one row for this order id.
            MirotroPaySQLParam param = new MirotroPaySQLParam();

            // Only a single match is trusted; it restores the pass-through ext that
            // doCreateOrderResult stored when the order was created.
            if (list.size() == 1) {
                param = list.get(0);
            }

            // Verification runs asynchronously through Flutter; the success result on the next
            // line goes to the game without waiting for it, and consuming the purchase happens
            // later in doVerifyOrder.
            verifyOrder(channel, mirotroOrderId, JSON_data.toString());

            //返回支付结果，sdk返回给游戏
            doBuyResult(MirotroPayV2.MirotroPayStatusSuccess, jsonMessage, mirotroOrderId, param.ext);
            return;
        } catch (JSONException e) {
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "渠道支付 json 解析失败！");
        }
    }

    /**
     * Sends the order id, the lowercased server channel name and the raw channel data to the
     * server; its reply goes to doVerifyOrder, which decides whether to consume the purchase.
     */
    private void verifyOrder(String channel, String orderId, String payLoad) {
        //region 验证订单
        MirotroLog.logD("校验订单 : payload = " + payLoad);

        // 渠道对应服务端的渠道名称
        String payChannel = getServerChannelName(channel);

        // 创建校验订单（发给自己的服务器）
        JSONObject requestParams = new JSONObject();
        try {
            // data
            requestParams.put("orderId", orderId);
            // With the Google channel, getServerChannelName gives "Google", so "google" is sent;
            // with a channel it does not map, it gives "", which stays empty.
            requestParams.put("payChannel", payChannel.toLowerCase());
            requestParams.put("payLoad", payLoad);
        } catch (JSONException e) {
            // 验证订单失败，依旧视作成功
            return;
        }
        MirotroLog.logD("校验订单 : 请求参数 = " + requestParams.toString());
        // The error and notImplemented callbacks do nothing, so a failed verification neither
        // reaches the game nor consumes the purchase.
        callFlutter(nativeCallFlutterMethodOrderVerify, requestParams.toString(), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // A null Flutter result becomes an empty string; doVerifyOrder then fails to parse
                // it and only logs the error.
                String jsonString = result != null ? result.toString() : "";

                // Passes payLoad again because doVerifyOrder pulls the purchase token or purchase
                // data for Consume out of it.
                doVerifyOrder(channel, payLoad, jsonString);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
        //endregion

    }

    //endregion

    //endregion

    //region 私有方法
    //region Flutter 交互
    private void createOrderId() {
        // region 检查支付参数
        if (currentParam == null) {
            MirotroLog.logE("当前支付参数为空！");
            // This uses the four-argument overload with an empty ext, unlike the two-argument
            // overload, which would read ext from currentParam.
            doBuyResult(MirotroPayV2.MirotroPayStatusError, "支付参数发生错误", "", "");
            return;
        }
        //endregion

        //region 准备订单
        String mirotroProductId = currentParam.mirotroProduct.mirotroProductId;
        // The server gets the lowercase server channel name; doCreateOrderResult later compares
        // the returned payChannel without regard to case.
        String payChannel = getServerChannelName().toLowerCase();
        // ext is the game's pass-through value; it goes to the server and is also saved locally
        // when the order is created.
        String ext = getExt();

        // 创建订单（发给自己的服务器）
        JSONObject requestParams = new JSONObject();
        // Building the request fails only on a JSONException from put; in that case the purchase
        // ends with a JSON error and no Flutter call is made.
        try {
            // data
            requestParams.put("mirotroProductId", mirotroProductId);
            requestParams.put("channel", payChannel);
            requestParams.put("ext", ext);
        } catch (JSONException e) {
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "创建订单失败！");
            return;
        }
        //endregion

        //region 发起创建订单
        callFlutter(nativeCallFlutterMethodOrderCreate, requestParams.toString(), new MethodChannel.Result() {
            @Override
            public void success(Object result) {

                //region 处理回调，生成心悦订单，发起渠道支付
                String jsonString = result != null ? result.toString() : "";
                // An empty or null result fails here; a non-empty reply is still checked for its
                // code and fields in doCreateOrderResult.
                if (jsonString.isEmpty()) {
                    doBuyResult(MirotroPayV2.MirotroPayStatusError, "心悦 SDK 创建订单失败！");
                    return;
                }

                // From here control goes on to saving the order and starting the channel purchase,
                // or, for server code 1014, to checkOutstandingOrders.
                doCreateOrderResult(jsonString);
                //endregion
            }

            // A Flutter error ends the purchase, which resets status and currentParam so that Buy
            // can be called again.
            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // 创建订单失败
                doBuyResult(MirotroPayV2.MirotroPayStatusError, "心悦 SDK 创建订单失败！");
            }

            @Override
            public void notImplemented() {

            }
        });
        //endregion
    }

    /**
     * 取消心悦订单
     */
    private void cancelOrder(String orderId, String message) {
        //region 准备参数
        // 取消订单（发给自己的服务器）
        JSONObject requestParams = new JSONObject();
        // The order id and reason go to the server; both paths that call this method, the
        // failed-purchase path and the outstanding-order path, pass a message.
        try {
            requestParams.put("orderId", orderId);
            requestParams.put("message", message);
        } catch (JSONException e) {
            // This error resets the purchase through doBuyResult even when a purchase result was
            // already reported.
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "创建订单 json 错误！");
            return;
        }
        //endregion

        //region 发起取消订单
        callFlutter(nativeCallFlutterMethodOrderCancel, requestParams.toString(), new MethodChannel.Result() {
            @Override
            public void success(Object result) {

                //region 判断是否取消成功
                String jsonString = result != null ? result.toString() : "";
                // A null result turns into an empty string, which doCancelOrder cannot parse, so
                // it reports a JSON error.
                doCancelOrder(jsonString);
                //endregion
            }

            // A Flutter error on cancel ends the current purchase with a JSON error code.
            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // 取消订单失败
                doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "创建订单失败！");
            }

            @Override
            public void notImplemented() {

            }
        });
        //endregion
    }

    /**
     * 发起检查订单
     */
    private void checkOutstandingOrders() {
        //region 准备参数
        // 检查订单（发给自己的服务器）
        JSONObject requestParams = new JSONObject();
        // Only the channel is sent, so the server lists the open orders for this channel.
        try {
            // data
            requestParams.put("payChannel", getServerChannelName().toLowerCase());
        } catch (JSONException e) {
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "创建订单 json 错误！");
            return;
        }
        //endregion

        //region 发起检查订单
        callFlutter(nativeCallFlutterMethodOrderCheck, requestParams.toString(), new MethodChannel.Result() {
            @Override
            public void success(Object result) {

                //region 判断是否处理成功
                String jsonString = result != null ? result.toString() : "";
                // Every reply, including an empty one, increases the failure counter there before
                // it is parsed.
                doCheckOutstandingOrders(jsonString);
                //endregion
            }

            // A transport error ends the purchase at once and is not counted toward the five
            // retries.
            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // 检查订单失败
                doBuyResult(MirotroPayV2.MirotroPayStatusError, "心悦 SDK 创建订单失败！");
            }

            @Override
            public void notImplemented() {

            }
        });
        //endregion
    }

    /**
     * 获取渠道商品
     */
    private void getChannelProductList() {
        // This needs mCurrentProxy to be set, so it only runs after Init has chosen a channel.
        MirotroLog.logD("获取渠道商品列表，渠道 :" + mCurrentProxy.getName());
        // 获取渠道商品
        JSONArray productIds = new JSONArray();
        // Products with no id for the current channel are skipped; for example, channel ids "a",
        // "" and "b" give the request ["a","b"].
        for (MirotroPayV2Product product : this.mProductList) {
            String channelProductId = product.getChannelProductId(mCurrentProxy.getName());
            if (!channelProductId.isEmpty()) {
                productIds.put(channelProductId);
            }
        }
        // Records the start of the channel fetch; doGetProductList records whether it succeeded.
        MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(), MirotroPayStatistics.GetProductListChannelStart, 0, "");
        MirotroLog.logD("获取渠道商品列表，数据 :" + productIds.toString());
        // The result comes back asynchronously through mChannelListener.getProductListCallback and
        // then doGetProductList on the UI thread.
        mCurrentProxy.GetProductList(productIds.toString());
    }
    //endregion

    //region 属性
    private String getServerChannelName() {
        // Maps the name of the active proxy; this needs mCurrentProxy to be set.
        return getServerChannelName(mCurrentProxy.getName());
    }

    /**
     * Accepts either a channel constant or an already-mapped server name and returns the server
     * name, so calling it again on its own output gives the same value.
     */
    private String getServerChannelName(String channelName) {
        switch (channelName) {
            case MirotroPayV2.CHANNEL_GOOGLE:
            case "Google":
                return "Google";
            case MirotroPayV2.CHANNEL_HUAWEI:
            case "Huawei":
                return "Huawei";
        }
        // Any other channel, Mirotro included, maps to an empty name; lowercasing that still gives
        // an empty string.
        return "";
    }

    /**
     * Reads the ext of the purchase in progress, giving "" when there is no purchase or its ext is
     * null.
     */
    private String getExt() {
        if (currentParam != null && currentParam.ext != null) {
            return currentParam.ext;
        }

        return "";
    }
    //endregion
    //endregion

    //region Flutter 结果处理
    //region 创建订单（包含发起支付）
    private void doCreateOrderResult(String jsonString) {
        // {"code":0,"msg":"接收成功","data":{"orderId":"4593","productId":"star_6","payChannel":"Google","mirotroOrderId":"awzap8QUA4qq"}}

        try {
            // The server reply must contain code and msg; if either is missing, the purchase ends
            // with a JSON error from the catch block.
            JSONObject jsonObject = new JSONObject(jsonString);

            final int jsonCode = jsonObject.getInt("code");
            final String jsonMessage = jsonObject.getString("msg");

            // Code 1014 does not end the purchase: status stays at create-order, and
            // checkOutstandingOrders then cancels or reports the open orders before creating a new
            // one.
            if (jsonCode == 1014) {
                checkOutstandingOrders();
                return;
            } else if (jsonCode != 0) {
                // Any other non-zero code shows the server message to the game and resets the
                // purchase.
                doBuyResult(MirotroPayV2.MirotroPayStatusServerError, jsonMessage);
                return;
            }

            // 解析数据
            JSONObject JSON_data = jsonObject.getJSONObject("data");
            // In this reply, orderId holds the mirotro order id that the channel later hands back
            // as mirotroOrderId.
            String mirotroOrderId = JSON_data.getString("orderId");
            String mirotroProductId = JSON_data.getString("productId");
            String payChannel = JSON_data.getString("payChannel");

            // 检查
            if (!payChannel.equalsIgnoreCase(getServerChannelName())) {
                // A reply for a different channel than the active proxy stops the purchase before
                // anything is saved or charged.
                doBuyResult(MirotroPayV2.MirotroPayStatusServerError, "支付渠道不匹配");
                return;
            }

            // 开始更改状态
            status = MirotroPayLogicStatus.PAY_CHANNEL_START;

            //本地数据库保存
            MirotroPaySQLParam param = new MirotroPaySQLParam();
            // The row is keyed by the order id so that doGoogleBuyResult can find it again and
            // return the same ext to the game.
            param.mirotroOrderId = mirotroOrderId;
            param.mirotroProductId = mirotroProductId;
            param.ext = currentParam.ext;
            // The insert result is only logged; a failed insert does not stop the purchase, and
            // the success result then falls back to an empty param's ext.
            long result = MirotroPaySQLTools.getInstance(getContext()).insert(param);

            MirotroLog.logSeparator();
            MirotroLog.logD("保存数据库结果 : " + result);
            MirotroLog.logSeparator();

            // 当前支付商品
            MirotroPayV2Product product = null;
            // The product must be in the cache that GetProductList built; the first product with
            // the same mirotro id is used.
            for (MirotroPayV2Product mProduct : this.mProductList) {
                if (mProduct.mirotroProductId.equals(mirotroProductId)) {
                    product = mProduct;
                    break;
                }
            }
            // From this point failures come after status has changed to channel-start; doBuyResult
            // still resets it to available.
            if (product == null) {
                doBuyResult(MirotroPayV2.MirotroPayStatusServerError, "支付商品不存在！");
                return;
            }
            // Looks up the channel's id for this product; an empty id means the channel cannot
            // sell it.
            String channelProductId = product.getChannelProductId(getServerChannelName());
            if (channelProductId.isEmpty()) {
                doBuyResult(MirotroPayV2.MirotroPayStatusServerError, "支付渠道商品不存在！");
                return;
            }

            //发起渠道支付
            String uuid = UserManager.getInstance().getUserInfo().getUuid();
            // The channel gets its own product id, the server order id and the user's uuid; the
            // order id comes back in the buy callback data.
            JSONObject cpJsonObject = new JSONObject();
            cpJsonObject.put("productId", channelProductId);
            cpJsonObject.put("mirotroOrderId", mirotroOrderId);
            cpJsonObject.put("uuid", uuid);

            MirotroLog.logD("发起渠道支付！");
            // Launches the store purchase UI; the result arrives in mChannelListener.buyCallback.
            mCurrentProxy.Buy(getContext(), cpJsonObject.toString());
            return;
        } catch (JSONException e) {
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "创建订单 json 错误！");
        }
    }
    //endregion

    //endregion

    //region 取消心悦订单
    private void doCancelOrder(String jsonString) {
        //region 查询结果，若是取消成功，是否需要再次创建订单
        try {
            // A cancel reply must have a code; if it is missing, the catch block reports a JSON
            // error.
            JSONObject jsonObject = new JSONObject(jsonString);
            final int jsonCode = jsonObject.getInt("code");

            // 检查结果
            if (jsonCode != 0) {
                // A non-zero cancel code ends the purchase, even when the cancel was started from
                // the failed-purchase path.
                doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "创建订单错误！");
                return;
            }

            //region 订单处理结果
            // 支付过程中，出现取消心悦订单
            if ((status == MirotroPayLogicStatus.PAY_CREATE_ORDER) &&
                    (currentParam != null)) {
                // Status is still at create-order only on the outstanding-order path, so a
                // successful cancel there starts a new order; after doBuyResult has run, status is
                // available and no order is created.
                createOrderId();
            }
            //endregion

        } catch (JSONException e) {
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "创建订单 json 错误！");
        }
        //endregion
    }
    //endregion

    //region 检查未处理订单

    /**
     * 检查未处理订单的连续失败次数，成功后清零，达到 5 次时停止重试
     */
    private int mCheckCount = 0;

    /**
     * Handles the open-order list and decides among three outcomes: cancel one order and then
     * retry creation, create an order right away, or report an error and cancel all open orders.
     */
    private void doCheckOutstandingOrders(String jsonString) {
        // region 订单处理结果

        MirotroLog.logD("doCheckOutstandingOrders : " + jsonString);

        // {"code":0,"msg":"成功","data":{"total":0,"list":[]}}

        mCheckCount++;

        // The counter above has already gone up at this point, so even a reply that cannot be
        // parsed counts as one attempt.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            final int jsonCode = jsonObject.getInt("code");
            final String jsonMessage = jsonObject.getString("msg");

            // Only code 0 resets the counter; for example, four failures and then a success start
            // the next run from zero.
            if (jsonCode == 0) {
                mCheckCount = 0;
                //region 查询成功，判断是否需要取消未完成订单

                JSONObject jsonData = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonData.getJSONArray("list");

                // region 判断
                if (jsonArray.length() == 1) {
                    // With exactly one open order, it is cancelled; when that cancel succeeds,
                    // doCancelOrder calls createOrderId again.
                    JSONObject jsonObjectItem = (JSONObject) jsonArray.get(0);
                    // No new order is created here; the retry waits for the cancel reply.
                    cancelOrder(jsonObjectItem.getString("orderId"), "发起支付时，防止卡单");
                } else if (jsonArray.length() == 0) {
                    // 为空，走后续逻辑
                    createOrderId();
                } else {
                    /**
                     * 1、提示用户
                     * 2、自动取消全部
                     */
                    doBuyResult(MirotroPayV2.MirotroPayStatusServerError, "创建订单异常！存在多笔未完成订单");

                    // The purchase was already reported as failed one line earlier, so a new order
                    // is never created after these cancels, because status is then no longer at
                    // create-order.
                    for (int cancelIndex = 0; cancelIndex < jsonArray.length(); cancelIndex++) {
                        JSONObject jsonObjectItem = (JSONObject) jsonArray.get(cancelIndex);
                        cancelOrder(jsonObjectItem.getString("orderId"), "发起支付时，防止卡单");
                    }
                }
                // endregion
                //endregion
            } else {
                // Five failed replies in a row end the purchase: the first four each send a new
                // check, and the fifth reports the server message.
                if (mCheckCount >= 5) {
                    doBuyResult(MirotroPayV2.MirotroPayStatusServerError, jsonMessage);
                } else {
                    // The retry is sent at once, without any delay.
                    checkOutstandingOrders();
                }
            }
        } catch (JSONException e) {
            doBuyResult(MirotroPayV2.MirotroPayStatusJsonError, "创建订单 json 错误！");
        }

        // endregion
    }
    //endregion

    //region 校验订单

    /**
     * 校验订单
     *
     * @param channel 渠道标识
     * @param payLoad 渠道返回的 json
     * @param jsonStr 服务器响应结果
     */
    private void doVerifyOrder(String channel, String payLoad, String jsonStr) {
        MirotroLog.logD("校验订单回调L : " + jsonStr);

        // Channels it does not match are ignored, and a Mirotro purchase is only logged.
        switch (channel) {
            case MirotroPayV2.CHANNEL_GOOGLE: {
                // 消耗订单
                //  {"code":0,"message":"success","data":{"productId":"star_6","orderId":"GPA.xxxx-xxxx-xxxx-xxxxx","packageName":"com.mirotro.sdk.demo.gp","purchaseTime":1593153682846,"purchaseState":0,"purchaseToken":"<purchaseToken>","signature":""}}

                try {
                    // 验证的结果
                    final JSONObject verifyJsonStr = new JSONObject(jsonStr);
                    // A non-zero verify code skips Consume, so the store purchase is not consumed.
                    int verifyCode = verifyJsonStr.getInt("code");

                    // This break leaves the switch, which here has the same effect as the return
                    // in the Huawei branch.
                    if (verifyCode != 0) {
                        break;
                    }

                    // 解析 payLoad
                    JSONObject payLoad_JsonObject = new JSONObject(payLoad);
                    // For Google, the verify payload must have an originalJson string, which is
                    // itself JSON holding purchaseToken.
                    String data = payLoad_JsonObject.getString("originalJson");

                    JSONObject data_Json = new JSONObject(data);
                    // The purchase token is what the Google proxy needs to consume the purchase.
                    String purchaseToken = data_Json.getString("purchaseToken");

                    // 消耗
                    mCurrentProxy.Consume(purchaseToken);
                } catch (JSONException e) {
                    MirotroLog.logD("消耗订单 : error = " + e);
                }
                break;
            }
            case MirotroPayV2.CHANNEL_HUAWEI: {
                // 消耗订单
                //  {"code":0,"message":"success","data":{"productId":"com.mirotro.sdk.android.demo.hw.com_mirotro_sdk_android_demo_hw_001","orderId":"21020814432219856","packageName":"com.mirotro.sdk.android.demo.hw","purchaseTime":1612769002289,"purchaseState":0,"purchaseToken":"","signature":""}}

                try {
                    // 验证的结果
                    final JSONObject verifyJsonStr = new JSONObject(jsonStr);
                    // The Huawei path also needs server code 0 before it consumes.
                    int verifyCode = verifyJsonStr.getInt("code");

                    if (verifyCode != 0) {
                        return;
                    }

                    // 解析 payLoad
                    MirotroLog.logD("华为校验订单：payload = " + payLoad);
                    JSONObject payLoad_JsonObject = new JSONObject(payLoad);
                    // For Huawei, the whole inAppPurchaseData string goes to Consume, not just a
                    // token taken out of it.
                    String data = payLoad_JsonObject.getString("inAppPurchaseData");

                    // 消耗
                    mCurrentProxy.Consume(data);
                } catch (JSONException e) {
                    MirotroLog.logD("消耗订单 : error = " + e);
                }
                break;
            }
            case MirotroPayV2.CHANNEL_MIROTRO: {
                MirotroLog.logD("心悦支付！");
                break;
            }
        }
    }
    //endregion
    //endregion

    //region 保护方法
    protected void callFlutter(final String methodName, Object arguments, MethodChannel.Result result) {
        // Every pay request uses the SDK's shared Flutter channel; the method name tells the Dart
        // side which request it is, and the result object receives the reply.
        FlutterManager.getInstance().callFlutter(FlutterManager.getInstance().getSdkChannel(),
                methodName, arguments, result);
    }

    /**
     * 返回支付结果
     *
     * @param code    code
     * @param message 提示语
     * @param orderId 心悦订单ID
     * @param ext     透传参数
     */
    public void doBuyResult(final int code, final String message, final String orderId, final String ext) {
        // 设置回调参数
        final MirotroPayV2BuyResult payResult = new MirotroPayV2BuyResult();
        // The result object is filled on the calling thread, so the ext captured here is what the
        // game receives even though currentParam is cleared later.
        payResult.code = code;
        payResult.message = message;
        payResult.orderId = orderId;
        payResult.ext = ext;

        // The reset and the listener call run on the UI thread, so the game callback always comes
        // on the main thread, whichever thread reported the result.
        getContext().runOnUiThread(() -> {

            /**
             * 首先，直接保证后续可以继续发起支付流程
             */
            if (currentParam != null) {
                // Clearing currentParam before the callback lets the game call Buy again from
                // inside BuyProductCallback, as long as it waits until status is back to
                // available.
                currentParam = null;
            }

            // 返回游戏
            mListener.BuyProductCallback(payResult);
            // Status goes back to available only after the listener returns, so a Buy call made
            // inside the callback still sees the old status and is rejected.
            status = MirotroPayLogicStatus.PAY_AVAILABLE;
        });
    }

    private void doBuyResult(final int code, final String message) {
        // getExt is evaluated now, before the UI-thread reset runs, so the game still gets the ext
        // of the purchase that is ending.
        doBuyResult(code, message, "", getExt());
    }

    /**
     * Returns null whenever no purchase is in progress.
     */
    public MirotroPayV2BuyParam getCurrentParam() {
        return this.currentParam;
    }

    public MirotroPayV2Listener getListener() {
        return mListener;
    }
    //endregion

    //region 对外方法
    public void Init(MirotroPayV2Listener listener) {
        // Init starts channel setup and returns; the final init result reaches the listener later,
        // through the channel's init callback and then doInitCallback.
        MirotroLog.logD("支付初始化 - 开始");

        // A second Init call made during setup reports success right away and keeps the first
        // call's listener.
        if (status == MirotroPayLogicStatus.PAY_INITIALIZING) {
            mListener.InitCallback(MirotroPayV2.MirotroPayStatusSuccess, "支付渠道初始化中");
            return;
        }

        // 重复初始化
        if (status != MirotroPayLogicStatus.PAY_UNINITIALIZED) {
            // Any status other than uninitialized, including one during a purchase, is treated as
            // already initialized.
            mListener.InitCallback(MirotroPayV2.MirotroPayStatusSuccess, "已经初始化。");
            return;
        }

        // Setting the status before the other checks means a concurrent Init call is answered by
        // the in-progress branch.
        status = MirotroPayLogicStatus.PAY_INITIALIZING;

        // A null listener keeps the listener from an earlier call.
        if (listener != null)
            mListener = listener;

        // Without a context or a user profile, the status is reset so that Init can be tried again
        // after the user center is ready.
        if (getContext() == null || UserManager.getInstance().getProfile() == null) {
            status = MirotroPayLogicStatus.PAY_UNINITIALIZED;
            mListener.InitCallback(MirotroPayV2.MirotroPayStatusError, "请先初始化用户中心");
            return;
        }

        // The profile string from the user center is the source of the pay configuration,
        // including which channels are enabled.
        String profile = UserManager.getInstance().getProfile();

        MirotroLog.logD("支付初始化 - 读取配置");
        MirotroLog.logD("支付初始化， profile = " + profile);

        // 读取配置信息
        mPayProfile = new MirotroPayProfile(profile);

        // Calling getInstance and then getting both the read and the write link makes the database
        // ready before any order row is saved.
        MirotroLog.logD("支付初始化 - 数据库");
        // 初始化数据库
        MirotroPaySQLTools.getInstance(getContext());

        // 读数据库
        MirotroPaySQLTools.getInstance(getContext()).getReadDBLink();

        // 写数据库
        MirotroPaySQLTools.getInstance(getContext()).getWriteDBLink();

        // 缓存商品列表
        MirotroLog.logD("支付初始化 - 缓存商品列表");
        // Clears the product cache, so GetProductList has to fetch the products again after a new
        // Init.
        mProductList = new ArrayList<>();

        // 数据持久化
        MirotroLog.logD("支付初始化 - 数据持久化");
        // The context comes straight from MirotroLogic; the null check above has already covered
        // the case where it is missing.
        mSharedPreferences = MirotroLogic.getInstance().getContext().getSharedPreferences(MirotroSharedPreferencesName, Context.MODE_PRIVATE);

        // 支付渠道模块初始化
        // 实例化当前要使用的渠道实例
        MirotroLog.logD("支付初始化 - 尝试加载支付渠道");

        MirotroLog.logD("支付初始化 - 支付渠道 " + mPayProfile.getLoginConfigMap().keySet());

        // An exception here is only logged; the listener gets no init result in that case.
        try {
            // Channel priority is Google, then Huawei, then Mirotro; a channel is used only if the
            // profile lists it and its status flag is true.
            if (mPayProfile.getLoginConfigMap().containsKey(MirotroPayV2.CHANNEL_GOOGLE) &&
                    Objects.requireNonNull(mPayProfile.getLoginConfigMap().get(MirotroPayV2.CHANNEL_GOOGLE)).status) {
                MirotroPayStatistics.StatisticsPayInit(MirotroPayV2.CHANNEL_GOOGLE, MirotroPayStatistics.PayInitStatusStart);
                MirotroLog.logD("支付初始化 - 尝试 启动 Google 支付");
                initGoogleChannel();
                MirotroLog.logD("支付初始化 - 启动 Google 支付");
            } else if (mPayProfile.getLoginConfigMap().containsKey(MirotroPayV2.CHANNEL_HUAWEI) &&
                    Objects.requireNonNull(mPayProfile.getLoginConfigMap().get(MirotroPayV2.CHANNEL_HUAWEI)).status) {
                MirotroPayStatistics.StatisticsPayInit(MirotroPayV2.CHANNEL_HUAWEI, MirotroPayStatistics.PayInitStatusStart);
                MirotroLog.logD("支付初始化 - 尝试 启动 华为 支付");
                initHuaweiChannel();
                MirotroLog.logD("支付初始化 - 启动 华为 支付");
            } else {
                // Mirotro is used whenever neither store channel is enabled, including when the
                // profile lists no channels at all.
                MirotroPayStatistics.StatisticsPayInit(MirotroPayV2.CHANNEL_MIROTRO, MirotroPayStatistics.PayInitStatusStart);
                MirotroLog.logD("支付初始化 - 尝试 启动 心悦 支付");
                initMirotroChannel();
                MirotroLog.logD("支付初始化 - 启动 心悦 支付");
            }
        } catch (Exception e) {
            // TAG goes to the Android log, while MirotroLog on the next line keeps the message in
            // the SDK's own log.
            Log.e(TAG, "Init: " + e.getMessage());
            MirotroLog.logD("支付初始化 - 发生错误！ " + e.getMessage());
        }
    }

    //region 渠道监听
    protected MirotroPayListener mChannelListener = new MirotroPayListener() {
        // The channel listener passed to every proxy; it logs each callback and hands the work to
        // the UI thread.
        @Override
        public void initCallback(String channel, int code, String msg) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道支付初始化回调 ： channel = " + channel);
            MirotroLog.logD("渠道支付初始化回调 ： code = " + code);
            MirotroLog.logD("渠道支付初始化回调 ： json = " + msg);
            MirotroLog.logSeparator();

            // Moving to the UI thread means doInitCallback and the game's InitCallback run on the
            // main thread.
            getContext().runOnUiThread(() -> MirotroPayLogic.this.doInitCallback(channel, code, msg));
        }

        @Override
        public void getProductListCallback(String channel, int code, String msg) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道支付获取商品列表 ： channel = " + channel);
            MirotroLog.logD("渠道支付获取商品列表 ： code = " + code);
            MirotroLog.logD("渠道支付获取商品列表 ： json = " + msg);
            MirotroLog.logSeparator();

            // Moves the channel product result to the UI thread, where it is intersected with the
            // cached server products.
            getContext().runOnUiThread(() -> MirotroPayLogic.this.doGetProductList(channel, code, msg));
        }

        @Override
        public void buyCallback(String channel, int code, String msg) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道支付回调 ： channel = " + channel);
            MirotroLog.logD("渠道支付回调 ： code = " + code);
            MirotroLog.logD("渠道支付回调 ： json = " + msg);
            MirotroLog.logSeparator();

            // 更改状态
            status = MirotroPayLogicStatus.PAY_CHANNEL_CALLBACK;

            // Status changes on the channel's thread before the result is handled, so it already
            // shows the callback stage while doChannelBuyResult is waiting in the queue.
            getContext().runOnUiThread(() -> MirotroPayLogic.this.doChannelBuyResult(channel, code, msg));
        }

        @Override
        public void consumeCallback(String channel, int code, String msg) {
            // Consume results are only logged; they never reach the game or change the status.
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道支付消耗订单回调 ： channel = " + channel);
            MirotroLog.logD("渠道支付消耗订单回调 ： code = " + code);
            MirotroLog.logD("渠道支付消耗订单回调 ： json = " + msg);
            MirotroLog.logSeparator();
        }
    };
    //endregion

    public void GetProductList() {
        // Returns the cache if it is less than ten minutes old and not empty; otherwise it fetches
        // server products, then channel products, and reports through the listener.
        MirotroLog.logD("获取商品列表开始！");

        // Only the uninitialized state is rejected here, so calls made during setup go ahead and
        // use mCurrentProxy.
        if (status == MirotroPayLogicStatus.PAY_UNINITIALIZED) {
            mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusError, "SDK 尚未初始化", new ArrayList<>());
            return;
        }
        // mCurrentProxy has to be set at this point; it is after a successful Init.
        MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(),
                MirotroPayStatistics.GetProductListStart, 0, "");

        // Measured in wall-clock milliseconds, so a change to the device clock can shorten or
        // lengthen the cache time.
        long time = System.currentTimeMillis();
        // 10*60*1000 is 600000 ms; for example, a call 300000 ms after the last fetch is within
        // the window and gets the cache if it is not empty.
        if ((time - mGetProductTime) < 10*60*1000) {
            // An empty cache within the window, for example after a failed fetch, falls through to
            // a new fetch.
            if (mProductList != null && mProductList.size() > 0) {
                // 距离上次获取商品信息小于10分钟，直接用当前获取到的商品信息
                MirotroLog.logD("返回缓存商品列表");
                getContext().runOnUiThread(() -> mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusSuccess,
                        "获取商品列表成功", mProductList)
                        );
                return;
            }
        }
        // Clearing the list before the network call means the game never sees a half-rebuilt list
        // from the cache path while the fetch is running.
        mProductList.clear();
        // The timestamp is set before the fetch, so the next ten-minute window counts from this
        // request even if it fails.
        mGetProductTime = time;

        MirotroLog.logD("开始获取心悦后台配置商品列表");

        // 调用接口，获取心悦后台配置商品列表
        callFlutter(nativeCallFlutterMethodGetProductList, "", new MethodChannel.Result() {
            // The steps run in order: check the code, check the list, turn the items into
            // products, then ask the channel; each failure reports to the listener and stops.
            @Override
            public void success(Object result) {
                // A null result becomes an empty string, which is reported as a data error just
                // below.
                String jsonString = result != null ? result.toString() : "";
                MirotroLog.logD("获取心悦后台配置商品列表结束");
                // These failure callbacks are called directly on the Flutter result thread, not
                // moved onto the UI thread.
                if (jsonString.isEmpty()) {
                    MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(),
                            MirotroPayStatistics.GetProductListMirotroFailure, 1, "获取商品列表数据错误!");
                    mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusError, "获取商品列表数据错误!", new ArrayList<>());
                    return;
                }
                //region 将获取到的心悦后台商品列表进行处理，转换为 MirotroPayV2Product 列表
                // {"code":0,"msg":"成功","data":{"total":2,"list":[{"id":1,"type":"2","productId":"star_6",
                // "productName":"星光6颗！","desc":"星光6颗！","price":3999.99,"localCurrencyPrice":3999.99,
                // "localCurrencyUnit":"CNY","localCurrencySymbol":"￥","status":1,"priority":1,"createTime":"2020-06-15 06:04:55",
                // "updateTime":"2020-06-15 06:04:55"},{"id":2,"type":"2","productId":"star_9","
                // productName":"星光9颗！","desc":"星光9颗！","price":5999.99,"localCurrencyPrice":6999.99,"
                // localCurrencyUnit":"CNY","localCurrencySymbol":"￥","status":1,"priority":1,
                // "createTime":"2020-06-15 10:23:01","updateTime":"2020-06-15 10:23:01"}]}}
                try {
                    // The reply needs code, msg and data.list; if any is missing, the catch block
                    // below reports a JSON error.
                    JSONObject jsonObject = new JSONObject(jsonString);

                    // 结果信息
                    final int jsonCode = jsonObject.getInt("code");
                    final String jsonMessage = jsonObject.getString("msg");

                    // A non-zero server code puts the server message after an error prefix and
                    // reports it with an empty list.
                    if (jsonCode != 0) {
                        String error = "服务器错误: " + jsonMessage;

                        MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(),
                                MirotroPayStatistics.GetProductListMirotroFailure, jsonCode, error);
                        mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusServerError, error, new ArrayList<>());
                        return;
                    }

                    // 解析数据
                    JSONObject JSON_data = jsonObject.getJSONObject("data");

                    // 判断 list
                    String list = JSON_data.get("list").toString();
                    // A JSON null list turns into the string "null"; it is reported as an empty
                    // list instead of causing a parse error.
                    if (list.equals("null")) {
                        MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(),
                                MirotroPayStatistics.GetProductListMirotroFailure, jsonCode, "商品列表为空");
                        mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusListIsEmpty, "商品列表为空", new ArrayList<>());
                        return;
                    }

                    //region 成功解析，处理数据
                    JSONArray JSONArray_list = JSON_data.getJSONArray("list");
                    // An empty array is treated the same way as a null list.
                    if (JSONArray_list.length() == 0) {
                        MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(),
                                MirotroPayStatistics.GetProductListMirotroFailure, jsonCode, "商品列表为空");
                        mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusListIsEmpty, "商品列表为空", new ArrayList<>());
                        return;
                    }

                    //region 解析数据
                    for (int itemIndex = 0; itemIndex < JSONArray_list.length(); itemIndex++) {
                        // Each server item becomes one cached product; the channel's own data is
                        // added later in doGetProductList.
                        JSONObject item = JSONArray_list.getJSONObject(itemIndex);
                        MirotroPayV2Product product = new MirotroPayV2Product();
                        // If initWithJsonObject throws a JSONException, the catch below handles it
                        // and the products added so far stay in the cache.
                        product.initWithJsonObject(item);
                        mProductList.add(product);
                    }
                    //endregion

                    // 转换成功
                    MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(),
                            MirotroPayStatistics.GetProductListMirotroSuccess, jsonCode, "成功");

                    //开始获取渠道商品信息
                    getChannelProductList();
                    //endregion

                } catch (JSONException e) {
                    // 解析错误
                    MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(),
                            MirotroPayStatistics.GetProductListMirotroFailure, 1, "处理 json 数据错误");
                    // The return keeps the flow from asking the channel after a parse failure.
                    mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusJsonError, "处理 json 数据错误", new ArrayList<>());
                    return;
                }
                //endregion
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // A Flutter transport error is reported to the game as an SDK-not-initialized
                // error.
                MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(),
                        MirotroPayStatistics.GetProductListMirotroFailure, 1, "请先初始化 SDK.");
                mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusError, "请先初始化 SDK." , new ArrayList<>());
            }

            @Override
            public void notImplemented() {
                // notImplemented means no Flutter handler answered the method; it is reported with
                // its own message.
                MirotroPayStatistics.StatisticsPayGetProductList(mCurrentProxy.getName(),
                        MirotroPayStatistics.GetProductListMirotroFailure, 1, "flutter 组件尚未加载");
                // 未加载
                mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusError, "flutter 组件尚未加载", new ArrayList<>());
            }
        });
    }

    /**
     * 发起支付！
     * 1、发送当前支付数据到服务端，生成心悦订单（检查数据是否合规）
     * 2、将返回的心悦订单ID传给渠道，启动渠道订单购买流程
     *
     * @param param 当前支付参数
     */
    public void Buy(MirotroPayV2BuyParam param) {
        // A purchase can start only when status is available, so another Buy during a purchase,
        // during init or before init is rejected at once.
        if (status != MirotroPayLogicStatus.PAY_AVAILABLE) {
            MirotroPayV2BuyResult payResult = new MirotroPayV2BuyResult();
            payResult.code = MirotroPayV2.MirotroPayStatusError;
            payResult.message = "有支付流程正在进行中，或者 SDK 尚未初始化";
            payResult.orderId = "";
            // The rejection result returns the caller's ext and goes to the listener on the
            // caller's thread, not through doBuyResult, so the purchase already running is not
            // reset.
            payResult.ext = param.ext;
            mListener.BuyProductCallback(payResult);
            return;
        }

        // 支付开始
        MirotroPayStatistics.StatisticsPayStart(mCurrentProxy.getName(), param.mirotroProduct.mirotroProductId);

        // 更改支付状态
        status = MirotroPayLogicStatus.PAY_CREATE_ORDER;

        // 保存支付参数
        this.currentParam = param;

        // 创建心悦服务器订单，开始支付，获取心悦订单，重新发起渠道支付，后续回调处理
        switch (mCurrentProxy.getName()) {
            // Store channels go through server order creation; the product must be in the cache
            // left by the last product-list call.
            case MirotroPayV2.CHANNEL_GOOGLE:
            case MirotroPayV2.CHANNEL_HUAWEI: {
                // 商品判断
                MirotroPayV2Product product = param.mirotroProduct;
                boolean exist = false;
                // Products are compared by mirotro product id, so a param built by the game
                // matches a cached product with the same id.
                for (MirotroPayV2Product mProduct : this.mProductList) {
                    if (product.mirotroProductId.equals(mProduct.mirotroProductId)) {
                        exist = true;
                        break;
                    }
                }

                // A missing product ends the purchase through doBuyResult, which resets the
                // create-order status set above.
                if (!exist) {
                    doBuyResult(MirotroPayV2.MirotroPayStatusError, "购买的商品不存在");
                    return;
                }

                // 创建订单，发起支付
                createOrderId();
                break;
            }

            // The Mirotro channel gets the whole param as JSON and makes no server order from
            // here.
            case MirotroPayV2.CHANNEL_MIROTRO: {
                // 心悦渠道发起购买
                mCurrentProxy.Buy(getContext(), param.toJsonString());
                break;
            }
        }
    }
    //endregion

    //region 渠道回调处理
    private void doInitCallback(String channel, int code, String jsonString) {
        // msg stays empty if the channel JSON has no message; the status still follows the code.
        String msg = "";
        // When parsing works, the channel name is added to the message, for example "ok" plus the
        // channel label and name.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            msg = jsonObject.getString("message");
            msg = msg + "渠道： " + channel;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only code 0 makes the module available; any other code returns it to uninitialized so
        // that Init can run again.
        if (code == 0) {
            status = MirotroPayLogicStatus.PAY_AVAILABLE;
        } else {
            status = MirotroPayLogicStatus.PAY_UNINITIALIZED;
        }

        MirotroPayStatistics.StatisticsPayInit(channel, code == 0 ? MirotroPayStatistics.PayInitStatusSuccess : MirotroPayStatistics.PayInitStatusFailure);

        // Runs on the UI thread through mChannelListener and passes the channel's code on
        // unchanged.
        mListener.InitCallback(code, msg);
    }

    /**
     * Builds the final product list from the channel reply and always ends with a
     * GetProductListEnd statistic, unless the channel matches no case.
     */
    private void doGetProductList(String channel, int code, String jsonString) {
        MirotroLog.logD("处理渠道商品列表回调");
        MirotroLog.logD("渠道 : " + channel);

        MirotroPayStatistics.StatisticsPayGetProductList(channel,
                code == 0 ? MirotroPayStatistics.GetProductListChannelSuccess : MirotroPayStatistics.GetProductListChannelFailure,
                code, "");

        switch (channel) {
            // The Mirotro channel gets no matching: the cached server products are returned as
            // they are.
            case MirotroPayV2.CHANNEL_MIROTRO:

                mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusSuccess, "获取商品列表成功", mProductList);
                MirotroPayStatistics.StatisticsPayGetProductList(channel,
                        MirotroPayStatistics.GetProductListEnd,
                        code, "");
                break;
            case MirotroPayV2.CHANNEL_GOOGLE:
            case MirotroPayV2.CHANNEL_HUAWEI:
                // The channel reply needs message and a data array; if either is missing, the
                // catch reports a JSON error.
                try {
                    JSONObject verifyJsonStr = new JSONObject(jsonString);
                    String jsonMessage = verifyJsonStr.getString("message");

                    // 判断成功与否
                    if (code != 0) {
                        // A failing channel code reports the channel's message with an empty list;
                        // the cache is left as it is.
                        MirotroLog.logD("doGetProductList -- MirotroPayStatusChannelError");
                        mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusChannelError, jsonMessage, new ArrayList<>());
                        MirotroPayStatistics.StatisticsPayGetProductList(channel,
                                MirotroPayStatistics.GetProductListEnd,
                                code, "");
                        return;
                    }

                    MirotroLog.logD("与渠道商品取交集！");

                    // 返回状态码
                    // {"code":0,"message":"SUCCESS","data":[{"productId":"starter_gift_big_0042_gp","price":"HK$ 59.00"}]}
                    //region 解析数据
                    JSONArray JSONArray_data = verifyJsonStr.getJSONArray("data");
                    // newList replaces the cache only after all pairs have been compared, so a
                    // parse error in the middle leaves the earlier cache in place.
                    List<MirotroPayV2Product> newList = new ArrayList<>();

                    // An empty channel array is reported as a channel error, and the cache keeps
                    // the server products.
                    if (JSONArray_data.length() == 0) {
                        mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusChannelError, "渠道商品列表为空", new ArrayList<>());
                        MirotroPayStatistics.StatisticsPayGetProductList(channel,
                                MirotroPayStatistics.GetProductListEnd,
                                code, "渠道商品列表为空");
                        return;
                    }

                    // 本地 mProductList 与 JSONArray_data 取交集
                    for (MirotroPayV2Product localProduct : mProductList) {
                        // For example, cached products with channel ids "a" and "b" against
                        // channel data [{"productId":"b"}] leave only the "b" product.
                        String channelProductId = localProduct.getChannelProductId(mCurrentProxy.getName());

                        // Every channel entry is checked; the same id appearing twice in the
                        // channel data would add the product twice.
                        for (int index = 0; index < JSONArray_data.length(); index++) {

                            JSONObject jsonObject = (JSONObject) JSONArray_data.get(index);

                            // Channel entries need a productId; one without it throws, and the
                            // catch below handles that.
                            if (channelProductId.equals(jsonObject.getString("productId"))) {
                                localProduct.addChannelJsonObject(jsonObject);
                                newList.add(localProduct);
                            }
                        }
                    }
                    // The result keeps the order of the server list, not the order of the channel
                    // data.
                    mProductList = newList;
                    MirotroLog.logD("与渠道商品取交集结束 : " + mProductList);

                } catch (JSONException e) {
                    MirotroLog.logD("doGetProductList -- MirotroPayStatusJsonError! + " + e.getLocalizedMessage());
                    MirotroPayStatistics.StatisticsPayGetProductList(channel,
                            MirotroPayStatistics.GetProductListEnd,
                            code, "商品列表渠道数据解析错误！");
                    mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusJsonError, "商品列表渠道数据解析错误！", new ArrayList<>());
                    return;
                }
                MirotroLog.logD("处理渠道商品成功！开始返回。");
                // The success callback gets the cache list itself, not a copy.
                mListener.GetProductListCallback(MirotroPayV2.MirotroPayStatusSuccess, "获取商品列表成功", mProductList);
                MirotroPayStatistics.StatisticsPayGetProductList(channel,
                        MirotroPayStatistics.GetProductListEnd,
                        code, "获取商品列表成功");

                break;
        }
    }
    //endregion

    //region 本地化存储

    /**
     * 存储数据
     *
     * @param key   key 键
     * @param value value 值
     */
    public void setValueWithKey(String key, String value) {
        // 持久化
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Stored in the file opened by Init; mSharedPreferences is null until Init has run.
        editor.putString(key, value);
        // commit writes to storage at once and blocks until done; its boolean result is ignored.
        editor.commit();
    }

    /**
     * 获取数据
     */
    public String getValueFromKey(String key) {
        // A key that has never been stored gives an empty string.
        return mSharedPreferences.getString(key, "");
    }
    //endregion
}
