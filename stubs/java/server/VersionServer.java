// Stand-in for the maker's version server: a small HTTP server on 127.0.0.1 (free port) that
// answers the "version.res.getResUpdate" RPC ResourceManager.checkUpdate posts, from a table of
// releases set by the caller, and serves the zips those releases name.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VersionServer {

    /** One row of the table: the newest resource version of an app and its zips. */
    private static class Release {
        int resVersion;
        boolean waiting;
        List<String> zips;
    }

    private static class Zip {
        String type;
        byte[] bytes;
    }

    private final HttpServer http;
    private final Map<String, Release> releases = new ConcurrentHashMap<>();
    private final Map<String, Zip> files = new ConcurrentHashMap<>();

    public VersionServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/rpc", this::rpc);
        http.createContext("/files/", this::file);
        http.start();
    }

    /** The RPC address, for ResourceManager.serverUrl. */
    public String rpcUrl() {
        return base() + "/rpc";
    }

    /** Stores a zip of the given type ("android", …) under name; returns its download URL. */
    public String putZip(String name, String type, byte[] bytes) {
        Zip zip = new Zip();
        zip.type = type;
        zip.bytes = bytes;
        files.put(name, zip);
        return base() + "/files/" + name;
    }

    /** Sets the app's newest resource version, whether clients must wait, and its zips by name. */
    public void setRelease(String appId, int resVersion, boolean waiting, String... zipNames) {
        Release release = new Release();
        release.resVersion = resVersion;
        release.waiting = waiting;
        release.zips = List.of(zipNames);
        releases.put(appId, release);
    }

    public void stop() {
        http.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void rpc(HttpExchange ex) throws IOException {
        try {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = req.optJSONObject("data");
            if (!"version.res.getResUpdate".equals(req.optString("cmd")) || data == null || !data.has("appId")) {
                send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject reply = new JSONObject().put("id", req.optInt("id")).put("encode", 0);
            Release release = releases.get(data.getString("appId"));
            if (release == null) {
                // An app the server does not know gets a reply without data.
                reply.put("msg", "unknown app");
            } else {
                JSONArray types = data.optJSONArray("types");
                JSONArray zips = new JSONArray();
                for (String name : release.zips) {
                    Zip zip = files.get(name);
                    if (zip == null || !hasType(types, zip.type)) continue;
                    zips.put(new JSONObject().put("url", base() + "/files/" + name).put("hash", md5(zip.bytes))
                            .put("size", zip.bytes.length).put("type", zip.type));
                }
                reply.put("data", new JSONObject().put("resVersion", release.resVersion)
                        .put("waiting", release.waiting).put("zips", zips));
            }
            send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void file(HttpExchange ex) throws IOException {
        Zip zip = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        if (zip == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/zip", zip.bytes);
        }
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean hasType(JSONArray types, String type) {
        if (types == null) return true;
        for (int i = 0; i < types.length(); i++) {
            if (type.equals(types.optString(i))) return true;
        }
        return false;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
