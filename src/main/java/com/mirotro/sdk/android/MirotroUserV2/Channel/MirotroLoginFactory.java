/*
 * Adapts one login channel to the MirotroLoginProxy interface by loading the channel's class by
 * name at runtime and calling its methods through reflection. Init builds the instance and hands
 * it a shared callback object. That object's InitCallback sets the status that Login, GetUserInfo,
 * Logout and RefreshToken check before forwarding. Results and failures reach the caller's
 * MirotroLoginListener tagged with the channel name, and Activity lifecycle hooks are forwarded
 * the same way. Init must be called before anything else, since it stores the listener, context
 * and instance the other methods use.
 */
package com.mirotro.sdk.android.MirotroUserV2.Channel;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserTools;
import com.mirotro.sdk.login.base.MirotroLoginChannelCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One instance serves one channel. Its class name is fixed at construction, and the channel class
 * is looked up again with Class.forName on every call rather than cached.
 */
public class MirotroLoginFactory implements MirotroLoginProxy {

    private static final String TAG = "[mirotroLogin]";
    //反射调用的类名
    private final String mClassname;

    //登录渠道名称
    private final String mChannelName;

    //提示信息中显示的渠道名称
    private final String mLogName;

    //登录监听器
    private MirotroLoginListener mListener;
    //反射登录时监听器
    private final MirotroLoginChannelCallback mChannelCallback = new MirotroLoginChannelCallback() {
        // The channel class reports through this one object, which it receives in Init. Each
        // method logs, then relays code and json to mListener with getName() prepended; message is
        // only logged.
        @Override
        public void GetUserInfoCallback(int code, String message, String json) {
            Log.d(TAG, "GetUserInfoCallback: code = " + code);
            Log.d(TAG, "GetUserInfoCallback: message = " + message);
            Log.d(TAG, "GetUserInfoCallback: json = " + json);

            mListener.getUserInfoCallback(getName(), code, json);
        }

        @Override
        public void InitCallback(int code, String message, String json) {
            Log.d(TAG, "InitCallback: code = " + code);
            Log.d(TAG, "InitCallback: message = " + message);
            Log.d(TAG, "InitCallback: json = " + json);

            //初始化成功
            if (code == 0) {
                // Code 0 marks the channel ready, which opens the status == 0 gate in the action
                // methods. Any other code, for example 3 or -1, sets 2, so later Login,
                // GetUserInfo, Logout and RefreshToken calls get the not-initialised reply.
                status = 0;
            } else {
                status = 2;
            }

            //成功或者失败都回调
            mListener.initCallback(getName(), code, json);
        }

        @Override
        public void LoginCallback(int code, String message, String json) {
            Log.d(TAG, "LoginCallback: code = " + code);
            Log.d(TAG, "LoginCallback: message = " + message);
            Log.d(TAG, "LoginCallback: json = " + json);

            mListener.loginCallback(getName(), code, json);
        }

        @Override
        public void LogoutCallback(int code, String message, String json) {
            Log.d(TAG, "LogoutCallback: code = " + code);
            Log.d(TAG, "LogoutCallback: message = " + message);
            Log.d(TAG, "LogoutCallback: json = " + json);

            mListener.logoutCallback(getName(), code, json);
        }

        @Override
        public void UnknownError(int code, String message, String json) {

            // Only logged: unlike the other callbacks, nothing is passed to mListener, so the
            // caller is not told about these errors.
            Log.d(TAG, "UnknownError: code = " + code);
            Log.d(TAG, "UnknownError: message = " + message);
            Log.d(TAG, "UnknownError: json = " + json);
        }
    };

    //依托 Activity 的上下文
    private Activity mContext;

    //渠道初始化参数
    private MirotroLoginConfig mConfig;

    //runtime 反射获得的实例
    private Object mChannelInstance;

    //初始化状态 0 成功 1 初始化中 2 初始化失败
    private int status = -1;

