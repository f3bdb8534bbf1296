// Stand-in for the community's Flutter module (entrypoint runXinyoushe) on "com.xinyoushe.sdk.channel".
package dart;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class XinyousheProgram extends DartProgram {

    public static final String CHANNEL = "com.xinyoushe.sdk.channel";
    public static final String ENGINE_ID = "com.xinyoushe.sdk.flutter.engine";

    private JSONObject config;
    private String channelName;

    XinyousheProgram(FlutterEngine engine) {
        super(engine, CHANNEL);
    }

    /** The program on the cached community engine, or null. */
    public static XinyousheProgram running() {
        return (XinyousheProgram) of(FlutterEngineCache.getInstance().get(ENGINE_ID));
    }

    /** The config init stored (it must name an app), or null. */
    public JSONObject config() {
        return config;
    }

    /** The channel of the last accepted login, or null. */
    public String loggedInChannel() {
        return channelName;
    }

    @Override
    protected void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String arg = call.arguments == null ? "" : call.arguments.toString();
        switch (call.method) {
            case "init" -> {
                try {
                    JSONObject given = new JSONObject(arg);
                    if (given.optString("mirotroAppId").isEmpty()) throw new JSONException("no app id");
                    config = given;
                    result.success("");
                } catch (JSONException e) {
                    result.error("1", "bad config", null);
                }
            }
            case "login" -> {
                if (config == null) {
                    result.error("1", "not initialized", null);
                } else {
                    result.success(login(arg));
                }
            }
            case "refreshLogin" -> result.success(json("code", 0, "message", "success", "data", null).toString());
            default -> result.notImplemented();
        }
    }

    private String login(String info) {
        String name;
        String token;
        try {
            JSONObject jo = new JSONObject(info);
            // A login info without a name or token gets no answer (a null reply).
            if (jo.isNull("channelName") || jo.isNull("channelToken")) return null;
            name = jo.optString("channelName");
            token = jo.optString("channelToken");
        } catch (JSONException e) {
            return json("code", 2, "message", "bad login info", "data", null).toString();
        }
        if (name.isEmpty() || token.isEmpty()) {
            return json("code", 1, "message", "channelName or channelToken is empty", "data", null).toString();
        }
        channelName = name;
        return json("code", 0, "message", "success", "data", json("channelName", name)).toString();
    }

    // ---- the user's taps ----

    public void close() {
        callJava("close", "", null);
    }

    public void logout() {
        callJava("logout", "", null);
    }

    public void openWeb(String url) {
        callJava("openWeb", url, null);
    }

    public void openBrowser(String url) {
        callJava("openBrowser", url, null);
    }
}
