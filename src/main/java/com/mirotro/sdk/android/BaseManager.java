/*
 * Base for a manager tied to one Flutter method channel: subclasses supply the engine setup,
 * channel setup, parameter setup and a handler for calls from Dart, and init() runs the three
 * setup steps. Calls toward Dart go through the shared FlutterManager singleton, which posts them
 * to the UI thread of the Activity held by MirotroLogic.
 */
package com.mirotro.sdk.android;

import android.app.Activity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public abstract class BaseManager {

    protected final FlutterManager flutterManager = FlutterManager.getInstance();


    // ========== 抽象方法 ==========

    /**
     * 初始化 Flutter 引擎
     */
    protected abstract void initEngine();

    /**
     * 初始化 Method Channel
     */
    protected abstract void initChannel();

    /**
     * 初始化参数配置
     */
    protected abstract void initParam();

    /**
     * 处理 Flutter 发来的方法调用
     */
    protected abstract void handleFlutterNotification(MethodCall call, MethodChannel.Result result);

    /**
     * 获取当前的 MethodChannel
     * 子类必须实现，返回对应的 Channel
     */
    protected abstract MethodChannel currentChannel();

    // ========== 公共方法 ==========

    /**
     * 初始化 Manager
     * 按顺序执行：初始化引擎 -> 初始化 Channel -> 初始化参数
     */
    protected void init() {
        initEngine();
        initChannel();
        initParam();
    }

    /**
     * 检查 Manager 是否已初始化
     */
    protected boolean isInitialized() {
        // Readiness has no flag of its own; it is true exactly when the subclass's currentChannel
        // returns non-null.
        return currentChannel() != null;
    }

    protected void ensureInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException("Manager not initialized. Call init() first.");
        }
    }

    /**
     * 调用 Flutter 方法
     */
    protected void callFlutter(String methodName, Object params) {
        MethodChannel channel = currentChannel();
        // With no channel the call is dropped silently, unlike ensureInitialized, which throws.
        if (channel != null) {
            flutterManager.callFlutter(channel, methodName, params);
        }
    }

    /**
     * 调用 Flutter 方法（带结果回调）
     */
    protected void callFlutter(String methodName, Object params, MethodChannel.Result result) {
        MethodChannel channel = currentChannel();
        // Here too a missing channel drops the call, so result receives no success, error or
        // notImplemented callback.
        if (channel != null) {
            flutterManager.callFlutter(channel, methodName, params, result);
        }
    }

    /**
     * 获取上下文
     */
    protected Activity getContext() {
        return MirotroLogic.getInstance().getContext();
    }

}
