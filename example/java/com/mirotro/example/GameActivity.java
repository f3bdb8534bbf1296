/*
 * Hosts the user-center SDK inside the game's Unity activity. onCreate sets up MirotroUser with a
 * config and a callback, and every lifecycle callback, activity result and new intent is passed on
 * to the matching MirotroUser method after the framework's own step. The callback only prints,
 * except GuestLogin, which answers at once with this device's guest id through
 * MirotroUser.OnGuestLogin. print is shared by the other example steps, so every game-side line
 * carries the [game] prefix.
 */
package com.mirotro.example;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserCallback;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;
import com.unity3d.player.UnityPlayerActivity;

import java.util.UUID;

/**
 * The game's part, and no more: init the user center with a config and a callback, forward the
 * activity's lifecycle, answer a guest-login request and print what each callback received.
 */
public class GameActivity extends UnityPlayerActivity {

    static void print(String line) {
        System.out.println("[game] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Init comes before MirotroUser.onCreate, so the SDK has its config and callback when the
        // first lifecycle call arrives.
        super.onCreate(savedInstanceState);
        MirotroUserConfig config = new MirotroUserConfig();
        config.MirotroAppId = "demo-app";
        MirotroUser.Init(this, config, new MirotroUserCallback() {
            @Override
            public void InitCallback(int code, String message) {
                print("InitCallback(" + code + ", " + message + ")");
            }

            @Override
            public void LoginCallback(int code, String message) {
                print("LoginCallback(" + code + ", " + message + ")");
            }

            @Override
            public void LogoutCallback(int code, String message) {
                print("LogoutCallback(" + code + ", " + message + ")");
            }

            @Override
            public void GameTimeOut(int code, String message) {
                print("GameTimeOut(" + code + ", " + message + ")");
            }

            @Override
            public void GuestLogin() {
                // The request is answered from inside the callback, and the id is the same on
                // every guest login on this device.
                String guestId = guestId();
                print("GuestLogin() -> OnGuestLogin(" + guestId + ")");
                MirotroUser.OnGuestLogin(guestId);
            }
        });
        MirotroUser.onCreate(this);
    }

    /** This device's guest id, made once and kept. */
    private String guestId() {
        // Kept in the private preferences file game under guest_id: the first call stores a random
        // UUID, and later calls return it unchanged.
        SharedPreferences sp = getSharedPreferences("game", Context.MODE_PRIVATE);
        if (!sp.contains("guest_id")) {
            // apply writes to disk later, but the in-memory preferences already hold the value, so
            // the read below sees it.
            sp.edit().putString("guest_id", UUID.randomUUID().toString()).apply();
        }
        return sp.getString("guest_id", "");
    }

    @Override
    protected void onStart() {
        super.onStart();
        MirotroUser.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MirotroUser.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MirotroUser.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MirotroUser.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MirotroUser.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MirotroUser.onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MirotroUser.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MirotroUser.onNewIntent(intent);
    }
}
