/*
 * Singleton that owns one lazily built FlutterEngineGroup and two engine and channel pairs, the
 * sdk pair and the xinyoushe pair; each engine starts at its own Dart entry function and is stored
 * in FlutterEngineCache under its engine name. When ResourceManager reports a library path, the
 * group is built after FlutterInjector is replaced with a factory whose XYFlutterJNI points the
 * AOT library at that path. Each init...Engine call has to come before its init...Channel call,
 * because the channel is built on that engine's binary messenger. Outgoing calls are posted to the
 * UI thread of MirotroLogic's Activity.
 */
package com.mirotro.sdk.android;

import android.app.Activity;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class FlutterManager {

    /**
     * Null until getEngines first runs; after that, every engine is created from this one group.
     */
    protected FlutterEngineGroup mEngines;

    private Activity getContext() {
        return MirotroLogic.getInstance().getContext();
    }

    protected FlutterEngine sdkEngine;
    protected MethodChannel sdkChannel;
    protected final String sdkChannelName = "com.mirotro.sdk.channel";
    protected final String sdkEngineName = "com.mirotro.sdk.flutter.engine";


    /**
     * 心悦社预创建的 flutter 引擎
     */
    protected FlutterEngine xinyousheEngine;
    protected MethodChannel xinyousheChannel;
    protected final String xinyousheChannelName = "com.xinyoushe.sdk.channel";
    protected final String xinyousheEngineName = "com.xinyoushe.sdk.flutter.engine";

    private static class FlutterManagerHolder {
        private static final FlutterManager INSTANCE = new FlutterManager();
    }

    private FlutterManager() {
    }

    public static FlutterManager getInstance() {
        return FlutterManagerHolder.INSTANCE;
    }

    private String getSDKEntryName() {
        // 环境 3、4 使用海外入口
        if (MirotroLogic.getInstance().MirotroConfig.env == 3 || MirotroLogic.getInstance().MirotroConfig.env == 4) {
            return "runMirotroSDKOS";
        }
        // Every other env value, for example 0 or 1, uses this entry.
        return "runMirotroSDK";
    }

    private String getXinyousheEntryName() {
        return "runXinyoushe";
    }

    public String getSdkEngineName() {
        return sdkEngineName;
    }

    public String getXinyousheEngineName() {
        return xinyousheEngineName;
    }

    private void loadArm64Engines(Activity activity) {
        loadEngines(activity, ResourceManager.getInstance().getArm64LibAppPath());
    }

    private void loadArmv7Engines(Activity activity) {
        loadEngines(activity, ResourceManager.getInstance().getArmv7LibAppPath());
    }

    private void loadEngines(Activity activity, String appSoPath) {
        try {
            // The injector has to be replaced before anything reads FlutterInjector.instance(). If
            // the instance was already read, the library throws IllegalStateException, which the
            // catch below logs while mEngines stays null.
            FlutterInjector.setInstance(new FlutterInjector.Builder()
                    .setFlutterJNIFactory(new XYFlutterJNI.CustomFactory(appSoPath))
                    .build()
            );

            mEngines = new FlutterEngineGroup(activity);
            Log.d("flutterManager", "Flutter 引擎初始化成功");

        } catch (UnsatisfiedLinkError e) {
            Log.e("flutterManager", "Flutter 引擎初始化失败 - 动态库加载错误: " + e.getMessage());
        } catch (Exception e) {
            Log.e("flutterManager", "Flutter 引擎初始化失败: " + e.getMessage());
        } catch (Error e) {
            Log.e("flutterManager", "Flutter 引擎初始化失败 - 严重错误: " + e.getMessage());
        }
    }

    // ========== 公共方法 ==========
    public void callFlutter(MethodChannel channel, String methodName, Object args) {
        // invokeMethod must run on the main thread. This requires a context to be set in
        // MirotroLogic.
        getContext().runOnUiThread(() -> channel.invokeMethod(methodName, args));
    }

    public void callFlutter(MethodChannel channel, String methodName, Object args, MethodChannel.Result result) {
        // Same UI-thread posting as the overload above; result receives the Dart side's reply or
        // error.
        getContext().runOnUiThread(() -> channel.invokeMethod(methodName, args, result));
    }

    /**
     * The handler is set before the channel is returned, so Dart calls on this channel name reach
     * it from the start.
     */
    protected MethodChannel createFlutterChannel(FlutterEngine engine, String channelName, MethodChannel.MethodCallHandler handler) {
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        MethodChannel channel = new MethodChannel(messenger, channelName);
        channel.setMethodCallHandler(handler);
        return channel;
    }

    protected FlutterEngine createFlutterEngine(Activity activity, String entryName, String engineName) {
        // getEngines is evaluated before the entrypoint arguments, so a custom injector is
        // installed before findAppBundlePath reads FlutterInjector.instance().
        FlutterEngine engine = getEngines(activity).createAndRunEngine(activity,
                new DartExecutor.DartEntrypoint(
                        FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                        entryName
                ));
        FlutterEngineCache.getInstance().put(engineName, engine);
        return engine;
    }

    protected FlutterEngineGroup getEngines(Activity activity) {
        if (mEngines == null) {

            // ResourceManager gets the application context, not the Activity, before it is asked
            // for the library path.
            ResourceManager.getInstance().setContext(activity.getApplicationContext());
            String flutterLibAppPath = ResourceManager.getInstance().getLibAppPath();
            // A null or empty path means there is no custom library, so the group uses the default
            // JNI factory.
            if (flutterLibAppPath == null || flutterLibAppPath.isEmpty()) {
                mEngines = new FlutterEngineGroup(activity);
                Log.d("flutterManager", "getEngines: 默认工厂");

                return mEngines;
            }
            //加载Flutter引擎
            loadEngines(activity, ResourceManager.getInstance().getLibAppPath());

            //兜底
            if (mEngines == null) {
                // Reached when loadEngines failed and left mEngines null, so callers always get a
                // group.
                mEngines = new FlutterEngineGroup(activity);
            }
        }
        return mEngines;
    }

    /**
     * 返回 sdk 的 MethodChannel
     */
    public MethodChannel getSdkChannel() {
        return sdkChannel;
    }

    /**
     * 返回心悦社的 MethodChannel
     */
    public MethodChannel getXinyousheChannel() {
        return xinyousheChannel;
    }

    /**
     * 初始化 SDK Flutter 引擎
     */
    public void initSDKEngine() {
        Activity activity = getContext();
        sdkEngine = createFlutterEngine(activity, getSDKEntryName(), sdkEngineName);
        FlutterEngineCache.getInstance().put(sdkEngineName, sdkEngine);
    }

    /**
     * 初始化 SDK MethodChannel
     *
     * @param callback 方法调用回调处理器
     */
    public void initSDKChannel(MethodChannel.MethodCallHandler callback) {
        // sdkEngine has to be set by initSDKEngine first; this method has no null check, unlike
        // initXinyousheChannel.
        sdkChannel = createFlutterChannel(sdkEngine, sdkChannelName, callback);
    }

    /**
     * 初始化心悦社 Flutter 引擎
     */
    public void initXinyousheEngine() {
        Activity activity = getContext();
        xinyousheEngine = createFlutterEngine(activity, getXinyousheEntryName(), xinyousheEngineName);
        FlutterEngineCache.getInstance().put(xinyousheEngineName, xinyousheEngine);
    }

    /**
     * 初始化心悦社 MethodChannel
     *
     * @param callback 方法调用回调处理器
     */
    public void initXinyousheChannel(MethodChannel.MethodCallHandler callback) {
        // Without a prior initXinyousheEngine call, this does nothing and xinyousheChannel stays
        // null.
        if (xinyousheEngine == null) return;

        xinyousheChannel = createFlutterChannel(xinyousheEngine, xinyousheChannelName, callback);
    }
}
