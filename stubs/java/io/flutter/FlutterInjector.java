// Stand-in for Flutter's FlutterInjector: holds the FlutterJNI factory and the loader that engines use.
package io.flutter;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {

    private static FlutterInjector instance;

    private final FlutterJNI.Factory flutterJniFactory;
    private final FlutterLoader flutterLoader = new FlutterLoader();

    private FlutterInjector(FlutterJNI.Factory flutterJniFactory) {
        this.flutterJniFactory = flutterJniFactory;
    }

    /** Replaces the injector; null goes back to the default one. */
    public static void setInstance(FlutterInjector injector) {
        // Any injector may be set at any time here, while Flutter's FlutterInjector.setInstance
        // throws IllegalStateException once the instance has been read.
        instance = injector;
    }

    public static FlutterInjector instance() {
        if (instance == null) {
            instance = new Builder().build();
        }
        return instance;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }

    public FlutterJNI.Factory getFlutterJNIFactory() {
        return flutterJniFactory;
    }

    public static final class Builder {
        private FlutterJNI.Factory flutterJniFactory;

        public Builder setFlutterJNIFactory(FlutterJNI.Factory factory) {
            this.flutterJniFactory = factory;
            return this;
        }

        public FlutterInjector build() {
            return new FlutterInjector(flutterJniFactory == null ? new FlutterJNI.Factory() : flutterJniFactory);
        }
    }
}
