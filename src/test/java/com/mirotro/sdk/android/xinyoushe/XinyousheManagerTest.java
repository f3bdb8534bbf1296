/*
 * Robolectric tests that drive XinyousheManager through init, login and show and check what
 * reaches its listener. The Dart side of the community channel is played by XinyousheProgram,
 * whose running() instance exposes the config and login it received and can fire openWeb,
 * openBrowser, close and logout back at the app. Each test resets all SDK singletons, builds a
 * plain game activity and registers a listener that records init and show codes in heard and login
 * replies in logins. Replies arrive through the main looper, so idle() must run before assertions.
 */
package com.mirotro.sdk.android.xinyoushe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.SdkTestReset;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserCallback;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import dart.MirotroSdkProgram;
import dart.XinyousheProgram;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;

/** The community module from XinyousheManager through its engine and channel. */
@RunWith(RobolectricTestRunner.class)
public class XinyousheManagerTest {

    /**
     * Taken before setUp's reset, which keeps the same object and only refreshes its fields, so
     * this reference stays valid in every test.
     */
    private final XinyousheManager manager = XinyousheManager.getInstance();
    private final List<String> heard = new ArrayList<>();
    private final List<Response> logins = new ArrayList<>();
    /**
     * When set, the listener logs in from inside ResponseInit, covering a login started from the
     * init callback itself.
     */
    private XinyousheLoginInfo loginOnInit;
    private Activity game;

    @Before
    public void setUp() {
        SdkTestReset.resetAll();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        manager.SetListener(new XinyousheListener() {
            @Override
            public void ResponseInit(Response response) {
                heard.add("init " + response.code);
                if (loginOnInit != null) {
                    manager.XinyousheLogin(loginOnInit);
                }
            }

            @Override
            public void ResponseLogin(Response response) {
                logins.add(response);
            }

            @Override
            public void ResponseShow(Response response) {
                heard.add("show " + response.code);
            }
        });
    }

    @Test
    public void initStartsTheCommunityWithItsConfig() throws Exception {
        manager.XinyousheInit(game, config("demo-app"));
        // The init reply only reaches the listener once the main looper runs.
        idle();
        assertEquals(List.of("init 0"), heard);
        JSONObject given = XinyousheProgram.running().config();
        assertEquals("demo-app", given.getString("mirotroAppId"));
        assertEquals("https://community.example", given.getString("baseUrl"));
        assertEquals(1, given.getInt("env"));
    }

    @Test
    public void loginWithTheMirotroAccountAnswersSuccess() throws Exception {
        manager.XinyousheInit(game, config("demo-app"));
        // Sent before any idle after init, so this covers a login made while the init reply is
        // still pending.
        manager.XinyousheLogin(new XinyousheLoginInfo("{\"uuid\":\"u1\",\"uuidToken\":\"tok\"}"));
        idle();
        Response reply = logins.get(0);
        assertEquals(0, reply.code);
        assertEquals("mirotro", ((JSONObject) reply.data).getString("channelName"));
        assertEquals("mirotro", XinyousheProgram.running().loggedInChannel());
    }

    @Test
    public void loginFromTheInitResponseIsAnswered() {
        loginOnInit = new XinyousheLoginInfo("{\"uuid\":\"u1\",\"uuidToken\":\"tok\"}");
        manager.XinyousheInit(game, config("demo-app"));
        idle();
        assertEquals(1, logins.size());
        assertEquals(0, logins.get(0).code);
    }

    @Test
    public void loginFailuresReachTheListener() {
        manager.XinyousheInit(game, config("demo-app"));
        // An empty token and a null token each give code 1, with different messages, as asserted
        // below.
        login("mirotro", "");
        login("mirotro", null);
        BinaryMessenger dart = FlutterEngineCache.getInstance().get(FlutterManager.getInstance().getXinyousheEngineName())
                .getDartExecutor().getDartMessenger();
        // Swaps the Dart handler for one answering a non-JSON string, so the manager's parse of
        // the login reply fails.
        dart.setMessageHandler(XinyousheProgram.CHANNEL, (call, result) -> result.success("not json"));
        login("mirotro", "tok");
        // With no handler left on the channel, the last login gets the fourth error asserted
        // below.
        dart.setMessageHandler(XinyousheProgram.CHANNEL, null);
        login("mirotro", "tok");

        // Each failure reaches ResponseLogin exactly once, in call order.
        assertEquals(4, logins.size());
        assertEquals("1 channelName or channelToken is empty", logins.get(0).code + " " + logins.get(0).message);
        assertEquals("1 登录失败，返回数据为 null!", logins.get(1).code + " " + logins.get(1).message);
        assertTrue(logins.get(2).message.startsWith("JSON解析失败: "));
        assertEquals("1 登录方法不存在", logins.get(3).code + " " + logins.get(3).message);
    }

    @Test
    public void loginAnswersErrorWhenTheConfigNamesNoApp() {
        // A config without MirotroAppId: the Dart side receives no config, and login still answers
        // code 1 rather than staying silent.
        manager.XinyousheInit(game, new XinyousheConfig());
        login("mirotro", "tok");
        assertNull(XinyousheProgram.running().config());
        assertEquals("1 未知错误！", logins.get(0).code + " " + logins.get(0).message);
    }

