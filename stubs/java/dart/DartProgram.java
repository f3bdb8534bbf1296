// Stand-in for the Flutter modules' Dart code: base of the stand-in programs, each running on one engine and talking to the Java side over one method channel.
package dart;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

public abstract class DartProgram {

    private static final Map<FlutterEngine, DartProgram> running = new WeakHashMap<>();

    private final MethodChannel channel;

    protected DartProgram(FlutterEngine engine, String channelName) {
        channel = new MethodChannel(engine.getDartExecutor().getDartMessenger(), channelName);
        channel.setMethodCallHandler(this::onMethodCall);
        running.put(engine, this);
    }

    /** Starts the program a Dart entrypoint names on the engine; an unknown name starts nothing. */
    public static DartProgram start(FlutterEngine engine, String entrypoint) {
        switch (String.valueOf(entrypoint)) {
            case "runMirotroSDK":
            case "runMirotroSDKOS":
                return new MirotroSdkProgram(engine);
            case "runXinyoushe":
                return new XinyousheProgram(engine);
            default:
                return null;
        }
    }

    /** The program running on the engine, or null. */
    public static DartProgram of(FlutterEngine engine) {
        return engine == null ? null : running.get(engine);
    }

    /** A call from the Java side on this program's channel. */
    protected abstract void onMethodCall(MethodCall call, MethodChannel.Result result);

    /** Calls the Java side's handler; onReply (may be null) gets its answer. */
    protected void callJava(String method, String arg, MethodChannel.Result onReply) {
        channel.invokeMethod(method, arg, onReply);
    }

    /** A reply callback that only cares about success. */
    protected static MethodChannel.Result onSuccess(Consumer<Object> onSuccess) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                onSuccess.accept(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        };
    }

    /** A JSON object from alternating keys and values. */
    protected static JSONObject json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(map);
    }
}
