/*
 * Plays the community step against XinyousheManager's singleton. A listener that prints every
 * Response is set first, then init, login and show are called in turn. Each call is followed by an
 * idle of the main looper, so the responses posted there reach the listener before the next call.
 * After show, the screen the game asked for is opened, the user's close tap is played through
 * XinyousheProgram.running(), and the step prints whether that screen is finishing.
 */
package com.mirotro.example;

import android.app.Activity;

import com.mirotro.sdk.android.xinyoushe.Response;
import com.mirotro.sdk.android.xinyoushe.XinyousheConfig;
import com.mirotro.sdk.android.xinyoushe.XinyousheListener;
import com.mirotro.sdk.android.xinyoushe.XinyousheLoginInfo;
import com.mirotro.sdk.android.xinyoushe.XinyousheManager;

import dart.XinyousheProgram;

/**
 * The community step of the example: the game inits the community, logs in with its own channel
 * account and shows the community screen; the user closes it there.
 */
public final class CommunityExample {

    private CommunityExample() {
    }

    /**
     * Joins a response's code, message and data with commas; for example, code 0, message ok and
     * null data give "0, ok, null".
     */
    private static String text(Response response) {
        return response.code + ", " + response.message + ", " + response.data;
    }

    public static void run(Activity game) {
        XinyousheManager community = XinyousheManager.getInstance();
        // Set before XinyousheInit, so the init response already has a listener to reach.
        community.SetListener(new XinyousheListener() {
            @Override
            public void ResponseInit(Response response) {
                GameActivity.print("ResponseInit(" + text(response) + ")");
            }

            @Override
            public void ResponseLogin(Response response) {
                GameActivity.print("ResponseLogin(" + text(response) + ")");
            }

            @Override
            public void ResponseShow(Response response) {
                GameActivity.print("ResponseShow(" + text(response) + ")");
            }
        });

        XinyousheConfig config = new XinyousheConfig();
        config.MirotroAppId = "demo-app";
        config.baseUrl = "https://community.example";
        GameActivity.print("XinyousheManager.XinyousheInit(demo-app)");
        community.XinyousheInit(game, config);
        SystemSide.idle();

        XinyousheLoginInfo info = new XinyousheLoginInfo();
        info.channelName = "game";
        info.channelToken = "game-token-1";
        GameActivity.print("XinyousheManager.XinyousheLogin(" + info.ToJsonString() + ")");
        community.XinyousheLogin(info);
        SystemSide.idle();

        GameActivity.print("XinyousheManager.XinyousheShow()");
        community.XinyousheShow();
        SystemSide.idle();
        Activity screen = SystemSide.openStarted(game);
        System.out.println("[user] taps close");
        XinyousheProgram.running().close();
        SystemSide.idle();
        // Prints false when no screen was opened, since screen is then null.
        System.out.println("[screen] community closed: " + (screen != null && screen.isFinishing()));
    }
}
