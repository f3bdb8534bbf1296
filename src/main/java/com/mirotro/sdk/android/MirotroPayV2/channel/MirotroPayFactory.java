/*
 * Adapts one payment channel, loaded by reflection at runtime, to the MirotroPayProxy interface.
 * Init saves the activity, config and listener, builds the channel object and calls its Init with
 * a callback object whose InitCallback sets the shared status. Buy, Consume and GetProductList
 * check that status, then invoke the same-named method on the instance Init built. The channel's
 * results come back through that callback and go on to the listener, tagged with the channel name.
 * Init must run before the other calls, because the listener they report to is only set there.
 */
package com.mirotro.sdk.android.MirotroPayV2.channel;

import android.app.Activity;
import android.util.Log;

import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2;
import com.mirotro.sdk.pay.base.MirotroPayChannelCallback;
import com.mirotro.sdk.pay.base.MirotroPayChannelProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Routes pay calls by reflection to a channel class named "com.mirotro.sdk.pay." plus a channel
 * prefix plus the class name given here. Failures are reported through the listener with code -1
 * rather than thrown.
 */
public class MirotroPayFactory implements MirotroPayProxy {
    /**
     * Tag shared by every log line here, including the failure logs in Init.
     */
    private static final String TAG = "[MirotroPay]";
    /**
     * Picks the package prefix in getSDKName, and through getName it is the name attached to every
     * listener callback.
     */
    private final String mChannelName;
    /**
     * Simple class name placed after the prefix; it must name a class that declares Init, Buy,
     * Consume and GetProductList with the parameter types looked up below.
     */
    private final String mClassname;
    /**
     * Used only inside the failure messages sent to the listener.
     */
    private final String mLogName;
    /**
     * Built by each Init with the no-argument constructor; every later reflective call is invoked
     * on it.
     */
    private Object mChannelInstance;
    /**
     * Saved by Init and used by Buy when it is passed a null activity.
     */
    private Activity mContext;
    private MirotroPayConfig mConfig;
    private MirotroPayListener mListener;
    /**
     * Handed to the channel's Init. The channel reports results here and they go on to the
     * listener with this channel's name; the msg argument is dropped, so only code and data reach
     * the listener.
     */
    private MirotroPayChannelCallback mChannelCallback = new MirotroPayChannelCallback() {
        @Override
        public void BuyCallback(int code, String msg, String data) {
            mListener.buyCallback(MirotroPayFactory.this.getName(), code, data);
        }

        @Override
        public void ConsumeCallback(int code, String msg, String data) {
            mListener.consumeCallback(MirotroPayFactory.this.getName(), code, data);
        }

        @Override
        public void GetProductListCallback(int code, String msg, String data) {
            mListener.getProductListCallback(MirotroPayFactory.this.getName(), code, data);
        }

        // The only place status becomes 0, so Buy, Consume and GetProductList stay refused until
        // the channel reports init code 0; any other code marks the channel as failed.
        @Override
        public void InitCallback(int code, String msg, String data) {
            if (code == 0) {
                status = 0;
            } else {
                status = 2;
            }
            mListener.initCallback(MirotroPayFactory.this.getName(), code, data);
        }
    };
    /**
     * -1 before any init result, 0 after a successful channel init, 2 after any init failure; only
     * 0 lets the other calls through.
     */
    private int status = -1;

    /**
     * Stores names only; nothing is loaded until Init.
     */
    public MirotroPayFactory(String classname, String channelName, String logName) {
        mClassname = classname;
        mChannelName = channelName;
        mLogName = logName;
    }

    private String getPackageName() {
        // Example: classname "Pay" with channel "CHANNEL_GOOGLE" gives
        // "com.mirotro.sdk.pay.google.Pay". An unknown channel adds no prefix.
        return "com.mirotro.sdk.pay." + getSDKName() + mClassname;
    }

    /**
     * Switches on the channel constants from MirotroPayV2; the trailing dot lets the result be
     * joined straight to the class name.
     */
    private String getSDKName() {
        switch (mChannelName) {
            case MirotroPayV2.CHANNEL_GOOGLE:
                return "google.";
            case MirotroPayV2.CHANNEL_HUAWEI:
                return "huawei.";
            case MirotroPayV2.CHANNEL_MIROTRO:
                return "mirotro.";
            default:
                return "";
        }
    }

