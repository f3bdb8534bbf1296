// Stand-in for Flutter's FlutterActivityLaunchConfigs: the background modes.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {

    public enum BackgroundMode {
        opaque,
        transparent
    }
}
