/*
 * Static entry points of the user SDK: each call forwards to the UserManager singleton, and the
 * on* methods pass host lifecycle events and activity results through with the same arguments.
 * Init first logs a banner and the version, then hands activity, config and callback to
 * UserManager.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class MirotroUser {

  // 谷歌登录
  final public static String CHANNEL_GOOGLE = "LOGIN_GOOGLE";
  // 华为
  final public static String CHANNEL_HUAWEI_GAME = "LOGIN_HUAWEI_GAME";
  // Apple ID 登录
  final public static String CHANNEL_APPLE = "LOGIN_APPLE";
  // Facebook 登录
  final public static String CHANNEL_FACEBOOK = "LOGIN_FACEBOOK";
  // 阿里云本机认证登录
  final public static String CHANNEL_ALI_PHONE = "LOGIN_ALI_PHONE";

  /**
   * 绑定账号
   */
  public static void BindAccount() {
    // Delegates with no arguments; what gets bound is decided inside UserManager.
    UserManager.getInstance().bindAccount();
  }

  /**
   * 获取当前登录的渠道
   */
  public static String GetCurrentLoginChannel() {
    // Returned exactly as UserManager reports it; no lookup or caching happens here.
    return UserManager.getInstance().GetCurrentLoginChannel();
  }

  public static String GetPrivacyAgreement() {
    return UserManager.getInstance().GetPrivacyAgreement();
  }

  public static String GetUserAgreement() {
    return UserManager.getInstance().GetUserAgreement();
  }

  /**
   * 获取版本号
   *
   * @return String 版本名称
   */
  public static String GetVersion() {
    // Also called by Init for its log line and by MirotroUserConfig for the sdkVersion info entry.
    return UserManager.getInstance().GetVersion();
  }

  /**
   * 初始化心悦SDK
   *
   * @param activity 当前 activity
   * @param config   配置对象
   * @param callback 回调
   */
  public static void Init(Activity activity, MirotroUserConfig config, MirotroUserCallback callback) {
    Log.d("[Mirotro]", "----------------------------------------------------------------------------------");
    Log.d("[Mirotro]", ",--.   ,--. ,--.                                      ,---.   ,------.   ,--. ,--. ");
    Log.d("[Mirotro]", " \\  `.'  /  `--' ,--,--,  ,--. ,--. ,--.,--.  ,---.  '   .-'  |  .-.  \\  |  .'   / ");
    Log.d("[Mirotro]", "  .'    \\   ,--. |      \\  \\  '  /  |  ||  | | .-. : `.  `-.  |  |  \\  : |  .   '  ");
    Log.d("[Mirotro]", " /  .'.  \\  |  | |  ||  |   \\   '   '  ''  ' \\   --. .-'    | |  '--'  / |  |\\   \\ ");
    Log.d("[Mirotro]", "'--'   '--' `--' `--''--' .-'  /     `----'   `----' `-----'  `-------'  `--' '--' ");
    Log.d("[Mirotro]", "                          `---'                                                    ");
    Log.d("[Mirotro]", "----------------------------------------------------------------------------------");
    // The version is written with Log.e, so it shows under error-level log filters that hide the
    // debug-level banner above.
    Log.e("[Mirotro]", "当前版本 : [" + GetVersion() + "]");
    // Everything before this line is logging only; the arguments pass to UserManager unchanged.
    UserManager.getInstance().init(activity, config, callback);
  }

  public static void Login() {
    UserManager.getInstance().login();
  }

  public static void Logout() {
    UserManager.getInstance().logout();
  }

  /**
   * loginInfo is passed through as a string; its format is left to UserManager.
   */
  public static void OnGuestLogin(String loginInfo) {
    UserManager.getInstance().onGuestLogin(loginInfo);
  }

  /**
   * Registers the statistics callback with UserManager.
   */
  public static void SetStatisticsCallback(MirotroUserStatisticsCallback statisticsCallback) {
    UserManager.getInstance().setStatisticsCallback(statisticsCallback);
  }

  /**
   * Forwards all four arguments unchanged, so the host's onActivityResult must call this for
   * UserManager to receive them.
   */
  public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    UserManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
  }

  /**
   * Each lifecycle relay passes the activity through; onNewIntent passes only the intent.
   */
  public static void onCreate(Activity activity) {
    UserManager.getInstance().onCreate(activity);
  }

  public static void onDestroy(Activity activity) {
    UserManager.getInstance().onDestroy(activity);
  }

  public static void onNewIntent(Intent intent) {
    UserManager.getInstance().onNewIntent(intent);
  }

  public static void onPause(Activity activity) {
    UserManager.getInstance().onPause(activity);
  }

  public static void onRestart(Activity activity) {
    UserManager.getInstance().onRestart(activity);
  }

  public static void onResume(Activity activity) {
    UserManager.getInstance().onResume(activity);
  }

  public static void onStart(Activity activity) {
    UserManager.getInstance().onStart(activity);
  }

  public static void onStop(Activity activity) {
    UserManager.getInstance().onStop(activity);
  }
}
