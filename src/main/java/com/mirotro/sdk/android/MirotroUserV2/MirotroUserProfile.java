/*
 * Parses a server configuration JSON string once, in the constructor, into display flags (floating
 * ball, announcement bubble), privacy and agreement URLs, and a map of per-channel login
 * configurations keyed by channel constants from MirotroUser. Each section parser re-parses the
 * whole string by itself and catches its own JSONException, so a missing or malformed section only
 * leaves that section at its defaults while the others still load. The custom protocol section is
 * parsed before the Ali login section because the Ali config copies the custom URLs at that
 * moment. Callers then read results through getters, and the bubble check also reads a
 * SharedPreferences cache, so MirotroUserTools must be initialized first.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.util.Log;

import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroUserProfile
{
    protected static final String TAG = "[MirotroUserProfile]";

    public String appId;                                        // 应用标识参数
    private boolean isShowFloatBall = false;                    // 是否显示悬浮球
    private boolean isShowBubble = false;                       // 是否显示公告气泡
    private String bubbleTitle = "";                            // 气泡标题
    private String bubbleLink = "";                             // 气泡跳转地址

    // 自定义隐私协议相关
    private boolean useCustomProtocol = false;          // 是否使用自定义隐私协议
    private String customProtocolUrl = "";              // 自定义用户协议地址
    private String customPrivacyUrl = "";               // 自定义隐私地址

    /**
     * Filled only during construction, with one entry per login channel whose section parsed
     * completely; a channel missing a required key such as clientId gets no entry at all.
     */
    private Map<String, MirotroLoginConfig> mLoginConfigMap; // 登录相关配置存储

    /**
     * Raw JSON kept unchanged and returned by getOriginString.
     */
    private final String originString;

    public MirotroUserProfile(String originString)
    {
        this.originString = originString;

        // The map must exist before the login parsers below call put on it.
        if (mLoginConfigMap == null)
        {
            mLoginConfigMap = new HashMap<>();
        }

        Log.d(TAG, "MirotroUserProfile: json = " + originString);

        // Must run before doLoginAli, which copies customProtocolUrl and customPrivacyUrl into its
        // config; swapping the order would leave both as empty strings there.
        doCustomProtocol(originString);

        doFloatBall(originString);

        // 处理登录渠道相关配置
        doLoginAli(originString);
        doLoginGoogle(originString);
        doLoginHuawei(originString);
        doLoginFacebook(originString);
        doLoginApple(originString);

        // Bubble parsing is independent of the earlier steps; its failure only resets the bubble
        // flag.
        doBubble(originString);
    }

    /**
     * "ext" holds a JSON string rather than an object, so it is parsed a second time to reach
     * mirotro.content and mirotro.link.
     */
    private void doBubble(String json)
    {
        MirotroLog.logD("处理气泡数据");
        try {
            JSONObject rootJo = new JSONObject(json);
            JSONObject dataJo = rootJo.getJSONObject("data");
            JSONObject bubbleJO = dataJo.getJSONObject("Bubble");

            MirotroLog.logD("Bubble : " + bubbleJO);
            if (bubbleJO != null)
            {
                // The flag is set before ext is parsed, so if ext or its inner keys are missing,
                // the catch below turns it off again. Example: status true with content but no
                // link leaves bubbleTitle set, bubbleLink empty and isShowBubble false.
                isShowBubble = bubbleJO.getBoolean("status");

                String ext = bubbleJO.getString("ext");

                JSONObject extJo = new JSONObject(ext);
                JSONObject mirotroJO = extJo.getJSONObject("mirotro");
                bubbleTitle = mirotroJO.getString("content");
                bubbleLink = mirotroJO.getString("link");
            }
        } catch (JSONException e) {
            MirotroLog.logD("气泡 未配置或错误。");
            isShowBubble = false;
        }
    }

    private void doCustomProtocol(String json)
    {
        MirotroLog.logD("处理自定义隐私协议配置");

        try {
            JSONObject rootJo = new JSONObject(json);
            JSONObject dataJo = rootJo.getJSONObject("data");
            JSONObject protocolJo = dataJo.getJSONObject("CustomProtocol");

            // Assignments are not rolled back on failure, so status true with no "privacy" key
            // leaves useCustomProtocol true and both URLs empty; the URL getters still fall back
            // to their defaults because they also require a non-empty custom value.
            useCustomProtocol = protocolJo.getBoolean("status");
            customPrivacyUrl = protocolJo.getString("privacy");
            customProtocolUrl = protocolJo.getString("agreementUrl");
        } catch (JSONException e) {
            MirotroLog.logD("自定义隐私协议未配置或错误。");
        }
    }

    private void doFloatBall(String json)
    {
        MirotroLog.logD("处理悬浮球配置");
        try {
            JSONObject rootJo = new JSONObject(json);
            JSONObject dataJo = rootJo.getJSONObject("data");
            JSONObject floatBallJo = dataJo.getJSONObject("FloatBallV3");

            if (floatBallJo != null)
            {
                isShowFloatBall = floatBallJo.getBoolean("status");
            }
        } catch (JSONException e) {
            // A missing data, FloatBallV3 or status value hides the floating ball.
            isShowFloatBall = false;
            MirotroLog.logD("悬浮球为配置或错误");
        }
    }

    private void doLoginAli(String json)
    {
        MirotroLog.logD("处理 阿里 登录渠道配置");
        try {
            JSONObject rootJo = new JSONObject(json);
            JSONObject dataJo = rootJo.getJSONObject("data");
            JSONObject LoginAliJo = dataJo.getJSONObject("LoginAli");

            MirotroLog.logD("LoginAli : " + LoginAliJo);
            if (LoginAliJo != null)
            {
                String channelName = MirotroUser.CHANNEL_ALI_PHONE;
                MirotroLoginConfig config = new MirotroLoginConfig();
                config.ChannelName = channelName;
                // getString throws when clientId is absent, which skips the put below, so Ali
                // login is registered only when both clientId and status are present.
                config.AppKey = LoginAliJo.getString("clientId");
                config.status = LoginAliJo.getBoolean("status");
                // Copies values parsed by doCustomProtocol; Ali is the only login config given
                // protocol URLs here.
                config.ProtocolUrl = customProtocolUrl;
                config.PrivacyUrl = customPrivacyUrl;
                config.className = "MirotroLoginAliPhone";

                // put replaces any earlier entry stored under the same channel name.
                mLoginConfigMap.put(channelName, config);
            }
        } catch (JSONException e) {
            MirotroLog.logD("阿里 登录渠道未配置或错误。");
        }
    }

    private void doLoginApple(String json)
    {
        MirotroLog.logD("处理 Apple 登录渠道配置");
        try {
            JSONObject rootJo = new JSONObject(json);
            JSONObject dataJo = rootJo.getJSONObject("data");
            JSONObject LoginAppleJo = dataJo.getJSONObject("LoginApple");

            MirotroLog.logD("LoginApple : " + LoginAppleJo);
            if (LoginAppleJo != null)
            {
                String channelName = MirotroUser.CHANNEL_APPLE;
                MirotroLoginConfig config = new MirotroLoginConfig();
                config.ChannelName = channelName;
                // status is read before clientId here, but both are still required; either one
                // missing means no entry.
                config.status = LoginAppleJo.getBoolean("status");
                config.AppKey = LoginAppleJo.getString("clientId");
                config.className = "MirotroLoginApple";

                mLoginConfigMap.put(channelName, config);
            }
        } catch (JSONException e) {
            MirotroLog.logD("Apple 登录渠道未配置或错误。");
        }
    }

    private void doLoginFacebook(String json)
    {
        MirotroLog.logD("处理 Facebook 登录渠道配置");
        try {
            JSONObject rootJo = new JSONObject(json);
            JSONObject dataJo = rootJo.getJSONObject("data");
            JSONObject LoginFacebookJo = dataJo.getJSONObject("LoginFacebook");

            MirotroLog.logD("LoginFacebook : " + LoginFacebookJo);
            if (LoginFacebookJo != null)
            {
                String channelName = MirotroUser.CHANNEL_FACEBOOK;
                MirotroLoginConfig config = new MirotroLoginConfig();
                config.ChannelName = channelName;
                // No clientId is read for Facebook, so AppKey is not set here.
                config.status = LoginFacebookJo.getBoolean("status");
                config.className = "MirotroLoginFacebook";

                mLoginConfigMap.put(channelName, config);
            }
        } catch (JSONException e) {
            MirotroLog.logD("Facebook 登录渠道未配置或错误。");
        }
    }

    private void doLoginGoogle(String json)
    {
        MirotroLog.logD("处理 Google 登录渠道配置");
        try {
            JSONObject rootJo = new JSONObject(json);
            JSONObject dataJo = rootJo.getJSONObject("data");
            JSONObject LoginGoogleJo = dataJo.getJSONObject("LoginGoogle");

            MirotroLog.logD("LoginGoogle : " + LoginGoogleJo);
            if (LoginGoogleJo != null)
            {
                String channelName = MirotroUser.CHANNEL_GOOGLE;
                MirotroLoginConfig config = new MirotroLoginConfig();
                config.ChannelName = channelName;
                config.AppKey = LoginGoogleJo.getString("clientId");
                config.status = LoginGoogleJo.getBoolean("status");
                config.className = "MirotroLoginGoogle";

                mLoginConfigMap.put(channelName, config);
            }
        } catch (JSONException e) {
            MirotroLog.logD("Google 登录渠道未配置或错误。");
        }
    }

    private void doLoginHuawei(String json)
    {
        MirotroLog.logD("处理 Huawei 登录渠道配置");

        try {
            JSONObject rootJo = new JSONObject(json);
            JSONObject dataJo = rootJo.getJSONObject("data");
            JSONObject LoginHuaweiJo = dataJo.getJSONObject("LoginHuawei");

            MirotroLog.logD("LoginHuawei : " + LoginHuaweiJo);
            if (LoginHuaweiJo != null)
            {
                // Huawei is stored under the CHANNEL_HUAWEI_GAME key.
                String channelName = MirotroUser.CHANNEL_HUAWEI_GAME;
                MirotroLoginConfig config = new MirotroLoginConfig();
                config.ChannelName = channelName;
                config.AppKey = LoginHuaweiJo.getString("clientId");
                config.status = LoginHuaweiJo.getBoolean("status");
                config.className = "MirotroLoginHuawei";

                mLoginConfigMap.put(channelName, config);
            }
        } catch (JSONException e) {
            MirotroLog.logD("Huawei 登录渠道未配置或错误。");
        }
    }

    // 判断公告气泡是否需要展示：已开启、内容完整且与缓存的标题不同。
    public boolean isShowBubble()
    {
        // All four conditions must pass: enabled, non-empty link, non-empty title, and a title
        // differing from the cached one.
        if (!isShowBubble)
        {
            return false;
        }

        if (bubbleLink.isEmpty())
        {
            return false;
        }

        if (bubbleTitle.isEmpty())
        {
            return false;
        }

        // Reads the title saved by cacheBubble; gives an empty string if none was saved, and
        // throws NullPointerException if MirotroUserTools.InitSharedPreferences has not run.
        String cache = MirotroUserTools.SPGetString(bubbleKey);

        // Example: after cacheBubble saved "Event A", a profile titled "Event A" returns false
        // while one titled "Event B" returns true; the link takes no part in this comparison.
        if (cache.equals(getBubbleTitle()))
        {
            // 数据一致，无需展示。
            return false;
        }

        return true;
    }

    /**
     * Saves the current title so isShowBubble returns false for it afterwards; only the title is
     * remembered.
     */
    public void cacheBubble()
    {
        MirotroUserTools.SPSetString(bubbleKey, getBubbleTitle());
    }

    /**
     * Preference key shared by isShowBubble and cacheBubble.
     */
    static final String bubbleKey = "MIROTRO_BUBBLE_KEY";

    public String getBubbleLink()
    {
        return bubbleLink;
    }

    public String getBubbleTitle()
    {
        return bubbleTitle;
    }

    public boolean isShowFloatBall()
    {
        return isShowFloatBall;
    }

    // 获取隐私地址
    public String getPrivacyUrl()
    {
        // Default returned unless custom protocol is enabled and a non-empty custom privacy URL
        // was parsed.
        String result = "https://sdk.example/web/Privacy.html";

        if (useCustomProtocol)
        {
            // 使用自定义
            if (!customPrivacyUrl.isEmpty())
            {
                return customPrivacyUrl;
            }
        }

        return result;
    }

    // 获取协议地址
    public String getProtocolUrl()
    {
        // Same rule as getPrivacyUrl, applied to the agreementUrl value.
        String result = "https://sdk.example/web/Protocols.html";

        if (useCustomProtocol)
        {
            if (!customProtocolUrl.isEmpty())
            {
                result = customProtocolUrl;
            }
        }

        return result;
    }

    public String getOriginString()
    {
        return originString;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect this profile.
     */
    public Map<String, MirotroLoginConfig> getLoginConfigMap()
    {
        if (mLoginConfigMap == null)
        {
            mLoginConfigMap = new HashMap<>();
        }
        return mLoginConfigMap;
    }
}
