/*
 * Runs the native side of a user-account SDK whose screens live in a Flutter engine. It sets up
 * that engine, loads a server profile, starts each enabled login channel proxy, and relays login,
 * bind, logout and guest-login traffic between the host's MirotroUserCallback and Flutter. Calls
 * go out through callFlutter with named methods and come back through handleFlutterNotification,
 * which dispatches "user_"-prefixed method names. init must run first. The host hears InitCallback
 * only after initParam's reply has built the profile and channel map and the channels have
 * reported back. Shared singleton state, such as mInternalState, mCurrentUser, the bind flags and
 * the channel map, links these asynchronous steps.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.mirotro.sdk.android.BaseManager;
import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroTools;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginConfig;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginFactory;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginListener;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginProxy;
import com.mirotro.sdk.android.xinyoushe.XinyousheConfig;
import com.mirotro.sdk.android.xinyoushe.XinyousheLoginInfo;
import com.mirotro.sdk.android.xinyoushe.XinyousheManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single process-wide instance reached through getInstance holds all of the state below.
 */
public class UserManager extends BaseManager {

    private final static String TAG = "[mirotroUserLogic]";

    /**
     * Host callback stored by init and used for later init, login, logout, game-timeout and
     * guest-login reports.
     */
    private MirotroUserCallback mCallback;
    /**
     * Optional; ResponseStatistics passes no events while it is null.
     */
    private MirotroUserStatisticsCallback mStatisticsCallback;

    /**
     * Starts at -1, and doLoginCallback sets it to 0 after each host login report.
     */
    private int mLoginStatus = -1;
    /**
     * Setup phase, moved by init, initMirotro, InitChannelLogin and DoChannelInit. Each failure
     * path in initParam puts it back to NOT_INITIALIZE so that init can be called again.
     */
    private int mInternalState = UserConstants.State.NOT_INITIALIZE;

    /**
     * Server profile parsed from a successful initParam reply. It supplies the login channel
     * configs, the agreement URLs and the float-ball and bubble settings.
     */
    private MirotroUserProfile mUserProfile;

    /**
     * Pending Flutter reply for a guest login, held from the YOUKE_LOGIN notification until
     * onGuestLogin answers it.
     */
    private MethodChannel.Result mYoukeResult;

    /**
     * Config from init. ToJsonString serializes it for initParam and for XinyousheConfig, and its
     * env picks the CHANNEL_APPLE Extension1 value.
     */
    protected MirotroUserConfig mConfig;
    /**
     * Set by ResponseFlutterLogin and cleared by ResponseFlutterLogout; bindAccount treats a
     * non-null user with code 0 as logged in.
     */
    private MirotroUserModel mCurrentUser = null;

    /**
     * Finished on close and after login, and preferred as the host of openBrowser's web view when
     * set.
     */
    protected MirotroUserActivity mMirotroUserActivity = null;

    /**
     * Proxies keyed by channel name, filled by initChannelMap. It stays null until then, which is
     * why each lifecycle forwarder checks for null. HashMap order is unspecified, so channels
     * start and are reported in no fixed order.
     */
    private Map<String, MirotroLoginProxy> mLoginChannelMap;

    /**
     * Raw message from the last CHANNEL_GOOGLE channel login, attached to the user model on login
     * and reset by login and logout.
     */
    private String mChannelUserInfo = "";
    /**
     * Cached last login channel, written by a non-bind channel login and persisted under
     * CURRENT_LOGIN_CHANNEL_KEY so GetCurrentLoginChannel can recover it later.
     */
    private String mCurrentLoginChannel = "";
    /**
     * True while a bind view opened by bindAccount is in use. Login, logout, logout notifications
     * and a failed bind-view request clear it.
     */
    protected boolean isBindLogic = false;
    /**
     * Sends the next channel login result to the bind flow instead of the login flow.
     * ResponseFlutterBindLogin sets it; channelLogout and login clear it.
     */
    protected boolean isDoBindLogin = false;

    /**
     * Private, so getInstance is the only way to reach the manager.
     */
    private UserManager() {}
    public static UserManager getInstance(){return UserManagerHolder.INSTANCE;}

    /**
     *  单例
     * */
    private static class UserManagerHolder{
        /**
         * JVM class initialization creates this once, the first time getInstance touches the
         * holder class.
         */
        private final static UserManager INSTANCE = new UserManager();
    }

