/*
 * Constant names shared by the user SDK: notification names, native-to-Flutter method names,
 * numeric state and login-status codes, and a storage key. Every method name is PREFIX "user_"
 * followed by its own name; for example, NATIVE_CALL_FLUTTER_METHOD_INIT is
 * "user_nativeCallFlutterMethodInit". The outer class and each nested class have a private
 * constructor, so they hold constants only and cannot be instantiated from outside.
 */
package com.mirotro.sdk.android.MirotroUserV2;

final public class UserConstants {
  // 原生发起的通知
  public static class Notification {
    // DATA_STORAGE
    final static public String DATA_STORAGE = "notificationNativeDataStorage";
    // OPEN_URL
    final static public String OPEN_URL = "notificationNativeOpenUrl";
    // OPEN_URL_WITH_OTHER
    final static public String OPEN_URL_WITH_OTHER = "notificationNativeOpenUrlWithOther";
    // STATISTICS
    final static public String STATISTICS = "notificationNativeStatistics";
    // LOGIN_SUCCESS
    final static public String LOGIN_SUCCESS = "notificationNativeLoginSuccess";
    // LOGOUT
    final static public String LOGOUT = "notificationNativeLogout";
    // BIND_LOGIN
    final static public String BIND_LOGIN = "notificationNativeBindLogin";
    // UPDATE_USER_INFO
    final static public String UPDATE_USER_INFO = "notificationNativeUpdateUserInfo";
    /**
     * Like the names above, each of these values starts with notificationNative.
     */
    final static public String GAME_TIME_OUT = "notificationNativeGameTimeOut";
    final static public String CHANNEL_LOGIN = "notificationNativeChannelLogin";
    final static public String YOUKE_LOGIN = "notificationNativeYoukeLogin";
    final static public String LOGOUT_CHANNEL = "notificationNativeLogoutChannel";
    final static public String CLOSE = "notificationNativeClose";

    private Notification() {
    }
  }

  /**
   * The codes are not ordered by lifecycle: AVAILABLE is 0, NOT_INITIALIZE is 10, and the init
   * steps use 6 to 9 out of sequence.
   */
  public static final class State {
    // 可用
    public final static int AVAILABLE = 0;
    // 初始化中
    public final static int INITIALING = 9;
    // 初始化渠道后
    public final static int INIT_CHANNEL_AFTER = 6;
    // 初始化渠道前
    public final static int INIT_CHANNEL_BEFORE = 7;
    // 初始化Flutter
    public final static int INIT_FLUTTER = 8;
    // 未初始化
    public final static int NOT_INITIALIZE = 10;

    private State() {
    }
  }

  // 缓存KEY
  public static final class Storage {
    /**
     * Key under which the current login channel is cached.
     */
    public final static String CURRENT_LOGIN_CHANNEL_KEY = "current_login_channel";

    private Storage() {
    }
  }

  /**
   * Codes for login progress. OK shares the value 0 with State.AVAILABLE, but the two sets are
   * separate.
   */
  public static final class LoginStatus {
    public final static int OK = 0; // 登录成功
    public final static int ING = 1; // 登录中

    private LoginStatus() {
    }
  }

  // 与原生交互方法
  // 前缀
  final static public String PREFIX = "user_";
  // NATIVE_CALL_FLUTTER_METHOD_INIT
  final static public String NATIVE_CALL_FLUTTER_METHOD_INIT = PREFIX + "nativeCallFlutterMethodInit";
  // NATIVE_CALL_FLUTTER_METHOD_GET_USER_INFO
  final static public String NATIVE_CALL_FLUTTER_METHOD_GET_USER_INFO = PREFIX + "nativeCallFlutterMethodGetUserInfo";
  // NATIVE_CALL_FLUTTER_METHOD_LOGOUT
  final static public String NATIVE_CALL_FLUTTER_METHOD_LOGOUT = PREFIX + "nativeCallFlutterMethodLogout";
  // NATIVE_CALL_FLUTTER_METHOD_PREPARE_LOGIN_VIEW
  final static public String NATIVE_CALL_FLUTTER_METHOD_PREPARE_LOGIN_VIEW = PREFIX + "nativeCallFlutterMethodPrepareLoginView";
  // NATIVE_CALL_FLUTTER_METHOD_DO_LOGIN_VIEW
  final static public String NATIVE_CALL_FLUTTER_METHOD_DO_LOGIN_VIEW = PREFIX + "nativeCallFlutterMethodDoLoginView";
  // NATIVE_CALL_FLUTTER_METHOD_BIND_LOGIN_RESULT
  final static public String NATIVE_CALL_FLUTTER_METHOD_BIND_LOGIN_RESULT = PREFIX + "nativeCallFlutterMethodBindLoginResult";
  // NATIVE_CALL_FLUTTER_METHOD_CHANNEL_LOGIN_RESULT
  final static public String NATIVE_CALL_FLUTTER_METHOD_CHANNEL_LOGIN_RESULT = PREFIX + "nativeCallFlutterMethodChannelLoginResult";
  // NATIVE_CALL_FLUTTER_METHOD_SHOW_BIND_VIEW
  final static public String NATIVE_CALL_FLUTTER_METHOD_SHOW_BIND_VIEW = PREFIX + "nativeCallFlutterMethodShowBindView";
  // NATIVE_CALL_FLUTTER_METHOD_CHANNEL_INIT
  final static public String NATIVE_CALL_FLUTTER_METHOD_CHANNEL_INIT = PREFIX + "nativeCallFlutterMethodChannelInit";

  private UserConstants() {
  }
}
