// Stand-in for Flutter's FlutterJNI: no native engine; init records the arguments it is given, among them the AOT library the engine would load.
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterJNI {

    private static final String AOT_LIBRARY_ARG = "--aot-shared-library-name=";

    private String[] initArgs;
    private String aotSharedLibraryName;

    public void init(Context context,
                     String[] args,
                     String bundlePath,
                     String appStoragePath,
                     String engineCachePath,
                     long initTimeMillis) {
        // No native library is loaded and nothing starts; unlike Flutter's FlutterJNI.init, this
        // only stores the arguments.
        initArgs = args.clone();
        for (String arg : args) {
            if (arg.startsWith(AOT_LIBRARY_ARG)) {
                aotSharedLibraryName = arg.substring(AOT_LIBRARY_ARG.length());
            }
        }
    }

    /** The arguments init received (stand-in only). */
    public String[] getInitArgs() {
        return initArgs;
    }

    /** The AOT library named by the last --aot-shared-library-name argument (stand-in only). */
    public String getAotSharedLibraryName() {
        return aotSharedLibraryName;
    }

    public static class Factory {
        public FlutterJNI provideFlutterJNI() {
            return new FlutterJNI();
        }
    }
}