    @Test
    public void loginAndShowBeforeInitOnlyLog() {
        ShadowLog.clear();
        // A null context makes init only log, and login and show then only log as well. No
        // listener call is made and no activity starts, just the three messages under the
        // [mirotro] tag in this order.
        manager.XinyousheInit(game, null);
        login("mirotro", "tok");
        manager.XinyousheShow();
        idle();
        assertTrue(heard.isEmpty() && logins.isEmpty());
        assertNull(shadowOf(game).getNextStartedActivity());
        List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag("[mirotro]").forEach(item -> logged.add(item.msg));
        assertEquals(List.of("心悦社初始化参数 context 为 null", "心悦社尚未初始化", "心悦社 Context 为 null"), logged);
    }

    @Test
    public void showOpensTheCommunityOnTheCachedEngine() {
        XinyousheActivity community = show();
        assertEquals(List.of("init 0", "show 0"), heard);
        // The community screen reuses the engine cached under FlutterManager's community engine
        // name rather than starting its own, and the manager keeps the opened activity in
        // mActivity.
        assertSame(FlutterEngineCache.getInstance().get(FlutterManager.getInstance().getXinyousheEngineName()),
                community.getFlutterEngine());
        assertSame(community, manager.mActivity);
    }

    @Test
    public void communityTapsOpenWebBrowserAndClose() {
        XinyousheActivity community = show();
        XinyousheProgram program = XinyousheProgram.running();

        program.openWeb("https://community.example/post/1");
        idle();
        // openWeb shows a dialog whose content view's first child is a WebView, built on the
        // community activity so it sits over that screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://community.example/post/1", shadowOf(web).getLastLoadedUrl());
        assertSame("over the community screen", community, web.getContext());

        program.openBrowser("https://community.example/shop");
        idle();
        // openBrowser starts an ACTION_VIEW intent for the URL from the community activity.
        Intent view = shadowOf(community).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://community.example/shop", view.getDataString());

        program.close();
        idle();
        assertTrue(community.isFinishing());
    }

    @Test
    public void communityLogoutClosesAndLogsTheUserOut() {
        List<String> user = new ArrayList<>();
        MirotroUserConfig userConfig = new MirotroUserConfig();
        userConfig.MirotroAppId = "bare-app";
        // Initialises the Mirotro user module so the community's logout has a user module to act
        // on; both recorded callbacks must report code 0.
        MirotroUser.Init(game, userConfig, new MirotroUserCallback() {
            public void InitCallback(int code, String message) { user.add("init " + code); }
            public void LoginCallback(int code, String message) { }
            public void LogoutCallback(int code, String message) { user.add("logout " + code); }
            public void GameTimeOut(int code, String message) { }
            public void GuestLogin() { }
        });
        idle();
        XinyousheActivity community = show();

        XinyousheProgram.running().logout();
        idle();
        assertTrue(community.isFinishing());
        assertEquals(List.of("init 0", "logout 0"), user);
        // After the logout, the SDK's Dart side holds no current user.
        assertNull(MirotroSdkProgram.running().currentUser());
    }

    @Test
    public void tryFromJsonReadsAResponseOrReportsTheParseError() {
        Response ok = Response.tryFromJson("{\"code\":3,\"message\":\"m\",\"data\":{\"a\":1}}");
        assertEquals(3, ok.code);
        assertEquals("m", ok.message);
        assertEquals(1, ((JSONObject) ok.data).optInt("a"));
        // A JSON null for data gives a Java null, not a JSON null marker.
        assertNull(Response.tryFromJson("{\"code\":0,\"message\":\"m\",\"data\":null}").data);

        // A missing message, a non-numeric code and non-JSON text all fail the same way: code 1,
        // the parse-error prefix and no data.
        for (String bad : new String[]{"{\"code\":0}", "{\"code\":\"x\",\"message\":\"m\"}", "not json"}) {
            Response failed = Response.tryFromJson(bad);
            assertEquals(1, failed.code);
            assertTrue(failed.message.startsWith("JSON解析失败: "));
            assertNull(failed.data);
        }
    }

    /** Init, login, show, then the activity the system would open for the show intent. */
    private XinyousheActivity show() {
        // Robolectric records the start intent instead of opening the screen. The helper therefore
        // checks the intent's target class and builds XinyousheActivity from that intent itself;
        // getNextStartedActivity also consumes the intent.
        manager.XinyousheInit(game, config("demo-app"));
        login("mirotro", "tok");
        manager.XinyousheShow();
        idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(XinyousheActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(XinyousheActivity.class, intent).setup().get();
    }

    /**
     * Idles after each call so every reply has reached the listener before the next login.
     */
    private void login(String channelName, String channelToken) {
        XinyousheLoginInfo info = new XinyousheLoginInfo();
        info.channelName = channelName;
        info.channelToken = channelToken;
        manager.XinyousheLogin(info);
        idle();
    }

    private static XinyousheConfig config(String appId) {
        XinyousheConfig config = new XinyousheConfig();
        config.MirotroAppId = appId;
        config.baseUrl = "https://community.example";
        config.env = 1;
        return config;
    }

    /**
     * Runs every task currently queued on the main looper, which is where the manager's replies
     * and the Dart side's calls are handled in these tests.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
