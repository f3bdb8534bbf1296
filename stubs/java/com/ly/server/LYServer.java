// Stand-in for the LY super-SDK's server: an HTTP server on 127.0.0.1 (free port) with its order table; /pay/getOrderID
// makes an unpaid order signed for the channel, /pay/queryOrder answers its state. Only markPaid / payNextOrder pay one.
package com.ly.server;

import com.soldetix.supersdk.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class LYServer {
    private static final int UNPAID = 1;
    private static final int PAID = 2;

    private static class Order {
        String userID;
        volatile int state;
    }

    private final HttpServer http;
    private final String appKey;
    private final Map<Long, Order> orders = new ConcurrentHashMap<>();
    private final AtomicLong lastOrderID = new AtomicLong(1000);
    private volatile boolean payNext;

    /** appKey: the app's LY_APPKEY, which signs orders and queries. */
    public LYServer(String appKey) throws IOException {
        this.appKey = appKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/pay/getOrderID", exchange -> answer(exchange, createOrder(form(exchange))));
        http.createContext("/pay/queryOrder", exchange -> answer(exchange, queryOrder(form(exchange))));
        http.start();
    }

    /** The address for LYProxy.setLYServerUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A test's own call: the order is paid. False for an unknown order. */
    public boolean markPaid(long orderID) {
        Order order = orders.get(orderID);
        if (order != null) {
            order.state = PAID;
        }
        return order != null;
    }

    /** A test's own call: the next order made is paid. */
    public void payNextOrder() {
        payNext = true;
    }

    private String createOrder(Map<String, String> p) {
        if (missing(p, "userID", "channelID", "productID", "money")) {
            return reply(0, "message", "missing parameters");
        }
        long orderID = lastOrderID.incrementAndGet();
        Order order = new Order();
        order.userID = p.get("userID");
        order.state = payNext ? PAID : UNPAID;
        payNext = false;
        orders.put(orderID, order);

        Map<String, String> ext = new HashMap<>();
        ext.put("cpOrderId", String.valueOf(orderID));
        ext.put("amount", p.get("money"));
        ext.put("notifyUrl", p.getOrDefault("notifyUrl", ""));
        ext.put("callbackInfo", p.getOrDefault("extension", ""));
        ext.put("accountId", p.getOrDefault("accountId", ""));
        ext.put("signType", "MD5");
        String sign = Utils.generateSign(ext, appKey);
        ext.put("sign", sign);
        return reply(1, "data", new JSONObject(ext).toString());
    }

    private String queryOrder(Map<String, String> p) {
        if (missing(p, "channelID", "orderID", "userID")) {
            return reply(0, "message", "missing parameters");
        }
        if (p.containsKey("sign")) {
            Map<String, String> signed = new HashMap<>(p);
            String sign = signed.remove("sign");
            if (!Utils.generateSign(signed, appKey).equals(sign)) {
                return reply(0, "message", "bad sign");
            }
        }
        Order order;
        try {
            order = orders.get(Long.parseLong(p.get("orderID")));
        } catch (NumberFormatException e) {
            order = null;
        }
        if (order == null || !order.userID.equals(p.get("userID"))) {
            return reply(0, "message", "no such order");
        }
        return reply(1, "data", "{\"orderState\":" + order.state + "}");
    }

    private static boolean missing(Map<String, String> p, String... keys) {
        for (String key : keys) {
            if (p.get(key) == null || p.get(key).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String reply(int state, String key, String value) {
        try {
            return new JSONObject().put("state", state).put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
