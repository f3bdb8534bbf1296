/*
 * Runs a resource hot-update flow: a JSON request reports the locally recorded resource version to
 * a version server, the zip the server offers is downloaded, and it is unpacked into an
 * app-private sdk directory that the libapp.so path getters then read from. State is shared
 * through one singleton: the Context, the default config, and networkUpdateConfig, which
 * checkUpdate fills only when the server version is newer. Calls must go in order: checkUpdate (or
 * setContext or checkResourceFiles) supplies the Context, and checkUpdate must report an update
 * before update() can work. Extraction runs on the class's thread pool, and version.json is
 * rewritten only after a successful extraction.
 */
package com.mirotro.sdk.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mirotro.sdk.android.model.ResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源管理类，支持热更新、日志记录等功能
 * 
 * 使用方法:
 * 1. 通过 getInstance() 获取单例实例
 * 2. 调用 setDebug(true) 开启调试日志
 * 3. 使用 checkUpdate() 检查更新
 * 4. 需要更新时，在 UpdateCallback.onUpdateNeeded() 中调用 update()
 * 5. 下载完成后自动解压，结果通过 ExtractCallback 回调
 */
public class ResourceManager {
    private static final String TAG = "ResourceManager";
    /**
     * Gates only logD, logE and logW; the few direct Log.e calls below always log.
     */
    private static boolean isDebug = false; // 是否开启调试日志
    /**
     * Public and mutable, and read on every checkUpdate call, so a new value takes effect on the
     * next check.
     */
    public static String serverUrl = "https://version.vendor.example/rpc"; // 版本服务器地址

    private Context context;
    /**
     * Used in the code shown only to run extraction off the calling thread; after release() it
     * accepts no more tasks.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);
    /**
     * Built lazily by getCurrentUpdateConfig and reused, so any change made to it stays for the
     * life of the process.
     */
    private UpdateConfig currentUpdateConfig;  // 默认的更新配置
    /**
     * Set only when checkUpdate finds a newer server version; update() reads its URL, and
     * extractZip saves it as the new local version.
     */
    private UpdateConfig networkUpdateConfig;  // 网络请求返回的更新配置


    /**
     * Private, so the holder's INSTANCE is the only instance.
     */
    private ResourceManager() {
    }

    /**
     * Mutable version record: identity fields are fixed at construction, while resourceVersion and
     * resourceUrl are overwritten from the server response when an update is found.
     */
    public static class UpdateConfig {
        private final String appId;
        private final String channel;
        private final String version;
        private int resourceVersion;
        private String resourceType;
        private String resourceUrl;

        public UpdateConfig(String appId, String channel, String version, int resourceVersion, String resourceType) {
            this.appId = appId;
            this.channel = channel;
            this.version = version;
            this.resourceVersion = resourceVersion;
            this.resourceType = resourceType;
        }

        public String getAppId() {return appId;}
        public String getChannel() {return channel;}
        public String getVersion() {return version;}
        public int getResourceVersion() {return resourceVersion;}
        public String getResourceType() {return resourceType;}
        public String getResourceUrl() {return resourceUrl;}

        /**
         * Not a constructor argument; getUpdateConfig and checkUpdate fill it after construction,
         * so a new config holds null until then.
         */
        public void setResourceUrl(String resourceUrl) {
            this.resourceUrl = resourceUrl;
        }

        /**
         * checkUpdate raises this to the server version, which is the value saveVersionConfig
         * later writes out.
         */
        public void setResourceVersion(int resourceVersion) {
            this.resourceVersion = resourceVersion;
        }
    }

    /**
     * Lists the stages of one update, from nothing downloaded through download and extraction to
     * ready or failed.
     */
    public enum ResourceStatus {
        NOT_DOWNLOADED,    // 未下载
        DOWNLOADING,       // 下载中
        DOWNLOADED,        // 已下载未解压
        EXTRACTING,        // 解压中
        READY,            // 就绪可用
        FAILED            // 更新失败
    }


    /**
     * Progress and result listener for the download step of update(); extraction reports through
     * ExtractCallback.
     */
    public interface DownloadCallback {
        void onProgress(int progress);
        void onSuccess();
        void onError(String error);
    }


