// Stand-in for the Unity engine's UnityPlayer: the current activity and UnitySendMessage, which logs and keeps each message.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message Unity received, as {object, method, message}, oldest first. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    /**
     * Only logs and stores it; Unity instead calls the GameObject's named method.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(" + message + ")");
        messages.add(new String[]{object, method, message});
    }
}
