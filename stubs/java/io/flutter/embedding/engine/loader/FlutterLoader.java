// Stand-in for Flutter's FlutterLoader: names the app bundle's asset directory.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
