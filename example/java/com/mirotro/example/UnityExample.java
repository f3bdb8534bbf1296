/*
 * Plays the Unity bridge step. startLY initialises LYSDK with a listener that turns its results
 * into UnityMsgManager messages. A local LYServer is then started with LYSDK's app key and set as
 * LYProxy's server URL, and each ReceiveUnityMsg call Unity would make is played in turn. Messages
 * for Unity land in UnityPlayer.messages, and shown counts how many were already printed, so
 * printReceived prints only new ones. Asynchronous results are waited for with await, and the
 * server is stopped in finally.
 */
package com.mirotro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.briratia.unity.ReceiveUnityMsg;
import com.briratia.unity.UnityMsgManager;
import com.ly.sdk.LYSDK;
import com.ly.sdk.LYSDKListener;
import com.ly.sdk.platform.LYPlatform;
import com.ly.sdk.verify.LYProxy;
import com.ly.sdk.verify.UToken;
import com.ly.server.LYServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.uc.gamesdk.UCGameSdk;

/**
 * The Unity step of the example: the game starts the LY super-SDK (which loads the UC plug-in) with a
 * listener that hands login, pay and logout results to Unity through UnityMsgManager; then Unity's
 * calls on ReceiveUnityMsg are played against the LY server on 127.0.0.1, printing what Unity received.
 */
public final class UnityExample {

    /**
     * Index into UnityPlayer.messages of the next message to print; it is static, so it keeps
     * counting across calls within the run.
     */
    private static int shown;

    private UnityExample() {
    }

    /** The game's part as it starts: LY with the listener that forwards results to Unity. */
    public static void startLY(Activity game) {
        GameActivity.print("LYSDK.init(activity, listener)");
        LYSDK.getInstance().init(game, new LYSDKListener() {
            @Override
            public void onResult(int code, String msg) {
                GameActivity.print("LY onResult(" + code + ", " + msg + ")");
                // Codes 10 and 11 go to Unity as a pay result and code 5 as a login failure; any
                // other code is only printed.
                if (code == 10 || code == 11) {
                    UnityMsgManager.GetInst().SendClientPayReslut(code, msg);
                } else if (code == 5) {
                    UnityMsgManager.GetInst().SendLoginFail(msg);
                }
            }

            @Override
            public void onLoginResult(UToken token) {
                GameActivity.print("LY onLoginResult(user " + token.getUserID() + ")");
                // Unity gets the login as JSON with userID and sdkUserID taken from the token.
                UnityMsgManager.GetInst().SendLoginSuc(new JSONObject(Map.of("userID", token.getUserID(),
                        "sdkUserID", token.getSdkUserID())).toString());
            }

            @Override
            public void onLogout() {
                GameActivity.print("LY onLogout()");
                UnityMsgManager.GetInst().SendLogoutSus();
            }

            @Override
            public void onExit(int code) {
                // Only code 36 adds the closing note; the example itself never closes the game.
                GameActivity.print("LY onExit(" + code + ")" + (code == 36 ? ": the game would close now" : ""));
            }
        });
        SystemSide.idle();
    }

    private static void unity(String call) {
        System.out.println("[unity] ReceiveUnityMsg." + call);
    }

