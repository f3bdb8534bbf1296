// Stand-in for the SDK's backend servers: the app table from backend.json and the user accounts, kept in memory.
package dart;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {

    private static Backend instance;

    private final JSONObject root;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> byChannelAccount = new HashMap<>();

    private Backend(JSONObject root) {
        this.root = root;
    }

    public static synchronized Backend get() {
        if (instance == null) {
            try (InputStream in = Backend.class.getResourceAsStream("/backend.json")) {
                if (in == null) throw new IllegalStateException("backend.json is not on the class path");
                instance = new Backend(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("backend.json cannot be read", e);
            }
        }
        return instance;
    }

    /** The whole data file (apps, storePrices). */
    public JSONObject data() {
        return root;
    }

    /** The app with this id, or null. */
    public JSONObject app(String appId) {
        JSONObject apps = root.optJSONObject("apps");
        return apps == null || appId == null ? null : apps.optJSONObject(appId);
    }

    /** Whether the app with this id sells this product id. */
    public boolean sells(String appId, String productId) {
        JSONObject app = app(appId);
        JSONArray products = app == null ? null : app.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && productId.equals(product.optString("productId"))) {
                return true;
            }
        }
        return false;
    }

    public synchronized User user(String uid) {
        return users.get(uid);
    }

    /** The user who owns this channel account, made on its first login. */
    public synchronized User findOrCreate(String channel, String channelUid) {
        String key = channel + "/" + channelUid;
        User user = byChannelAccount.get(key);
        if (user == null) {
            user = new User(String.valueOf(100001 + users.size()));
            users.put(user.uid, user);
            byChannelAccount.put(key, user);
            user.channels.put(channel, channelUid);
        }
        return user;
    }

    /** Binds a channel account to the user; false when it is another user's or the user has another account of that channel. */
    public synchronized boolean bind(User user, String channel, String channelUid) {
        User owner = byChannelAccount.get(channel + "/" + channelUid);
        String bound = user.channels.get(channel);
        if ((owner != null && owner != user) || (bound != null && !bound.equals(channelUid))) {
            return false;
        }
        byChannelAccount.put(channel + "/" + channelUid, user);
        user.channels.put(channel, channelUid);
        return true;
    }

    public static final class User {
        public final String uid;
        public final String token = UUID.randomUUID().toString();
        public final String uuid = UUID.randomUUID().toString();
        public final String uuidToken = UUID.randomUUID().toString();
        public final String phone = "";
        public final String areaCode = "";
        /** channel → channel account id */
        final Map<String, String> channels = new HashMap<>();

        User(String uid) {
            this.uid = uid;
        }

        public Map<String, String> channels() {
            return new HashMap<>(channels);
        }
    }
}
