package com.mirotro.sdk.android;

import android.util.Log;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Mirotro 日志工具类
 * 统一管理日志输出，支持控制是否显示日志
 */
public class MirotroLog {

    /**
     * Master switch. While false, every log call and TextView update returns at once.
     */
    public static boolean showLog = false;
    private static final String TAG = "[mirotro]";
    private static final String SEPARATOR = "------------------------------";

    private static TextView mTextView;
    private static StringBuilder mLogBuilder;

    /**
     * 输出 Debug 日志
     *
     * @param message 日志内容
     */
    public static void logD(String message) {
        logD(message, null);
    }

    /**
     * 输出 Debug 日志（带前缀）
     *
     * @param message 日志内容
     * @param prefix  日志前缀，可为 null
     */
    public static void logD(String message, String prefix) {
        if (!showLog) return;
        // An empty prefix is ignored. A prefix is joined with no separator.
        if (prefix != null && prefix.length() != 0) {
            message = prefix + message;
        }
        Log.d(TAG, message);
        // TAG is joined without a space, e.g. "hello" becomes "[mirotro]hello".
        String formattedMessage = TAG + message;
        updateLogger(formattedMessage);
    }

    /**
     * 输出 Error 日志
     *
     * @param message 日志内容
     */
    public static void logE(String message) {
        logE(message, null);
    }

    /**
     * 输出 Error 日志（带前缀）
     *
     * @param message 日志内容
     * @param prefix  日志前缀，可为 null
     */
    public static void logE(String message, String prefix) {
        if (!showLog) return;
        if (prefix != null && prefix.length() != 0) {
            message = prefix + message;
        }
        Log.e(TAG, message);
        String formattedMessage = TAG + message;
        updateLogger(formattedMessage);
    }

    /**
     * 设置动态控制日志的TextView和StringBuilder
     */
    public static void setTextViewAndBuilder(TextView textView, StringBuilder builder) {
        // On-screen logging needs both values non-null and a context in MirotroLogic. Passing null
        // turns it off.
        mTextView = textView;
        mLogBuilder = builder;
    }

    /**
     * 输出日志分隔符
     */
    public static void logSeparator() {
        logD(SEPARATOR);
    }

    /**
     * 动态更新日志内容到TextView（在 UI 线程执行）
     *
     * @param message 日志内容
     */
    public static void updateLogger(String message) {
        if (!showLog) return;
        if (mTextView != null && mLogBuilder != null && MirotroLogic.getInstance().getContext() != null) {
            // The builder and TextView are changed only on the UI thread.
            MirotroLogic.getInstance().getContext().runOnUiThread(() -> {
                Date nowTime = new Date();
                SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                String retStrFormatNowDate = sdFormatter.format(nowTime);
                String result = SEPARATOR + "\n" + "[" + retStrFormatNowDate + "]: " + message + "\n" + SEPARATOR;
                // Newest entry first: each block is inserted at the front and separated from older
                // ones by a blank line.
                if (mLogBuilder.length() > 0) {
                    mLogBuilder.insert(0, "\n\n");
                }
                mLogBuilder.insert(0, result);
                mTextView.setText(mLogBuilder);
            });
        }
    }
}
