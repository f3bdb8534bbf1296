/*
 * A Flutter host activity shown full-screen with the system bars hidden. On creation it registers
 * itself in the XinyousheManager singleton, which lets the manager finish it or start intents from
 * it. It re-hides the bars whenever they reappear.
 */
package com.mirotro.sdk.android.xinyoushe;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import io.flutter.embedding.android.FlutterActivity;

public class XinyousheActivity extends FlutterActivity {
    protected void hideBottomMenu() {
        View decorView = getWindow().getDecorView();
        int uiOptions =
                View.SYSTEM_UI_FLAG_IMMERSIVE |  // 沉浸模式
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        decorView.setSystemUiVisibility(uiOptions);
        // The system clears FULLSCREEN when the bars are revealed, for example by a swipe from the
        // edge. The flags are then reapplied, so the bars stay hidden for as long as the activity
        // lives.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.setSystemUiVisibility(uiOptions);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is set before super.onCreate, so the manager already holds it while the
        // Flutter engine attaches.
        XinyousheManager.getInstance().mActivity = this;
        super.onCreate(savedInstanceState);
        hideBottomMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("[XinyousheActivity]", "onKeyDown: 点击返回按钮");
        // Every key code is logged, not only back, and handling is then left to FlutterActivity.
        return super.onKeyDown(keyCode, event);
    }
}
