/*
 * Contract a login channel module implements: Init with its config and listener first, then login,
 * logout, user info and token refresh.
 */
package com.mirotro.sdk.android.MirotroUserV2.Channel;

import android.app.Activity;
import android.content.Intent;

/**
 * One login channel as UserManager drives it.
 */
public interface MirotroLoginProxy {
    void Init(Activity context, MirotroLoginConfig loginConfig, MirotroLoginListener listener);

    void Login(Activity activity);

    void GetUserInfo();

    void Logout();

    void RefreshToken(String token);

    String getName();

    String getResultString();

    int getStatus();

    /**
     * The lifecycle hooks take the same arguments as the Activity callbacks of the same names.
     */
    void onCreate(Activity context);

    void onStart(Activity context);

    void onRestart(Activity context);

    void onResume(Activity context);

    void onPause(Activity context);

    void onStop(Activity context);

    void onDestroy(Activity context);

    void onActivityResult(Activity context, int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}
