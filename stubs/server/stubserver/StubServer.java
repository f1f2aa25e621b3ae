/*
 * Stand-in, for the tests and the example, for the servers the SDK talks to and that can't be had
 * here: the passport (account server), the game's payment server and the RUM collector. One JDK
 * HTTP server on 127.0.0.1, on the port its caller gives (0: a free one). Every request must carry
 * the Authorization signature made with the game key; answers are computed from the requests,
 * with orders kept in memory and products read from a data file (stubs/products.json). An order
 * is paid only when its caller says so with markPaid, standing in for the billing side's notice.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    public static final String PASSPORT = "/passport";
    public static final String PAYMENT = "/pay/";
    public static final String RUM = "/rum";

    /** Each request handled, as its path, and its method for the passport. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** The reported age of each session key. */
    public final Map<String, Integer> ages = new ConcurrentHashMap<>();
    /** The addresses accredit emails were sent to. */
    public final List<String> outbox = new CopyOnWriteArrayList<>();
    /** Each event posted to the RUM collector, with its channel. */
    public final List<JSONObject> rumEvents = new CopyOnWriteArrayList<>();
    /** Orders by provider order id. */
    public final Map<Integer, JSONObject> orders = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final String gameId;
    private final String gameKey;
    private final JSONObject catalog;
    private final AtomicInteger lastOrderId = new AtomicInteger(1000);

    public StubServer(int port, String gameId, String gameKey, String productsFile) throws IOException, JSONException {
        this.gameId = gameId;
        this.gameKey = gameKey;
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(productsFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    public void markPaid(int providerOrderId) throws JSONException {
        orders.get(providerOrderId).put("paid", true);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> params = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            calls.add(path.equals(PASSPORT) ? path + " " + params.get("method") : path);
            if (!sign(params).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer = fail(401, "bad signature", new JSONObject());
            } else if (path.equals(PASSPORT)) {
                answer = passport(params);
            } else if (path.equals(RUM)) {
                rumEvents.add(new JSONObject().put("channel", params.get("channel")).put("event", new JSONObject(params.get("event"))));
                answer = ok(new JSONObject());
            } else {
                answer = payment(path.startsWith(PAYMENT) ? path.substring(PAYMENT.length()) : path, params);
            }
        } catch (Exception e) {
            answer = new JSONObject(Map.of("status", 0, "error", 400, "reason", String.valueOf(e), "data", Map.of("msg", String.valueOf(e))));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The signature rule the SDK signs with: HMAC-SHA256 of k=v&k=v sorted by key, hex. */
    private String sign(Map<String, String> params) throws Exception {
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            plain.append(plain.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(gameKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", 1).put("data", data);
    }

    /** The passport's callers read error and data.msg (msg is the summary), the payment server's read reason. */
    private static JSONObject fail(int code, String reason, JSONObject data) throws JSONException {
        return new JSONObject().put("status", 0).put("error", code).put("msg", "request rejected").put("reason", reason)
                .put("data", data.put("msg", reason));
    }

    private JSONObject passport(Map<String, String> params) throws JSONException {
        String session = params.get("session_key");
        if (!gameId.equals(params.get("game_id"))) {
            return fail(1002, "unknown game_id", new JSONObject());
        }
        if (session == null || session.isEmpty()) {
            return fail(1003, "no session", new JSONObject());
        }
        String method = String.valueOf(params.get("method"));
        if (method.equals("reporting_age")) {
            int age;
            try {
                age = Integer.parseInt(String.valueOf(params.get("age")));
            } catch (NumberFormatException e) {
                return fail(1004, "age is not a whole number", new JSONObject());
            }
            if (age < 0 || age > 150) {
                return fail(1004, "age out of range", new JSONObject());
            }
            ages.put(session, age);
            return ok(new JSONObject().put("age", age));
        }
        if (method.equals("send_accredit_email")) {
            String email = String.valueOf(params.get("email"));
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return fail(1005, "invalid email", new JSONObject());
            }
            outbox.add(email);
            return ok(new JSONObject().put("email", email));
        }
        return fail(1006, "unknown method " + method, new JSONObject());
    }

    private JSONObject product(String productId) throws JSONException {
        JSONArray products = catalog.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("product_id").equals(productId)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject payment(String endpoint, Map<String, String> params) throws JSONException {
        // Each endpoint but ensured_order names the payment app.
        if (isEmpty(params.get("appid")) && !endpoint.equals("cg_platform/ensured_order/")) {
            return fail(3000, "no appid", new JSONObject());
        }
        switch (endpoint) {
            case "cg_platform/product_list/":
                return productList(params);
            case "callback/xsolla/provider_order/":
                return createOrder(params);
            case "cg_platform/ensured_order/":
                return ensureOrder(params);
            case "cg_platform/unfinished_order/":
                return unfinishedOrders(params.get("uid"));
            case "callback/xsolla/":
                return xsollaCallback(params);
            default:
                return fail(404, "no endpoint " + endpoint, new JSONObject());
        }
    }

    private JSONObject productList(Map<String, String> params) throws JSONException {
        JSONArray ids = new JSONArray(params.get("product_ids"));
        JSONObject products = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject product = product(ids.getString(i));
            if (product == null) {
                continue;
            }
            JSONObject prices = product.getJSONObject("prices");
            for (Iterator<String> currencies = prices.keys(); currencies.hasNext(); ) {
                String currency = currencies.next();
                JSONArray price = prices.getJSONArray(currency);
                if (!products.has(currency)) {
                    products.put(currency, new JSONArray());
                }
                products.getJSONArray(currency).put(new JSONObject().put("product_id", product.getString("product_id"))
                        .put("type", product.getString("type")).put("price", price.getString(0))
                        .put("currency_label", price.getString(1)).put("price_currency_code", currency));
            }
        }
        if (products.length() == 0) {
            return fail(3001, "no known product in product_ids", new JSONObject());
        }
        String country = String.valueOf(params.get("country"));
        return ok(new JSONObject().put("currency_list", catalog.getJSONArray("currency_list")).put("products", products)
                .put(country, catalog.getJSONObject("default_currency").optString(country, "USD")));
    }

    private JSONObject createOrder(Map<String, String> params) throws JSONException {
        JSONObject product = product(params.get("product_id"));
        JSONArray price = product == null ? null : product.getJSONObject("prices").optJSONArray(String.valueOf(params.get("currency")));
        if (isEmpty(params.get("uid")) || isEmpty(params.get("cg_request_id"))) {
            return fail(3002, "uid and cg_request_id are required", new JSONObject());
        }
        if (price == null) {
            return fail(3003, "no price for this product and currency", new JSONObject());
        }
        if (!price.getString(0).equals(params.get("amount"))) {
            return fail(3004, "amount is not the product's price", new JSONObject());
        }
        int id = lastOrderId.incrementAndGet();
        String token = UUID.randomUUID().toString();
        JSONObject order = new JSONObject(params).put("provider_order_id", id).put("payment_token", token)
                .put("paid", false).put("confirmed", false);
        orders.put(id, order);
        return ok(new JSONObject().put("provider_order_id", id).put("cg_request_id", params.get("cg_request_id"))
                .put("xsolla_data", new JSONObject().put("payment_token", token)));
    }

    /** A paid order is confirmed once: the answer carries the purchase's uuid. */
    private JSONObject confirm(JSONObject order) throws JSONException {
        order.put("confirmed", true);
        return ok(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("is_test", true)
                .put("provider_order_id", order.getInt("provider_order_id"))
                .put("product_id", order.getString("product_id")).put("through_cargo", order.optString("through_cargo")));
    }

    private String whyNotConfirmable(JSONObject order) {
        return order == null ? "unknown order" : !order.optBoolean("paid") ? "order not paid"
                : order.optBoolean("confirmed") ? "order already confirmed" : null;
    }

    private JSONObject ensureOrder(Map<String, String> params) throws JSONException {
        JSONObject order = orders.get(Integer.parseInt(params.get("provider_order_id")));
        String reason = whyNotConfirmable(order);
        if (reason == null && params.containsKey("cg_request_id") && !params.get("cg_request_id").equals(order.getString("cg_request_id"))) {
            reason = "cg_request_id does not match the order";
        }
        return reason == null ? confirm(order) : fail(3005, reason, new JSONObject());
    }

    private JSONObject unfinishedOrders(String uid) throws JSONException {
        JSONArray unfinished = new JSONArray();
        for (JSONObject order : orders.values()) {
            if (order.getString("uid").equals(uid) && whyNotConfirmable(order) == null) {
                unfinished.put(new JSONObject().put("cg_request_id", order.getString("cg_request_id"))
                        .put("through_cargo", order.optString("through_cargo")).put("product_id", order.getString("product_id"))
                        .put("provider_order_id", order.getInt("provider_order_id")).put("appid", order.getString("appid"))
                        .put("uid", uid));
            }
        }
        return ok(unfinished);
    }

    private JSONObject xsollaCallback(Map<String, String> params) throws JSONException {
        JSONObject order = orders.get(Integer.parseInt(params.get("provider_order_id")));
        String reason = whyNotConfirmable(order);
        if (reason == null && !order.getString("product_id").equals(params.get("product_id"))) {
            reason = "product_id does not match the order";
        }
        if (reason != null) {
            return fail(3006, reason, new JSONObject().put("product_id", String.valueOf(params.get("product_id")))
                    .put("through_cargo", order == null ? "" : order.optString("through_cargo")));
        }
        return confirm(order);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
