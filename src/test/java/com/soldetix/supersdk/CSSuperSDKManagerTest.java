/*
 * Robolectric tests of the UC plug-in, CSSuperSDKManager, as the LY framework loads and calls it
 * inside the simulated Unity game from UnityGame. The game records every code reported back to it
 * in results and its exit codes in exits. setUp starts a fresh game, which by itself inits UC, and
 * tearDown stops it. Tests then drive LYPay, LYSDK and the UCGameSdk stub and compare the recorded
 * codes.
 */
package com.soldetix.supersdk;

import static com.briratia.unity.UnityGame.await;
import static com.briratia.unity.UnityGame.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briratia.unity.UnityGame;
import com.ly.sdk.LYSDK;
import com.ly.sdk.PayParams;
import com.ly.sdk.plugin.LYPay;
import com.ly.sdk.plugin.LYUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.uc.gamesdk.UCGameSdk;

/** The UC plug-in as LY creates and calls it. */
@RunWith(RobolectricTestRunner.class)
public class CSSuperSDKManagerTest {

    private UnityGame game;

    @Before
    public void setUp() throws Exception {
        game = UnityGame.start();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void lyCreatesThePluginWhichInitsUcWithTheConfiguredGame() {
        // Only the code from startup is recorded before any other call.
        assertEquals(List.of(1), game.results);
        assertTrue(LYUser.getInstance().isSupport("switchLogin"));
        assertFalse(LYUser.getInstance().isSupport("getAuthorizePhoneCode"));
    }

    @Test
    public void payWithABlankOrBadExtensionOrNoTokenReports11() {
        game.login();
        for (String ext : new String[]{" ", "{not json"}) {
            PayParams params = new PayParams();
            params.setExtAppData(ext);
            LYPay.getInstance().pay(params);
            idle();
        }
        // Each bad extension adds one 11 after the startup 1; the login itself adds no code.
        assertEquals(List.of(1, 11, 11), game.results);

        LYSDK.getInstance().onLogout();
        // With the session ended, pay fails at once, before any idle: the toast is already shown
        // and 11 is the latest code.
        LYPay.getInstance().pay(new PayParams());
        assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(11, (int) game.results.get(game.results.size() - 1));
    }

    @Test
    public void orderQueryIsSkippedWhenTheSessionEndsOnThePayPage() throws Exception {
        game.login();
        // The session ends as the UC pay page makes its order, so the paid order is never queried.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(new SDKEventReceiver() {
            @Subscribe(event = 7)
            private void onCreateOrderSucc() {
                LYSDK.getInstance().onLogout();
            }
        });
        game.server.payNextOrder();
        game.unity.Pay(UnityGame.payJson("g-1"));
        // await polls until either code appears; the sleep and idle then give a duplicate report
        // time to land before it is ruled out.
        await(() -> game.results.contains(11) || game.results.contains(10));
        Thread.sleep(100); // a second report would follow at once
        idle();
        assertFalse(game.results.contains(10));
        assertEquals("reported once", 1, Collections.frequency(game.results, 11));

        // An order id the query cannot read fails it, reported once too.
        game.login();
        PayParams params = new PayParams();
        params.setExtAppData("{\"cpOrderId\":\"cp-x\",\"amount\":\"6\",\"accountId\":\"a\",\"sign\":\"s\"}");
        // All four keys the UC stub requires are present, so the stub makes the order and the
        // failure comes from the later query.
        LYPay.getInstance().pay(params);
        await(() -> Collections.frequency(game.results, 11) > 1);
        Thread.sleep(100);
        idle();
        assertEquals(2, Collections.frequency(game.results, 11));
    }

    @Test
    public void backPressExitsThroughUcAndDestroyStopsItsEvents() {
        LYSDK.getInstance().onBackPressed();
        idle();
        assertEquals(List.of(36), game.exits);

        // After onDestroy the plug-in hears no more UC events, so a fresh init and login leave the
        // LY token unset.
        LYSDK.getInstance().onDestroy();
        game.unity.Init();
        game.unity.Login();
        idle();
        assertEquals(null, LYSDK.getInstance().getUToken());
    }

    @Test
    public void orderQuerySignIsTheSortedParamsWithTheAppKey() {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("c", null);
        params.put("d", "");
        // Keys come out sorted and joined as key=value with no separator. With true, null and
        // empty values are dropped; with false, null is written as an empty value.
        assertEquals("a=1b=2", CSSuperSDKManager.generateUrlSortedParamString(params, true));
        assertEquals("a=1b=2c=d=", CSSuperSDKManager.generateUrlSortedParamString(params, false));
        // Pins generateSign's output for these params and key, so any change to ordering or
        // filtering breaks this line.
        assertEquals("a7ab606ae2034866bf99973ab2bb2117", Utils.generateSign(params, "ly-key"));
    }
}
