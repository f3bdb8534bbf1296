/*
 * Settings for the user SDK, filled either by assigning the public fields or from a JSON string
 * with appId, env and showLog. ToJsonString joins them with the base URL from MirotroLogic and a
 * map of device and app details into one JSON string. The env constants list the environment
 * values, and gold is the default.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.os.Build;
import android.util.Log;

import com.mirotro.sdk.android.MirotroLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroUserConfig {
  // 开发
  final static public int dev = 0;
  // 内测
  final static public int beta = 1;
  // 正式
  final static public int gold = 2;
  // beta 同档
  final static public int osBeta = 3;
  // os同档
  final static public int os = 4;
  // App Id
  public String MirotroAppId;
  // 日志
  public boolean ShowLog = false;
  // 环境
  public int env = gold;
  // 包名
  public String PackageName;
  /**
   * Has no default; it stays null unless the caller assigns it.
   */
  public String deviceId;
  public List<String> loginChannel = new ArrayList<>();
  /**
   * Defaults to "" and is reported as deviceIdMirotro.
   */
  protected String distinctId = "";

  public MirotroUserConfig() {

  }

  /**
   * Keys are read in the order appId, env, showLog, and parsing stops at the first missing or
   * mistyped one. For example, JSON without showLog still sets appId and env and leaves ShowLog
   * false. The error is only logged.
   */
  public MirotroUserConfig(String jsonString) {
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      this.MirotroAppId = jsonObject.getString("appId");
      // Taken as given; nothing checks it against the env constants.
      this.env = jsonObject.getInt("env");
      this.ShowLog = jsonObject.getBoolean("showLog");
    } catch (JSONException e) {
      Log.e("", "MirotroUserConfig: " + e);
    }
  }

  private String getDeviceId() {
    return deviceId;
  }

  private String getDeviceIdMirotro() {
    return distinctId;
  }

  /**
   * Every value is a string; for example, systemVersion is SDK_INT as text, such as "33".
   */
  private HashMap<String, String> getInfo() {
    // deviceLocal 设备地区
    // systemName 系统版本
    HashMap<String, String> map = new HashMap<>();
    map.put("deviceLocal", getLocal());
    map.put("systemName", getSystemName());
    map.put("systemVersion", getSystemVersion());
    map.put("manufacturer", getManufacturer());
    map.put("model", getModel());
    // deviceId is null unless it was set. deviceIdMirotro starts as "".
    map.put("deviceId", getDeviceId());
    map.put("deviceIdMirotro", getDeviceIdMirotro());
    map.put("packageName", getPackageName());
    map.put("sdkVersion", MirotroUser.GetVersion());
    return map;
  }

  private String getLocal() {
    return Locale.getDefault().toString();
  }

  private String getManufacturer() {
    return Build.MANUFACTURER;
  }

  private String getModel() {
    return Build.MODEL;
  }

  private String getPackageName() {
    // MirotroLogic must already hold a context before ToJsonString runs.
    return MirotroLogic.getInstance().getContext().getPackageName();
  }

  private String getSystemName() {
    return Build.VERSION.RELEASE;
  }

  private String getSystemVersion() {
    return Build.VERSION.SDK_INT + "";
  }

  /**
   * The info map becomes a nested object in the output, and baseUrl is read from MirotroLogic on
   * each call.
   */
  protected String ToJsonString() {
    HashMap<String, Object> map = new HashMap<>();
    map.put("mirotroAppId", this.MirotroAppId);
    map.put("baseUrl", MirotroLogic.getInstance().GetBaseUrl());
    map.put("showLog", this.ShowLog);
    map.put("env", this.env);
    map.put("info", getInfo());
    return new JSONObject(map).toString();
  }
}
