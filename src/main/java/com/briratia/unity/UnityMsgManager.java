/*
 * Lazily creates one shared instance, which looks up UnityPlayer.UnitySendMessage by reflection.
 * It uses that method to deliver named callbacks, each with a single string payload, to the game
 * object SDKCallBack. Every public sender goes through SendMsgToUnity and then SendMsg.
 */
package com.briratia.unity;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityMsgManager
{
    private static UnityMsgManager mInst;
    private static Class<?>        mClassType;
    private static Method          mSendMsgMethod;

    private UnityMsgManager()
    {
    }

    public static UnityMsgManager GetInst()
    {
        if (mInst == null)
        {
            mInst = new UnityMsgManager();
        }

        // The lookup repeats on each GetInst until both the class and the method are found; a
        // failure is only logged and the instance is still returned, with mSendMsgMethod left null
        // for SendMsg.
        if (mSendMsgMethod == null || mClassType == null)
        {
            try
            {
                mClassType = Class.forName("com.unity3d.player.UnityPlayer");
                mSendMsgMethod = mClassType.getMethod("UnitySendMessage", String.class, String.class, String.class);
            }
            catch (NoSuchMethodException | ClassNotFoundException exception)
            {
                Log.e("UnityPlayer", "没有拿到UnitySend方法");
            }
        }

        return mInst;
    }

    private void SendMsg(String methodName, String param)
    {
        try
        {
            // UnitySendMessage is static, so the receiver argument is ignored; its first argument,
            // the target object name, is fixed here.
            mSendMsgMethod.invoke(mClassType, "SDKCallBack", methodName, param);
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }


    //登录成功
    public void SendLoginSuc(String json)
    {
        SendMsgToUnity("LoginSucCallBack", json);
    }

    //登录失败
    public void SendLoginFail(String json)
    {
        // The method name string must match the receiving method on the game side exactly,
        // spelling included.
        SendMsgToUnity("LoginFailCallBak", json);
    }

    /**
     * 支付结果
     *
     * @param status 支付状态
     * @param msg    支付信息
     */
    public void SendClientPayReslut(int status, String msg)
    {
        // Status and message are joined with a pipe, so 0 and "ok" become "0|ok".
        SendMsgToUnity("PayClientCallBack", "" + status + "|" + msg);
    }

    //退出登录成功
    public void SendLogoutSus()
    {
        Log.d("[Android 退出登录]", "通知Unity退出登录成功！");
        SendMsgToUnity("LogoutSuc", "ok");
    }

    //用户同意隐私协议
    public void SendUserAgreeProtocol()
    {

        Log.d("[Android 隐私协议]", "玩家同意隐私协议");
        SendMsgToUnity("UserAgreeProtocolCallBack", "Agree");

    }

    public void SendMsgToUnity(String methodName, String param)
    {
        SendMsg(methodName, param);
    }
}
