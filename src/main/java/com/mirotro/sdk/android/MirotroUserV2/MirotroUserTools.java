/*
 * Static helpers built around one process-wide SharedPreferences instance, plus small JSON
 * builders. InitSharedPreferences must run before GetDeviceUUID, SPGetString, SPSetString or
 * dataStorage, since each dereferences the static field. dataStorage exposes get, set and remove
 * on the same store through a JSON command string.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroUserTools
{
    /**
     * Set once by InitSharedPreferences and null until then.
     */
    private static SharedPreferences mSharedPreferences;

    protected static String GetDeviceUUID()
    {
        String key = "mirotro_uuid";
        String uuid = SPGetString(key);
        // A fresh store gets a random UUID saved on first call, so later calls return the same
        // value while the preferences persist.
        if (uuid.isEmpty())
        {
            uuid = UUID.randomUUID().toString();
            SPSetString(key, uuid);
        }
        return uuid;
    }

    /**
     * Produces a one-field object of the form {"message": message}.
     */
    protected static String GetOnlyMessageJson(String message)
    {
        Map<String, String> data = new HashMap<>(); //创建一个集合
        data.put("message", message); //放入数据
        JSONObject json = new JSONObject(data); //创建Json对象
        return json.toString();
    }

    protected static void InitSharedPreferences(Activity activity, String prefsName)
    {
        // Only the first call takes effect; a later call with another prefsName keeps the original
        // store.
        if (mSharedPreferences != null)
        {
            return;
        }

        mSharedPreferences = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    protected static String SPGetString(String key)
    {
        return mSharedPreferences.getString(key, "");
    }

    protected static void SPSetString(String key, String value)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        // apply updates memory immediately and writes to disk in the background, so an immediate
        // SPGetString already sees the new value.
        editor.apply();
    }

    /**
     * Expects input such as {"method":"set","key":"k","value":"v"}; returns the stored string for
     * get, "success" for set and remove, and an empty string for an unknown method or a JSON
     * error, so an absent key under get looks the same as a failure.
     */
    protected static String dataStorage(String arguments)
    {
        String result = "";

        try
        {
            JSONObject jsonObject = new JSONObject(arguments);
            String method = jsonObject.getString("method");
            String key = jsonObject.getString("key");
            switch (method)
            {
                case "get":
                {
                    result = mSharedPreferences.getString(key,"");
                    break;
                }
                case "set":
                {
                    String value = jsonObject.getString("value");
                    SharedPreferences.Editor edit = mSharedPreferences.edit();
                    edit.putString(key,value);
                    edit.apply();
                    result = "success";
                    break;
                }
                case "remove":
                {
                    SharedPreferences.Editor edit = mSharedPreferences.edit();
                    edit.remove(key);
                    edit.apply();
                    result = "success";
                }
                default:
                    break;
            }
        }
        catch (JSONException e)
        {
            Log.e("[tools]", "dataStorage: " + e.getMessage());
        }

        return result;
    }

    /**
     * Builds a code, message and data envelope; on JSONException the error is logged and the
     * partly filled object is still returned.
     */
    public static String messageToJson(int code, String message, Object data)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("code", code);
            jsonObject.put("message", message);
            jsonObject.put("data", data);
        }
        catch (JSONException e)
        {
            Log.e("[MirotroSDK]", "MessageToJson: " + e.getMessage());
        }

        return jsonObject.toString();
    }
}