    /**
     * Only records the names; nothing is loaded until Init, so a wrong classname surfaces as an
     * initCallback error rather than here.
     */
    public MirotroLoginFactory(String classname, String channelName, String logname) {
        this.mClassname = classname;
        this.mChannelName = channelName;
        this.mLogName = logname;
    }

    @Override
    public void Init(Activity context, MirotroLoginConfig loginConfig, MirotroLoginListener listener) {
        internalInit(context, loginConfig, listener);
    }

    @Override
    public void Login(Activity activity) {
        internalLogin(activity);
    }

    @Override
    public void GetUserInfo() {
        internalGetUserInfo();
    }

    @Override
    public void Logout() {
        internalLogout();
    }

    @Override
    public void RefreshToken(String token) {
        internalRefreshToken(token);
    }

    @Override
    public String getName() {
        return this.mChannelName;
    }

    @Override
    public String getResultString() {
        // Always null; results go through the listener callbacks, not through this method.
        return null;
    }

    @Override
    public int getStatus() {
        // Reads -1 before Init, 1 while Init waits for the channel's InitCallback, 0 after success
        // and 2 after any failure.
        return this.status;
    }

    @Override
    public void onCreate(Activity context) {
        // Forwards the event to the channel instance when its class declares onCreate(Activity).
        // Lifecycle hooks are not gated on status but rely on the listener and instance stored by
        // Init. Failures are reported through refreshTokenCallback with code 1.
        try {
            Class<?> clz = Class.forName(getPackageName());
            // getDeclaredMethod finds only methods declared on the class itself, so a hook
            // inherited from a superclass counts as missing and is skipped.
            Method method = clz.getDeclaredMethod("onCreate", Activity.class);

            method.invoke(mChannelInstance, context);

        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            // A channel that does not declare this hook has nothing to forward it to.
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onStart(Activity context) {
        // Same pattern as onCreate, forwarding onStart(Activity) and ignoring a channel that lacks
        // it.
        try {
            Class<?> clz = Class.forName(getPackageName());
            Method method = clz.getDeclaredMethod("onStart", Activity.class);

            method.invoke(mChannelInstance, context);

        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            // A channel that does not declare this hook has nothing to forward it to.
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onRestart(Activity context) {
        // Same pattern as onCreate, forwarding onRestart(Activity).
        try {
            Class<?> clz = Class.forName(getPackageName());
            Method method = clz.getDeclaredMethod("onRestart", Activity.class);

            method.invoke(mChannelInstance, context);

        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            // A channel that does not declare this hook has nothing to forward it to.
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onResume(Activity context) {
        // Same pattern as onCreate, forwarding onResume(Activity).
        try {
            Class<?> clz = Class.forName(getPackageName());
            Method method = clz.getDeclaredMethod("onResume", Activity.class);

            method.invoke(mChannelInstance, context);

        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            // A channel that does not declare this hook has nothing to forward it to.
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onPause(Activity context) {
        // Same pattern as onCreate, forwarding onPause(Activity).
        try {
            Class<?> clz = Class.forName(getPackageName());
            Method method = clz.getDeclaredMethod("onPause", Activity.class);

            method.invoke(mChannelInstance, context);

        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            // A channel that does not declare this hook has nothing to forward it to.
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onStop(Activity context) {
        // Same pattern as onCreate, forwarding onStop(Activity).
        try {
            Class<?> clz = Class.forName(getPackageName());
            Method method = clz.getDeclaredMethod("onStop", Activity.class);

            method.invoke(mChannelInstance, context);

        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            // A channel that does not declare this hook has nothing to forward it to.
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onDestroy(Activity context) {
        // Same pattern as onCreate, forwarding onDestroy(Activity); the instance is kept
        // afterwards.
        try {
            Class<?> clz = Class.forName(getPackageName());
            Method method = clz.getDeclaredMethod("onDestroy", Activity.class);

            method.invoke(mChannelInstance, context);

        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            // A channel that does not declare this hook has nothing to forward it to.
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        try {
            Class<?> clz = Class.forName(getPackageName());
            // The parameter list must match exactly as (Activity, int, int, Intent); invoke boxes
            // the two ints and unboxes them for the channel's primitive parameters.
            Method method = clz.getDeclaredMethod("onActivityResult", Activity.class, int.class,
                    int.class, Intent.class);

            method.invoke(mChannelInstance, context, requestCode, resultCode, data);

        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            // A channel that does not declare this hook has nothing to forward it to.
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // No Activity is passed here, so the channel's onNewIntent must be declared with a single
        // Intent parameter to be found.
        try {
            Class<?> clz = Class.forName(getPackageName());
            Method method = clz.getDeclaredMethod("onNewIntent", Intent.class);

            method.invoke(mChannelInstance, intent);

        } catch (ClassNotFoundException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            // A channel that does not declare this hook has nothing to forward it to.
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        }
    }

    //获取反射包名
    private String getPackageName() {
        // The class name is "com.mirotro.sdk.login." plus the SDK segment plus mClassname. For
        // example, channel "LOGIN_GOOGLE" with classname "GoogleLogin" gives
        // "com.mirotro.sdk.login.google.GoogleLogin". An unlisted channel adds no segment, so the
        // class is looked up directly under com.mirotro.sdk.login.
        final String packageName = "com.mirotro.sdk.login." + getSDKName() + mClassname;
        Log.d(TAG, "getPackageName: " + packageName);
        return packageName;
    }

    //获取SDK名字
    private String getSDKName() {
        // Switching on a null String throws NullPointerException, so a non-null channel name is
        // required before any reflective call.
        switch (mChannelName) {
            case MirotroUser.CHANNEL_APPLE:
                return "apple.";
            case MirotroUser.CHANNEL_FACEBOOK:
                return "facebook.";
            case MirotroUser.CHANNEL_GOOGLE:
                return "google.";
            case MirotroUser.CHANNEL_ALI_PHONE:
                return "aliphone.";
            case MirotroUser.CHANNEL_HUAWEI_GAME:
                return "huawei.";
        }
        return "";
    }

    //初始化
    private void internalInit(Activity context, MirotroLoginConfig loginConfig, MirotroLoginListener listener) {
        // Listener, config and context are stored before any reflection, so the error handlers
        // below and all later calls can use them.
        this.mListener = listener;
        this.mConfig = loginConfig;
        this.mContext = context;

        // Set before the lookup so getStatus reads 1 during Init. It stays 1 after invoke returns
        // until the channel calls InitCallback, which may happen later.
        this.status = 1;
        //反射区域
        try {
            Class<?> clz = Class.forName(getPackageName());

            // Resolved before newInstance, so a missing Init is reported without building an
            // instance. The third parameter receives mConfig serialised as a JSON string.
            Method method = clz.getDeclaredMethod("Init", Activity.class, MirotroLoginChannelCallback.class, String.class);

            // newInstance needs an accessible no-argument constructor; otherwise
            // InstantiationException or IllegalAccessException lands in the handlers below.
            mChannelInstance = clz.newInstance();

            method.invoke(mChannelInstance, context, mChannelCallback, mConfig.toJsonString());

        } catch (ClassNotFoundException e) {
            // Each failure sets status 2, which keeps the action methods returning the
            // not-initialised reply, and reports code 1 with a plain message rather than a JSON
            // body.
            status = 2;
            mListener.initCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            status = 2;
            mListener.initCallback(getName(), 1, "心悦 login " + mLogName + " 登录方法发生错误！");
        } catch (IllegalAccessException | InvocationTargetException e) {
            // InvocationTargetException wraps whatever the channel's own Init threw, so it is
            // logged with its cause before status becomes 2.
            Log.e(TAG, "internalInit: ", e);
            status = 2;
            mListener.initCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
        } catch (InstantiationException e) {
            status = 2;
            mListener.initCallback(getName(), 1, "心悦 login " + mLogName + " 构建实例错误！");
        }
    }

    //登录
    private void internalLogin(Activity activity) {
        // Both checks are needed: status 0 only comes from the channel's InitCallback, and invoke
        // needs a built instance. In any other state, for example status 1 while init is pending,
        // the listener gets code -1 with a JSON body from messageToJson.
        if (status == 0 && mChannelInstance != null) {
            try {
                Class<?> clz = Class.forName(getPackageName());

                Method method = clz.getDeclaredMethod("Login", Activity.class);

                // A null activity falls back to the Activity stored by Init.
                if (activity == null) {
                    activity = mContext;
                }

                method.invoke(mChannelInstance, activity);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                mListener.loginCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
            } catch (NoSuchMethodException e) {
                mListener.loginCallback(getName(), 1, "心悦 login " + mLogName + " 登录方法发生错误！");
            } catch (IllegalAccessException | InvocationTargetException e) {
                mListener.loginCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
            }
        } else {
            mListener.loginCallback(getName(), -1,
                    MirotroUserTools.messageToJson(-1, "心悦 login " + mLogName + " 尚未初始化！", ""));
        }
    }

    //获取用户信息
    private void internalGetUserInfo() {
        // Same gate as login. The return value of the channel's GetUserInfo is discarded, so user
        // data can only come back through mChannelCallback.GetUserInfoCallback.
        if (status == 0 && mChannelInstance != null) {
            try {
                Class<?> clz = Class.forName(getPackageName());

                Method method = clz.getDeclaredMethod("GetUserInfo");

                method.invoke(mChannelInstance);

            } catch (ClassNotFoundException e) {
                mListener.getUserInfoCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
            } catch (NoSuchMethodException e) {
                mListener.getUserInfoCallback(getName(), 1, "心悦 login " + mLogName + " 获取用户信息生错误！");
            } catch (IllegalAccessException | InvocationTargetException e) {
                mListener.getUserInfoCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
            }
        } else {
            mListener.getUserInfoCallback(getName(), -1,
                    MirotroUserTools.messageToJson(-1, "心悦 login " + mLogName + " 尚未初始化！", ""));
        }
    }

    //登出
    private void internalLogout() {
        // Gated like login. Logging out leaves status at 0 and keeps the instance, so Login can be
        // called again without a new Init.
        if (status == 0 && mChannelInstance != null) {
            try {
                Class<?> clz = Class.forName(getPackageName());

                Method method = clz.getDeclaredMethod("Logout");

                method.invoke(mChannelInstance);

            } catch (ClassNotFoundException e) {
                mListener.logoutCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
            } catch (NoSuchMethodException e) {
                mListener.logoutCallback(getName(), 1, "心悦 login " + mLogName + " 退出登录发生错误！");
            } catch (IllegalAccessException | InvocationTargetException e) {
                mListener.logoutCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
            }
        } else {
            mListener.logoutCallback(getName(), -1,
                    MirotroUserTools.messageToJson(-1, "心悦 login " + mLogName + " 尚未初始化！", ""));
        }
    }

    //刷新Token
    private void internalRefreshToken(String token) {
        if (status == 0 && mChannelInstance != null) {
            try {
                Class<?> clz = Class.forName(getPackageName());

                // The token is handed to the channel's RefreshToken(String) as given; a failure is
                // reported with code 1 through refreshTokenCallback, the same callback the
                // lifecycle hooks use.
                Method method = clz.getDeclaredMethod("RefreshToken", String.class);

                method.invoke(mChannelInstance, token);

            } catch (ClassNotFoundException e) {
                mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未添加！");
            } catch (NoSuchMethodException e) {
                mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 刷新 Token 发生错误！");
            } catch (IllegalAccessException | InvocationTargetException e) {
                mListener.refreshTokenCallback(getName(), 1, "心悦 login " + mLogName + " 未知错误！");
            }
        } else {
            mListener.refreshTokenCallback(getName(), -1,
                    MirotroUserTools.messageToJson(-1, "心悦 login " + mLogName + " 尚未初始化！", ""));
        }
    }
}
