/*
 * A singleton that links the host app to a cached Flutter engine over a method channel. The
 * intended order is SetListener, then XinyousheInit or init, which stores the config, sets isInit
 * and posts the inherited no-argument init() to the UI thread. After that, XinyousheLogin sends
 * login info and reports the reply through the listener, and XinyousheShow re-sends the stored
 * login and launches XinyousheActivity on the cached engine. Calls coming from Flutter arrive in
 * handleFlutterNotification, which closes the activity, logs out or opens URLs. State is shared
 * across these paths through isInit, mConfig, mLoginInfo, mListener and mActivity, the last of
 * which the activity sets itself.
 */
package com.mirotro.sdk.android.xinyoushe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.mirotro.sdk.android.BaseManager;
import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroTools;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class XinyousheManager extends BaseManager {
    protected static final String TAG = "[mirotro]";
    private static final String METHOD_CLOSE = "close";
    private static final String METHOD_LOGOUT = "logout";
    private static final String METHOD_OPEN_BROWSER = "openBrowser";
    private static final String METHOD_OPEN_WEB = "openWeb";
    private static final String callFlutterMethodInit = "init";
    private static final String callFlutterMethodLogin = "login";
    private static final String callFlutterMethodRefreshLogin = "refreshLogin";
    /**
     * This is set only by init(config) and is never reset. Login and show check it and return with
     * just a log line while it is false.
     */
    private boolean isInit = false;
    private XinyousheConfig mConfig;
    /**
     * Written by XinyousheActivity.onCreate. close and the URL handlers fall back or do nothing
     * while it is null.
     */
    public XinyousheActivity mActivity;
    private XinyousheListener mListener;
    private XinyousheLoginInfo mLoginInfo;

    private XinyousheManager() {
    }

    /**
     * Nothing happens when no activity has registered.
     */
    private void close() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    public static XinyousheManager getInstance() {
        // The holder class creates the single instance the first time it is loaded, which is on
        // the first call here.
        return XinyousheManagerInner.Instance;
    }

    /**
     * Every callback site checks for null, so events that occur before a listener is set are
     * dropped. The listener has to be set before init to receive ResponseInit.
     */
    public void SetListener(XinyousheListener mListener) {
        this.mListener = mListener;
    }

    /**
     * The activity is handed to MirotroLogic before init so later launches have a context. Only a
     * null config stops this.
     */
    public void XinyousheInit(Activity context, XinyousheConfig config) {
        if (config == null) {
            Log.e(TAG, "心悦社初始化参数 context 为 null");
            return;
        }

        MirotroLogic.getInstance().setContext(context);
        init(config);
    }


    /**
     * Before init this only logs and gives no listener callback. The login info is stored before
     * the call, so XinyousheShow re-sends it even if this login fails.
     */
    public void XinyousheLogin(XinyousheLoginInfo loginInfo) {
        if (!isInit) {
            Log.e(TAG, "心悦社尚未初始化");
            return;
        }
        mLoginInfo = loginInfo;


        callFlutter(callFlutterMethodLogin, loginInfo.ToJsonString(), new MethodChannel.Result() {
            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (mListener != null) {
                    mListener.ResponseLogin(Response.failure("未知错误！"));
                }
            }

            @Override
            public void notImplemented() {
                if (mListener != null) {
                    mListener.ResponseLogin(Response.failure("登录方法不存在"));
                }
            }

            @Override
            public void success(Object result) {
                if (result == null) {
                    if (mListener != null) {
                        mListener.ResponseLogin(Response.failure("登录失败，返回数据为 null!"));
                    }
                    return;
                }

                if (mListener != null) {
                    // A non-null result is parsed through its toString(). A reply that is not
                    // JSON, or that lacks code or message, reaches the listener as a failure with
                    // code 1 and the parser's message.
                    mListener.ResponseLogin(Response.tryFromJson(result.toString()));
                }
            }
        });

    }

    public void XinyousheShow() {
        if (MirotroLogic.getInstance().getContext() == null) {
            Log.e(TAG, "心悦社 Context 为 null");
            return;
        }

        if (!isInit) {
            Log.e(TAG, "心悦社尚未初始化");
            return;
        }

        if (mLoginInfo != null) {
            // The refresh runs only after an earlier XinyousheLogin, and it is sent before the
            // activity launch is posted.
            callFlutter(callFlutterMethodRefreshLogin, mLoginInfo.ToJsonString(), new MethodChannel.Result() {
                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {

                }

                @Override
                public void notImplemented() {

                }

                @Override
                public void success(Object result) {

                }
            });
        }

        // The launch runs on the UI thread. ResponseShow reports success once startActivity
        // returns, not when the screen is visible.
        getContext().runOnUiThread(() -> {
            FlutterActivity.CachedEngineIntentBuilder builder = new FlutterActivity.CachedEngineIntentBuilder(XinyousheActivity.class, flutterManager.getXinyousheEngineName());
            // The activity's Flutter view is drawn over a transparent background.
            builder.backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent);
            Intent intent = builder.build(MirotroLogic.getInstance().getContext());
            MirotroLogic.getInstance().getContext().startActivity(intent);
            if (mListener != null) {
                mListener.ResponseShow(Response.success());
            }
        });
    }

    @Override
    protected MethodChannel currentChannel() {
        return FlutterManager.getInstance().getXinyousheChannel();
    }

    @Override
    protected void handleFlutterNotification(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // The cast assumes string arguments, and a non-string argument would throw
        // ClassCastException here.
        String param = (String) call.arguments;
        switch (method) {
            case METHOD_LOGOUT:
                // The activity is finished first, then Flutter gets an empty reply, and only then
                // is the user logged out.
                close();
                result.success("");
                MirotroUser.Logout();
                break;
            case METHOD_OPEN_WEB:
                // The registered activity is preferred, and the BaseManager context is the
                // fallback.
                MirotroTools.openUrlWithWebView(mActivity == null ? getContext() : mActivity, param);
                break;
            case METHOD_CLOSE:
                close();
                result.success("");
                break;
            // Launches from the Xinyoushe activity when one is registered, otherwise from the
            // MirotroLogic context.
            case METHOD_OPEN_BROWSER:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The string from Flutter is used as the URI for ACTION_VIEW, so the system picks
                // the app that handles it.
                intent.setData(Uri.parse(param));
                if (mActivity != null) {
                    mActivity.startActivity(intent);
                } else {
                    MirotroLogic.getInstance().getContext().startActivity(intent);
                }
                break;

            // Unrecognized methods are ignored.
            default:
                // Unknown method
        }
    }

    /**
     * isInit is set and the listener gets success right away, while the no-argument init() only
     * runs later on the UI thread.
     */
    public void init(XinyousheConfig config) {
        if (config == null) {
            Log.e(TAG, "心悦社初始化参数 config 为 null");
            return;
        }

        // initParam reads mConfig, so the config is stored before the UI-thread task is posted.
        mConfig = config;
        getContext().runOnUiThread(() -> init());
        isInit = true;
        if (mListener != null) {
            mListener.ResponseInit(Response.success());
        }
    }

    @Override
    protected void initChannel() {
        // Every incoming channel call is routed to handleFlutterNotification.
        FlutterManager.getInstance().initXinyousheChannel(this::handleFlutterNotification);
    }

    @Override
    protected void initEngine() {
        FlutterManager.getInstance().initXinyousheEngine();
    }

    @Override
    protected void initParam() {
        // The config JSON, carrying the id under both keys, is sent as the "init" method without a
        // result callback.
        callFlutter(callFlutterMethodInit, mConfig.ToJsonString());
    }

    private static class XinyousheManagerInner {
        private static final XinyousheManager Instance = new XinyousheManager();
    }
}
