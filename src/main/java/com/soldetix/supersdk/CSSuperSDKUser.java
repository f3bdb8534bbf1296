/*
 * Channel user adapter whose methods delegate to the CSSuperSDKManager singleton. Building it runs
 * the manager's init, so the UC SDK is started and its receiver registered as soon as the adapter
 * exists. isSupportMethod answers by exact match against the fixed method list.
 */
package com.soldetix.supersdk;

import android.app.Activity;

import com.ly.sdk.LYUserAdapter;
import com.ly.sdk.UserExtraData;
import com.ly.sdk.log.Log;
import com.ly.sdk.utils.Arrays;

/**
 * 渠道登录实现类
 */
public class CSSuperSDKUser extends LYUserAdapter {
    /**
     * 支持的方法
     */
    private String[] supportedMethods = {"login", "switchLogin", "submitExtraData", "exit", "logout", "getOAIDParams"};

    /**
     * 构造函数
     */
    public CSSuperSDKUser(final Activity activity) {
        Log.i("LYSDK", "CSSuperSDKUser thead === > " + Thread.currentThread().getName());
        CSSuperSDKManager.getInstance().init(activity);
    }

    /**
     * 判断支持方法
     */
    @Override
    public boolean isSupportMethod(String name) {
        return Arrays.contain(supportedMethods, name);
    }

    /**
     * 切换登录
     */
    @Override
    public void switchLogin() {
        // Switching accounts runs the same UC login as login, with no logout first.
        CSSuperSDKManager.getInstance().login();
    }

    /**
     * 登录
     */
    @Override
    public void login() {
        CSSuperSDKManager.getInstance().login();
    }

    /**
     * 退出
     */
    @Override
    public void exit() {
        CSSuperSDKManager.getInstance().exit();
    }

    /**
     * 提交扩展数据
     */
    @Override
    public void submitExtraData(UserExtraData extraData) {
        int dataType = extraData.getDataType();
        // Only data types 2, 3 and 4 are forwarded. All other types are dropped without any
        // report.
        if ((dataType == 2) || (dataType == 3)
                || (dataType == 4)) {
            CSSuperSDKManager.getInstance().submitExtraData(extraData);
        }
    }

    /**
     * 支持游戏限制
     */
    @Override
    public int supportGameLimmitType() {
        return 0;
    }

    @Override
    public void queryRealNameInfo() {
        Log.i("LYSDK", "call queryRealNameInfo");
    }

    /**
     * 退出登录
     */
    @Override
    public void logout() {
        CSSuperSDKManager.getInstance().logout();
    }

    @Override
    public String getOAIDParams() {
        return null;
    }
}
