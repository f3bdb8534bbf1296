/*
 * Implemented by the game and passed to MirotroUser.Init, as the pay test shows; GuestLogin is the
 * only call that carries no result code.
 */
package com.mirotro.sdk.android.MirotroUserV2;

/**
 * The game's callback for the user center. Every message is a JSON string.
 */
public interface MirotroUserCallback {
  void InitCallback(int code, String message);

  void LoginCallback(int code, String message);

  void LogoutCallback(int code, String message);

  void GameTimeOut(int code, String message);

  /**
   * The game answers with MirotroUser.OnGuestLogin.
   */
  void GuestLogin();
}
