// Stand-in for the backend's pay service as the SDK's Flutter module reaches it (every pay_* method): the app's products from backend.json, the orders and the pay statistics kept in memory.
package dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayBackend {

    /** orderId → {"orderId","uid","productId","payChannel","ext","state"}, state "open", "cancelled" or "paid". */
    private static final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private static final List<JSONObject> statistics = new ArrayList<>();

    /** The program the pay calls came on: currentUser() and appId() are its session. */
    protected final MirotroSdkProgram program;

    PayBackend(MirotroSdkProgram program) {
        this.program = program;
    }

    /** The orders made so far, oldest first. */
    public static synchronized List<JSONObject> orders() {
        return new ArrayList<>(orders.values());
    }

    /** The pay statistics events received ({"eventName","properties"}), oldest first. */
    public static synchronized List<JSONObject> statistics() {
        return new ArrayList<>(statistics);
    }

    /** Forgets every order and event. */
    public static synchronized void clear() {
        orders.clear();
        statistics.clear();
    }

    void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String arg = call.arguments == null ? "" : call.arguments.toString();
        String reply;
        synchronized (PayBackend.class) {
            try {
                JSONObject in = arg.isEmpty() ? new JSONObject() : new JSONObject(arg);
                reply = switch (call.method) {
                    case "pay_nativeCallFlutterMethodGetProductList" -> productList();
                    case "pay_nativeCallFlutterMethodOrderCreate" -> create(in);
                    case "pay_nativeCallFlutterMethodOrderCheck" -> check(in.optString("payChannel"));
                    case "pay_nativeCallFlutterMethodOrderCancel" -> close(in, "cancelled");
                    case "pay_nativeCallFlutterMethodOrderVerify" -> close(in, "paid");
                    case "pay_nativeCallFlutterMethodStatisticsPay" -> {
                        statistics.add(in);
                        yield "";
                    }
                    default -> null;
                };
            } catch (JSONException e) {
                reply = reply(1002, "bad request", null);
            }
        }
        if (reply == null) {
            result.notImplemented();
        } else {
            result.success(reply);
        }
    }

    /** The app's products as stored, each with the app id; an app without products has no pay. */
    private String productList() throws JSONException {
        JSONObject app = Backend.get().app(program.appId());
        Object products = app == null ? null : app.opt("products");
        if (products == null) {
            return reply(1010, "pay is not open for app " + program.appId(), null);
        }
        Object list = products;
        if (products instanceof JSONArray stored) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < stored.length(); i++) {
                Object item = stored.get(i);
                copy.put(item instanceof JSONObject jo ? new JSONObject(jo.toString()).put("appId", program.appId()) : item);
            }
            list = copy;
        }
        return reply(0, "success", json("total", list instanceof JSONArray a ? a.length() : 0, "list", list));
    }

    /** {mirotroProductId, channel, ext}: a known product and no open order of this user on the channel. */
    private String create(JSONObject in) {
        Backend.User user = program.currentUser();
        String productId = in.optString("mirotroProductId");
        String channel = in.optString("channel");
        if (user == null) {
            return reply(1001, "not logged in", null);
        } else if (!Backend.get().sells(program.appId(), productId)) {
            return reply(1012, "unknown product " + productId, null);
        } else if (openOrders(user, channel).length() > 0) {
            return reply(1014, "an order of this user is still open", null);
        }
        String orderId = String.valueOf(4593 + orders.size());
        orders.put(orderId, json("orderId", orderId, "uid", user.uid, "productId", productId,
                "payChannel", channel, "ext", in.optString("ext"), "state", "open"));
        return reply(0, "success", json("orderId", orderId, "productId", productId, "payChannel", channel));
    }

    private String check(String channel) {
        Backend.User user = program.currentUser();
        if (user == null) {
            return reply(1001, "not logged in", null);
        }
        JSONArray list = openOrders(user, channel);
        return reply(0, "success", json("total", list.length(), "list", list));
    }

    /** {orderId, …}: the user's open order becomes cancelled or, for a verify whose payLoad names it on its channel, paid. */
    private String close(JSONObject in, String state) throws JSONException {
        Backend.User user = program.currentUser();
        JSONObject order = orders.get(in.optString("orderId"));
        if (user == null || order == null || !order.getString("uid").equals(user.uid) || !order.getString("state").equals("open")) {
            return reply(1015, "no such open order", null);
        }
        if (state.equals("paid") && (!order.getString("payChannel").equals(in.optString("payChannel"))
                || !order.getString("orderId").equals(new JSONObject(in.optString("payLoad", "{}")).optString("mirotroOrderId")))) {
            return reply(1016, "payment not verified", null);
        }
        order.put("state", state);
        return reply(0, "success", json("orderId", order.getString("orderId")));
    }

    private static JSONArray openOrders(Backend.User user, String channel) {
        JSONArray list = new JSONArray();
        for (JSONObject order : orders.values()) {
            if (order.optString("uid").equals(user.uid) && order.optString("payChannel").equals(channel)
                    && order.optString("state").equals("open")) {
                list.put(json("orderId", order.optString("orderId"), "productId", order.optString("productId"), "payChannel", channel));
            }
        }
        return list;
    }

    private static String reply(int code, String msg, Object data) {
        return DartProgram.json("code", code, "msg", msg, "data", data).toString();
    }

    private static JSONObject json(Object... keysAndValues) {
        return DartProgram.json(keysAndValues);
    }
}