    private void internalBuy(Activity activity, String jsonData) {
        Log.d(TAG, getName() + " - Buy:");
        // Both -1 (not initialised, or still waiting for InitCallback) and 2 (failed) are refused
        // with code -1 and a JSON message.
        if (status != 0) {
            mListener.buyCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + "渠道尚未初始化", ""));
            return;
        }
        // A null activity falls back to the Activity saved by Init. If that is also null, nothing
        // is invoked and the buy is refused.
        if (activity == null) {
            activity = this.mContext;
        }
        if (activity == null) {
            mListener.buyCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + "渠道尚未初始化", ""));
            return;
        }
        try {
            // The class and method are looked up again on every call; nothing is kept from Init
            // except the instance.
            Class<?> cls = Class.forName(getPackageName());

            // getDeclaredMethod finds only methods declared on that class itself with exactly
            // (Activity, String); an inherited Buy is not found.
            Method buyMethod = cls.getDeclaredMethod("Buy", Activity.class, String.class);
            Log.d(TAG, "internalBuy: = " + buyMethod.toString());
            // Nothing comes back from this invoke; the outcome reaches the listener only when the
            // channel calls BuyCallback on mChannelCallback.
            buyMethod.invoke(mChannelInstance, activity, jsonData);
        } catch (ClassNotFoundException e) {
            mListener.buyCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 未添加！", ""));
        } catch (NoSuchMethodException e) {
            mListener.buyCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 够买方法错误！", ""));
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.buyCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 购买未知错误！" + e.getLocalizedMessage(), ""));
        }
    }

    /**
     * Same gate and reflective path as Buy but with no activity; the channel method must be
     * Consume(String).
     */
    private void internalConsume(String jsonData) {
        Log.d(TAG, getName() + " - Consume:");
        if (status != 0) {
            mListener.consumeCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + "渠道尚未初始化", ""));
            return;
        }
        try {
            Class<?> cls = Class.forName(getPackageName());

            Method consumeMethod = cls.getDeclaredMethod("Consume", String.class);

            consumeMethod.invoke(mChannelInstance, jsonData);
        } catch (ClassNotFoundException e) {
            mListener.consumeCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 未添加！", ""));
        } catch (NoSuchMethodException e) {
            mListener.consumeCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 获取商品列表方法发生错误！", ""));
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.consumeCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 未知错误！", ""));
        }
    }

    /**
     * Same pattern for GetProductList(String); results return through GetProductListCallback.
     */
    private void internalGetProductList(String jsonData) {
        Log.d(TAG, getName() + " - GetProductList:");
        if (status != 0) {
            mListener.getProductListCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + "渠道尚未初始化", ""));
            return;
        }
        try {
            Class<?> cls = Class.forName(getPackageName());

            Method getProductListMethod = cls.getDeclaredMethod("GetProductList", String.class);

            getProductListMethod.invoke(mChannelInstance, jsonData);
        } catch (ClassNotFoundException e) {
            mListener.getProductListCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 未添加！", ""));
        } catch (NoSuchMethodException e) {
            mListener.getProductListCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 获取商品列表方法发生错误！", ""));
        } catch (IllegalAccessException | InvocationTargetException e) {
            mListener.getProductListCallback(getName(), -1, MirotroPayChannelProxy.messageToJson(-1, "心悦 pay " + mLogName + " 未知错误！", ""));
        }
    }

    /**
     * Context, config and listener are stored before any reflection, so the failure branches can
     * report through mListener and Buy can fall back to mContext even if loading fails.
     */
    private void internalInit(Activity context, MirotroPayConfig config, MirotroPayListener listener) {
        Log.d(TAG, getName() + " - Init:");
        mContext = context;
        mConfig = config;
        mListener = listener;
        try {
            Class<?> cls = Class.forName(getPackageName());

            // The method is looked up before the instance is built, so a missing Init signature
            // fails without constructing the channel.
            Method initMethod = cls.getDeclaredMethod("Init", Activity.class, String.class, MirotroPayChannelCallback.class);
            // Needs an accessible no-argument constructor; otherwise InstantiationException or
            // IllegalAccessException is caught below.
            mChannelInstance = cls.newInstance();
            // The config reaches the channel only as config.toString(), and status stays -1 until
            // the channel calls InitCallback.
            initMethod.invoke(mChannelInstance, context, config.toString(), mChannelCallback);
        } catch (ClassNotFoundException e) {
            // Unlike the other calls, init failures send plain text as data rather than
            // messageToJson output; each branch sets status to 2, so later calls are refused.
            Log.e(TAG, "internalInit: ClassNotFoundException");
            status = 2;
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 未添加！");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "internalInit: NoSuchMethodException");
            status = 2;
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 初始化方法发生错误！");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "internalInit: IllegalAccessException");
            status = 2;
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 未知错误！");
        } catch (InvocationTargetException e) {
            // Logs the exception thrown by the channel's Init, which InvocationTargetException
            // carries as its target.
            Log.e(TAG, "internalInit: InvocationTargetException");
            Log.e(TAG, "internalInit: message = " + e.getMessage());
            Log.e(TAG, "internalInit: target = " + e.getTargetException());
            Log.e(TAG, "internalInit: target message = " + e.getTargetException().getMessage());
            status = 2;
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 未知错误！");
        } catch (InstantiationException e) {
            Log.e(TAG, "internalInit: InstantiationException");
            status = 2;
            mListener.initCallback(getName(), -1, "心悦 pay " + mLogName + " 构建实例错误！");
        }
    }

    /**
     * The public interface methods only delegate to the internal ones.
     */
    @Override
    public void Buy(Activity activity, String jsonData) {
        internalBuy(activity, jsonData);
    }

    @Override
    public void Consume(String jsonData) {
        internalConsume(jsonData);
    }

    @Override
    public void GetProductList(String jsonData) {
        internalGetProductList(jsonData);
    }

    @Override
    public void Init(Activity context, MirotroPayConfig config, MirotroPayListener listener) {
        internalInit(context, config, listener);
    }

    @Override
    public String getName() {
        return this.mChannelName;
    }

    /**
     * Returns -1, 0 or 2, as described on the status field.
     */
    @Override
    public int getStatus() {
        return status;
    }
}
