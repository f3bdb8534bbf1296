/*
 * Holds one user's login result. The constructor parses code and data.token, uid, phone and
 * areaCode from the result JSON and keeps the raw string. updateUserInfo later fills uuid and
 * uuidToken and overwrites uid and uidToken from a second JSON. toInfo emits the token fields with
 * the app id from UserManager's config, and getCallbackInfo emits the raw result again with
 * channelInfo added.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import com.mirotro.sdk.android.MirotroLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroUserModel {

  /**
   * Kept as given; getCallbackInfo and getOriginString both start from it.
   */
  private final String originJson;

  // 状态码
  private int code = -1;
  // 心悦用户唯一标识
  private String uuid;
  // 心悦用户鉴权令牌
  private String uuidToken;
  // 渠道用户唯一标识
  private String uid;
  // 用户鉴权令牌
  private String uidToken;
  //手机号
  private String phone;
  //手机号归属地
  private String areaCode;
  //渠道信息
  private String channelInfo;

  /**
   * 用户信息
   *
   * @param resultJsonString 用户登录返回的字符串Json化
   */
  public MirotroUserModel(String resultJsonString) {
    this.originJson = resultJsonString;
    // Parsing stops at the first missing key and keeps what was already read. If data lacks phone,
    // code, uidToken and uid are set but phone and areaCode stay null; if code is missing it stays
    // -1. The data key token is stored as uidToken, and uuid and uuidToken are never set here.
    try {
      JSONObject jsonObject = new JSONObject(resultJsonString);
      this.code = jsonObject.getInt("code");
      JSONObject dataObject = jsonObject.getJSONObject("data");
      this.uidToken = dataObject.getString("token");
      this.uid = dataObject.getString("uid");
      this.phone = dataObject.getString("phone");
      this.areaCode = dataObject.getString("areaCode");
    } catch (JSONException e) {
      MirotroLog.logE("登录数据错误！" + e.toString());
    }
  }

  /**
   * 获取json字符串
   *
   * @return String 原始结果
   */
  public String getCallbackInfo() {
    // Parses afresh on each call. While channelInfo is null, put removes the key, so the output
    // carries the original content. If the raw string is not valid JSON, it is returned unchanged.
    try {
      JSONObject jsonObject = new JSONObject(this.originJson);
      jsonObject.put("channelInfo", this.channelInfo);
      return jsonObject.toString();
    } catch (JSONException e) {
      return this.originJson;
    }
  }

  /**
   * @return int 返回值
   */
  public int getCode() {
    return code;
  }

  /**
   * 获取原始数据
   *
   * @return 心悦登录的原始数据
   */
  public String getOriginString() {
    return originJson;
  }

  public String getPhone() {
    return phone;
  }

  /**
   * @return String 用户 uid
   */
  public String getUid() {
    return uid;
  }

  /**
   * @return String 用户 token
   */
  public String getUidToken() {
    return uidToken;
  }

  public String getUuid() {
    return uuid;
  }

  public void setChannelInfo(String channelInfo) {
    this.channelInfo = channelInfo;
  }

  /**
   * Needs UserManager's mConfig to be set. Any field that is null is left out, since
   * JSONObject.put with a null value removes the key. On a JSONException the result is "".
   */
  public String toInfo() {
    try {
      JSONObject dataObject = new JSONObject();
      dataObject.put("uuid", this.uuid);
      dataObject.put("uuidToken", this.uuidToken);
      dataObject.put("uid", this.uid);
      dataObject.put("uidToken", this.uidToken);
      // jwt duplicates uidToken, and mirotroJwt duplicates uuidToken.
      dataObject.put("jwt", this.uidToken);
      dataObject.put("mirotroJwt", this.uuidToken);
      dataObject.put("appId", UserManager.getInstance().mConfig.MirotroAppId);
      return dataObject.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Parses data.toString(), so it accepts a JSON string or any object that prints as JSON. Fields
   * update in the order uuid, uuidToken, uid, uidToken and stop at the first missing key; phone
   * and areaCode are untouched.
   */
  public void updateUserInfo(Object data) {
    try {
      JSONObject dataObject = new JSONObject(data.toString());
      this.uuid = dataObject.getString("uuid");
      this.uuidToken = dataObject.getString("uuidToken");
      this.uid = dataObject.getString("uid");
      this.uidToken = dataObject.getString("uidToken");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
