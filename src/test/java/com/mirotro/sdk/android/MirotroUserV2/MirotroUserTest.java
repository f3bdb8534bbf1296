/*
 * Drives the user-center SDK end to end under Robolectric: each test calls the static MirotroUser
 * entry points on a real test activity, then acts as the SDK program through
 * MirotroSdkProgram.running(). The callback records every answer as a string, and the tests check
 * those strings, the started intents, the window manager's views and the SDK's preferences file.
 * Work posted to the paused main looper runs only when idle() is called, so the order of calls and
 * idles is what the tests check. Static SDK state is reset before and after each test, so tests do
 * not depend on each other's order.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirotro.sdk.android.SdkTestReset;
import com.mirotro.sdk.android.xinyoushe.XinyousheActivity;
import com.mirotro.sdk.login.google.MirotroLoginGoogle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dart.Backend;
import dart.MirotroSdkProgram;
import dart.XinyousheProgram;
import io.flutter.plugin.common.MethodChannel;

/** The user center from MirotroUser through UserManager, the SDK channel and the login channel module. */
@RunWith(RobolectricTestRunner.class)
public class MirotroUserTest {

    /** What the game's callback received, as "Init 0 {...}". */
    private final List<String> calls = new ArrayList<>();
    /**
     * Records each answer as "<name> <code> <message>" so tests can compare or parse it.
     * GuestLogin calls back into MirotroUser.OnGuestLogin with a fixed device id, which is how the
     * guest flow gets its id. That id later shows up as the user's GUEST channel.
     */
    private final MirotroUserCallback callback = new MirotroUserCallback() {
        @Override public void InitCallback(int code, String message) { calls.add("Init " + code + " " + message); }
        @Override public void LoginCallback(int code, String message) { calls.add("Login " + code + " " + message); }
        @Override public void LogoutCallback(int code, String message) { calls.add("Logout " + code + " " + message); }
        @Override public void GameTimeOut(int code, String message) { calls.add("GameTimeOut " + code + " " + message); }
        @Override public void GuestLogin() {
            calls.add("GuestLogin");
            MirotroUser.OnGuestLogin("device-guest-1");
        }
    };
    /**
     * Replaced by a fresh activity in the recreate test, so helpers read this field rather than
     * keeping their own copy.
     */
    private Activity game;

    @Before
    public void setUp() {
        // The SDK keeps its state in statics and singletons, so without this reset a user or
        // profile from one test would leak into the next.
        SdkTestReset.resetAll();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SdkTestReset.resetAll(); // also stops the float ball's timers
    }

    /**
     * Runs every task queued on the main looper. Init results, SDK messages and view changes are
     * posted there and stay pending until this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws IndexOutOfBoundsException when no callback has fired yet, which fails the test.
     */
    private String last() {
        return calls.get(calls.size() - 1);
    }

    /**
     * Init's answer arrives only after the idle, so last() is Init's result when this returns.
     */
    private void init(String appId) {
        MirotroUserConfig config = new MirotroUserConfig();
        config.MirotroAppId = appId;
        MirotroUser.Init(game, config, callback);
        idle();
    }

