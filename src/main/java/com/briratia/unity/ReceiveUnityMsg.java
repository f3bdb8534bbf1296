/*
 * Bridges game-side calls to the LYPlatform, LYSDK, LYShare and LYUser SDK singletons and to
 * XinyousheManager. JSON argument strings are turned into PayParams, UserExtraData or
 * XinyousheLoginInfo objects before they are forwarded. Init must run first: it fills
 * mUnityActivity through reflection, and most methods pass that activity to the SDK or dereference
 * it. Results that arrive later through ICallBack are reported back to the game by name and string
 * payload through UnityMsgManager. The xinyoushe methods share the config field and chain a
 * resource check, an optional download and extract, and then the manager's own init.
 */
package com.briratia.unity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.ly.sdk.LYSDK;
import com.ly.sdk.PayParams;
import com.ly.sdk.ShareParams;
import com.ly.sdk.UserExtraData;
import com.ly.sdk.platform.ICallBack;
import com.ly.sdk.platform.LYPlatform;
import com.ly.sdk.plugin.LYShare;
import com.ly.sdk.plugin.LYUser;
import com.unity3d.player.UnityPlayerActivity;
import com.mirotro.sdk.android.ResourceManager;
import com.mirotro.sdk.android.xinyoushe.XinyousheConfig;
import com.mirotro.sdk.android.xinyoushe.XinyousheLoginInfo;
import com.mirotro.sdk.android.xinyoushe.XinyousheManager;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveUnityMsg
{

    /**
     * Null until Init succeeds; getMetaDataFromApp, areNotificationsEnabled and the xinyoushe
     * methods dereference it, so calling them earlier throws NullPointerException.
     */
    private UnityPlayerActivity mUnityActivity;

    /**
     * Static and only read in this class, so IsNotch and GetNotchHeight report whatever has been
     * assigned to these fields, which is false and 0 by default.
     */
    public static boolean isNotchScreen = false;
    public static int notchHeight = 0;

    public boolean IsNotch()
    {
        Log.d("[Android]", "是否刘海屏：" + isNotchScreen);
        return isNotchScreen;
    }

    public int GetNotchHeight()
    {
        Log.d("[Android]", "刘海屏信息：" + notchHeight);
        return notchHeight;
    }

    public String GetChanelSortID()
    {
        String channelSortID = LYPlatform.getInstance().getChannelSortId();
        Log.d("[Andriod]", "调用获取渠道ID接口，获得channelSortID:" + channelSortID);
        return channelSortID;
    }

    public String GetChannel()
    {
        int channel = LYSDK.getInstance().getCurrChannel();
        Log.d("[Andriod]", "调用获取渠道ID接口，获得channel:" + channel);
        return String.valueOf(channel);
    }

    public String GetAdID()
    {
        String adid = LYPlatform.getInstance().getAdId();
        Log.d("[Android 中手游国内SDK]", "获取广告ID: " + adid);
        return adid;
    }

    public String GetPackageName()
    {
        String packageName = LYSDK.getInstance().getPackageName();
        Log.d("[Android]", " 包名：" + packageName);
        return packageName;
    }

    public String GetPublicData(String key)
    {
        // The looked-up value is cast to String, so a non-string entry for the key throws
        // ClassCastException; the activity passed in must already be set by Init.
        String value = (String) LYPlatform.getInstance().getPublicData(mUnityActivity).get(key);
        Log.d("[Android] 获取公共数据", "数据名：" + key + "  数据值：" + value);
        return value;
    }

    public boolean HasQuitDialog()
    {
        // True only when the manifest meta-data entry quitdialog is true; getMetaDataFromApp lists
        // the cases that yield false.
        boolean hasQuit = getMetaDataFromApp();
        Log.d("[Andriod]", "调用是否有退出弹框:" + hasQuit);
        return hasQuit;
    }

    public void Init()
    {
        Log.d("[Android]", "ReceiveUnityMsg Init BEGIN");
        // The null check makes repeated calls do nothing once the activity is found, while a
        // failed lookup leaves the field null so that a later Init tries again.
        if (mUnityActivity == null)
        {
            try
            {
                Class<?> unityPlayerClass     = Class.forName("com.unity3d.player.UnityPlayer");
                Field    currentActivityField = unityPlayerClass.getDeclaredField("currentActivity");
                // currentActivity is a static field, so the argument to get is ignored; the
                // activity must be a UnityPlayerActivity for the cast to hold.
                mUnityActivity = (UnityPlayerActivity) currentActivityField.get(unityPlayerClass);
                Log.d("[Android]", "ReceiveUnityMsg Init Success");
            }
            catch (ClassNotFoundException e)
            {
                Log.e("[Android]", "ReceiveUnityMsg Init Failed");
                Log.e("[Android]", "ReceiveUnityMsg Error:" + e.toString());
            }
            catch (IllegalAccessException e)
            {
                Log.e("[Android]", "ReceiveUnityMsg Init Failed");
                Log.e("[Android]", "ReceiveUnityMsg Error:" + e.toString());
            }
            catch (NoSuchFieldException e)
            {
                Log.e("[Android]", "ReceiveUnityMsg Init Failed");
                Log.e("[Android]", "ReceiveUnityMsg Error:" + e.toString());
            }

            Log.d("[Android]", "ReceiveUnityMsg Init END");
        }
    }


    // 登录
    public void Login()
    {
        LYPlatform.getInstance().login(mUnityActivity);
    }

    public void Logout()
    {
        LYPlatform.getInstance().logout();
    }

    // 支付
    public void Pay(String json)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            // Quantity is fixed at one whatever the JSON contains.
            int   buyNum    = 1;
            // Every key below is required: getInt and getString throw JSONException when a key is
            // missing or cannot be converted, the catch only prints the trace, and no payment is
            // started.
            int   coinNum   = jsonObject.getInt("coinNum");
            String extension = jsonObject.getString("extension");
            int   price     = jsonObject.getInt("price");
            String productId   = jsonObject.getString("productId");
            String productName = jsonObject.getString("productName");
            String productDesc = jsonObject.getString("productDesc");

            // These keys are spelled roleId and serverId, unlike the roleID and serverID that
            // ShowServicer and SubmitExtraData read, so callers must use the casing that each
            // method expects.
            String roleId    = jsonObject.getString("roleId");
            int    roleLevel = jsonObject.getInt("roleLevel");
            String roleName  = jsonObject.getString("roleName");
            String serverId  = jsonObject.getString("serverId");
            String serverName = jsonObject.getString("serverName");
            String vip = jsonObject.getString("vip");
            String payNotifyUrl = jsonObject.getString("payNotifyUrl");
            String cpSign = jsonObject.getString("cpSign");
            String userIdStr = jsonObject.getString("userID");
            // userID arrives as a string and is parsed to long, so "10086" becomes 10086L; a
            // non-numeric value throws NumberFormatException, which is not a JSONException and so
            // propagates to the caller.
            long userId = Long.parseLong(userIdStr);
            String gameOrderId = jsonObject.getString("gameOrderId");

            PayParams payParams = new PayParams();
            payParams.setBuyNum(buyNum);
            payParams.setCoinNum(coinNum);
            payParams.setExtension(extension);
            payParams.setPrice(price);
            payParams.setProductId(productId);
            payParams.setProductName(productName);
            payParams.setProductDesc(productDesc);
            payParams.setRoleId(roleId);
            payParams.setRoleLevel(roleLevel);
            payParams.setRoleName(roleName);
            payParams.setServerId(serverId);
            payParams.setServerName(serverName);
            payParams.setVip(vip);
            payParams.setCpSign(cpSign);
            payParams.setUserId(userId);
            payParams.setPayNotifyUrl(payNotifyUrl);
            payParams.setGameOrderId(gameOrderId);
            LYPlatform.getInstance().pay(mUnityActivity, payParams);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void ShowServicer(String json)
    {
        try
        {
            Log.d("[Android] 调用客户界面:", json);
            JSONObject   jsonObject = new JSONObject(json);
            UserExtraData extraData  = new UserExtraData();

            String roleID       = jsonObject.getString("roleID");
            String roleName     = jsonObject.getString("roleName");
            // roleLevel is read with getString, which on Android turns a numeric JSON value into
            // text, so 12 and "12" both give "12".
            String roleLevel    = jsonObject.getString("roleLevel");
            String serverID     = jsonObject.getString("serverID");
            String serverName   = jsonObject.getString("serverName");
            String vip = jsonObject.getString("vip");

            extraData.setRoleID(roleID);
            extraData.setRoleName(roleName);
            extraData.setRoleLevel(roleLevel);
            extraData.setServerID(serverID);
            extraData.setServerName(serverName);
            extraData.setVip(vip);
            LYPlatform.getInstance().showServicer(extraData);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // 中手游 分享
    public void Share(int shareType, String filePath)
    {
        // decodeFile yields null for a missing or undecodable file, and in that case nothing is
        // shared.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null)
        {
            Log.e("LYSDK", "分享失败 无法加载图片 " + filePath);
            return;
        }
        ShareParams params = new ShareParams();
        params.setShareType(shareType);
        params.setBmp(bitmap);

        LYShare.getInstance().share(params);
        Log.d("LYSDK", "分享 " + shareType);
    }

    /**
     * Copies the window's decor view through the view drawing cache and returns null when the
     * cache could not be built.
     */
    public Bitmap takeScreenshot(Activity activity)
    {
        View rootView = activity.getWindow().getDecorView();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        Bitmap bmp = rootView.getDrawingCache();
        if (bmp == null)
        {
            Log.d("LYSDK", "bitmap为空");
            return null;
        }

        // The copy is made before the cache is disabled, because disabling the cache releases the
        // bitmap that bmp refers to.
        Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, rootView.getWidth(), rootView.getHeight());
        rootView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /* 提交角色数据 */
    public void SubmitExtraData(String json)
    {
        try
        {
            JSONObject   jsonObject = new JSONObject(json);
            UserExtraData extraData  = new UserExtraData();

            // dataType, moneyNum and roleGender are read as integers and the two times as longs,
            // so a non-numeric value makes the whole submission stop, with only the printed trace
            // to show for it.
            int    dataType         = jsonObject.getInt("dataType");
            String roleID           = jsonObject.getString("roleID");
            String roleName         = jsonObject.getString("roleName");
            String roleLevel        = jsonObject.getString("roleLevel");
            String serverID         = jsonObject.getString("serverID");
            String serverName       = jsonObject.getString("serverName");
            int    moneyNum         = jsonObject.getInt("moneyNum");
            long   roleCreateTime   = jsonObject.getLong("roleCreateTime");
            long   roleLevelUpTime  = jsonObject.getLong("roleLevelUpTime");
            String vip              = jsonObject.getString("vip");
            int    roleGender       = jsonObject.getInt("roleGender");
            String professionID     = jsonObject.getString("professionID");
            String professionName   = jsonObject.getString("professionName");
            String power            = jsonObject.getString("power");
            String partyID          = jsonObject.getString("partyID");
            String partyName        = jsonObject.getString("partyName");
            String partyMasterID    = jsonObject.getString("partyMasterID");
            String partyMasterName  = jsonObject.getString("partyMasterName");

            extraData.setDataType(dataType);
            extraData.setRoleID(roleID);
            extraData.setRoleName(roleName);
            extraData.setRoleLevel(roleLevel);
            extraData.setServerID(serverID);
            extraData.setServerName(serverName);
            extraData.setMoneyNum(moneyNum);
            extraData.setRoleCreateTime(roleCreateTime);
            extraData.setRoleLevelUpTime(roleLevelUpTime);
            extraData.setVip(vip);
            extraData.setRoleGender(roleGender);
            extraData.setProfessionID(professionID);
            extraData.setProfessionName(professionName);
            extraData.setPower(power);
            extraData.setPartyID(partyID);
            extraData.setPartyName(partyName);
            extraData.setPartyMasterID(partyMasterID);
            extraData.setPartyMasterName(partyMasterName);
            LYPlatform.getInstance().submitExtraData(extraData);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 退出
     */
    public void Exit()
    {
        // 是否有退出弹框 由AndroidManifest的meta-data节点quitdialog配置
        if (!getMetaDataFromApp())
        {
            // Without the quit dialog flag, the SDK is shut down first and then the process ends
            // at once with status 0.
            LYPlatform.getInstance().exitSDK();
            System.exit(0);
        }
        else
        {
            //SDK有退出界面，直接调用SDK退出
            LYPlatform.getInstance().exitSDK();
        }
    }

    private boolean getMetaDataFromApp()
    {
        // The result is false in each failing case: no meta-data bundle, no quitdialog entry (the
        // default of getBoolean), or a failed package lookup.
        boolean ret = false;
        try
        {
            ApplicationInfo appInfo = mUnityActivity.getPackageManager()
                    .getApplicationInfo(mUnityActivity.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null)
            {
                return false;
            }
            ret = appInfo.metaData.getBoolean("quitdialog");
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return ret;
        }
        return ret;
    }

    public String GetAndoridID()
    {
        // Performs the same lookup as GetPublicData("android_id"), without the logging.
        return (String) LYPlatform.getInstance().getPublicData(mUnityActivity).get("android_id");
    }

    /* 检查OAID */
    public String GetOAIDParams()
    {
        String oaidParams = LYPlatform.getInstance().getOAIDParams();
        Log.d("[Android 中手游国内SDK]", "GetOAIDParams: " + oaidParams);
        return oaidParams;
    }

    //判断是否可显示客服界面
    public boolean IsCanShowServicer()
    {
        return LYPlatform.getInstance().isCanShowServicer();
    }

    public boolean NeedShowAccountCenter()
    {
        boolean isShowAccountCenter = LYPlatform.getInstance().isCanShowAccountCenter();
        Log.d("[Android 中手游国内SDK]", "是否显示个人中心：" + isShowAccountCenter);
        return isShowAccountCenter;
    }

    public void ShowAccountCenter()
    {
        LYPlatform.getInstance().showAccountCenter();
    }

    public void logEvent(String eventName)
    {

        Log.d("[Android]", "埋点信息：" + eventName);
        // eventName packs the event and its parameters into one pipe-separated string: field 0 is
        // the event name, field 2 set to true turns on parameter parsing, and the fields from 3
        // onward are name|type|value triples.
        String                  eventNameStr = getEventName(eventName);
        // For example "pay|x|true|gold|int|50|shop|string|mall" sends event "pay" with {gold=50,
        // shop="mall"}; neither parser reads field 1.
        HashMap<String, Object> mapHashMap   = getParseMap(eventName);

        LYPlatform.getInstance().doCustomizeEvent(this.mUnityActivity, eventNameStr, mapHashMap);
    }

    public boolean areNotificationsEnabled()
    {
        // mUnityActivity must be set, because it is dereferenced before the context null check
        // runs.
        Context context = mUnityActivity.getApplicationContext();
        if (context == null)
        {
            Log.d("JPush", "areNotificationsEnabled mContext == NULL");
            return false;
        }

        boolean isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        Log.d("JPush", "areNotificationsEnabled: "+isEnabled);
        return isEnabled;
    }

    public boolean checkAuthorizePhoneSupport()
    {
        // Makes the same capability check that BindPhoneCode makes before it asks for a code.
        return LYUser.getInstance().isSupport("getAuthorizePhoneCode");
    }

    // 参数解析
    public String getEventName(String value)
    {
        // Only the text before the first pipe is used, and a string with no pipe is returned whole
        // as the name.
        String[] valueArray = value.split("\\|");
        return valueArray[0];
    }

    public HashMap<String, Object> getParseMap(String value)
    {
        HashMap<String, Object> mapHashMap = new HashMap<String, Object>();
        // The limit of -1 keeps trailing empty fields, so a triple that ends in an empty value is
        // stored as "". At least three fields are needed, or reading array[2] throws
        // ArrayIndexOutOfBoundsException.
        String[]                array      = value.split("\\|", -1);
        if (array[2].equals("true"))
        {
            // 参数表: 名称|类型|值 三个一组
            int index = 3;
            // Each pass consumes one name|type|value triple; an incomplete trailing triple makes
            // the index reads throw, and a repeated name keeps only its last value.
            while (index < array.length)
            {
                String key  = array[index];
                String type = array[index + 1];
                // Types other than int and float, misspelled ones included, are stored as plain
                // strings; an int or float value that does not parse throws NumberFormatException.
                if (type.equals("int"))
                {
                    mapHashMap.put(key, Integer.parseInt(array[index + 2]));
                }
                else if (type.equals("float"))
                {
                    mapHashMap.put(key, Float.parseFloat(array[index + 2]));
                }
                else
                {
                    //默认string
                    mapHashMap.put(key, array[index + 2]);
                }
                index += 3;
            }
        }
        return mapHashMap;
    }

    /**
     * 获取SDK授权手机号绑定码
     */
    public void BindPhoneCode(String ext, String groupId)
    {
        Log.d("zsy", "獲取手機綁定");
        //检测代码
        if (LYUser.getInstance().isSupport("getAuthorizePhoneCode"))
        {
            // The callback reports through UnityMsgManager: success sends the code, a nonzero
            // status sends that status, a parse error sends -11, and an SDK without support sends
            // -10 without calling getAuthorizePhoneCode.
            LYPlatform.getInstance().getAuthorizePhoneCode(mUnityActivity, ext, groupId, new ICallBack()
            {
                @Override
                public void onResult(String result)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt returns 0 when status is absent or not numeric, so such a result
                        // counts as success, and optString gives an empty code if code is also
                        // missing.
                        int        statusCode = jsonObject.optInt("status");
                        Log.d("zsy", "獲取手機綁定結果 >> " + statusCode);
                        if (statusCode == 0)
                        {
                            // 用户手机号授权成功
                            String code = jsonObject.optString("code");
                            UnityMsgManager.GetInst().SendMsgToUnity("BindPhoneCodeSuccess", code);
                        }
                        else
                        {
                            String statusMessage = jsonObject.optString("msg");
                            Log.e("zsy", statusMessage);
                            // failed 用户手机号授权失败
                            UnityMsgManager.GetInst().SendMsgToUnity("BindPhoneCodeFail", statusCode + "");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Exception返回-11
                        UnityMsgManager.GetInst().SendMsgToUnity("BindPhoneCodeFail", "-11");
                    }
                }
            });
        }
        else
        {
            UnityMsgManager.GetInst().SendMsgToUnity("BindPhoneCodeFail", "-10");
        }
    }

    /**
	 * 开启用户协议页面
	 */
	public void showUserAgree()
	{
		Log.d("[Android]", "打开用户协议");
		LYPlatform.getInstance().showWebProtocol(mUnityActivity, 1);
	}

	/**
	 * 开启隐私协议页面
	 */
	public void showUserPrivacy()
	{
		Log.d("[Android]", "打开隐私协议");
		LYPlatform.getInstance().showWebProtocol(mUnityActivity, 2);
	}

    public boolean isTapTap()
    {
        Log.d("zsy","是否是taptap");
        return LYPlatform.getInstance().isSupportTaptapView();
    }
    public void openReviewInTapTap()
    {

        Log.d("zsy","打开tap评论");
        LYPlatform.getInstance().openReviewInTapTap(new ICallBack()
        {

            @Override
            public void onResult(String s)
            {
                try
                {
                    // getInt throws when code is missing, and the catch rethrows it as a
                    // RuntimeException inside the SDK callback; any nonzero code shows the toast.
                    JSONObject jsonObject = new JSONObject(s);
                    int errorMsgCode = jsonObject.getInt("code");

                    if (errorMsgCode != 0)
                    {
                        Toast.makeText(mUnityActivity,"未安装Taptap应用，请安装后再进行尝试",Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
    }

	/* 心游社*/
	private String TAG = "心游社";
	/**
	 * Assigned by the public xinyousheInit(String, int, String) and read by the private
	 * xinyousheInit(), so the public overload must run before any path reaches the manager's init.
	 */
	private XinyousheConfig config;

	public void xinyousheInit(String appId, int env, String baseUrl)
	{
		Log.d("xys", "心游社: 初始化 第一步");
		// Each call replaces the config, and all of it is assigned before checkUpdate so that
		// every callback path sees the new values.
		config = new XinyousheConfig();
		config.MirotroAppId = appId;
		config.env = env;
		config.baseUrl = baseUrl;

		// A result of no update needed and a check error both go straight to initialisation; only
		// a needed update goes through updateFile, which initialises once that update ends.
		ResourceManager.getInstance().checkUpdate(mUnityActivity.getApplicationContext(), new ResourceManager.UpdateCallback()
		{
			@Override
			public void onNoUpdateNeeded()
			{
				Log.d(TAG, "不需要更新");
				xinyousheInit();
			}

			@Override
			public void onUpdateNeeded(int version, long totalSize)
			{
				Log.d(TAG, "需要更新");
				Log.d(TAG, "资源版本 : " + version);
				Log.d(TAG, "资源资源大小 : " + totalSize);
				updateFile();
			}

			@Override
			public void onError(String message)
			{
				Log.e(TAG, "onError: " + message);
				xinyousheInit();
			}
		});
	}

	private void xinyousheInit()
	{
		Log.d("xys", "心游社: 初始化 执行Init");
		// Uses the current config and mUnityActivity; each resource callback path that ends the
		// check or update flow reaches it.
		XinyousheManager.getInstance().XinyousheInit(mUnityActivity, config);
	}

	/**
	 * Initialisation runs after extraction succeeds or fails, or after a download error; a
	 * successful download only logs and leaves the next step to the extract callbacks.
	 */
	private void updateFile()
	{
		//下载回调
		ResourceManager.DownloadCallback downloadCallback = new ResourceManager.DownloadCallback()
		{
			@Override
			public void onSuccess()
			{
				Log.d(TAG, "下载完成!");
			}

			@Override
			public void onError(String message)
			{
				Log.d(TAG, "下载错误 : " + message);
				xinyousheInit();
			}

			@Override
			public void onProgress(int progress)
			{
				Log.d(TAG, "下载进度 : " + progress);
			}
		};

		//解压回调
		ResourceManager.ExtractCallback extractCallback = new ResourceManager.ExtractCallback()
		{
			@Override
			public void onSuccess()
			{
				Log.d(TAG, "解压完成!");
				xinyousheInit();
			}

			@Override
			public void onError(String message)
			{
				Log.d(TAG, "解压错误 : " + message);
				xinyousheInit();
			}

			@Override
			public void onProgress(int progress)
			{
				Log.d(TAG, "解压进度 : " + progress);
			}
		};

		ResourceManager.getInstance().update(downloadCallback, extractCallback);
	}

	/**
	 * channelName and channelToken are both required; if either is missing, the error is logged
	 * and no login request is made.
	 */
	public void xinyousheLogin(String json)
	{
		try
		{
			Log.d("xys", "心游社: 登录");
			JSONObject jsonObject = new JSONObject(json);
			final XinyousheLoginInfo loginInfo = new XinyousheLoginInfo();
			loginInfo.channelName = jsonObject.getString("channelName");
			loginInfo.channelToken = jsonObject.getString("channelToken");

			XinyousheManager.getInstance().XinyousheLogin(loginInfo);
		}
		catch (JSONException e)
		{
			Log.e("xys", "心游社: 登录失败");
		}
	}

	public void xinyousheShow()
	{
		Log.d("xys", "心游社: 展示");
		XinyousheManager.getInstance().XinyousheShow();
	}
}
