/*
 * Utility for showing a web page over the current activity.
 */
package com.mirotro.sdk.android;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MirotroTools {

    /**
     * Shows the page in a full-screen WebView dialog over the activity; back closes it.
     */
    public static void openUrlWithWebView(Activity activity, String url) {
        // WebView and Dialog are built on the UI thread, so callers may invoke this from any
        // thread; the URL loads after the dialog is shown.
        activity.runOnUiThread(() -> {
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(webView);
            dialog.show();
            webView.loadUrl(url);
        });
    }
}
