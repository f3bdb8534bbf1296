/*
 * Test harness standing in for a Unity game. The constructor resets static state, builds a
 * UnityPlayerActivity, inits LY with this object as listener, and points LY at a local LYServer
 * keyed with LY's app key. Its listener methods turn LY events into UnityMsgManager calls, which
 * land in UnityPlayer.messages, and they also record result and exit codes. Static helpers read
 * those messages back and drive Robolectric's main looper, which asynchronous results need before
 * they become visible.
 */
package com.briratia.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ly.sdk.LYSDK;
import com.ly.sdk.LYSDKListener;
import com.ly.sdk.platform.LYPlatform;
import com.ly.sdk.plugin.LYShare;
import com.ly.sdk.verify.LYProxy;
import com.ly.sdk.verify.UToken;
import com.ly.server.LYServer;
import com.soldetix.supersdk.CSSuperSDKManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.uc.gamesdk.UCGameSdk;

/**
 * Test-only: a Unity game as it is wired with LY. Its activity is a UnityPlayerActivity, it starts LY
 * with a listener that hands login, pay and logout results to UnityMsgManager, and the LY server runs
 * on 127.0.0.1. start() first clears the process-wide state earlier tests left.
 */
public final class UnityGame implements LYSDKListener {
    public final UnityPlayerActivity activity;
    public final ReceiveUnityMsg unity = new ReceiveUnityMsg();
    public final LYServer server;
    /** Every LYSDK.onResult code the listener heard. */
    public final List<Integer> results = Collections.synchronizedList(new ArrayList<>());
    /**
     * Exit codes from onExit, in arrival order.
     */
    public final List<Integer> exits = new ArrayList<>();

    private UnityGame() throws Exception {
        // Clears every static list and the UC receivers, and nulls the CSSuperSDKManager singleton
        // by reflection, so no manager tied to an earlier activity survives into this test.
        UnityPlayer.currentActivity = null;
        UnityPlayer.messages.clear();
        LYPlatform.getInstance().asked.clear();
        LYShare.getInstance().shared.clear();
        UCGameSdk.defaultSdk().submittedRoleData.clear();
        ((List<?>) field(UCGameSdk.class, "receivers").get(UCGameSdk.defaultSdk())).clear();
        field(CSSuperSDKManager.class, "instance").set(null, null);

        // The activity must exist before LY init, which takes it. The server is created after init
        // because it needs LY's app key.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        LYSDK.getInstance().init(activity, this);
        server = new LYServer(LYSDK.getInstance().getAppKey());
        // Points LY's server calls at the local server, then idle runs anything init posted.
        LYProxy.setLYServerUrl(server.getUrl());
        idle();
    }

    public static UnityGame start() throws Exception {
        return new UnityGame();
    }

    /** Unity's Init then Login, waiting for the login to reach Unity. */
    public UnityGame login() {
        unity.Init();
        unity.Login();
        // await stops as soon as LY holds a UToken, which covers the round trip to the local
        // server.
        await(() -> LYSDK.getInstance().getUToken() != null);
        return this;
    }

    public void stop() {
        server.stop();
    }

    @Override
    public void onResult(int code, String msg) {
        results.add(code);
        // Codes 10 and 11 are pay results and go to Unity, and code 5 goes as a login failure.
        // Every other code is only recorded in results.
        if (code == 10 || code == 11) {
            UnityMsgManager.GetInst().SendClientPayReslut(code, msg);
        } else if (code == 5) {
            UnityMsgManager.GetInst().SendLoginFail(msg);
        }
    }

    @Override
    public void onLoginResult(UToken token) {
        // Unity gets only the two ids as JSON; the login test reads sdkUserID back from it.
        UnityMsgManager.GetInst().SendLoginSuc(new JSONObject(Map.of("userID", token.getUserID(),
                "sdkUserID", token.getSdkUserID())).toString());
    }

    @Override
    public void onLogout() {
        UnityMsgManager.GetInst().SendLogoutSus();
    }

    @Override
    public void onExit(int code) {
        exits.add(code);
        // Only code 36 finishes the activity, which the quit-dialog test checks with isFinishing.
        if (code == 36) {
            activity.finish();
        }
    }

    /** What Unity received, each as "object.method(message)", oldest first. */
    public static List<String> received() {
        List<String> all = new ArrayList<>();
        // The copy is made under the list's own lock, so a message added meanwhile cannot disturb
        // the iteration.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                all.add(m[0] + "." + m[1] + "(" + m[2] + ")");
            }
        }
        return all;
    }

    public static String lastReceived() {
        List<String> all = received();
        // Returns null rather than throwing when Unity has received nothing.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The order JSON Unity passes to Pay. */
    public static String payJson(String gameOrderId) {
        try {
            // Every field is fixed (price 6, 60 coins) except gameOrderId, so successive pays can
            // be told apart.
            return new JSONObject().put("coinNum", 60).put("extension", "cp-ext").put("price", 6)
                    .put("productId", "gem60").put("productName", "60 gems").put("productDesc", "a pile of gems")
                    .put("roleId", "r1").put("roleLevel", 7).put("roleName", "Hero").put("serverId", "12")
                    .put("serverName", "S12").put("vip", "1").put("payNotifyUrl", "http://127.0.0.1/notify")
                    .put("cpSign", "cp-sign").put("userID", "42").put("gameOrderId", gameOrderId).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        // Runs the tasks currently due on Robolectric's main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (background tasks post their results to it). */
    public static void await(BooleanSupplier done) {
        // Polls at most 10 s of wall time, idling the looper and sleeping 10 ms each round so that
        // results posted from background work get to run. The assertion fails the test on timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
