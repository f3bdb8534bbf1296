/*
 * Tests resource updates and the custom engine library against a local VersionServer.
 * ResourceManager's server URL is pointed at the server for each test. A test puts zip files and
 * release rows on the server, then runs checkUpdate and update and waits on their callbacks. The
 * engine test then checks that the Flutter engine loads the downloaded library. The server URL,
 * MirotroLogic's context and the engine singletons are restored after each test.
 */
package com.mirotro.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngineCache;
import server.VersionServer;

/** Resource update and the custom engine library, against the local version server. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest {

    /**
     * Captured when each test instance is built, so tearDown can restore the global server URL and
     * context.
     */
    private final String defaultUrl = ResourceManager.serverUrl;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ResourceManager manager = ResourceManager.getInstance();
    private final Activity previousContext = MirotroLogic.getInstance().getContext();
    private VersionServer server;

    @Before
    public void setUp() throws Exception {
        server = new VersionServer();
        ResourceManager.serverUrl = server.rpcUrl();
        // Clears the engine group and injector so each test starts from the default library.
        resetEngines();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ResourceManager.serverUrl = defaultUrl;
        MirotroLogic.getInstance().setContext(previousContext);
        resetEngines();
    }

    @Test
    public void checkUpdateFollowsTheServerTable() throws Exception {
        byte[] zip = zip("android/a.txt", "A");
        server.putZip("res.zip", "android", zip);
        server.setRelease("app", 3, false, "res.zip");
        // The size reported is the zip's byte length. A local version equal to the release's
        // version gets no update.
        assertEquals("update 3 " + zip.length, check("app", 1));
        assertEquals("none", check("app", 3));

        // With the release's flag set, the check offers nothing, even to local version 1.
        server.setRelease("app", 4, true, "res.zip");
        assertEquals("none", check("app", 1));
    }

    @Test
    public void checkUpdateReportsServerErrorsAndBadReplies() throws Exception {
        // A null app id gets HTTP 400. An unknown app gets a reply that the manager rejects as
        // invalid.
        assertEquals("error HTTP error code: 400", check(null, 0));
        assertEquals("error Invalid response data", check("unknown", 0));

        // Pointing the check at the zip's URL makes the reply a zip rather than JSON, so parsing
        // fails.
        ResourceManager.serverUrl = server.putZip("res.zip", "android", zip("a.txt", "A"));
        assertEquals("error Failed to parse response", check("app", 0));
    }

    @Test
    public void updateDownloadsExtractsAndSavesTheVersion() throws Exception {
        // The entry under android/ lands under sdk/ in the resource directory. The entry whose
        // path climbs out with ../ is not written beside it.
        server.putZip("res.zip", "android", zip("android/assets/a.txt", "A", "../climb.txt", "X"));
        server.setRelease("app", 2, false, "res.zip");
        // Only the "update 2 " prefix (9 characters) is compared, because the size varies with the
        // zip.
        assertEquals("update 2 ", check("app", 0).substring(0, 9));

        List<Integer> progress = update();
        assertEquals(100, (int) progress.get(progress.size() - 1));
        File dir = new File(manager.getResourceDirPath());
        // The resource directory sits beside the app's files directory, not inside it.
        assertEquals(new File(context.getFilesDir().getParentFile(), "vendor.example"), dir);
        assertEquals("A", new String(Files.readAllBytes(new File(dir, "sdk/assets/a.txt").toPath())));
        assertFalse(new File(dir, "sdk/android").exists());
        assertFalse(new File(dir, "climb.txt").exists());
        JSONObject version = new JSONObject(new String(Files.readAllBytes(new File(dir, "version.json").toPath())));
        assertEquals(2, version.getInt("resourceVersion"));

        // The saved version.json is the local version the next check sends.
        String[] result = new String[1];
        // This check sends no config, so the local version comes from the saved version.json. At
        // version 2 the answer is none.
        manager.checkUpdate(context, callback(result));
        await(() -> result[0] != null);
        assertEquals("none", result[0]);
    }

    @Test
    public void engineLoadsTheDownloadedLibrary() throws Exception {
        // The engine needs an activity as MirotroLogic's context. The activity is only created,
        // not set up.
        MirotroLogic.getInstance().setContext(Robolectric.buildActivity(Activity.class).get());
        FlutterManager.getInstance().initXinyousheEngine();
        assertEquals("libapp.so", aotLibrary());

        // The library is put under the first supported ABI, the one the engine is expected to look
        // in.
        server.putZip("res.zip", "android", zip("android/jni/" + Build.SUPPORTED_ABIS[0] + "/libapp.so", "so"));
        server.setRelease("app", 1, false, "res.zip");
        check("app", 0);
        update();
        // The engines are dropped so the next init builds a fresh engine that picks up the
        // downloaded library.
        resetEngines();

        FlutterManager.getInstance().initXinyousheEngine();
        String library = aotLibrary();
        assertNotNull(library);
        assertEquals(manager.getLibAppPath(), library);
        assertTrue(library.startsWith(manager.getResourceDirPath() + "/sdk/jni/"));
    }

    private String aotLibrary() {
        return FlutterEngineCache.getInstance().get(FlutterManager.getInstance().getXinyousheEngineName())
                .getFlutterJNI().getAotSharedLibraryName();
    }

    /** FlutterManager is a process singleton: each test starts from no engine group and the default injector. */
    private static void resetEngines() throws Exception {
        // Sets the private engine group to null by reflection, so that the next init builds it
        // again.
        Field engines = FlutterManager.class.getDeclaredField("mEngines");
        engines.setAccessible(true);
        engines.set(FlutterManager.getInstance(), null);
        FlutterInjector.setInstance(null);
    }

    /**
     * Blocks until one callback has written the result, then returns it in the formats made by
     * callback().
     */
    private String check(String appId, int localVersion) {
        String[] result = new String[1];
        manager.checkUpdate(context, new ResourceManager.UpdateConfig(appId, "ccz", "1.1.0", localVersion, "android"),
                callback(result));
        await(() -> result[0] != null);
        return result[0];
    }

    /**
     * Encodes each outcome as a string: "update <version> <size>", "none" or "error <message>".
     */
    private static ResourceManager.UpdateCallback callback(String[] result) {
        return new ResourceManager.UpdateCallback() {
            @Override
            public void onUpdateNeeded(int resourceVersion, long resourceSize) {
                result[0] = "update " + resourceVersion + " " + resourceSize;
            }

            @Override
            public void onNoUpdateNeeded() {
                result[0] = "none";
            }

            @Override
            public void onError(String error) {
                result[0] = "error " + error;
            }
        };
    }

    /** Runs update and waits for the extraction; returns the download progress seen. */
    private List<Integer> update() {
        List<Integer> progress = new ArrayList<>();
        String[] done = new String[1];
        manager.update(new ResourceManager.DownloadCallback() {
            @Override
            public void onProgress(int value) {
                progress.add(value);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String error) {
                done[0] = "download " + error;
            }
        }, new ResourceManager.ExtractCallback() {
            @Override
            public void onProgress(int value) {
            }

            @Override
            public void onSuccess() {
                done[0] = "extracted";
            }

            @Override
            public void onError(String error) {
                done[0] = "extract " + error;
            }
        });
        await(() -> done[0] != null);
        assertEquals("extracted", done[0]);
        return progress;
    }

    /** A zip of name/content pairs. */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void await(BooleanSupplier done) {
        // Fails after 10 seconds of real time. Each pass idles the main looper so callbacks posted
        // there can run and set the flag.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
