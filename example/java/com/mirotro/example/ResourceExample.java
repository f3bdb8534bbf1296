/*
 * Plays the resource-update step against a local VersionServer. The server gets a one-file zip and
 * a release of version 1, ResourceManager is pointed at its RPC URL, then checkUpdate and update
 * run and the resulting files are checked. Callbacks may arrive off the main thread, so each step
 * clears the done flag, starts the call and waits in await until finish sets the flag. The server
 * is stopped in finally even when a step throws.
 */
package com.mirotro.example;

import android.app.Activity;

import com.mirotro.sdk.android.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.VersionServer;

/**
 * The resource step of the example: the game checks for a resource update on the local version
 * server, downloads and extracts it, and prints what each callback received.
 */
public final class ResourceExample {

    /**
     * Set by finish and polled by await; volatile so a write from a callback on another thread is
     * seen by the polling loop.
     */
    private static volatile boolean done;

    private ResourceExample() {
    }

    public static void run(Activity game) throws IOException {
        VersionServer server = new VersionServer();
        try {
            ResourceManager.serverUrl = server.rpcUrl();
            server.putZip("res.zip", "android", zip("android/assets/notice.txt", "hello from resource version 1"));
            server.setRelease("YOUR_APP_ID", 1, false, "res.zip");
            ResourceManager manager = ResourceManager.getInstance();

            GameActivity.print("ResourceManager.checkUpdate()");
            // Cleared before each call so an earlier finish cannot end the next wait early.
            done = false;
            manager.checkUpdate(game.getApplicationContext(), new ResourceManager.UpdateCallback() {
                @Override
                public void onUpdateNeeded(int resourceVersion, long resourceSize) {
                    finish("onUpdateNeeded(" + resourceVersion + ", " + resourceSize + ")");
                }

                @Override
                public void onNoUpdateNeeded() {
                    finish("onNoUpdateNeeded()");
                }

                @Override
                public void onError(String error) {
                    finish("onError(" + error + ")");
                }
            });
            await();

            GameActivity.print("ResourceManager.update()");
            done = false;
            manager.update(new ResourceManager.DownloadCallback() {
                @Override
                public void onProgress(int progress) {
                    GameActivity.print("download onProgress(" + progress + ")");
                }

                @Override
                public void onSuccess() {
                    // Download success does not end the wait; only extraction success or either
                    // error does, so await returns after extraction.
                    GameActivity.print("download onSuccess()");
                }

                @Override
                public void onError(String error) {
                    finish("download onError(" + error + ")");
                }
            }, new ResourceManager.ExtractCallback() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onSuccess() {
                    finish("extract onSuccess()");
                }

                @Override
                public void onError(String error) {
                    finish("extract onError(" + error + ")");
                }
            });
            await();
            // Checks for the extracted notice file and version.json in the manager's resource
            // directory, printing true or false for each.
            File dir = new File(manager.getResourceDirPath());
            GameActivity.print("extracted: " + new File(dir, "sdk/assets/notice.txt").exists()
                    + ", version.json: " + new File(dir, "version.json").exists());
        } finally {
            server.stop();
        }
    }

    private static void finish(String text) {
        GameActivity.print(text);
        done = true;
    }

    private static void await() {
        // Polls for at most 10 seconds of real time. Each round lets 10 ms of main-looper time
        // pass and sleeps 10 ms, so both work posted to the main thread and background work
        // progress. On timeout or interrupt it returns quietly, leaving done false.
        long end = System.currentTimeMillis() + 10_000;
        while (!done && System.currentTimeMillis() < end) {
            SystemSide.wait(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Builds an in-memory zip with one UTF-8 text entry; closing the stream in try-with-resources
     * writes the zip's central directory before the bytes are read.
     */
    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }
}