    /**
     * Sends a channel result to Flutter during a bind as {"channel": tag, "content": content}.
     * content goes in as a string value, so a JSON payload arrives escaped rather than nested. A
     * put failure is only logged, and the partial object is still sent.
     */
    private void DoCallFlutterMethodBindLoginResult(String tag, String content){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", tag);
            jsonObject.put("content", content);
        } catch (JSONException e) {
            Log.d(TAG, "渠道登录 json 错误 " + e);
        }
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_BIND_LOGIN_RESULT, jsonObject.toString(), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                MirotroLog.logD("nativeCallFlutterMethodBindLoginResult: success！");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                MirotroLog.logE("nativeCallFlutterMethodBindLoginResult: error！");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     * Tells Flutter that one channel finished initializing, passing the bare channel name;
     * mLoginListener calls it only for code 0.
     */
    private void DoCallFlutterMethodChannelInit(String channel){
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_CHANNEL_INIT, channel, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                MirotroLog.logD("DoCallFlutterMethodChannelInit: success！");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                MirotroLog.logE("DoCallFlutterMethodChannelInit: error！");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     * Login-flow counterpart of DoCallFlutterMethodBindLoginResult. The same {"channel","content"}
     * payload goes to the channel-login-result method, so the Flutter screen can continue the
     * login.
     */
    private void DoCallFlutterMethodChannelLoginResult(String tag, String content){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", tag);
            jsonObject.put("content", content);
        } catch (JSONException e) {
        }
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_CHANNEL_LOGIN_RESULT, jsonObject.toString(), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                MirotroLog.logD("nativeCallFlutterMethodChannelLoginResult: success！");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                MirotroLog.logE("nativeCallFlutterMethodChannelLoginResult: error！");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     * Reports init completion once the channels have settled. With more than one channel, it
     * returns early while any proxy's status is -1 or 1, so each initCallback re-checks and the
     * last one to settle reports. With a single channel it reports on the first callback. Example:
     * statuses 0 and 1 wait, and 0 and 2 report.
     */
    private void DoChannelInit(){
        if (mLoginChannelMap.size() >1){
            Iterator<Map.Entry<String, MirotroLoginProxy>> iterator = mLoginChannelMap.entrySet().iterator();
            while (iterator.hasNext()){
                MirotroLoginProxy proxy = iterator.next().getValue();
                int status = proxy.getStatus();
                if (status == -1 || status == 1){
                    return;
                }
            }
        }

        // Result shape is {"code":0,"message":...,"data":{name:{"status":s,"message":m}}}, with
        // one entry per proxy.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", 0);
            jsonObject.put("message", "心悦 SDK 初始化完毕");
            JSONObject channelsJson = new JSONObject();
            Iterator<Map.Entry<String, MirotroLoginProxy>> iterator = mLoginChannelMap.entrySet().iterator();
            while (iterator.hasNext()){
                MirotroLoginProxy proxy = iterator.next().getValue();
                JSONObject channelJson = new JSONObject();
                MirotroLog.logD("proxy name = " + proxy.getName());
                MirotroLog.logD("proxy status = " + proxy.getResultString());
                channelJson.put("status", proxy.getStatus());
                channelJson.put("message", proxy.getResultString());
                channelsJson.put(proxy.getName(), channelJson);
            }
            jsonObject.put("data", channelsJson);
        } catch (JSONException e) {
        }
        // AVAILABLE is set before the host callback, so a login started inside InitCallback passes
        // login's state check.
        mInternalState = UserConstants.State.AVAILABLE;
        mCallback.InitCallback(0, jsonObject.toString());
    }


    /**
     *  初始化悬浮球
     * */
    private void InitFloatBall(){
        MirotroLog.logD("初始化悬浮球");
        MirotroUserFloatBall.getInstance().Init(getContext());
        // Wires float-ball taps. The ball opens the user center. Either bubble action records the
        // bubble through cacheBubble, and tapping the bubble also opens its link. mUserProfile is
        // read when a tap happens, not when the listener is registered.
        MirotroUserFloatBall.getInstance().setListener(new MirotroUserFloatBall.FloatingLayerListener() {
            @Override
            public void onClose() {

            }

            @Override
            public void onClick() {
                ShowUserCenter();
            }

            @Override
            public void onBubbleClose() {
                mUserProfile.cacheBubble();
            }

            @Override
            public void onBubbleClick() {
                mUserProfile.cacheBubble();
                String url = mUserProfile.getBubbleLink();
                openUrlWithOther(url);
            }
        });
    }

    /**
     * Static so the float-ball listener can call it; XinyousheManager draws the user center
     * itself.
     */
    protected static void ShowUserCenter(){
        XinyousheManager.getInstance().XinyousheShow();
    }

