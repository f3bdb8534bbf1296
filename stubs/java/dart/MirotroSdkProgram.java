// Stand-in for the SDK's Flutter module (entrypoints runMirotroSDK / runMirotroSDKOS): the user center's login and bind views and their talk with the backend, on "com.mirotro.sdk.channel".
package dart;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotroSdkProgram extends DartProgram {

    public static final String CHANNEL = "com.mirotro.sdk.channel";
    public static final String ENGINE_ID = "com.mirotro.sdk.flutter.engine";

    private final Backend backend = Backend.get();
    private final PayBackend pay = new PayBackend(this);
    private final Set<String> channels = new LinkedHashSet<>();
    private String appId;
    private Backend.User user;
    private String view;

    MirotroSdkProgram(FlutterEngine engine) {
        super(engine, CHANNEL);
    }

    /** The program on the cached SDK engine, or null. */
    public static MirotroSdkProgram running() {
        return (MirotroSdkProgram) of(FlutterEngineCache.getInstance().get(ENGINE_ID));
    }

    /** The app a successful init named, or null. */
    public String appId() {
        return appId;
    }

    /** The logged-in user, or null. */
    public Backend.User currentUser() {
        return user;
    }

    /** "login" or "bind" while that view is up, else null. */
    public String currentView() {
        return view;
    }

    /** The login channels reported as initialised. */
    public Set<String> channels() {
        return new LinkedHashSet<>(channels);
    }

    @Override
    protected void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.startsWith("pay_")) {
            pay.onMethodCall(call, result);
            return;
        }
        String arg = call.arguments == null ? "" : call.arguments.toString();
        switch (call.method) {
            case "user_nativeCallFlutterMethodInit" -> result.success(init(arg));
            case "user_nativeCallFlutterMethodPrepareLoginView" -> result.success(appId != null
                    ? json("code", 0, "message", "success").toString()
                    : json("code", 1, "message", "not initialized").toString());
            case "user_nativeCallFlutterMethodDoLoginView" -> {
                view = "login";
                result.success("");
            }
            case "user_nativeCallFlutterMethodGetUserInfo" -> result.success(user == null ? null
                    : json("uuid", user.uuid, "uuidToken", user.uuidToken, "uid", user.uid, "uidToken", user.token).toString());
            case "user_nativeCallFlutterMethodLogout" -> {
                user = null;
                result.success("");
                callJava("user_notificationNativeLogout", "", null);
            }
            case "user_nativeCallFlutterMethodShowBindView" -> {
                if (user == null) {
                    result.error("1", "not logged in", null);
                } else {
                    view = "bind";
                    result.success("");
                }
            }
            case "user_nativeCallFlutterMethodChannelInit" -> {
                channels.add(arg);
                result.success("");
            }
            case "user_nativeCallFlutterMethodChannelLoginResult" -> channelResult(arg, false, result);
            case "user_nativeCallFlutterMethodBindLoginResult" -> channelResult(arg, true, result);
            default -> result.notImplemented();
        }
    }

    private String init(String config) {
        String id;
        try {
            id = new JSONObject(config).getString("mirotroAppId");
        } catch (JSONException e) {
            return json("code", 2, "msg", "bad config").toString();
        }
        JSONObject app = backend.app(id);
        if (app == null) {
            return json("code", 1001, "msg", "unknown app " + id).toString();
        }
        appId = id;
        JSONObject data = app.optJSONObject("data");
        return json("code", 0, "msg", "success", "data", data == null ? new JSONObject() : data).toString();
    }

    /** arg: {"channel", "content"} with content the channel's JSON; code 0 with data.uid and data.token is a valid login. */
    private void channelResult(String arg, boolean bind, MethodChannel.Result result) {
        String channel;
        String channelUid;
        try {
            JSONObject in = new JSONObject(arg);
            channel = in.getString("channel");
            JSONObject content = new JSONObject(in.getString("content"));
            JSONObject data = content.getInt("code") == 0 ? content.getJSONObject("data") : null;
            channelUid = data == null ? "" : data.getString("uid");
            if (channelUid.isEmpty() || data.optString("token").isEmpty()) {
                result.error("1", "channel login failed", null);
                return;
            }
        } catch (JSONException e) {
            result.error("2", "bad channel result", null);
            return;
        }
        if (!bind) {
            result.success("");
            login(backend.findOrCreate(channel, channelUid));
        } else if (user == null) {
            result.error("3", "not logged in", null);
        } else if (!backend.bind(user, channel, channelUid)) {
            result.error("4", "account already bound", null);
        } else {
            view = null;
            result.success("");
        }
    }

    private void login(Backend.User loggedIn) {
        user = loggedIn;
        view = null;
        callJava("user_notificationNativeLoginSuccess", json("code", 0, "data",
                json("token", user.token, "uid", user.uid, "phone", user.phone, "areaCode", user.areaCode)).toString(), null);
    }

    // ---- the user's taps ----

    /** Guest login: asks the game, then logs the guest named by the game's answer in. */
    public void guestLogin() {
        callJava("user_notificationNativeYoukeLogin", "", onSuccess(answer -> {
            if (answer != null && !answer.toString().isEmpty()) {
                login(backend.findOrCreate("GUEST", answer.toString()));
            }
        }));
    }

    public void channelLogin(String channel) {
        send("user_notificationNativeChannelLogin", json("channel", channel).toString());
    }

    public void bindLogin(String channel) {
        send("user_notificationNativeBindLogin", json("channel", channel).toString());
    }

    public void close() {
        view = null;
        send("user_notificationNativeClose", "");
    }

    /** Any other user_notificationNative* call. */
    public void send(String notificationName, String arg) {
        send(notificationName, arg, null);
    }

    /** Any user_notificationNative* call; onReply (may be null) gets the Java side's answer. */
    public void send(String notificationName, String arg, MethodChannel.Result onReply) {
        callJava(notificationName, arg, onReply);
    }
}