    /**
     * Holder idiom: INSTANCE is built on first access to getInstance, and JVM class initialization
     * makes that thread-safe.
     */
    private static class ResourceManagerHolder {
        private static final ResourceManager INSTANCE = new ResourceManager();
    }

    /**
     * Streams the body of url into the temp zip file for packageName and returns that file; any
     * HTTP or IO error surfaces as IOException to the caller.
     */
    private File downloadResourceInternal(String packageName, String url) throws IOException {
        File resourceFile = getZipFile(packageName);
        if (resourceFile == null) {
            throw new IOException("Cannot create zip file");
        }

        URL downloadUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
        // Both streams close before the finally block disconnects, and an existing file of the
        // same name is truncated.
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(resourceFile)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
        return resourceFile;
    }

    /**
     * Works in two passes: first it sums the uncompressed sizes of the file entries to get a
     * progress total, then it streams each entry to disk. All outcomes, including success, are
     * posted to the main looper, and version.json is saved before onSuccess fires.
     */
    private void extractZip(File zipFile, File targetDir, ExtractCallback callback) {
        try {
            long totalSize = 0;
            // This ZipFile pass only reads the central directory for sizes and is closed before
            // the streaming pass reopens the file.
            try (ZipFile zip = new ZipFile(zipFile)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        totalSize += entry.getSize();
                    }
                }
            }

