/*
 * Stand-in for the game server, a small replacement on loopback (the JDK's HTTP server). It gives
 * open ids for the UC stand-in's sessions, creates orders, takes the payment notifications, pages
 * the history of paid orders, closes accounts, records the push library's reports, and serves the
 * privacy policy and user agreement pages. The start command, the examples and the tests start it
 * at the address of the app's settings.
 */
package server;

import cn.uc.gamesdk.UCGameSdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GameServer {
    private static GameServer instance;
    /** The pages that showPrivacyPolicy and showUserAgreement open. */
    private static final Map<String, String> PAGES = Map.of(
            "/protocol/privacy", page("隐私政策", "我们只为游戏服务收集必要的账号与订单信息。"),
            "/protocol/agreement", page("用户协议", "使用本游戏即表示您同意遵守本协议。"));

    private final String baseUrl;
    private final Map<String, String> openIds = new HashMap<>();      // account -> open id
    private final Map<String, String> accessKeys = new HashMap<>();   // open id -> access key
    private final Set<String> closed = new HashSet<>();               // closed open ids
    private final Map<String, JSONObject> orders = new HashMap<>();   // bs trade no -> order
    private final Map<String, List<JSONObject>> paid = new HashMap<>(); // open id -> paid orders
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> unbooked = new ArrayList<>();
    private boolean bookingPaused;
    private int sequence;

    private GameServer(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Starts the server once per process at baseUrl (http://127.0.0.1:port). */
    public static synchronized GameServer start(String baseUrl) throws IOException {
        if (instance != null) return instance;
        GameServer server = new GameServer(baseUrl);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort()), 0);
        http.createContext("/", server::handle);
        http.start();
        instance = server;
        return server;
    }

    /**
     * Only a test's own call sets this: while paused, payment notifications are taken but their
     * orders reach the history only once booking resumes.
     */
    public synchronized void pauseBooking(boolean paused) {
        bookingPaused = paused;
        if (!paused) {
            for (JSONObject order : unbooked) {
                paid.computeIfAbsent(order.optString("uid"), k -> new ArrayList<>()).add(order);
            }
            unbooked.clear();
        }
    }

    public String url() {
        return baseUrl;
    }

    /** The push library's reports received so far. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String page = PAGES.get(exchange.getRequestURI().getPath());
        if (page != null) {
            send(exchange, "text/html; charset=utf-8", page);
            return;
        }
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(exchange.getRequestURI().getPath(), body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (JSONException e) {
            reply = error(400, "bad request: " + e.getMessage());
        }
        send(exchange, "application/json; charset=utf-8", reply.toString());
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject req) throws JSONException {
        switch (path) {
            case "/api/user/open_id": {
                String account = UCGameSdk.accountOfSession(req.optString("sid", null));
                if (account == null) return error(500109, "会话无效，请重新登录");
                String openId = openIds.get(account);
                if (openId == null) {
                    openId = String.valueOf(10001 + openIds.size());
                    openIds.put(account, openId);
                }
                if (closed.contains(openId)) return error(500101, "账号已注销");
                String key = UUID.randomUUID().toString();
                accessKeys.put(openId, key);
                return ok(new JSONObject().put("open_id", openId).put("uname", account)
                        .put("channel_uid", account).put("access_key", key));
            }
            case "/api/order/create": {
                String uid = req.optString("uid");
                if (!accessKeys.containsKey(uid)) return error(500100, "用户未登录");
                String bsTradeNo = "BS" + (++sequence);
                JSONObject order = new JSONObject().put("uid", uid).put("order_no", bsTradeNo)
                        .put("product_id", req.optString("uo_product_id", req.optString("subject")))
                        .put("total_fee", req.getInt("total_fee"));
                orders.put(bsTradeNo, order);
                return ok(new JSONObject().put("bs_trade_no", bsTradeNo)
                        .put("cp_out_trade_no", req.optString("cp_out_trade_no", "CP" + sequence))
                        .put("notify_url", baseUrl + "/notify/uc"));
            }
            case "/notify/uc": {
                JSONObject order = orders.get(req.optString("cp_order_id"));
                if (order == null) return error(1, "unknown order");
                String due = String.format(Locale.US, "%.2f", order.getInt("total_fee") / 100.0);
                if (!due.equals(req.optString("order_amount"))) return error(2, "amount " + req.optString("order_amount") + " is not " + due);
                if (!order.optBoolean("paid")) {
                    order.put("paid", true);
                    if (bookingPaused) {
                        unbooked.add(order);
                    } else {
                        paid.computeIfAbsent(order.getString("uid"), k -> new ArrayList<>()).add(order);
                    }
                }
                return ok(new JSONObject());
            }
            case "/api/order/history": {
                String uid = req.optString("uid");
                if (!authorised(req)) return error(500100, "登录已失效");
                List<JSONObject> all = paid.getOrDefault(uid, new ArrayList<>());
                String token = req.optString("token", "START");
                int from = "START".equals(token) ? 0 : Integer.parseInt(token);
                int to = Math.min(all.size(), from + req.getInt("page_size"));
                JSONArray page = new JSONArray();
                for (JSONObject order : all.subList(from, to)) {
                    page.put(new JSONObject().put("product_id", order.getString("product_id")).put("order_no", order.getString("order_no")));
                }
                return ok(new JSONObject().put("orders", page).put("has_more", to < all.size()).put("next_token", String.valueOf(to)));
            }
            case "/api/user/close": {
                String uid = req.optString("uid");
                if (!authorised(req)) return error(500100, "登录已失效");
                // an account with an order still unpaid is not closed
                boolean enabled = true;
                for (JSONObject order : orders.values()) {
                    enabled &= !(uid.equals(order.getString("uid")) && !order.optBoolean("paid"));
                }
                if (enabled) {
                    closed.add(uid);
                    accessKeys.remove(uid);
                }
                return ok(new JSONObject().put("enabled", String.valueOf(enabled)));
            }
            case "/report":
                reports.add(req);
                return ok(new JSONObject());
            default:
                return error(404, "no such path: " + path);
        }
    }

    private boolean authorised(JSONObject req) {
        String key = accessKeys.get(req.optString("uid"));
        return key != null && key.equals(req.optString("access_key"));
    }

    private static String page(String title, String line) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + line + "</p></body></html>";
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
