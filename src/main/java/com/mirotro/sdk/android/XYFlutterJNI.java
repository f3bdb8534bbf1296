/*
 * A FlutterJNI subclass that makes the engine load its AOT code from a chosen library path. init
 * drops every incoming --aot-shared-library-name argument, appends one built from mAppSoPath, and
 * passes everything else unchanged to FlutterJNI.init. CustomFactory hands out such instances, and
 * FlutterManager installs that factory through FlutterInjector.
 */
package com.mirotro.sdk.android;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class XYFlutterJNI extends FlutterJNI {
    private final static String CUSTOM_AOT_SHARED_LIBRARY_NAME = "--aot-shared-library-name=";

    private final String mAppSoPath;

    public XYFlutterJNI(String mAppSoPath) {
        this.mAppSoPath = mAppSoPath;
    }

    @Override
    public void init(Context context,
                     String[] args,
                     String bundlePath,
                     String appStoragePath,
                     String engineCachePath,
                     long initTimeMillis
    ) {
        // 移除原有的 AOT 库参数，改为指定路径
        List<String> newArgs = new ArrayList<>();
        // The arguments are copied into a list because the array has a fixed size and entries have
        // to be removed.
        Collections.addAll(newArgs, args);
        for (Iterator<String> iterator = newArgs.iterator(); iterator.hasNext(); ) {
            String arg = iterator.next();
            if (arg.startsWith("--aot-shared-library-name")) {
                // Removing through the iterator avoids ConcurrentModificationException. For
                // example, args ["--a", "--aot-shared-library-name=x"] with path p end up as
                // ["--a", "--aot-shared-library-name=p"].
                iterator.remove();
            }
        }
        newArgs.add(CUSTOM_AOT_SHARED_LIBRARY_NAME + mAppSoPath);

        super.init(context,
                newArgs.toArray(new String[0]),
                bundlePath,
                appStoragePath,
                engineCachePath,
                initTimeMillis
        );
    }

    public static class CustomFactory extends Factory {
        private final String mAppSoPath;

        public CustomFactory(String appSoPath) {
            mAppSoPath = appSoPath;
        }

        @Override
        public FlutterJNI provideFlutterJNI() {
            return new XYFlutterJNI(mAppSoPath);
        }
    }
}
