/*
 * Runs HTTP work on a shared pool of three threads and reports back on the main thread through a
 * Handler on the main Looper. post turns a Map into a JSON body, with nested Maps, Iterables and
 * object arrays becoming JSON objects and arrays, sends it, and reads the body only for status
 * 200. downloadFile streams a GET response into a file and reports percentage progress. Each
 * connection is disconnected in a finally block, and release shuts the pool down for both methods.
 */
package com.mirotro.sdk.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP 请求封装类
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";
    private static final int CONNECT_TIMEOUT = 15000; // 15 秒
    private static final int READ_TIMEOUT = 15000; // 15 秒
    /**
     * Static and final, so all requests from the process share these three threads; a fourth
     * request waits in the queue until a thread frees up.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * Callbacks are posted here so that onSuccess, onError and onProgress run on the main thread
     * rather than on a pool thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * HTTP 请求回调接口
     */
    public interface HttpCallback {
        void onSuccess(String response);

        void onError(String error);
    }

    /**
     * 释放资源
     */
    public static void release() {
        // A shut-down pool cannot be restarted, so any later post or downloadFile call throws
        // RejectedExecutionException from execute on the caller's thread.
        executorService.shutdown();
    }

    /**
     * POST 请求发送 JSON 数据
     *
     * @param urlString     API 接口地址
     * @param params        JSON 数据
     * @param callback      回调接口
     */
    public static void post(String urlString, Map<String, Object> params, HttpCallback callback) {
        // Returns at once; the result arrives later only through callback, which may be null if
        // the caller does not need it.
        executorService.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // 创建连接
                conn = createConnection(urlString);

                // 发送数据
                String requestData = createJsonData(params);
                Log.d(TAG, "Request URL: " + urlString);
                Log.d(TAG, "Request Data: " + requestData);
                sendRequest(conn, requestData);

                // 读取响应
                handleResponse(conn, callback);

            } catch (Exception e) {
                Log.e(TAG, "POST request failed: " + e.getMessage());
                if (callback != null) {
                    // Connection, JSON and IO failures are all reported here. e.getMessage() may
                    // be null, in which case onError receives null.
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    private static HttpURLConnection createConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        return conn;
    }

    private static void sendRequest(HttpURLConnection conn, String jsonData) throws IOException {
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = jsonData.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
            os.flush();
        }
    }

    private static void handleResponse(HttpURLConnection conn, HttpCallback callback) throws IOException {
        int responseCode = conn.getResponseCode();
        Log.d(TAG, "Response Code: " + responseCode);

        // Only 200 counts as success. Any other code, including 201 or 204, is reported through
        // onError as "HTTP error code: " plus the code, and the body is not read.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine strips line endings, so lines are joined with nothing between them:
                    // a body "{\n\"a\":1\n}" reaches onSuccess as "{\"a\":1}".
                    response.append(line);
                }
            }
            String result = response.toString();
            Log.d(TAG, "Response Data: " + result);
            if (callback != null) {
                mainHandler.post(() -> callback.onSuccess(result));
            }
        } else {
            String error = "HTTP error code: " + responseCode;
            Log.e(TAG, error);
            if (callback != null) {
                mainHandler.post(() -> callback.onError(error));
            }
        }
    }

    private static String createJsonData(Map<String, Object> map) throws JSONException {
        return createJsonObject(map).toString();
    }

    /**
     * 将 Map 转换为 JSONObject
     */
    private static JSONObject createJsonObject(Map<String, Object> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // params is iterated directly, so a null map throws NullPointerException, which post
        // reports through onError.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Checks run in the order Map, Iterable, object array, then anything else, so a value
            // that is both a Map and an Iterable is treated as a Map.
            if (value instanceof Map) {
                // 递归处理嵌套的 Map
                JSONObject jsonValue = createJsonObject((Map<String, Object>) value);
                jsonObject.put(key, jsonValue);
            } else if (value instanceof Iterable) {
                // 处理列表
                JSONArray jsonArray = createJsonArray((Iterable<?>) value);
                jsonObject.put(key, jsonArray);
            } else if (value instanceof String[] || value instanceof Object[]) {
                // 处理数组
                Object[] arrayValue = (Object[]) value;
                JSONArray jsonArray = new JSONArray();
                for (Object v : arrayValue) {
                    jsonArray.put(v);
                }
                jsonObject.put(key, jsonArray);
            } else {
                // 处理基本数据类型和其他对象
                jsonObject.put(key, value);
            }
        }
        return jsonObject;
    }

    /**
     * 将 Iterable 转换为 JSONArray
     */
    private static JSONArray createJsonArray(Iterable<?> iterable) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Object item : iterable) {
            // List items follow the same rules as createJsonObject: Maps and nested Iterables
            // recurse, and everything else, including arrays, is added as it is.
            if (item instanceof Map) {
                JSONObject jsonItem = createJsonObject((Map<String, Object>) item);
                jsonArray.put(jsonItem);
            } else if (item instanceof Iterable) {
                JSONArray jsonItem = createJsonArray((Iterable<?>) item);
                jsonArray.put(jsonItem);
            } else {
                jsonArray.put(item);
            }
        }
        return jsonArray;
    }

    /**
     * 下载文件回调接口
     */
    public interface DownloadCallback {
        void onSuccess(File file);

        void onProgress(int progress);

        void onError(String error);
    }

    /**
     * 下载文件到指定目录
     *
     * @param urlString    文件下载地址
     * @param targetFile   目标文件路径
     * @param callback     下载回调
     */
    public static void downloadFile(String urlString, File targetFile, DownloadCallback callback) {
        // Unlike post, this method calls callback without a null check, so callers must pass one.
        executorService.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // 创建连接
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0"); // 添加 User-Agent
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Connection", "keep-alive");
                conn.setDoInput(true);
                conn.setUseCaches(false);

                // 获取文件大小
                int fileLength = conn.getContentLength();
                // getContentLength is -1 when the server sends no length, which turns off progress
                // reporting below.
                Log.d(TAG, "File size: " + fileLength + " bytes");

                // 检查响应码
                int responseCode = conn.getResponseCode();
                // Reading the response code sends the request. A non-200 code becomes an
                // IOException, so the catch block reports it and removes the target file.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                // 确保目标目录存在
                File parentDir = targetFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    // The result of mkdirs is not checked; if it fails, opening the
                    // FileOutputStream throws and the download fails through the catch.
                    parentDir.mkdirs();
                }

                // 读取文件内容
                try (InputStream is = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(targetFile)) {

                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int count;

                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                        total += count;

                        if (fileLength > 0) {
                            // total is a long, so total*100 does not overflow for large files. For
                            // example, 8192 bytes of a 200000-byte file gives 819200 / 200000 = 4
                            // percent. One progress callback is posted per buffer read, so the
                            // same value may repeat.
                            final int progress = (int)((total * 100) / fileLength);
                            mainHandler.post(() -> {
                                callback.onProgress(progress);
                            });
                        }
                    }

                    // 下载完成
                    mainHandler.post(() -> callback.onSuccess(targetFile));
                }

            } catch (Exception e) {
                Log.e(TAG, "Download failed: " + e.getMessage());
                mainHandler.post(() -> callback.onError("Download failed: " + e.getMessage()));
                // 删除可能下载失败的文件
                if (targetFile.exists()) {
                    // Any failure, including a non-200 status or a write error, deletes whatever
                    // was already written to targetFile.
                    targetFile.delete();
                }
            } finally {
                if (conn != null) {
                    // disconnect runs on success and on failure alike, after the streams have been
                    // closed by try-with-resources.
                    conn.disconnect();
                }
            }
        });
    }
}
