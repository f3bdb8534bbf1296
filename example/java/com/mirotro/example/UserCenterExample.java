/*
 * Plays the user-center step. Each MirotroUser call that needs the user asks for a screen, which
 * SystemSide.openStarted opens before the user's tap is sent to MirotroSdkProgram.running(). After
 * the guest login and bind, the logout, and the channel login, the step prints the float-ball
 * flag, the backend's channels for the current user and the current login channel.
 */
package com.mirotro.example;

import android.app.Activity;

import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserFloatBall;

import dart.MirotroSdkProgram;

/**
 * The user-center step of the example: login as a guest, bind Google, log out, log in with Google
 * into the same account, log out. The user's taps go to the stand-in login view.
 */
public final class UserCenterExample {

    private UserCenterExample() {
    }

    private static void user(String tap) {
        System.out.println("[user] " + tap);
    }

    /**
     * Looked up again on each use, so each tap goes to whichever program is running at that
     * moment.
     */
    private static MirotroSdkProgram loginView() {
        return MirotroSdkProgram.running();
    }

    public static void run(Activity game) {
        System.out.println("== user center: version " + MirotroUser.GetVersion()
                + ", privacy " + MirotroUser.GetPrivacyAgreement() + ", agreement " + MirotroUser.GetUserAgreement());

        GameActivity.print("MirotroUser.Login()");
        MirotroUser.Login();
        SystemSide.idle();
        SystemSide.openStarted(game);
        user("taps guest login");
        loginView().guestLogin();
        SystemSide.idle();
        // Lets 600 ms of main-looper time pass, so work posted with a delay after login runs
        // before IS_SHOW_BALL is read.
        SystemSide.wait(600);
        System.out.println("[screen] float ball shown: " + MirotroUserFloatBall.IS_SHOW_BALL);

        GameActivity.print("MirotroUser.BindAccount()");
        MirotroUser.BindAccount();
        SystemSide.idle();
        SystemSide.openStarted(game);
        user("taps bind Google");
        loginView().bindLogin(MirotroUser.CHANNEL_GOOGLE);
        SystemSide.idle();
        // Prints the current user's uid and the channel names bound to it.
        System.out.println("[backend] user " + loginView().currentUser().uid + " has " + loginView().currentUser().channels().keySet());

        GameActivity.print("MirotroUser.Logout()");
        MirotroUser.Logout();
        SystemSide.idle();
        System.out.println("[screen] float ball shown: " + MirotroUserFloatBall.IS_SHOW_BALL);

        GameActivity.print("MirotroUser.Login()");
        MirotroUser.Login();
        SystemSide.idle();
        SystemSide.openStarted(game);
        user("taps Google login");
        loginView().channelLogin(MirotroUser.CHANNEL_GOOGLE);
        SystemSide.idle();
        SystemSide.wait(600);
        System.out.println("[game] current login channel: " + MirotroUser.GetCurrentLoginChannel());

        GameActivity.print("MirotroUser.Logout()");
        MirotroUser.Logout();
        SystemSide.idle();
    }
}
