// Stand-in for the UC game SDK's UCOrientation: the screen orientation the game passes to initSdk.
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    PORTRAIT, LANDSCAPE
}
