package com.mirotro.sdk.android;

import android.app.Activity;

import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;

/**
 * Mirotro 应用核心逻辑类
 * 单例模式，管理应用的全局状态和配置
 */
public class MirotroLogic {
    protected FlutterManager mFlutterManager = FlutterManager.getInstance();
    protected static final String TAG = "[" + "mirotro" + "]";

    private MirotroLogic() {
    }

    /**
     * 获取单例实例
     *
     * @return MirotroLogic 实例
     */
    public static MirotroLogic getInstance() {
        return MirotroLogicInner.INSTANCE;
    }

    /**
     * 单例内部类，用于延迟加载
     */
    private static class MirotroLogicInner {
        /**
         * Created on the first getInstance call. JVM class initialization makes this thread-safe.
         */
        private static final MirotroLogic INSTANCE = new MirotroLogic();
    }

    /**
     * 应用上下文
     */
    private Activity mContext;

    /**
     * 申请 Appid
     */
    public String MirotroAppId;

    /**
     * MirotroConfig
     */
    public MirotroUserConfig MirotroConfig;

    public String GetBaseUrl() {
        // Before a config is set, the production host is used.
        if (MirotroConfig == null) {
            return "https://prod.sdk.example";
        }

        // env 0 is dev, 1 is staging, 3 and 4 are overseas. 2 and any other value fall through to
        // production.
        switch (MirotroConfig.env) {
            case 0:
                // 开发环境
                return "https://dev.sdk.example";
            case 1:
                return "https://staging.sdk.example";
            case 3:
                return "https://os.staging.sdk.example";
            case 4:
                return "https://os.prod.sdk.example";
        }

        // 生产环境
        return "https://prod.sdk.example";
    }

    /**
     * 获取应用上下文
     *
     * @return Activity 上下文对象
     */
    public Activity getContext() {
        // Null until setContext. FlutterManager and MirotroLog call runOnUiThread on this value.
        return mContext;
    }

    /**
     * 设置应用上下文
     *
     * @param context Activity 上下文对象
     */
    public void setContext(Activity context) {
        // This singleton holds the Activity until it is replaced by another call.
        this.mContext = context;
    }
}