    /** Opens the activity the SDK asked for, as the system would. */
    private Activity openStarted(Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start
        // or null.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Builds the started activity from the SDK's own intent, so it gets the extras the SDK put
        // there.
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    private Activity openLoginView() {
        MirotroUser.Login();
        idle();
        return openStarted(MirotroUserActivity.class);
    }

    /**
     * Waits for the reply only by idling once, so the answer must be delivered by queued
     * main-looper work. If success is never called the result is null. A reply that is not JSON
     * fails with the raw value as the message.
     */
    private JSONObject reply(String notification, String arg) {
        Object[] answer = new Object[1];
        MirotroSdkProgram.running().send(notification, arg, new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = result; }
            @Override public void error(String code, String message, Object details) { }
            @Override public void notImplemented() { }
        });
        idle();
        try {
            return answer[0] == null ? null : new JSONObject(answer[0].toString());
        } catch (Exception e) {
            throw new AssertionError(String.valueOf(answer[0]), e);
        }
    }

    /** A value in the SDK's preferences file. */
    private String pref(String key) {
        // Reads the same preferences file name the SDK writes, so tests can check saved values
        // directly.
        return game.getSharedPreferences("com.mirotro.sdk.flutter.engine", Context.MODE_PRIVATE).getString(key, null);
    }

    // ---- init ----

    @Test
    public void initLoadsProfileAndInitsEachEnabledChannel() throws Exception {
        init("demo-app");

        assertTrue(last(), last().startsWith("Init 0 "));
        // substring(7) strips the "Init 0 " prefix, leaving only the JSON message.
        JSONObject message = new JSONObject(last().substring(7));
        assertEquals(0, message.getJSONObject("data").getJSONObject("LOGIN_GOOGLE").getInt("status"));
        assertEquals("demo-app", MirotroSdkProgram.running().appId());
        assertTrue(MirotroSdkProgram.running().channels().contains("LOGIN_GOOGLE"));
        assertTrue(MirotroUserFloatBall.getInstance().isIsInit());
        assertNotNull(pref("mirotro_uuid"));
    }

    @Test
    public void initRefusesMissingArgumentsAndUnknownApps() throws Exception {
        // Three refusals, each answered at once with code -1 and no idle: a null activity, an
        // empty app id, and a default config whose app id was never set.
        MirotroUser.Init(null, new MirotroUserConfig(), callback);
        MirotroUserConfig noId = new MirotroUserConfig();
        noId.MirotroAppId = "";
        MirotroUser.Init(game, noId, callback);
        MirotroUser.Init(game, new MirotroUserConfig(), callback);
        assertTrue(calls.get(0).startsWith("Init -1 "));
        assertTrue(calls.get(1).startsWith("Init -1 "));
        assertEquals("an app id never set", "Init -1 {\"message\":\"config or mirotro appId is null!\"}", calls.get(2));

        // An unknown app reaches the server and fails with code 7; the server's own code 1001 is
        // passed on in the message.
        init("no-such-app");
        assertTrue(last(), last().startsWith("Init 7 "));
        assertEquals(1001, new JSONObject(last().substring(7)).getInt("serverCode"));

        // A failed init may be tried again.
        init("bare-app");
        assertEquals("Init 0 {\"message:\": \"success!\"}", last());
    }

    @Test
    public void initWhileStartingAnswers1AndWhenReady0() {
        MirotroUserConfig config = new MirotroUserConfig();
        config.MirotroAppId = "demo-app";
        // The second Init runs before the first one's queued work, so it finds the SDK still
        // starting and answers 1.
        MirotroUser.Init(game, config, callback);
        MirotroUser.Init(game, config, callback);
        assertEquals("Init 1 {\"message\":\"SDK 初始化中\"}", last());

        idle();
        assertTrue(last().startsWith("Init 0 "));
        // Once the idle has finished the first Init, a repeat answers 0 straight away and loads
        // nothing again.
        MirotroUser.Init(game, config, callback);
        assertEquals("Init 0 {\"message\":\"已经初始化！\"}", last());
    }

    // ---- login ----

    @Test
    public void loginBeforeInitIsDoneAnswersMinus1() {
        MirotroUserConfig config = new MirotroUserConfig();
        config.MirotroAppId = "demo-app";
        // No idle runs here, so Init is still pending. Login must refuse with -1 and start no
        // activity.
        MirotroUser.Init(game, config, callback);
        MirotroUser.Login();
        assertEquals("Login -1 {\"message\":\"SDK 未初始化或者初始化错误\"}", last());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void guestLoginAsksTheGameAndLogsTheGuestIn() throws Exception {
        init("demo-app");
        Activity loginView = openLoginView();
        assertEquals("login", MirotroSdkProgram.running().currentView());

        // The guest login first fires GuestLogin on the game's callback. The callback's
        // OnGuestLogin reply then completes the login, so GuestLogin is second to last and the
        // Login answer is last.
        MirotroSdkProgram.running().guestLogin();
        idle();

        assertEquals("GuestLogin", calls.get(calls.size() - 2));
        assertTrue(last(), last().startsWith("Login 0 "));
        Backend.User user = MirotroSdkProgram.running().currentUser();
        // substring(8) strips the "Login 0 " prefix. The reported uid must match the program's
        // current user.
        assertEquals(user.uid, new JSONObject(last().substring(8)).getJSONObject("data").getString("uid"));
        assertEquals("device-guest-1", user.channels().get("GUEST"));
        assertTrue(loginView.isFinishing());
        // The user info is refreshed and the community login repeated with it.
        assertEquals(user.uuid, UserManager.getInstance().getUserInfo().getUuid());
        assertEquals("mirotro", XinyousheProgram.running().loggedInChannel());
    }

    // ---- channel login ----

    @Test
    public void channelLoginLogsInThroughTheChannelAndSavesIt() throws Exception {
        init("demo-app");
        openLoginView();

        // Logs in through the LOGIN_GOOGLE channel. The channel name is then saved to preferences
        // and returned by GetCurrentLoginChannel.
        MirotroSdkProgram.running().channelLogin(MirotroUser.CHANNEL_GOOGLE);
        idle();

        assertTrue(last(), last().startsWith("Login 0 "));
        // channelInfo is a JSON string nested inside the login message, so it is parsed a second
        // time to reach the channel's uid.
        JSONObject channelInfo = new JSONObject(new JSONObject(last().substring(8)).getString("channelInfo"));
        String googleUid = channelInfo.getJSONObject("data").getString("uid");
        assertEquals(googleUid, MirotroSdkProgram.running().currentUser().channels().get("LOGIN_GOOGLE"));
        assertEquals("LOGIN_GOOGLE", pref("current_login_channel"));
        assertEquals("LOGIN_GOOGLE", MirotroUser.GetCurrentLoginChannel());

        // Logging in again without a logout reports the new user, with no channel info of its own.
        openLoginView();
        MirotroSdkProgram.running().guestLogin();
        idle();
        JSONObject guest = new JSONObject(last().substring(8));
        assertEquals(MirotroSdkProgram.running().currentUser().uid, guest.getJSONObject("data").getString("uid"));
        assertFalse(googleUid.equals(guest.getJSONObject("data").getString("uid")));
        // The guest login carries an empty channelInfo rather than the previous channel's info.
        assertEquals("", guest.getString("channelInfo"));

        // A guest login after that session has logged out reports no channel info of its own.
        MirotroUser.Logout();
        idle();
        openLoginView();
        MirotroSdkProgram.running().guestLogin();
        idle();
        assertTrue(last(), last().startsWith("Login 0 "));
        assertEquals("", new JSONObject(last().substring(8)).getString("channelInfo"));
    }

    @Test
    public void unknownChannelIsRefused() throws Exception {
        init("demo-app");
        openLoginView();

        // The two notifications take different arguments: channel login takes a JSON object and
        // answers code 1 for an unknown channel, while bind takes the bare channel name and
        // answers -1. Neither logs anyone in.
        assertEquals(1, reply("user_notificationNativeChannelLogin", "{\"channel\":\"LOGIN_APPLE\"}").getInt("code"));
        assertEquals(-1, reply("user_notificationNativeBindLogin", "LOGIN_APPLE").getInt("code"));
        assertNull(MirotroSdkProgram.running().currentUser());
    }

    // ---- bind ----

    @Test
    public void bindAccountBindsTheChannelToTheLoggedInUser() {
        init("demo-app");
        // With nobody logged in, BindAccount opens no view.
        MirotroUser.BindAccount();
        idle();
        assertNull("not logged in: no bind view", shadowOf(game).getNextStartedActivity());

        openLoginView();
        MirotroSdkProgram.running().guestLogin();
        idle();
        Backend.User guest = MirotroSdkProgram.running().currentUser();
        // Snapshot of the callback count, used below to show that binding sends no callback to the
        // game.
        int callbacks = calls.size();

        MirotroUser.BindAccount();
        idle();
        openStarted(MirotroUserActivity.class);
        // Bind mode opens the same activity showing the bind view, and no automatic login runs.
        assertEquals("bind view, no auto login", "bind", MirotroSdkProgram.running().currentView());
        MirotroSdkProgram.running().bindLogin(MirotroUser.CHANNEL_GOOGLE);
        idle();

        // The channel is added to the existing guest user. The view closes, and the login channel
        // is not saved, because a bind is not a login.
        assertNotNull(guest.channels().get("LOGIN_GOOGLE"));
        assertNull(MirotroSdkProgram.running().currentView());
        assertEquals("no login callback for a bind", callbacks, calls.size());
        assertNull(pref("current_login_channel"));

        // Bind mode is over: a later Google login is a login, into the guest's account.
        MirotroUser.Logout();
        idle();
        openLoginView();
        // After the bind, the bound channel logs into the guest's own account, so the current user
        // is the same object.
        MirotroSdkProgram.running().channelLogin(MirotroUser.CHANNEL_GOOGLE);
        idle();
        assertEquals(guest, MirotroSdkProgram.running().currentUser());
        assertTrue(last(), last().startsWith("Login 0 "));
    }

    // ---- logout, float ball ----

    @Test
    public void logoutClearsTheUserAndClosesTheBall() {
        init("demo-app");
        guestLoginShowingTheBall();
        assertTrue(MirotroUserFloatBall.IS_SHOW_BALL);

        // Logout reports success, clears the user, hides the ball and removes all its windows.
        // BindAccount then has no user to bind to.
        MirotroUser.Logout();
        idle();

        assertEquals("Logout 0 {\"message\":\"success\"}", last());
        assertNull(MirotroSdkProgram.running().currentUser());
        assertFalse(MirotroUserFloatBall.IS_SHOW_BALL);
        assertTrue(windowViews().isEmpty());
        MirotroUser.BindAccount();
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());

        // The host may show the bubble while no ball is shown; it adds no window.
        MirotroUserFloatBall.getInstance().BubbleShow("hello");
        MirotroUserFloatBall.getInstance().BubbleHide();
        // A logout within show's delay drops the pending add.
        openLoginView();
        MirotroSdkProgram.running().guestLogin();
        idle();
        // Logging out before the 600 ms idle lets the ball's delayed show run, so that pending
        // show must add nothing.
        MirotroUser.Logout();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(MirotroUserFloatBall.IS_SHOW_BALL);
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void recreatingTheGamesActivityShowsTheLoggedInUsersBallAgain() {
        init("demo-app");
        guestLoginShowingTheBall();

        // Destroying the game's activity removes the ball's windows while the user stays logged
        // in.
        MirotroUser.onDestroy(game);
        assertTrue(windowViews().isEmpty());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // onStart with the new activity shows the ball again after the show delay: three windows,
        // as after a login.
        MirotroUser.onStart(game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(MirotroUserFloatBall.IS_SHOW_BALL);
        assertEquals(3, windowViews().size());

        // Once the user has logged out, a recreated activity gets no ball.
        MirotroUser.Logout();
        idle();
        MirotroUser.onDestroy(game);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        MirotroUser.onStart(game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(MirotroUserFloatBall.IS_SHOW_BALL);
        assertTrue(windowViews().isEmpty());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void floatBallShowsAfterLoginWithTheBubbleUntilItIsCached() throws Exception {
        init("demo-app");
        // Three login rounds, with a logout between rounds. Only round 1 shows the bubble, because
        // round 1 caches it.
        for (int round = 1; round <= 3; round++) {
            if (round > 1) {
                MirotroUser.Logout();
                idle();
            }
            guestLoginShowingTheBall();

            // The shipped layouts load: ball, hide target and bubble are in the window.
            List<View> views = windowViews();
            // Windows are in the order they were added: index 0 is the third view, 1 is the ball
            // and 2 is the bubble.
            assertEquals(3, views.size());
            View ball = views.get(1);
            View bubble = views.get(2);
            // Every round the ball slides (on its timer thread) from x 60 to the left edge.
            waitForTheBallAtTheLeftEdge(ball);
            // The round number is in the message so a failure shows which round did not reach x 0.
            assertEquals("round " + round, 0, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
            if (round > 1) {
                // The cached bubble is not shown again.
                assertTrue(MirotroUserFloatBall.IS_SHOW_BALL);
                assertEquals(View.INVISIBLE, bubble.getVisibility());
                continue;
            }
            assertEquals("Welcome to the community", bubbleText(bubble));
            assertEquals(View.VISIBLE, bubble.getVisibility());

            // A tap on the ball opens the community.
            tap(ball, 5, 5);
            openStarted(XinyousheActivity.class);

            // A tap on the bubble's close corner hides and caches it.
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bubble.getLayoutParams();
            // Aims 10 pixels in from the bubble window's right and top edges, the close corner.
            // That hides the bubble and caches its title without opening the link.
            tap(bubble, lp.x + bubble.getWidth() - 10, lp.y + 10);
            assertEquals(View.INVISIBLE, bubble.getVisibility());
            assertNull(shadowOf(game).getNextStartedActivity());
            assertEquals("Welcome to the community", pref(MirotroUserProfile.bubbleKey));

            // The bubble can be shown again and hidden again after that.
            MirotroUserFloatBall.getInstance().BubbleShow("Again");
            // BubbleShow reuses the bubble view already in the window manager rather than adding a
            // new one.
            assertTrue(windowViews().contains(bubble));
            assertEquals(View.VISIBLE, bubble.getVisibility());
            MirotroUserFloatBall.getInstance().BubbleHide();
            assertEquals(View.INVISIBLE, bubble.getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void bubbleClickOpensItsLinkAndCachesIt() {
        init("demo-app");
        guestLoginShowingTheBall();
        View bubble = windowViews().get(2);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bubble.getLayoutParams();

        // Aims near the left edge and 100 pixels down, away from the close corner. The link is
        // then opened with ACTION_VIEW and the title cached.
        tap(bubble, lp.x + 1, lp.y + 100);

        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://community.example/welcome", view.getDataString());
        assertEquals("Welcome to the community", pref(MirotroUserProfile.bubbleKey));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void draggingTheBallOntoTheHideTargetClosesIt() throws Exception {
        init("demo-app");
        guestLoginShowingTheBall();
        View ball = windowViews().get(1);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();

        waitForTheBallAtTheLeftEdge(ball);
        // Example: the press is at lp.x+5. The moves to x+105 and x+205 shift the ball by 100 each
        // time, so lp.x ends at x+200.
        touch(ball, MotionEvent.ACTION_DOWN, lp.x + 5, lp.y + 5);
        // Each move shifts the ball by the finger's own movement.
        int x = lp.x;
        touch(ball, MotionEvent.ACTION_MOVE, x + 105, lp.y + 5);
        touch(ball, MotionEvent.ACTION_MOVE, x + 205, lp.y + 5);
        assertEquals(x + 200, lp.x);
        // Moves the finger to the bottom center of the 1080 by 1920 screen, onto the hide target.
        touch(ball, MotionEvent.ACTION_MOVE, 540, 1900);
        Thread.sleep(200); // a press this long is a drag, not a click
        touch(ball, MotionEvent.ACTION_UP, 540, 1900);

        // Dropping the ball on the hide target removes its window and clears IS_SHOW_BALL. The
        // press counts as a drag, so no activity starts.
        assertFalse(MirotroUserFloatBall.IS_SHOW_BALL);
        assertFalse(windowViews().contains(ball));
        assertNull("no click", shadowOf(game).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void ballAndBubbleLeftOffScreenByADisplayChangeComeBack() throws Exception {
        init("demo-app");
        guestLoginShowingTheBall();
        View ball = windowViews().get(1);
        View bubble = windowViews().get(2);
        waitForTheBallAtTheLeftEdge(ball);

        // The ball at two thirds of 1920 is below a 1080 high display; the check runs each second.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w1920dp-h1080dp");
        Thread.sleep(1500);
        idle();
        // The ball is clamped to the new bottom edge, and the bubble is moved so that it ends
        // inside the screen too.
        assertEquals(1080 - ball.getHeight(), ((WindowManager.LayoutParams) ball.getLayoutParams()).y);
        assertTrue(((WindowManager.LayoutParams) bubble.getLayoutParams()).y + bubble.getHeight() <= 1080);
    }

    /** Logs a guest in and lets show's delay pass, so the ball's windows are added. */
    private void guestLoginShowingTheBall() {
        openLoginView();
        MirotroSdkProgram.running().guestLogin();
        idle();
        // 600 ms of looper time outlasts the delay between the login and the ball's windows being
        // added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Waits while the ball slides, on its timer thread, to the left edge. */
    private static void waitForTheBallAtTheLeftEdge(View ball) throws InterruptedException {
        // Waits up to 5 seconds of real time, because the slide runs on a timer thread rather than
        // the looper. It returns without failing on timeout; the caller's assert on x reports the
        // failure.
        long end = System.currentTimeMillis() + 5000;
        while (((WindowManager.LayoutParams) ball.getLayoutParams()).x != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    private List<View> windowViews() {
        // Lists every view added through the window manager. It then drops the activity's decor,
        // views that are not window roots, and any other DecorView, leaving only the SDK's own
        // overlay windows in the order they were added.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews());
        views.removeIf(v -> v == game.getWindow().getDecorView() || v.getRootView() != v
                || v.getClass().getName().contains("DecorView"));
        return views;
    }

    private static String bubbleText(View bubble) {
        // Finds the text view by resource name at run time, so the test does not depend on the
        // SDK's R class.
        return ((TextView) bubble.findViewById(bubble.getResources().getIdentifier("mirotro_bubble_text", "id",
                bubble.getContext().getPackageName()))).getText().toString();
    }

    private static void tap(View view, float rawX, float rawY) {
        touch(view, MotionEvent.ACTION_DOWN, rawX, rawY);
        touch(view, MotionEvent.ACTION_UP, rawX, rawY);
    }

    private static void touch(View view, int action, float rawX, float rawY) {
        long t = SystemClock.uptimeMillis();
        // obtain gives the event equal local and raw coordinates. That is why callers pass screen
        // positions built from the window's lp.x and lp.y.
        MotionEvent e = MotionEvent.obtain(t, t, action, rawX, rawY, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        // Idles after each touch so that window updates posted by the handler are applied before
        // the next touch or assert.
        idle();
    }

    // ---- queries ----

    @Test
    public void agreementsComeFromTheProfileElseTheDefaults() {
        // demo-app's profile carries its own agreement URLs and a login channel. bare-app's
        // profile does not, so the SDK's default pages are returned.
        init("demo-app");
        assertEquals("https://demo-app.example/privacy.html", MirotroUser.GetPrivacyAgreement());
        assertEquals("https://demo-app.example/agreement.html", MirotroUser.GetUserAgreement());
        assertEquals("LOGIN_GOOGLE", MirotroUser.GetCurrentLoginChannel());

        SdkTestReset.resetAll();
        init("bare-app");
        assertEquals("https://sdk.example/web/Privacy.html", MirotroUser.GetPrivacyAgreement());
        assertEquals("https://sdk.example/web/Protocols.html", MirotroUser.GetUserAgreement());
    }

    @Test
    public void profileSectionsFallBackOneByOne() {
        // The preferences are set up first under a test name, since cacheBubble at the end stores
        // the title there.
        MirotroUserTools.InitSharedPreferences(game, "profile-test");
        // Custom protocol on but with an empty privacy URL: only the agreement is custom.
        MirotroUserProfile p = new MirotroUserProfile("{\"data\":{\"CustomProtocol\":{\"status\":true,\"privacy\":\"\","
                + "\"agreementUrl\":\"https://a.example/u\"},\"FloatBallV3\":{\"status\":true},"
                + "\"Bubble\":{\"status\":true,\"ext\":\"not json\"},\"LoginGoogle\":{\"status\":false,\"clientId\":\"c\"}}}");
        // The privacy URL is empty, so it falls back to the default while the agreement URL stays
        // custom. A bubble ext that is not JSON turns the bubble off.
        assertEquals("https://sdk.example/web/Privacy.html", p.getPrivacyUrl());
        assertEquals("https://a.example/u", p.getProtocolUrl());
        assertTrue(p.isShowFloatBall());
        assertFalse("a bad bubble ext turns the bubble off", p.isShowBubble());
        assertFalse(p.getLoginConfigMap().get("LOGIN_GOOGLE").status);

        // Custom protocol off: the defaults, whatever URLs it carries; a section missing is off.
        p = new MirotroUserProfile("{\"data\":{\"CustomProtocol\":{\"status\":false,\"privacy\":\"https://a.example/p\","
                + "\"agreementUrl\":\"https://a.example/u\"},\"Bubble\":{\"status\":true,"
                + "\"ext\":\"{\\\"mirotro\\\":{\\\"content\\\":\\\"Hi\\\",\\\"link\\\":\\\"https://b.example\\\"}}\"}}}");
        assertEquals("https://sdk.example/web/Privacy.html", p.getPrivacyUrl());
        assertEquals("https://sdk.example/web/Protocols.html", p.getProtocolUrl());
        // FloatBallV3 is missing from this profile, so the float ball reads as off.
        assertFalse(p.isShowFloatBall());
        assertTrue(p.isShowBubble());
        p.cacheBubble();
        // Once a title is cached, isShowBubble turns false for that same title.
        assertFalse("a cached title is not shown again", p.isShowBubble());
    }

    // ---- statistics ----

    @Test
    public void statisticsReachTheGamesCallback() {
        List<String> events = new ArrayList<>();
        // Set before Init so the callback is in place when the SDK program starts.
        MirotroUser.SetStatisticsCallback((type, view, event) -> events.add(type + "/" + view + "/" + event));
        init("demo-app");

        MirotroSdkProgram.running().send("user_notificationNativeStatistics",
                "{\"eventType\":\"click\",\"view\":\"login\",\"event\":\"guest\"}");
        // An event without view and event fields never reaches the callback, so only the first
        // event is listed.
        MirotroSdkProgram.running().send("user_notificationNativeStatistics", "{\"eventType\":\"click\"}");
        idle();

        assertEquals(Arrays.asList("click/login/guest"), events);
    }

    // ---- services ----

    @Test
    public void dataStorageSetsGetsAndRemoves() throws Exception {
        init("demo-app");
        String storage = "user_notificationNativeDataStorage";
        // A set through the channel lands in the preferences file. A get of a missing key, an
        // unknown method or no method all return an empty string.
        MirotroSdkProgram.running().send(storage, "{\"method\":\"set\",\"key\":\"k\",\"value\":\"v\"}");
        idle();
        assertEquals("v", pref("k"));
        assertEquals("v", MirotroUserTools.dataStorage("{\"method\":\"get\",\"key\":\"k\"}"));
        assertEquals("success", MirotroUserTools.dataStorage("{\"method\":\"remove\",\"key\":\"k\"}"));
        assertEquals("", MirotroUserTools.dataStorage("{\"method\":\"get\",\"key\":\"k\"}"));
        assertEquals("", MirotroUserTools.dataStorage("{\"method\":\"drop\",\"key\":\"k\"}"));
        assertEquals("", MirotroUserTools.dataStorage("{\"key\":\"k\"}"));
    }

    @Test
    public void closeGameTimeOutAndUserInfoUpdate() {
        init("demo-app");
        Activity loginView = openLoginView();

        // close finishes the login activity.
        MirotroSdkProgram.running().close();
        idle();
        assertTrue(loginView.isFinishing());

        // The game time-out argument is passed to the callback unchanged, with code 0.
        MirotroSdkProgram.running().send("user_notificationNativeGameTimeOut", "{\"left\":0}");
        idle();
        assertEquals("GameTimeOut 0 {\"left\":0}", last());

        openLoginView();
        MirotroSdkProgram.running().guestLogin();
        idle();
        // Updating the user info replaces the uuid that UserManager holds.
        MirotroSdkProgram.running().send("user_notificationNativeUpdateUserInfo",
                "{\"uuid\":\"u2\",\"uuidToken\":\"t2\",\"uid\":\"1\",\"uidToken\":\"t\"}");
        idle();
        assertEquals("u2", UserManager.getInstance().getUserInfo().getUuid());
    }

    @Test
    public void openUrlUsesTheWebViewAndOpenUrlWithOtherTheSystem() {
        init("demo-app");
        MirotroSdkProgram.running().send("user_notificationNativeOpenUrl", "{\"url\":\"https://c.example/faq\"}");
        idle();
        // OpenUrl shows a dialog whose content view has a WebView as its first child, loading the
        // URL it was given.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("https://c.example/faq", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

        // OpenUrlWithOther hands the URL to the system with an intent. A value that is not a URL
        // starts nothing, so the second getNextStartedActivity is null.
        MirotroSdkProgram.running().send("user_notificationNativeOpenUrlWithOther", "https://c.example/store");
        MirotroSdkProgram.running().send("user_notificationNativeOpenUrlWithOther", "no url");
        idle();
        assertEquals("https://c.example/store", shadowOf(game).getNextStartedActivity().getDataString());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    // ---- lifecycle ----

    @Test
    public void lifecycleReachesTheChannelModule() {
        init("demo-app");
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();

        // Each lifecycle call is forwarded to the channel module, which records the names in call
        // order.
        MirotroUser.onCreate(game);
        MirotroUser.onStart(other);
        MirotroUser.onRestart(game);
        MirotroUser.onResume(game);
        MirotroUser.onPause(game);
        MirotroUser.onStop(game);
        MirotroUser.onActivityResult(game, 1, Activity.RESULT_OK, new Intent());
        MirotroUser.onNewIntent(new Intent());
        MirotroUser.onDestroy(game);

        assertEquals(Arrays.asList("onCreate", "onStart", "onRestart", "onResume", "onPause", "onStop",
                "onActivityResult", "onNewIntent", "onDestroy"), MirotroLoginGoogle.lifecycle);
        // onStart with another activity makes it the context that MirotroLogic holds.
        assertEquals(other, com.mirotro.sdk.android.MirotroLogic.getInstance().getContext());
    }
}
