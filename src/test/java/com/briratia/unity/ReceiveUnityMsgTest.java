/*
 * Drives ReceiveUnityMsg the way Unity would and checks the strings Unity receives. Each test gets
 * a fresh UnityGame that wires LY, a local LY server and the UC plug-in. Tests call a Unity entry
 * point, then run the main looper with idle or await until the asynchronous result has been
 * posted. They read the result back with lastReceived, which formats every message as
 * object.method(message).
 */
package com.briratia.unity;

import static com.briratia.unity.UnityGame.await;
import static com.briratia.unity.UnityGame.idle;
import static com.briratia.unity.UnityGame.lastReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ly.sdk.LYSDK;
import com.ly.sdk.platform.LYPlatform;
import com.ly.sdk.plugin.LYShare;
import com.ly.sdk.plugin.LYUser;
import com.mirotro.sdk.android.ResourceManager;
import com.mirotro.sdk.android.SdkTestReset;
import com.mirotro.sdk.android.xinyoushe.Response;
import com.mirotro.sdk.android.xinyoushe.XinyousheListener;
import com.mirotro.sdk.android.xinyoushe.XinyousheManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;
import dart.XinyousheProgram;
import server.VersionServer;

/** Unity's calls on ReceiveUnityMsg through LY and the UC plug-in, results back through UnityMsgManager. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveUnityMsgTest {

    private UnityGame game;
    private ReceiveUnityMsg unity;

    @Before
    public void setUp() throws Exception {
        // start clears the static message lists and the CSSuperSDKManager singleton before
        // building the activity, so results from an earlier test cannot leak into this one.
        game = UnityGame.start();
        unity = game.unity;
    }

    @After
    public void tearDown() {
        // Stops only the local LY server; the static lists are cleared by the next start, not
        // here.
        game.stop();
    }

    @Test
    public void loginReachesUnityThroughUcEvent4() throws Exception {
        game.login();
        String sid = LYSDK.getInstance().getUToken().getSdkUserID();
        assertFalse(sid.isEmpty());
        String last = lastReceived();
        // The message text is everything between the 29-character prefix
        // "SDKCallBack.LoginSucCallBack(" and the closing parenthesis.
        assertTrue(last, last.startsWith("SDKCallBack.LoginSucCallBack("));
        // The body is the JSON UnityGame.onLoginResult built, so its sdkUserID must equal the one
        // in LY's current UToken.
        assertEquals(sid, new JSONObject(last.substring(29, last.length() - 1)).getString("sdkUserID"));
    }

    @Test
    public void loginFailureReachesUnity() {
        // A game id the channel refuses leaves the UC SDK uninitialised.
        UCGameSdk.defaultSdk().initSdk(game.activity, new SDKParams());
        unity.Init();
        unity.Login();
        idle();
        // In UnityGame, the only listener path to SendLoginFail is LY result code 5.
        assertEquals("SDKCallBack.LoginFailCallBak(login failed.sdk not inited)", lastReceived());
    }

    @Test
    public void payReachesUnityUnpaidThenPaid() {
        game.login();
        unity.Pay(UnityGame.payJson("g-1"));
        // await polls the results list because pay runs through the local LY server and its
        // outcome is posted back to the main looper. Code 11 is the unpaid outcome.
        await(() -> game.results.contains(11));
        // onResult forwards codes 10 and 11 to SendClientPayReslut, which Unity sees as
        // code|message.
        assertEquals("SDKCallBack.PayClientCallBack(11|pay failed)", lastReceived());

        // After payNextOrder, the second order, with its own game order id, ends with code 10.
        game.server.payNextOrder();
        unity.Pay(UnityGame.payJson("g-2"));
        await(() -> game.results.contains(10));
        assertEquals("SDKCallBack.PayClientCallBack(10|pay success)", lastReceived());
    }

    @Test
    public void submitExtraDataReachesUcForTypes2To4Only() throws Exception {
        unity.Init();
        // Submits dataType 1 to 5 with roleID r1 to r5. Only types 2, 3 and 4 are expected in the
        // UC SDK's submittedRoleData.
        for (int type = 1; type <= 5; type++) {
            unity.SubmitExtraData(new JSONObject().put("dataType", type).put("roleID", "r" + type).put("roleName", "Hero")
                    .put("roleLevel", "7").put("serverID", "12").put("serverName", "S12").put("moneyNum", 3)
                    .put("roleCreateTime", 1700000000L).put("roleLevelUpTime", 1700000100L).put("vip", "1")
                    .put("roleGender", 1).put("professionID", "p").put("professionName", "Mage").put("power", "99")
                    .put("partyID", "").put("partyName", "").put("partyMasterID", "").put("partyMasterName", "").toString());
        }
        List<Object> roles = new ArrayList<>();
        for (SDKParams p : UCGameSdk.defaultSdk().submittedRoleData) {
            // Each submitted role is reduced to roleId, roleLevel and zoneId. zoneId carries the
            // serverID, so type 2 reads "r2 7 12".
            roles.add(p.get("roleId") + " " + p.get("roleLevel") + " " + p.get("zoneId"));
        }
        assertEquals(List.of("r2 7 12", "r3 7 12", "r4 7 12"), roles);
    }

    @Test
    public void exitWithoutQuitDialogExitsAfterTheSdk() {
        unity.Init();
        // Without the quitdialog meta-data flag, Exit has to end the process itself.
        assertFalse(unity.HasQuitDialog());
        SecurityManager previous = System.getSecurityManager();
        int[] status = {-1};
        // This security manager allows everything except System.exit. It records the exit status
        // and throws instead, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // Exit is expected to call System.exit, which throws here instead of stopping the JVM.
            assertThrows(SecurityException.class, unity::Exit);
        } finally {
            // The previous manager is restored even if the assertion fails, so later tests run
            // without the exit trap.
            System.setSecurityManager(previous);
        }
        // Status 0 shows that a normal exit was requested.
        assertEquals(0, status[0]);
        // exits is checked only after idle, because the SDK's exit result is delivered on the main
        // looper.
        idle();
        assertEquals(List.of(36), game.exits);
    }

    @Test
    public void exitWithQuitDialogLeavesItToTheSdk() {
        Bundle meta = new Bundle();
        meta.putBoolean("quitdialog", true);
        // Writes quitdialog=true into the app's package meta-data on the shadow package manager
        // before Init.
        shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName())
                .applicationInfo.metaData = meta;
        unity.Init();
        assertTrue(unity.HasQuitDialog());
        // With the dialog flag, no System.exit trap is needed. The SDK reports code 36, and onExit
        // finishes the activity for it.
        unity.Exit();
        idle();
        assertEquals(List.of(36), game.exits);
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void logoutAndAccountSwitchReachUnity() {
        game.login();
        // Logout reaches Unity through LY's onLogout, which UnityGame forwards as SendLogoutSus;
        // Unity sees it as LogoutSuc(ok).
        unity.Logout();
        idle();
        assertEquals("SDKCallBack.LogoutSuc(ok)", lastReceived());

        game.login();
        String first = LYSDK.getInstance().getUToken().getSdkUserID();
        // An account switch requested from the UC side first reaches Unity as a logout.
        // switchLogin then logs in again, and the new session must carry a different sdk user id.
        UCGameSdk.defaultSdk().requestAccountSwitch();
        idle();
        assertEquals("SDKCallBack.LogoutSuc(ok)", lastReceived());
        LYUser.getInstance().switchLogin();
        idle();
        assertTrue(lastReceived().startsWith("SDKCallBack.LoginSucCallBack("));
        assertNotEquals(first, LYSDK.getInstance().getUToken().getSdkUserID());
    }

    @Test
    public void logEventSendsTheParsedParameters() {
        unity.Init();
        // The event string is pipe-separated: the event name, a second field, a true/false flag,
        // then triples of key, type and value. With the flag true, the triples become the event's
        // parameters, so {gold=5} is sent.
        unity.logEvent("buy|x|true|gold|int|5");
        assertEquals(List.of("doCustomizeEvent buy {gold=5}"), LYPlatform.getInstance().asked);

        assertEquals(Map.of("gold", 5, "rate", 1.5f, "name", ""),
                unity.getParseMap("buy|x|true|gold|int|5|rate|float|1.5|name|string|"));
        // When the third field is false, the map is empty even though a triple follows.
        assertTrue(unity.getParseMap("buy|x|false|gold|int|5").isEmpty());
        // A triple missing its value, or a string with no separators, overruns the split array
        // instead of being skipped.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> unity.getParseMap("buy|x|true|gold|int"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> unity.getParseMap("buy"));
        // An int value that does not parse throws NumberFormatException; the pair is not dropped.
        assertThrows(NumberFormatException.class, () -> unity.getParseMap("buy|x|true|gold|int|many"));
        // A bare name with no separator is its own event name.
        assertEquals("buy", unity.getEventName("buy"));
    }

    @Test
    public void bindPhoneCodeWithoutChannelSupportSendsMinus10() {
        unity.Init();
        // This channel reports no phone-authorisation support. BindPhoneCode therefore answers
        // Unity at once with -10 and asks the platform nothing.
        assertFalse(unity.checkAuthorizePhoneSupport());
        unity.BindPhoneCode("ext", "group");
        assertEquals("SDKCallBack.BindPhoneCodeFail(-10)", lastReceived());
        assertTrue(LYPlatform.getInstance().asked.isEmpty());
    }

    @Test
    public void tapTapReviewToastsOnlyWithoutTheApp() {
        unity.Init();
        // The review opens only when a package named com.taptap is installed; otherwise a toast
        // with the shown text appears.
        assertTrue(unity.isTapTap());
        unity.openReviewInTapTap();
        assertEquals("未安装Taptap应用，请安装后再进行尝试", ShadowToast.getTextOfLatestToast());

        // reset clears the toast count, so the next check sees only toasts from the second call.
        ShadowToast.reset();
        PackageInfo tapTap = new PackageInfo();
        tapTap.packageName = "com.taptap";
        // Installing a package named com.taptap in the shadow package manager is enough for the
        // app to count as present, so no toast follows.
        shadowOf(game.activity.getPackageManager()).installPackage(tapTap);
        unity.openReviewInTapTap();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shareSkipsAMissingFileAndSharesAnImage() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode files as a device does
        // A path that does not exist shares nothing and does not throw.
        unity.Share(1, new File(game.activity.getCacheDir(), "missing.png").getPath());
        assertTrue(LYShare.getInstance().shared.isEmpty());

        File image = new File(game.activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a real 8x6 PNG so that decoding in Share yields a bitmap. The shared item
            // keeps share type 2 and the decoded width of 8.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        unity.Share(2, image.getPath());
        assertEquals(1, LYShare.getInstance().shared.size());
        assertEquals(2, LYShare.getInstance().shared.get(0).getShareType());
        assertEquals(8, LYShare.getInstance().shared.get(0).getBmp().getWidth());
    }

    @Test
    public void areNotificationsEnabledFollowsTheSystemSetting() {
        unity.Init();
        assertTrue(unity.areNotificationsEnabled());
        // Disabling notifications in the shadow NotificationManager changes the answer, so the
        // value is read from the system on every call.
        shadowOf(game.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(unity.areNotificationsEnabled());
    }

    @Test
    public void xinyousheInitReachesTheCommunityAfterTheUpdate() throws Exception {
        // resetAll clears the SDK singletons. serverUrl is switched to the local VersionServer
        // inside try, so finally always restores the default.
        SdkTestReset.resetAll();
        String defaultUrl = ResourceManager.serverUrl;
        VersionServer versions = new VersionServer();
        List<Integer> inits = new ArrayList<>();
        try {
            ResourceManager.serverUrl = versions.rpcUrl();
            // The update check sends the local version file's app id, not the one Unity passes.
            versions.putZip("res.zip", "android", zip("android/assets/a.txt"));
            versions.setRelease("YOUR_APP_ID", 1, false, "res.zip");
            // Records each init code; exactly one, 0, is expected once the resource update has
            // been applied.
            XinyousheManager.getInstance().SetListener(new XinyousheListener() {
                @Override
                public void ResponseInit(Response response) {
                    inits.add(response.code);
                }

                @Override
                public void ResponseLogin(Response response) {
                }

                @Override
                public void ResponseShow(Response response) {
                }
            });
            unity.Init();
            // Passes the app id, env 1 and the community URL; await then runs the looper until the
            // init response arrives.
            unity.xinyousheInit("demo-app", 1, "https://community.example");
            await(() -> !inits.isEmpty());
        } finally {
            versions.stop();
            ResourceManager.serverUrl = defaultUrl;
        }
        assertEquals(List.of(0), inits);
        // The zip entry android/assets/a.txt must be extracted under sdk/assets in the resource
        // directory.
        assertTrue(new File(ResourceManager.getInstance().getResourceDirPath(), "sdk/assets/a.txt").exists());
        // The running program's config carries the app id and env that Unity passed, not the app
        // id from the version file.
        JSONObject config = XinyousheProgram.running().config();
        assertEquals("demo-app", config.getString("mirotroAppId"));
        assertEquals(1, config.getInt("env"));
    }

    /**
     * Builds an in-memory zip with one entry holding the single byte 'A', enough for the update to
     * unpack one file.
     */
    private static byte[] zip(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write('A');
            out.closeEntry();
        }
        return bytes.toByteArray();
    }
}