    public static void run(Activity game) {
        System.out.println("== Unity bridge: LY super-SDK with the UC channel plug-in");
        startLY(game);
        LYServer server;
        try {
            // Built after startLY has initialised LYSDK, because the server is keyed with LYSDK's
            // app key. A failed start ends the step with IllegalStateException.
            server = new LYServer(LYSDK.getInstance().getAppKey());
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the LY server", e);
        }
        LYProxy.setLYServerUrl(server.getUrl());
        System.out.println("[LY server] " + server.getUrl());
        ReceiveUnityMsg bridge = new ReceiveUnityMsg();
        try {
            unity("Init()");
            bridge.Init();
            System.out.println("[unity] channel " + bridge.GetChannel() + ", sort id " + bridge.GetChanelSortID()
                    + ", package " + bridge.GetPackageName() + ", notifications " + bridge.areNotificationsEnabled());

            unity("Login()");
            bridge.Login();
            // Login completes asynchronously; the wait ends once LYSDK holds a UToken, or after 10
            // seconds.
            await(() -> LYSDK.getInstance().getUToken() != null);
            printReceived();

            // Sends the same role data with dataType 1, 2 and 3; the count printed next is how
            // many of them reached UCGameSdk's submittedRoleData.
            for (int type : new int[]{1, 2, 3}) {
                unity("SubmitExtraData(dataType " + type + ")");
                bridge.SubmitExtraData(roleJson(type));
            }
            System.out.println("[UC] role data received: " + UCGameSdk.defaultSdk().submittedRoleData.size() + " (type 1 is not sent)");

            unity("logEvent(\"level_up|x|true|level|int|8|map|string|forest\")");
            bridge.logEvent("level_up|x|true|level|int|8|map|string|forest");
            // Prints the newest entry of LYPlatform's asked list.
            System.out.println("[LY] " + LYPlatform.getInstance().asked.get(LYPlatform.getInstance().asked.size() - 1));

            unity("Pay(gem60)");
            bridge.Pay(payJson("order-1"));
            // The pay result arrives from background work, so the step waits for a new message
            // instead of just idling.
            awaitReceived();

            unity("Logout()");
            bridge.Logout();
            // Logout is only followed by an idle, so the messages printed next are those its work
            // posted to the main looper.
            SystemSide.idle();
            printReceived();

            Bundle meta = new Bundle();
            meta.putBoolean("quitdialog", true);
            // Writes quitdialog=true into the application's meta-data through Robolectric's
            // package-manager shadow, so later lookups of the package info see it.
            shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = meta;
            System.out.println("[system] the game's manifest has meta-data quitdialog=true");
            unity("HasQuitDialog() -> " + bridge.HasQuitDialog() + "; Exit()");
            bridge.Exit();
            SystemSide.idle();
        } finally {
            server.stop();
        }
    }

    /** Prints what Unity received since the last print. */
    private static void printReceived() {
        // Locked on the list itself because background work may add to it while it is read.
        synchronized (UnityPlayer.messages) {
            for (; shown < UnityPlayer.messages.size(); shown++) {
                String[] m = UnityPlayer.messages.get(shown);
                System.out.println("[unity received] " + m[0] + "." + m[1] + "(" + m[2] + ")");
            }
        }
    }

    /** Waits for Unity's next message (the pay query runs in the background), then prints it. */
    private static void awaitReceived() {
        await(() -> UnityPlayer.messages.size() > shown);
        printReceived();
    }

    /**
     * Polls for up to 10 seconds like ResourceExample's await, but it idles the main looper
     * without advancing its clock, and it restores the interrupt flag before returning early.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            SystemSide.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Only dataType varies and every other role field is fixed; for example, roleJson(2) gives a
     * record with dataType 2 for role r1 on server 12.
     */
    private static String roleJson(int type) {
        return "{\"dataType\":" + type + ",\"roleID\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"8\",\"serverID\":\"12\","
                + "\"serverName\":\"S12\",\"moneyNum\":60,\"roleCreateTime\":1700000000,\"roleLevelUpTime\":1700000100,"
                + "\"vip\":\"1\",\"roleGender\":1,\"professionID\":\"p1\",\"professionName\":\"Mage\",\"power\":\"990\","
                + "\"partyID\":\"\",\"partyName\":\"\",\"partyMasterID\":\"\",\"partyMasterName\":\"\"}";
    }

    /**
     * The pay request for product gem60 at price 6; only gameOrderId varies per call.
     */
    private static String payJson(String gameOrderId) {
        return "{\"coinNum\":60,\"extension\":\"cp-ext\",\"price\":6,\"productId\":\"gem60\",\"productName\":\"60 gems\","
                + "\"productDesc\":\"a pile of gems\",\"roleId\":\"r1\",\"roleLevel\":8,\"roleName\":\"Hero\",\"serverId\":\"12\","
                + "\"serverName\":\"S12\",\"vip\":\"1\",\"payNotifyUrl\":\"http://127.0.0.1/notify\",\"cpSign\":\"cp-sign\","
                + "\"userID\":\"42\",\"gameOrderId\":\"" + gameOrderId + "\"}";
    }
}
