// Stand-in for Flutter's FlutterEngine: one FlutterJNI and one DartExecutor.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final FlutterJNI flutterJNI;
    private final DartExecutor dartExecutor = new DartExecutor();

    FlutterEngine(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** The FlutterJNI this engine was initialised with (stand-in only). */
    public FlutterJNI getFlutterJNI() {
        return flutterJNI;
    }
}
