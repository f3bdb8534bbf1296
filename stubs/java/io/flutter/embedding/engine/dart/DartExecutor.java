// Stand-in for Flutter's DartExecutor: carries method-channel messages between the Java side and the engine's stand-in Dart program; every message and every reply is delivered on the main looper.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {

    private static final String TAG = "DartExecutor";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final BinaryMessenger platformMessenger = new Side(platformHandlers, dartHandlers);
    private final BinaryMessenger dartMessenger = new Side(dartHandlers, platformHandlers);

    /** The Java side's end of the channels. */
    public BinaryMessenger getBinaryMessenger() {
        return platformMessenger;
    }

    /** The Dart program's end of the channels (stand-in only). */
    public BinaryMessenger getDartMessenger() {
        return dartMessenger;
    }

    private final class Side implements BinaryMessenger {
        private final Map<String, MethodChannel.MethodCallHandler> own;
        private final Map<String, MethodChannel.MethodCallHandler> peer;

        Side(Map<String, MethodChannel.MethodCallHandler> own, Map<String, MethodChannel.MethodCallHandler> peer) {
            this.own = own;
            this.peer = peer;
        }

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            own.put(channel, handler);
        }

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result reply) {
            MethodChannel.Result answer = onMainLooper(reply);
            // The MethodCall object reaches the handler as is, with no codec encoding, so the
            // handler sees the sender's own arguments object rather than a decoded copy as in
            // Flutter.
            mainHandler.post(() -> {
                MethodChannel.MethodCallHandler handler = peer.get(channel);
                if (handler == null) {
                    answer.notImplemented();
                    return;
                }
                try {
                    handler.onMethodCall(call, answer);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Failed to handle method call " + call.method, e);
                    // The details are null here, while Flutter's MethodChannel sends the
                    // exception's stack trace as the error details.
                    answer.error("error", e.getMessage(), null);
                }
            });
        }
    }

    private MethodChannel.Result onMainLooper(MethodChannel.Result reply) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                if (reply != null) mainHandler.post(() -> reply.success(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (reply != null) mainHandler.post(() -> reply.error(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                if (reply != null) mainHandler.post(reply::notImplemented);
            }
        };
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