    /**
     * isDoBindLogin is cleared at once on the calling thread, so a channel result arriving
     * afterwards takes the login path. The proxy logouts themselves are posted to the UI thread.
     */
    private void channelLogout(){
        isDoBindLogin = false;
        getContext().runOnUiThread(() -> {
            if (mLoginChannelMap != null && !mLoginChannelMap.isEmpty()){
                Iterator<Map.Entry<String, MirotroLoginProxy>> iterator = mLoginChannelMap.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<String, MirotroLoginProxy> entry = iterator.next();
                    entry.getValue().Logout();
                }
            }
        });
    }

    /**
     * Single exit for host login reports, resetting mLoginStatus to 0 before the host is called.
     */
    private void doLoginCallback(int code, String message){
        mLoginStatus = 0;
        mCallback.LoginCallback(code, message);
    }

    /**
     * Marks the Flutter-init phase, then posts init() to the UI thread, where the engine and float
     * ball are set up.
     */
    private void initMirotro(){
        mInternalState = UserConstants.State.INIT_FLUTTER;
        getContext().runOnUiThread(this::init);
    }

    private void openUrlWithOther(String urlStr) {

        if (!urlStr.startsWith("http")) {
            try {
                JSONObject jsonObject = new JSONObject(urlStr);
                urlStr = jsonObject.getString("url");
            } catch (JSONException e) {
                urlStr = "";
            }
        }

        if (urlStr.isEmpty()) {
            Log.e(TAG, "跳转错误，url 不合法");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlStr));
        getContext().startActivity(intent);
    }

    /**
     * Launches MirotroUserActivity on the SDK's cached Flutter engine with a transparent
     * background, so the Flutter view shows over the current screen without a new engine.
     */
    private void showFlutterActivity(){
        getContext().runOnUiThread(() -> {
            FlutterActivity.CachedEngineIntentBuilder builder =
                    new FlutterActivity.CachedEngineIntentBuilder(MirotroUserActivity.class, flutterManager.getSdkEngineName());
            builder.backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent);
            Intent intent = builder.build(MirotroLogic.getInstance().getContext());
            MirotroLogic.getInstance().getContext().startActivity(intent);
        });
    }

    /**
     * Pulls fresh user info from Flutter. If a user is still present when it arrives, the info is
     * merged into mCurrentUser and the result of toInfo is handed to XinyousheManager's login.
     */
    private void updateUserInfo(){
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_GET_USER_INFO, " ", new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // A logout may land before this reply arrives; a cleared user or a null result
                // skips the merge.
                if (mCurrentUser != null && result != null){
                    MirotroLog.logD("更新用户数据 ： " + result);
                    mCurrentUser.updateUserInfo(result);
                    XinyousheManager.getInstance().XinyousheLogin(new XinyousheLoginInfo(getUserInfo().toInfo()));
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     * Parses the whole initParam reply into the profile; the user center is initialized only when
     * the profile enables the float ball.
     */
    protected void DoUserProfile(String json){
        Log.d(TAG, "DoUserProfile: " + json);
        mUserProfile = new MirotroUserProfile(json);
        if (mUserProfile.isShowFloatBall()){
            XinyousheManager.getInstance().init(new XinyousheConfig(mConfig.ToJsonString()));
        }
    }

    /**
     *  获取当前渠道
     * */
    public String GetCurrentLoginChannel(){
        // A cached name is returned only if it is longer than three characters; e.g. "ab" re-reads
        // storage. A read that throws keeps the old value, and an empty result falls back to
        // CHANNEL_GOOGLE.
        if (!mCurrentLoginChannel.isEmpty() && mCurrentLoginChannel.length() > 3){
            return mCurrentLoginChannel;
        }
        try {
            mCurrentLoginChannel = MirotroUserTools.SPGetString(UserConstants.Storage.CURRENT_LOGIN_CHANNEL_KEY);
        } catch (Exception e) {
        }
        if (mCurrentLoginChannel.isEmpty()){
            mCurrentLoginChannel = MirotroUser.CHANNEL_GOOGLE;
        }
        return mCurrentLoginChannel;
    }

    public String GetPrivacyAgreement(){
        // Needs a loaded profile, which exists only after initParam succeeds. The same applies to
        // GetUserAgreement; getProfile answers null until then.
        return mUserProfile.getPrivacyUrl();
    }

    public String GetUserAgreement(){
        return mUserProfile.getProtocolUrl();
    }

    /**
     *  获取 SDK 版本号
     * */
    public String GetVersion(){
        return "2.16.0";
    }

    /**
     * Starts each proxy that has a matching profile config and passes mLoginListener, so
     * completion comes back through initCallback and DoChannelInit. With no channels there is
     * nothing to wait for, so init is reported successful at once.
     */
    protected void InitChannelLogin() {
        if (mLoginChannelMap == null || mLoginChannelMap.isEmpty()){
            mInternalState = UserConstants.State.AVAILABLE;
            mCallback.InitCallback(0, "{\"message:\": \"success!\"}");
            return;
        }

        MirotroLog.logD("InitChannelLogin:  初始化渠道！");
        mInternalState = UserConstants.State.INIT_CHANNEL_BEFORE;
        Iterator<Map.Entry<String, MirotroLoginProxy>> iterator = mLoginChannelMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, MirotroLoginProxy> entry = iterator.next();
            MirotroLoginProxy proxy = entry.getValue();
            String channelNameKey = proxy.getName();
            // Configs are looked up by proxy name; a proxy without one is not initialized.
            MirotroLoginConfig loginConfig = mUserProfile.getLoginConfigMap().get(channelNameKey);
            // For CHANNEL_APPLE, Extension1 is overwritten on the profile's config object before
            // Init reads it. It gets one of two fixed encoded values, chosen by whether
            // mConfig.env equals MirotroUserConfig.os.
            if (channelNameKey.equals(MirotroUser.CHANNEL_APPLE) && loginConfig != null){
                if (mConfig.env == MirotroUserConfig.os){
                    loginConfig.Extension1 = "https%3A%2F%2Fos.auth-service.example%2Fservice_user%2Fapi%2Fv3%2FappleWebCallback";
                }
                else {
                    loginConfig.Extension1 = "https%3A%2F%2Fauth-service.example%2Fservice_user%2Fapi%2Fv3%2FappleWebCallback";
                }
            }
            if (loginConfig != null){
                proxy.Init(getContext(), loginConfig, mLoginListener);
                MirotroLog.logD("初始化渠道： " + loginConfig.ChannelName);
            }
        }
        // 因为是异步的方式，所以此处需要判断是否需要改成态等待渠道初始化
        if (mInternalState != UserConstants.State.AVAILABLE){
            // If a proxy calls back synchronously inside Init and DoChannelInit has already set
            // AVAILABLE, the check above keeps that state instead of moving it back.
            mInternalState = UserConstants.State.INIT_CHANNEL_AFTER;
        }
    }

    /**
     * Accepts either {"channel": name} or a bare channel name; a parse failure keeps arg as the
     * name. The reply only confirms the channel: 0/success once its Login has started, or
     * 1/login_failed for an unknown name. The login outcome arrives later in
     * mLoginListener.loginCallback.
     */
    protected String ResponseChannelLogin(String arg){
        String loginChannel = arg;
        try {
            JSONObject jsonObject = new JSONObject(arg);
            loginChannel = jsonObject.getString("channel");
        } catch (JSONException e) {
        }
        if (mLoginChannelMap.containsKey(loginChannel)) {
            MirotroLoginProxy proxy = mLoginChannelMap.get(loginChannel);
            if (proxy != null) {
                proxy.Login(getContext());
            }
            return quickCallback(0, "success");
        } else {
            Log.d(TAG, "登录渠道不存在！");
            return quickCallback(1, "login_failed");
        }
    }

    /**
     * Same lookup as ResponseChannelLogin, but isDoBindLogin is set before Login so the listener
     * routes the outcome to the bind flow. An unknown channel answers -1 and leaves the flag
     * untouched.
     */
    protected String ResponseFlutterBindLogin(String arg){
        String loginChannel = arg;
        try {
            JSONObject jsonObject = new JSONObject(arg);
            loginChannel = jsonObject.getString("channel");
        } catch (JSONException e) {
        }
        if (mLoginChannelMap.containsKey(loginChannel)) {
            isDoBindLogin = true;
            MirotroLoginProxy proxy = mLoginChannelMap.get(loginChannel);
            if (proxy != null) {
                proxy.Login(getContext());
            }
            return quickCallback(0, "success");
        } else {
            Log.d(TAG, "登录渠道不存在！");
            return quickCallback(-1, "登录渠道不存在！");
        }
    }

    /**
     * Closes the Flutter screen if one is set; Flutter still gets a success reply.
     */
    protected void ResponseFlutterClose() {
        if (mMirotroUserActivity != null){
            mMirotroUserActivity.finish();
        }
    }

    /**
     * The host callback runs on the UI thread with code 0 and Flutter's message unchanged.
     */
    protected void ResponseFlutterGameTimeOut(String msg){
        getContext().runOnUiThread(() -> mCallback.GameTimeOut(0, msg));
    }

    /**
     * On the UI thread, in order: close the Flutter screen, rebuild the user, report to the host,
     * show the float ball, then refresh user info. The float ball appears only for code 0 when the
     * profile enables it. The host therefore first sees the model parsed from msg, before
     * updateUserInfo merges anything.
     */
    protected void ResponseFlutterLogin(String msg){
        getContext().runOnUiThread(() -> {
            if (mMirotroUserActivity != null){
                mMirotroUserActivity.finish();
            }
            // Every login message builds the model afresh, so a login that follows another
            // reports its own user.
            mCurrentUser = new MirotroUserModel(msg);
            // Channel user info is attached on every login. Only a LOGIN_GOOGLE channel login
            // fills it, and logout or a new login clears it.
            mCurrentUser.setChannelInfo(mChannelUserInfo);
            doLoginCallback(mCurrentUser.getCode(), mCurrentUser.getCallbackInfo());
            if (mCurrentUser.getCode() == 0 && mUserProfile.isShowFloatBall()){
                showFloatBall();
            }
            updateUserInfo();
        });
    }

    /**
     * User, channel info, float ball and bind flag are cleared on the calling thread; only the
     * host callback is posted to the UI thread.
     */
    protected void ResponseFlutterLogout() {
        mCurrentUser = null;
        mChannelUserInfo = "";
        MirotroUserFloatBall.getInstance().close();
        isBindLogic = false;
        getContext().runOnUiThread(() -> mCallback.LogoutCallback(0, MirotroUserTools.GetOnlyMessageJson("success")));
    }

    /**
     * msg is not read; any logout-channel request logs out every proxy.
     */
    protected void ResponseFlutterLogoutChannel(String msg){
        channelLogout();
    }

    /**
     * Merges user fields pushed by Flutter into the current model, so it expects a logged-in user.
     */
    protected void ResponseFlutterUpdateUserInfo(String msg){
        mCurrentUser.updateUserInfo(msg);
    }

    /**
     * Hands a guest login to the host, which answers by calling onGuestLogin; that completes the
     * Flutter reply saved in mYoukeResult.
     */
    protected void ResponseFlutterYoukeLogin(){
        mCallback.GuestLogin();
    }

    /**
     * Expects eventType, view and event keys. A message missing any of them is dropped without an
     * event, and so is every event while no statistics callback is set.
     */
    protected void ResponseStatistics(String msg){
        MirotroLog.logD("数据统计：" + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String eventType = jsonObject.getString("eventType");
            String viewName = jsonObject.getString("view");
            String eventName = jsonObject.getString("event");
            if (mStatisticsCallback != null){
                mStatisticsCallback.Event(eventType, viewName, eventName);
            }
        } catch (JSONException e) {
        }
    }

    /**
     *  绑定账户
     * */
    public void bindAccount(){
        // Before any context exists the call does nothing.
        if (getContext() == null){
            return;
        }
        // Binding needs a successful login. The bind view opens only after Flutter accepts
        // SHOW_BIND_VIEW, and isBindLogic tracks whether that request was accepted.
        if (mCurrentUser != null && mCurrentUser.getCode() == 0){
            getContext().runOnUiThread(() -> callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_SHOW_BIND_VIEW, "", new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    isBindLogic = true;
                    showFlutterActivity();
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    isBindLogic = false;
                }

                @Override
                public void notImplemented() {
                    isBindLogic = false;
                }
            }));
        }
        else {
            Log.d(TAG, "尚未登录，不能进行绑定");
        }
    }
    @Override
    protected MethodChannel currentChannel() {
        // Supplies BaseManager with the SDK engine's method channel.
        return flutterManager.getSdkChannel();
    }

    /**
     * Asks Flutter to run its login view directly; only an error reply makes a host report, code 1
     * with an empty message.
     */
    protected void doFlutterLogin(){
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_DO_LOGIN_VIEW, "", new MethodChannel.Result() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                doLoginCallback(1, "");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     *  获取配置信息
     * */
    public String getProfile(){
        // Raw profile JSON, or null before initParam has loaded one.
        return mUserProfile == null ? null : mUserProfile.getOriginString();
    }

    /**
     *  获取用户数据
     * */
    public MirotroUserModel getUserInfo(){
        // Returns the held model itself, so later updateUserInfo merges show through the same
        // object.
        MirotroLog.logD("获取用户数据 = " + mCurrentUser.toInfo());
        return mCurrentUser;
    }

    @Override
    protected void handleFlutterNotification(MethodCall call, MethodChannel.Result result) {
        // Flutter method names take the form user_<method>. For example, "user_logout" splits into
        // ["user","logout"] and dispatches on "logout". Names without the "user" prefix or an
        // underscore are ignored, and any segment after the second is dropped.
        String[] methodSplit = call.method.split("_");
        if (methodSplit.length >= 2 && methodSplit[0].equals("user")){
            String method = methodSplit[1];
            String arg = (String) call.arguments;
            switch (method){
                case UserConstants.Notification.LOGOUT -> {
                    ResponseFlutterLogout();
                }
                case UserConstants.Notification.LOGOUT_CHANNEL -> {
                    ResponseFlutterLogoutChannel(arg);
                    result.success(quickCallbackSuccess());
                }
                case UserConstants.Notification.LOGIN_SUCCESS -> {
                    ResponseFlutterLogin(arg);
                    result.success("");
                }
                case UserConstants.Notification.STATISTICS -> {
                    ResponseStatistics(arg);
                }
                case UserConstants.Notification.DATA_STORAGE -> {
                    result.success(MirotroUserTools.dataStorage(arg));
                }
                case UserConstants.Notification.YOUKE_LOGIN -> {
                    // The reply is kept rather than answered, so Flutter waits until the host
                    // calls onGuestLogin.
                    mYoukeResult = result;
                    ResponseFlutterYoukeLogin();
                }
                case UserConstants.Notification.OPEN_URL -> {
                    openBrowser(arg);
                    result.success("");
                }
                case UserConstants.Notification.OPEN_URL_WITH_OTHER -> {
                    openUrlWithOther(arg);
                    result.success("");
                }
                case UserConstants.Notification.CHANNEL_LOGIN -> {
                    // The reply only says whether the channel login started, not how it ended.
                    result.success(ResponseChannelLogin(arg));
                }
                case UserConstants.Notification.BIND_LOGIN -> {
                    result.success(ResponseFlutterBindLogin(arg));
                }
                case UserConstants.Notification.CLOSE -> {
                    ResponseFlutterClose();
                    result.success(quickCallbackSuccess());
                }
                case UserConstants.Notification.GAME_TIME_OUT -> {
                    ResponseFlutterGameTimeOut(arg);
                }
                case UserConstants.Notification.UPDATE_USER_INFO -> {
                    ResponseFlutterUpdateUserInfo(arg);
                }
                default -> {
                    Log.e(TAG, "InitFlutterChannel: method " + method + " not found!");
                }
            }
        }
    }

    /**
     *  初始化，并初始化悬浮球
     * */
    @Override
    protected void init() {
        // The shared BaseManager setup runs before the float ball is wired.
        super.init();
        InitFloatBall();
    }

    /**
     *  初始化 SDK
     * */
    public void init(Activity activity, MirotroUserConfig config, MirotroUserCallback callback){
        // Once setup has succeeded, a repeat call answers 0 through the given callback without
        // running setup again.
        if (mInternalState == UserConstants.State.AVAILABLE){
            callback.InitCallback(0,
                    MirotroUserTools.GetOnlyMessageJson("已经初始化！"));
            return;
        }
        // 初始化状态判断
        if (mInternalState <= UserConstants.State.INITIALING && mInternalState > UserConstants.State.AVAILABLE){
            // Relies on the state constants' numeric order: values above AVAILABLE and at most
            // INITIALING mean setup is running. A call in that window gets code 1 while the
            // running setup continues.
            MirotroLog.logD("当前状态 = " + mInternalState);
            callback.InitCallback(1,
                    MirotroUserTools.GetOnlyMessageJson("SDK 初始化中"));
            return;
        }
        if (callback == null){
            MirotroLog.logE("初始化回调为空");
            return;
        }
        mCallback = callback;
        if (activity == null){
            mCallback.InitCallback(-1, MirotroUserTools.GetOnlyMessageJson("Activity is null!"));
            return;
        }
        // The activity becomes the shared context before the config is checked, so it is kept even
        // when init then fails on the config.
        MirotroLogic.getInstance().setContext(activity);
        if (config == null || config.MirotroAppId == null || config.MirotroAppId.isEmpty()){
            mCallback.InitCallback(-1, MirotroUserTools.GetOnlyMessageJson("config or mirotro appId is null!"));
            return;
        }

        // INITIALING is set only after every argument check passes, so a rejected call leaves the
        // state free for a retry.
        mInternalState = UserConstants.State.INITIALING;

        // 配置信息
        mConfig = config;
        MirotroLogic.getInstance().MirotroConfig = config;
        MirotroLogic.getInstance().MirotroAppId = config.MirotroAppId;
        MirotroLog.showLog = config.ShowLog;

        // Preferences are opened under the SDK engine name before the device id is read.
        MirotroUserTools.InitSharedPreferences(activity, FlutterManager.getInstance().getSdkEngineName());

        // 获取设备唯一值
        mConfig.distinctId = MirotroUserTools.GetDeviceUUID();

        // Setup now continues asynchronously, and the host learns the outcome only through
        // InitCallback.
        initMirotro();
    }

    @Override
    protected void initChannel() {
        // Routes each call Flutter makes on the SDK channel to handleFlutterNotification.
        FlutterManager.getInstance().initSDKChannel(this::handleFlutterNotification);
    }

    /**
     * Builds proxies from enabled profile configs, keyed by ChannelName. The map is created only
     * once and existing names are skipped, so a second run keeps earlier proxies. A config whose
     * status is false gets no proxy.
     */
    protected void initChannelMap(){
        MirotroLog.logD("初始化渠道登录数据");
        if (mLoginChannelMap == null){
            this.mLoginChannelMap = new HashMap<>();
        }
        if (mUserProfile.getLoginConfigMap().isEmpty()){
            return;
        }
        Collection<MirotroLoginConfig> configs = mUserProfile.getLoginConfigMap().values();
        Iterator<MirotroLoginConfig> it = configs.iterator();
        while (it.hasNext()){
            MirotroLoginConfig config = it.next();
            if (!mLoginChannelMap.containsKey(config.ChannelName) && config.status){
                MirotroLoginFactory proxy = new MirotroLoginFactory(config.className, config.ChannelName, config.ChannelName);
                mLoginChannelMap.put(config.ChannelName, proxy);
                MirotroLog.logD("添加渠道 ： " + config.ChannelName);
            }
        }
    }

    @Override
    protected void initEngine() {
        // Creates the SDK Flutter engine that showFlutterActivity later opens by its engine name.
        FlutterManager.getInstance().initSDKEngine();
    }

    @Override
    protected void initParam() {
        MirotroLog.logD("获取初始化参数");
        // Sends the config JSON to Flutter and expects a reply like {"code":0,...}. On code 0 that
        // reply becomes the profile and channel setup follows. Any other code reports InitCallback
        // 7, and unparsable data or a channel error reports 6; both reset the state so init can
        // run again.
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_INIT, mConfig.ToJsonString(), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // A null reply becomes "null", which JSONObject rejects, so it takes the code-6
                // path.
                if (result == null){
                    result = "null";
                }
                MirotroLog.logD("心悦 SDK 后台回调 success: " + result);
                try {
                    JSONObject params = new JSONObject();
                    JSONObject json = new JSONObject(result.toString());
                    int code = json.getInt("code");
                    // Order matters: initChannelMap and InitChannelLogin both read the profile
                    // that DoUserProfile builds.
                    if (code == 0){
                        DoUserProfile(result.toString());
                        initChannelMap();
                        InitChannelLogin();
                    }
                    else {
                        // Example: {"code":1003,"msg":"x"} yields InitCallback(7,
                        // {"serverCode":1003,"message":"x"}). If msg is missing, getString throws
                        // and code 6 is reported instead.
                        params.put("serverCode", code);
                        params.put("message", json.getString("msg"));
                        mInternalState = UserConstants.State.NOT_INITIALIZE;
                        mCallback.InitCallback(7, params.toString());
                    }
                } catch (JSONException e) {
                    mInternalState = UserConstants.State.NOT_INITIALIZE;
                    mCallback.InitCallback(6, "{\"message:\": \"json error!\"}");
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                MirotroLog.logD("error:  " + errorCode + errorMessage, TAG);
                mInternalState = UserConstants.State.NOT_INITIALIZE;
                mCallback.InitCallback(6, "{\"message:\": \"json error!\"}");
            }

            @Override
            public void notImplemented() {
                // The state is left unchanged here, so it stays at whatever setup phase it was in.
                MirotroLog.logD("notImplemented: ", TAG);
            }
        });
    }

    /**
     * 登录 SDK 入口
     */
    public void login() {
        // Without a context the call does nothing and no callback is made.
        if (getContext() == null){
            return;
        }
        // Login requires state 0. When mLoginStatus is 1, the call returns with no callback at
        // all.
        if (mInternalState != UserConstants.State.AVAILABLE){
            // Until init completes, the host gets -1 through LoginCallback.
            doLoginCallback(-1, MirotroUserTools.GetOnlyMessageJson("SDK 未初始化或者初始化错误"));
            return;
        }
        if (mLoginStatus == UserConstants.LoginStatus.ING){
            return;
        }
        // Bind flags and channel info from an earlier session are cleared, so the coming channel
        // login takes the login path.
        isBindLogic = false;
        isDoBindLogin = false;
        mChannelUserInfo = "";

        // Flutter first prepares its login view, and the activity opens only when it answers code
        // 0. Example: {"code":2,"message":"m"} reports LoginCallback(1, "m"). A reply that is not
        // JSON, including null turned into "", keeps code -1 and reports 1 with the parse error
        // text.
        callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_PREPARE_LOGIN_VIEW, "", new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                MirotroLog.logD("nativeCallFlutterMethodPrepareLoginView success!");
                int code = -1;
                String message = "";
                if (result == null){
                    result = "";
                }
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    code = jsonObject.getInt("code");
                    message = jsonObject.getString("message");
                } catch (JSONException e) {
                    message = e.toString();
                }
                if (code == 0){
                    showFlutterActivity();
                }
                else {
                    doLoginCallback(1, message);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                MirotroLog.logD("nativeCallFlutterMethodPrepareLoginView error" + errorCode);
                doLoginCallback(1, "");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     *  登出逻辑
     * */
    public void logout(){
        if (getContext() == null){
            return;
        }
        isBindLogic = false;
        // Only asks Flutter to log out; local state is cleared when Flutter's logout notification
        // reaches ResponseFlutterLogout.
        getContext().runOnUiThread(() -> callFlutter(UserConstants.NATIVE_CALL_FLUTTER_METHOD_LOGOUT, ""));
    }

    /**
     * Passes activity results to every proxy, so channels that start their own screens get their
     * results. Like the other lifecycle forwarders, it does nothing before the channel map exists.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: ");
        if (mLoginChannelMap == null) {
            return;
        }
        Iterator<Map.Entry<String, MirotroLoginProxy>> it = mLoginChannelMap.entrySet().iterator();
        while (it.hasNext()) {
            MirotroLoginProxy proxy = it.next().getValue();
            proxy.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate:");
        if (mLoginChannelMap == null) {
            return;
        }
        Iterator<Map.Entry<String, MirotroLoginProxy>> it = mLoginChannelMap.entrySet().iterator();
        while (it.hasNext()) {
            MirotroLoginProxy proxy = it.next().getValue();
            proxy.onCreate(activity);
        }
    }

    /**
     * The float ball is told first, even when there are no channels.
     */
    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy: ");
        MirotroUserFloatBall.getInstance().ActivityOnDestroy(activity);
        if (mLoginChannelMap == null) {
            return;
        }
        Iterator<Map.Entry<String, MirotroLoginProxy>> it = mLoginChannelMap.entrySet().iterator();
        while (it.hasNext()) {
            MirotroLoginProxy proxy = it.next().getValue();
            proxy.onDestroy(activity);
        }
    }
    /**
     * Completes the saved guest-login reply once and clears it, so a second call without a new
     * request does nothing.
     */
    public void onGuestLogin(String result){
        if (mYoukeResult != null){
            mYoukeResult.success(result);
            mYoukeResult = null;

        }
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: ");
        if (mLoginChannelMap == null) {
            return;
        }
        Iterator<Map.Entry<String, MirotroLoginProxy>> it = mLoginChannelMap.entrySet().iterator();
        while (it.hasNext()) {
            MirotroLoginProxy proxy = it.next().getValue();
            proxy.onNewIntent(intent);
        }
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause: ");
        if (mLoginChannelMap == null) {
            return;
        }
        Iterator<Map.Entry<String, MirotroLoginProxy>> it = mLoginChannelMap.entrySet().iterator();
        while (it.hasNext()) {
            MirotroLoginProxy proxy = it.next().getValue();
            proxy.onPause(activity);
        }
    }

    public void onRestart(Activity activity) {
        Log.d(TAG, "onRestart: ");
        if (mLoginChannelMap == null) {
            return;
        }
        Iterator<Map.Entry<String, MirotroLoginProxy>> it = mLoginChannelMap.entrySet().iterator();
        while (it.hasNext()) {
            MirotroLoginProxy proxy = it.next().getValue();
            proxy.onRestart(activity);
        }
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume: ");
        if (mLoginChannelMap == null) {
            return;
        }
        Iterator<Map.Entry<String, MirotroLoginProxy>> it = mLoginChannelMap.entrySet().iterator();
        while (it.hasNext()) {
            MirotroLoginProxy proxy = it.next().getValue();
            proxy.onResume(activity);
        }
    }

    /**
     * Each start makes this activity the float ball's host and the shared SDK context, so later UI
     * work targets the most recently started activity.
     */
    public void onStart(Activity activity) {
        Log.d(TAG, "onStart: ");
        MirotroUserFloatBall.getInstance().ActivityOnCreate(activity);
        MirotroLogic.getInstance().setContext(activity);
        if (mLoginChannelMap == null) {
            return;
        }
        Iterator<Map.Entry<String, MirotroLoginProxy>> it = mLoginChannelMap.entrySet().iterator();
        while (it.hasNext()) {
            MirotroLoginProxy proxy = it.next().getValue();
            proxy.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop: ");
        if (mLoginChannelMap == null) {
            return;
        }
        Iterator<Map.Entry<String, MirotroLoginProxy>> it = mLoginChannelMap.entrySet().iterator();
        while (it.hasNext()) {
            MirotroLoginProxy proxy = it.next().getValue();
            proxy.onStop(activity);
        }
    }

    /**
     * Uses the same URL rules as openUrlWithOther, but opens an in-app web view. The view is
     * hosted by mMirotroUserActivity when set, otherwise by the current context.
     */
    public void openBrowser(String urlStr) {
        if (!urlStr.startsWith("http")) {
            try {
                JSONObject jsonObject = new JSONObject(urlStr);
                urlStr = jsonObject.getString("url");
            } catch (JSONException e) {
                urlStr = "";
            }
        }

        if (urlStr.isEmpty()) {
            Log.e(TAG, "跳转错误，url 不合法");
            return;
        }
        MirotroTools.openUrlWithWebView(mMirotroUserActivity == null ? getContext() : mMirotroUserActivity, urlStr);
    }

    /**
     * Builds the JSON reply returned to Flutter. Example: (1, "login_failed") gives
     * {"code":1,"message":"login_failed"}. An empty string comes back only if a put throws.
     */
    protected String quickCallback(int code, String message){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("message", message);
            return jsonObject.toString();
        } catch (JSONException e) {
        }
        return "";
    }

    protected String quickCallbackSuccess(){
        return quickCallback(0, "success");
    }

    /**
     * One listener is shared by every proxy; the tag argument names the reporting channel, which
     * is how results are told apart.
     */
    private final MirotroLoginListener mLoginListener = new MirotroLoginListener() {
        @Override
        public void initCallback(String tag, int code, String msg) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道初始化回调 ： channel = " + tag);
            MirotroLog.logD("渠道初始化回调 ： code = " + code);
            MirotroLog.logD("渠道初始化回调 ： json = " + msg);
            MirotroLog.logSeparator();
            // Flutter hears only about channels that initialized with code 0. DoChannelInit runs
            // for failures as well, re-checking every status.
            if (code == 0){
                DoCallFlutterMethodChannelInit(tag);
            }
            DoChannelInit();
        }

        @Override
        public void loginCallback(String tag, int code, String msg) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道登录回调 ： channel = " + tag);
            MirotroLog.logD("渠道登录回调 ： code = " + code);
            MirotroLog.logD("渠道登录回调 ： json = " + msg);
            MirotroLog.logSeparator();
            // During a bind, the result goes to Flutter's bind handler and every proxy is logged
            // out again, which also clears isDoBindLogin. The channel is not stored as the current
            // login channel.
            if (isDoBindLogin){
                DoCallFlutterMethodBindLoginResult(tag, msg);
                channelLogout();
            }
            else {
                // Only CHANNEL_GOOGLE results are kept as channel user info; other channels leave
                // the value that login() already reset.
                if (tag.equals(MirotroUser.CHANNEL_GOOGLE)){
                    mChannelUserInfo = msg;
                }
                mCurrentLoginChannel = tag;
                MirotroUserTools.SPSetString(UserConstants.Storage.CURRENT_LOGIN_CHANNEL_KEY, mCurrentLoginChannel);
                DoCallFlutterMethodChannelLoginResult(tag, msg);
            }
        }

        @Override
        public void logoutCallback(String tag, int channelCode, String msg) {
            // This and the remaining channel callbacks only write logs.
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道退出登录回调 ： channel = " + tag);
            MirotroLog.logD("渠道退出登录回调 ： code = " + channelCode);
            MirotroLog.logD("渠道退出登录回调 ： json = " + msg);
            MirotroLog.logSeparator();
        }

        @Override
        public void refreshTokenCallback(String tag, int code, String msg) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道刷新 token 回调 ： channel = " + tag);
            MirotroLog.logD("渠道刷新 token 回调 ： code = " + code);
            MirotroLog.logD("渠道刷新 token 回调 ： json = " + msg);
            MirotroLog.logSeparator();
        }

        @Override
        public void switchChannelCallback(String tag, int code, String msg) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道切换渠道回调 ： channel = " + tag);
            MirotroLog.logD("渠道切换渠道回调 ： code = " + code);
            MirotroLog.logD("渠道切换渠道回调 ： json = " + msg);
            MirotroLog.logSeparator();
        }

        @Override
        public void getUserInfoCallback(String tag, int code, String msg) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道获取用户信息回调 ： channel = " + tag);
            MirotroLog.logD("渠道获取用户信息回调 ： code = " + code);
            MirotroLog.logD("渠道获取用户信息回调 ： json = " + msg);
            MirotroLog.logSeparator();
        }

    };

    public void setStatisticsCallback(MirotroUserStatisticsCallback callback){
        mStatisticsCallback = callback;
    }

    /**
     * Shows the ball, then the bubble with the profile's title when the profile enables it. Both
     * are posted to the UI thread in that order.
     */
    public void showFloatBall(){
        MirotroLog.logD("显示悬浮球！");
        getContext().runOnUiThread(() -> MirotroUserFloatBall.getInstance().show());

        MirotroLog.logD("显示气泡 ： " + mUserProfile.isShowBubble());
        if (mUserProfile.isShowBubble()){
            getContext().runOnUiThread(() -> MirotroUserFloatBall.getInstance().BubbleShow(mUserProfile.getBubbleTitle()));
        }
    }

}