            // 用于校验条目不会写到目标目录之外
            String targetPrefix = targetDir.getCanonicalPath() + File.separator;
            long extractedSize = 0;
            // Both branches are identical except for how the file stream is opened;
            // Files.newInputStream needs API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try (ZipInputStream zipIn = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
                    ZipEntry zipEntry;
                    byte[] buffer = new byte[4096];
                    while ((zipEntry = zipIn.getNextEntry()) != null) {
                        String entryName = zipEntry.getName();
                        // Strips the eight characters of "android/", so "android/jni/x/libapp.so"
                        // lands at targetDir/jni/x/libapp.so.
                        if (entryName.startsWith("android/")) {
                            entryName = entryName.substring(8);
                        }
                        File newFile = new File(targetDir, entryName);
                        // The trailing separator in targetPrefix makes a sibling such as "sdk2"
                        // fail the test against "sdk", and an entry that resolves to targetDir
                        // itself (for example a bare "android/") is skipped as well.
                        if (!newFile.getCanonicalPath().startsWith(targetPrefix)) {
                            zipIn.closeEntry();
                            continue;
                        }
                        
                        if (zipEntry.isDirectory()) {
                            // A plain file left where a directory now goes is deleted first,
                            // because mkdirs fails over an existing file.
                            if (newFile.exists() && !newFile.isDirectory()) {
                                newFile.delete();
                            }
                            newFile.mkdirs();
                        } else {
                            File parent = newFile.getParentFile();
                            if (parent != null) {
                                // Same idea for the parent: a stale file at the parent path would
                                // block mkdirs and then the FileOutputStream.
                                if (parent.exists() && !parent.isDirectory()) {
                                    parent.delete();
                                }
                                parent.mkdirs();
                            }
                            
                            // A directory at the target path would make FileOutputStream fail, so
                            // it is deleted; File.delete only removes empty directories.
                            if (newFile.exists() && newFile.isDirectory()) {
                                newFile.delete();
                            }
                            
                            try (FileOutputStream fos = new FileOutputStream(newFile)) {
                                int read;
                                while ((read = zipIn.read(buffer)) > 0) {
                                    fos.write(buffer, 0, read);
                                    extractedSize += read;
                                    if (totalSize > 0) {
                                        // Counts bytes across all entries, so for example 2,500 of
                                        // 10,000 gives 25; the result is capped at 100 and skipped
                                        // when totalSize is 0, which avoids dividing by zero.
                                        int progress = (int) Math.min(100, extractedSize * 100 / totalSize);
                                        // A new Handler and a message are created for every 4 KB
                                        // buffer, and each posts a captured snapshot of progress.
                                        new Handler(Looper.getMainLooper()).post(() -> 
                                            callback.onProgress(progress));
                                    }
                                }
                            }
                        }
                        zipIn.closeEntry();
                    }
                }
            } else {
                try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile))) {
                    ZipEntry zipEntry;
                    byte[] buffer = new byte[4096];
                    while ((zipEntry = zipIn.getNextEntry()) != null) {
                        String entryName = zipEntry.getName();
                        if (entryName.startsWith("android/")) {
                            entryName = entryName.substring(8);
                        }
                        File newFile = new File(targetDir, entryName);
                        if (!newFile.getCanonicalPath().startsWith(targetPrefix)) {
                            zipIn.closeEntry();
                            continue;
                        }
                        
                        if (zipEntry.isDirectory()) {
                            if (newFile.exists() && !newFile.isDirectory()) {
                                newFile.delete();
                            }
                            newFile.mkdirs();
                        } else {
                            File parent = newFile.getParentFile();
                            if (parent != null) {
                                if (parent.exists() && !parent.isDirectory()) {
                                    parent.delete();
                                }
                                parent.mkdirs();
                            }
                            
                            if (newFile.exists() && newFile.isDirectory()) {
                                newFile.delete();
                            }
                            
                            try (FileOutputStream fos = new FileOutputStream(newFile)) {
                                int read;
                                while ((read = zipIn.read(buffer)) > 0) {
                                    fos.write(buffer, 0, read);
                                    extractedSize += read;
                                    if (totalSize > 0) {
                                        int progress = (int) Math.min(100, extractedSize * 100 / totalSize);
                                        new Handler(Looper.getMainLooper()).post(() -> 
                                            callback.onProgress(progress));
                                    }
                                }
                            }
                        }
                        zipIn.closeEntry();
                    }
                }
            }
            // Runs only after every entry is written, so a failed extraction leaves the old
            // version.json and the next check offers the update again.
            saveVersionConfig(networkUpdateConfig);
            new Handler(Looper.getMainLooper()).post(callback::onSuccess);
        } catch (Exception e) {
            // Uses Log.e directly, so this logs even when debug is off.
            Log.e(TAG, "解压失败: " + e.getMessage());
            new Handler(Looper.getMainLooper()).post(() -> 
                callback.onError("解压失败: " + e.getMessage()));
        }
    }

    /**
     * Places the download at update.zip inside the resource directory, not in the temp directory
     * getZipFile uses; it returns null without a Context.
     */
    private File getDownloadFile() {
        if (context == null) return null;
        File localDir = getLocalResourceDir();
        if (localDir == null) return null;
        return new File(localDir, "update.zip");
    }

    /** 单例模式获取实例 */

    public static ResourceManager getInstance() {
        // Always the same instance; no Context is held until one is passed in.
        return ResourceManagerHolder.INSTANCE;
    }

    /** 获取应用内部存储目录下的资源目录
     * @return 资源目录路径，如 /data/data/包名/vendor.example
     */
    private File getLocalResourceDir() {
        // Every directory helper depends on this; it returns null when no Context has been set
        // yet.
        if (context == null) {
            logE("Context 为空，无法获取资源目录");
            return null;
        }

        // The directory sits under the parent of getFilesDir(), which is the app's data directory,
        // beside files rather than inside it; it is created on demand, and failures return null
        // instead of throwing.
        try {
            logD("开始获取资源目录");
            // 获取应用内部存储目录
            File internalStorage = new File(Objects.requireNonNull(context.getFilesDir().getParent()));
            logD("应用内部存储目录：" + internalStorage.getAbsolutePath());
            
            // 创建目标目录
            File resourceDir = new File(internalStorage, "vendor.example");
            logD("目标资源目录：" + resourceDir.getAbsolutePath());
            if (!resourceDir.exists()) {
                logD("资源目录不存在，尝试创建");
                if (resourceDir.mkdirs()) {
                    logD("资源目录创建成功");
                } else {
                    logE("创建资源目录失败：" + resourceDir.getAbsolutePath());
                    return null;
                }
            } else {
                logD("资源目录已存在");
            }

            return resourceDir;

        } catch (Exception e) {
            logE("获取资源目录时发生异常：" + e.getMessage());
            return null;
        }
    }

    /**获取SDK目录*/
    private File getSDKResourceDir() {
        // Builds the sdk child of the resource directory, which is the extraction target and the
        // root of the jni/<abi>/libapp.so paths.
        File baseDir = getLocalResourceDir();
        if (baseDir == null) {
            logE("基础资源目录为空，无法创建 SDK 资源目录");
            return null;
        }

        try {
            logD("开始获取 SDK 资源目录");
            File sdkDir = new File(baseDir, "sdk");
            logD("SDK资源目录：" + sdkDir.getAbsolutePath());
            
            if (!sdkDir.exists()) {
                logD("SDK资源目录不存在，尝试创建");
                if (sdkDir.mkdirs()) {
                    logD("SDK资源目录创建成功");
                } else {
                    logE("创建SDK资源目录失败：" + sdkDir.getAbsolutePath());
                    return null;
                }
            } else {
                logD("SDK资源目录已存在");
            }
            
            return sdkDir;
        } catch (Exception e) {
            logE("获取SDK资源目录时发生异常：" + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the RPC envelope: the fixed command and id, plus a data map taken from the config.
     */
    private static Map<String, Object> buildUpdateRequest(UpdateConfig config) {
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("id", 1);
        requestBody.put("cmd", "version.res.getResUpdate");
        requestBody.put("encode", 0);

        Map<String, Object> data = new HashMap<>();
        data.put("appId", config.getAppId());
        data.put("channel", config.getChannel());
        // The wildcard package name is sent for every request.
        data.put("packageName", "*");
        data.put("version", config.getVersion());
        data.put("resVersion", config.getResourceVersion());

        String resourceType = config.getResourceType();
        // Defaults to "android" only for null; a config read from a version.json with no
        // resourceType holds "" and sends [""].
        data.put("types", new String[]{resourceType == null ? "android" : resourceType});

        requestBody.put("data", data);
        requestBody.put("cookies", new HashMap<>());
        requestBody.put("reqChain", new ArrayList<>());
        return requestBody;
    }

    /**
     * Lines are joined with no separator, which JSON parsing tolerates. Missing keys fall back to
     * "" or 0 through optString and optInt, so only malformed JSON or IO failure throws.
     */
    private UpdateConfig getUpdateConfig(File versionFile) throws IOException, JSONException {
        logD("开始读取版本配置文件：" + versionFile.getAbsolutePath());
        StringBuilder content = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(versionFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        }
        String jsonContent = content.toString();
        logD("读取到的配置文件内容：" + jsonContent);
        
        JSONObject json = new JSONObject(jsonContent);
        UpdateConfig config = new UpdateConfig(
            json.optString("appId", ""),
            json.optString("channel", ""),
            json.optString("version", ""),
            json.optInt("resourceVersion", 0),
            json.optString("resourceType", "")
        );
        // resourceUrl is not a constructor argument, so it is set separately; absent values become
        // "".
        config.setResourceUrl(json.optString("resourceUrl", ""));
        
        logD("解析后的配置信息：\n" +
            "appId: " + config.getAppId() + "\n" +
            "channel: " + config.getChannel() + "\n" +
            "version: " + config.getVersion() + "\n" +
            "resourceVersion: " + config.getResourceVersion() + "\n" +
            "resourceType: " + config.getResourceType() + "\n" +
            "resourceUrl: " + config.getResourceUrl()
        );
        return config;
    }

    /** * 获取资源文件
     * @param fileName 资源文件名
     * @return 资源文件
     */
    private File getZipFile(String fileName) {
        // Temp zip location under getFilesDir()/temp; returns null if there is no Context or the
        // directory cannot be created.
        if (context == null) return null;
        // 获取应用私有目录下的 temp 目录
        File tempDir = new File(context.getFilesDir(), "temp");
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            return null;
        }
        return new File(tempDir, fileName + ".zip");
    }

    /** 初始化 */
    private void init(Context context) {
        // Stores whatever Context the public entry points pass, replacing any Context set earlier.
        this.context = context;
    }

    /**
     * Recursive debug dump: each level indents two more spaces, so depth 1 prints with two leading
     * spaces; listFiles returns null for unreadable paths, and that ends only the current branch.
     */
    private void listFiles(File directory, int depth) {
        logD("开始遍历目录：" + directory.getAbsolutePath());
        File[] files = directory.listFiles();
        if (files == null) {
            logE("目录为空或无法访问：" + directory.getAbsolutePath());
            return;
        }
        
        String indent = "  ".repeat(depth);
        for (File file : files) {
            logD(indent + (file.isDirectory() ? "[目录] " : "[文件] ") + file.getAbsolutePath() + 
                 " (" + file.length() + " bytes)");
            if (file.isDirectory()) {
                listFiles(file, depth + 1);
            }
        }
    }

    /**
     * Callbacks that extractZip posts to the main thread; onSuccess comes after version.json has
     * been rewritten.
     */
    public interface ExtractCallback {
        /**
         * 解压进度回调
         * @param progress 进度百分比（0-100）
         */
        void onProgress(int progress);
        
        /**
         * 解压成功回调
         * 在此回调中可以安全地使用解压后的文件
         */
        void onSuccess();
        
        /**
         * 解压失败回调
         * @param error 错误信息
         */
        void onError(String error);
    }

    /**
     * All three helpers print nothing unless setDebug(true) was called.
     */
    private void logD(String message) {
        if (isDebug) {
            Log.d(TAG, message);
        }
    }

    private void logE(String message) {
        if (isDebug) {
            Log.e(TAG, message);
        }
    }

    private void logW(String message) {
        if (isDebug) {
            Log.w(TAG, message);
        }
    }
    /**读取本地版本号*/
    private UpdateConfig readVersionConfig() {
        // Returns the parsed version.json. If the file is missing, it writes the default config
        // and returns it. It returns null when the directory is unavailable, saving fails, or
        // parsing throws.
        logD("开始读取版本配置");
        File resourceDir = getLocalResourceDir();
        if (resourceDir == null) {
            logE("获取资源目录失败");
            return null;
        }
        logD("资源目录路径：" + resourceDir.getAbsolutePath());

        File versionFile = new File(resourceDir, "version.json");
        logD("版本配置文件路径：" + versionFile.getAbsolutePath());

        // A first run seeds version.json from the default config, so later checks compare against
        // its resourceVersion of 0.
        if (!versionFile.exists()) {
            logD("本地版本文件不存在，将创建默认配置");
            if (saveVersionConfig(getCurrentUpdateConfig())) {
                logD("默认配置创建成功");
                return getCurrentUpdateConfig();
            }
            logE("默认配置创建失败");
            return null;
        }

        try {
            logD("开始解析版本配置文件");
            UpdateConfig config = getUpdateConfig(versionFile);
            logD("版本配置读取成功");
            return config;
        } catch (Exception e) {
            logE("读取版本配置失败：" + e.getMessage());
            return null;
        }
    }

    /**保存本地版本号*/
    private boolean saveVersionConfig(UpdateConfig config) {
        // Overwrites version.json whole with all six fields; a null resourceUrl is left out,
        // because JSONObject.put removes the key for null.
        File resourceDir = getLocalResourceDir();
        if (resourceDir == null) return false;

        File versionFile = new File(resourceDir, "version.json");
        try {
            JSONObject json = new JSONObject();
            json.put("appId", config.getAppId());
            json.put("channel", config.getChannel());
            json.put("version", config.getVersion());
            json.put("resourceVersion", config.getResourceVersion());
            json.put("resourceType", config.getResourceType());
            json.put("resourceUrl", config.getResourceUrl());
            try (FileOutputStream fos = new FileOutputStream(versionFile)) {
                // Uses getBytes() with the platform default charset, which is UTF-8 on Android.
                fos.write(json.toString().getBytes());
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to save version config: " + e.getMessage());
            return false;
        }
    }

    /** 设置调试模式 */
    public static void setDebug(boolean debug) {
        // Static, so it applies to every caller and can be set before getInstance.
        isDebug = debug;
    }

    /**检查资源文件*/
    public void checkResourceFiles(Context context) {
        // Diagnostic only: it logs the directory trees and version.json contents, creating the
        // resource and sdk directories if they are missing, and changes no other state; with debug
        // off it runs silently.
        init(context);
        logD("开始检查资源文件");
        try {
            // 检查基础资源目录
            File baseDir = getLocalResourceDir();
            if (baseDir == null) {
                logE("基础资源目录获取失败");
                return;
            }
            logD("基础资源目录：" + baseDir.getAbsolutePath());
            logD("基础资源目录存在：" + baseDir.exists());
            
            if (baseDir.exists()) {
                logD("基础资源目录内容：");
                listFiles(baseDir, 1);
            }

            File sdkDir = getSDKResourceDir();
            if (sdkDir == null) {
                logE("SDK资源目录获取失败");
                return;
            }
            logD("SDK资源目录：" + sdkDir.getAbsolutePath());
            logD("SDK资源目录存在：" + sdkDir.exists());

            if (sdkDir.exists()) {
                logD("SDK资源目录内容：");
                listFiles(sdkDir, 1);
            }

            // 检查版本配置文件
            File versionFile = new File(baseDir, "version.json");
            logD("版本配置文件：" + versionFile.getAbsolutePath());
            logD("版本配置文件存在：" + versionFile.exists());
            
            if (versionFile.exists()) {
                logD("版本配置文件大小：" + versionFile.length() + " bytes");
                try {
                    UpdateConfig config = getUpdateConfig(versionFile);
                    logD("版本配置内容：\n" +
                        "appId: " + config.getAppId() + "\n" +
                        "channel: " + config.getChannel() + "\n" +
                        "version: " + config.getVersion() + "\n" +
                        "resourceVersion: " + config.getResourceVersion() + "\n" +
                        "resourceType: " + config.getResourceType() + "\n" +
                        "resourceUrl: " + config.getResourceUrl()
                    );
                } catch (Exception e) {
                    logE("读取版本配置失败：" + e.getMessage());
                }
            }
        } catch (Exception e) {
            logE("检查过程中发生异常：" + e.getMessage());
        }
    }

    public interface UpdateCallback {
        /**
         * 需要更新
         * @param resourceVersion 新的资源版本
         * @param resourceSize 资源大小
         */
        void onUpdateNeeded(int resourceVersion, long resourceSize);
        
        /**不需要更新*/
        void onNoUpdateNeeded();
        
        /**检查失败*/
        void onError(String error);
    }

    /** 检查更新
     * @param context 上下文
     * @param callback 检查结果回调
     */
    public void checkUpdate(Context context, UpdateCallback callback) {
        // Sets the Context first, because readVersionConfig needs it to find version.json.
        init(context);
        UpdateConfig localConfig = readVersionConfig();
        if (localConfig == null) {
            logD("本地配置为 null!" );
            // Falls back to the in-memory default when version.json can't be read or written, so
            // the request still goes out.
            localConfig = getCurrentUpdateConfig();
        }

        checkUpdate(context, localConfig, callback);
    }

    /** 检查更新
     * @param context 上下文
     * @param updateConfig 更新配置
     * @param callback 检查结果回调
     */
    public void checkUpdate(Context context, UpdateConfig updateConfig, UpdateCallback callback) {
        // This overload skips version.json and compares against the given config, which is mutated
        // in place if the server version is newer.
        init(context);
        logD("开始检查更新，当前配置：" +
                "appId=" + updateConfig.getAppId() +
                ", channel=" + updateConfig.getChannel() +
                ", version=" + updateConfig.getVersion() +
                ", resourceVersion=" + updateConfig.getResourceVersion());

        // The request is always built from updateConfig, and the response is handled in the
        // callback; on which thread HttpUtils calls back is up to HttpUtils.
        HttpUtils.post(serverUrl, buildUpdateRequest(updateConfig), new HttpUtils.HttpCallback() {

            @Override
            public void onSuccess(String json) {
                try {
                    logD("收到服务器响应：" + json);
                    ResourceResponse response = ResourceResponse.fromJson(json);
                    ResourceResponse.ResourceData data = response.getData();
                    if (data != null) {
                        logD("服务器数据：" +
                                "resourceVersion=" + data.getResourceVersion() +
                                ", needWait=" + data.isWaiting() +
                                ", downloadUrl=" + data.getFullDownloadUrl());

                        // 检查是否需要等待
                        if (data.isWaiting()) {
                            // A waiting flag wins over any version difference and is reported as
                            // no update.
                            logD("服务器需要等待，返回无需更新");
                            callback.onNoUpdateNeeded();
                            return;
                        }

                        // 比较版本
                        boolean needUpdate = data.getResourceVersion() > updateConfig.getResourceVersion();
                        logD("版本比较：服务器版本=" + data.getResourceVersion() +
                                ", 本地版本=" + updateConfig.getResourceVersion() +
                                ", 需要更新=" + needUpdate);

                        // Strictly greater: local 3 against server 5 sets needUpdate, while 5
                        // against 5 or a lower server version does not.
                        if (needUpdate) {
                            // 更新配置
                            updateConfig.setResourceVersion(data.getResourceVersion());
                            updateConfig.setResourceUrl(data.getFullDownloadUrl());
                            // Stores the mutated config, which now carries the new version and
                            // download URL, for update() and later extractZip.
                            networkUpdateConfig = updateConfig;

                            // 通知需要更新
                            long size = data.getZips() != null && !data.getZips().isEmpty() ?
                                    data.getZips().get(0).getSize() : 0;
                            // The size is that of the first listed zip, or 0 when the list is null
                            // or empty.
                            callback.onUpdateNeeded(data.getResourceVersion(), size);

                        } else {
                            logD("无需更新");
                            callback.onNoUpdateNeeded();
                        }
                    } else {
                        logE("服务器返回数据为空");
                        callback.onError("Invalid response data");
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught here; other exceptions in this callback
                    // propagate to HttpUtils.
                    logE("解析响应失败：" + e.getMessage());
                    callback.onError("Failed to parse response");
                }
            }

            @Override
            public void onError(String error) {
                logE("请求失败：" + error);
                callback.onError(error);
            }
        });
    }

    /**  开始下载更新资源，下载完成后自动解压
     * @param downloadCallback 下载进度回调
     * @param extractCallback 解压进度回调
     */
    public void update(DownloadCallback downloadCallback, ExtractCallback extractCallback) {
        // Needs a prior checkUpdate that ended in onUpdateNeeded; otherwise networkUpdateConfig is
        // null and the call fails at once through the callback.
        if (networkUpdateConfig == null) {
            downloadCallback.onError("No update config available");
            return;
        }

        String url = networkUpdateConfig.getResourceUrl();
        if (url == null || url.isEmpty()) {
            downloadCallback.onError("Invalid download URL");
            return;
        }

        // Returns null when no Context is set or the resource directory cannot be made.
        File zipFile = getDownloadFile();
        if (zipFile == null) {
            downloadCallback.onError("Failed to create download file");
            return;
        }

        // The download goes to update.zip in the resource directory; extraction starts only from
        // this callback's onSuccess.
        HttpUtils.downloadFile(url, zipFile, new HttpUtils.DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                downloadCallback.onProgress(progress);
            }

            @Override
            public void onSuccess(File file) {
                // Download success is reported before extraction starts, so a later extraction
                // failure arrives only through extractCallback.
                downloadCallback.onSuccess();
                try {
                    File targetDir = getSDKResourceDir();
                    if (targetDir == null) {
                        extractCallback.onError("Failed to get SDK resource directory");
                        logE("Failed to get SDK resource directory");
                        return;
                    }
                    // Extraction goes to the pool so large archives don't block this callback;
                    // once release() has shut the pool down, execute throws and the outer catch
                    // reports it.
                    executorService.execute(() -> {
                        try {
                            extractZip(file, targetDir, extractCallback);
                        } catch (Exception e) {
                            logE("Failed to extract resource: " + e.getMessage());
                            extractCallback.onError("Failed to extract resource: " + e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    logE("Failed to get SDK resource directory: " + e.getMessage());
                    extractCallback.onError("Failed to get SDK resource directory: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                downloadCallback.onError("Download failed: " + error);
            }
        });
    }

    /**获取资源目录.例 /data/data/包名/vendor.example*/
    public String getResourceDirPath() {
        // Also creates the directory when it is missing, and returns null if there is no Context.
        File resourceDir = getLocalResourceDir();
        return resourceDir != null ? resourceDir.getAbsolutePath() : null;
    }

    public void release() {
        // shutdown lets running extraction finish but rejects new tasks, so update() cannot
        // extract after this on the same singleton.
        executorService.shutdown();
    }

    public void setContext(Context applicationContext) {
        // Sets the Context without an update check, for callers that only need the path getters.
        this.context = applicationContext;
    }


    /**获取libapp.so路径*/
    public String getLibAppPath() {
        // Uses the device's most preferred ABI, so an arm64 device resolves
        // jni/arm64-v8a/libapp.so; it returns null when that file is absent.
        File sdkResourceDir = getSDKResourceDir();
        if (sdkResourceDir == null) {
            logE("SDK资源目录获取失败，无法获取 libapp.so 路径");
            return null;
        }

        // 检查 libapp.so 文件
        // 根据设备架构选择合适的 libapp.so 文件路径
        String arch = Build.SUPPORTED_ABIS[0];
        // 如果是 x86 架构，但 Flutter 引擎是 arm 架构，尝试使用 arm64-v8a
        if (arch.contains("x86")) {
            logD("检测到 x86 架构但 Flutter 引擎为 arm 架构，使用 arm64-v8a");
            arch = "arm64-v8a";
        }
        // Concatenating sdkResourceDir uses File.toString, which gives its path.
        String libappSoPath = sdkResourceDir + "/jni/" + arch + "/libapp.so";
        File libappSo = new File(libappSoPath);
        
        logD("检查 libapp.so 文件：" + libappSoPath);
        if (libappSo.exists()) {
            logD("libapp.so 文件存在，大小：" + libappSo.length() + " bytes");
        } else {
            logE("libapp.so 文件不存在：" + libappSoPath);
            return null;
        }

        return libappSoPath;

    }

    /**获取armeabi-v7a的libapp.so路径*/
    public String getArmv7LibAppPath() {
        // Fixed to armeabi-v7a whatever the device ABI is; it returns null unless the file has
        // been extracted.
        File sdkResourceDir = getSDKResourceDir();
        if (sdkResourceDir == null) {
            logE("SDK资源目录获取失败，无法获取 armv7 libapp.so 路径");
            return null;
        }

        // 检查 libapp.so 文件
        String arch = "armeabi-v7a";
        String libappSoPath = sdkResourceDir + "/jni/" + arch + "/libapp.so";
        File libappSo = new File(libappSoPath);
        
        logD("检查 armv7 libapp.so 文件：" + libappSoPath);
        if (libappSo.exists()) {
            logD("armv7 libapp.so 文件存在，大小：" + libappSo.length() + " bytes");
        } else {
            logE("armv7 libapp.so 文件不存在：" + libappSoPath);
            return null;
        }

        return libappSoPath;

    }

    /**获取arm64-v8a的libapp.so路径*/
    public String getArm64LibAppPath() {
        // Fixed to arm64-v8a; this matches the path getLibAppPath picks for x86 devices.
        File sdkResourceDir = getSDKResourceDir();
        if (sdkResourceDir == null) {
            logE("SDK资源目录获取失败，无法获取 arm64 libapp.so 路径");
            return null;
        }

        // 检查 libapp.so 文件
        String arch = "arm64-v8a";
        String libappSoPath = sdkResourceDir + "/jni/" + arch + "/libapp.so";
        File libappSo = new File(libappSoPath);
        
        logD("检查 arm64 libapp.so 文件：" + libappSoPath);
        if (libappSo.exists()) {
            logD("arm64 libapp.so 文件存在，大小：" + libappSo.length() + " bytes");
        } else {
            logE("arm64 libapp.so 文件不存在：" + libappSoPath);
            return null;
        }

        return libappSoPath;

    }

    public UpdateConfig getCurrentUpdateConfig() {
        // Created once and then shared: checkUpdate can raise its resourceVersion and URL in place
        // when it is used as the local config.
        if (currentUpdateConfig == null) {
            currentUpdateConfig = new UpdateConfig("YOUR_APP_ID", "ccz", "1.1.0", 0, "android");
        }
        
        return currentUpdateConfig;
    }
}
