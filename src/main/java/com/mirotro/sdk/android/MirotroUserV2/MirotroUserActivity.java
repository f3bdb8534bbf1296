/*
 * Full-screen Flutter activity for the user flow. On creation it registers itself on UserManager
 * and hides the system bars, keeping them hidden. It then starts the Flutter login, or, when a
 * bind flow has set isBindLogic, only clears that flag. The back key is consumed, so it never
 * reaches FlutterActivity.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import io.flutter.embedding.android.FlutterActivity;

public class MirotroUserActivity extends FlutterActivity {

  protected void hideBottomMenu() {
    View decorView = getWindow().getDecorView();
    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_IMMERSIVE |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    decorView.setSystemUiVisibility(uiOptions);

    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        // Runs whenever system UI visibility changes. If the fullscreen bit has been cleared, for
        // example after a swipe shows the bars, the same flags are applied again.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
          decorView.setSystemUiVisibility(uiOptions);
        }
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Stored before super.onCreate, so UserManager already holds this instance while
    // FlutterActivity sets itself up.
    UserManager.getInstance().mMirotroUserActivity = this;
    super.onCreate(savedInstanceState);
    // 开局隐藏底部小黑条
    this.hideBottomMenu();
    // isBindLogic works once: it suppresses the login for this creation only and is reset here.
    if (!UserManager.getInstance().isBindLogic) {
      runOnUiThread(() -> {
        UserManager.getInstance().doFlutterLogin();
      });
    } else {
      UserManager.getInstance().isBindLogic = false;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true consumes the back press, so it is only logged and the activity does not
    // close.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Log.e("[MirotroUserActivity]", "onKeyDown: 点击返回按钮");
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
