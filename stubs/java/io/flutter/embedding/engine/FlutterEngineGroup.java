// Stand-in for Flutter's FlutterEngineGroup: makes engines with a FlutterJNI from the injector and starts the stand-in Dart program named by the entrypoint.
package io.flutter.embedding.engine;

import android.content.Context;
import android.os.SystemClock;

import dart.DartProgram;
import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineGroup {

    public FlutterEngineGroup(Context context) {
    }

    public FlutterEngine createAndRunEngine(Context context, DartExecutor.DartEntrypoint dartEntrypoint) {
        // Every call makes a fresh FlutterJNI and engine, while Flutter's FlutterEngineGroup
        // spawns each later engine from the group's first one.
        FlutterJNI flutterJNI = FlutterInjector.instance().getFlutterJNIFactory().provideFlutterJNI();
        String[] args = {
                "--aot-shared-library-name=libapp.so",
                "--cache-dir-path=" + context.getCacheDir().getPath(),
                "--log-tag=flutter"
        };
        flutterJNI.init(context, args, dartEntrypoint.pathToBundle, context.getFilesDir().getPath(),
                context.getCacheDir().getPath(), SystemClock.uptimeMillis());
        FlutterEngine engine = new FlutterEngine(flutterJNI);
        DartProgram.start(engine, dartEntrypoint.dartEntrypointFunctionName);
        return engine;
    }
}
