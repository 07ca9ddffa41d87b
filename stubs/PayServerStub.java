/*
 * Stand-in for the maker's pay (order) server, which cannot be had: the host the app names
 * `pay.service.example` / `global.payserver.example` / ... (test- and live), reached by setting the
 * system property `pay.server.base` (app.util.HttpUtil) to this server's base address.
 * Plain HTTP on 127.0.0.1; it answers from what it is sent:
 *   POST /api.VipCheck                     reachability probe (the app only looks for "status"); it holds
 *                                          no VIP accounts: {"status":1,"message":"account <uid> is not VIP"},
 *                                          naming the "uid" of the body, or "no uid given" when there is none
 *   POST /google.googleUnitl/payStatus     a step report (has "step"): logged, {"status":0,...}
 *                                          an order (ClientOrder JSON): stored under its Google order id;
 *                                          {"status":0} when new, 1002 (the app's duplicate code) when
 *                                          that id is already stored, 1 when it is no paid order
 *                                          (error_code != 0 or no purchase token / Google order id).
 * Every reply carries "message". Bodies and stored orders can be read by tests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PayServerStub implements AutoCloseable {
    /** The status the app reads as "order already stored" (ClientOrder.CLIENT_ORDER_DUP_ORDER_ERROR). */
    public static final int STATUS_DUPLICATE = 1002;
    public static final int STATUS_REJECTED = 1;

    private final HttpServer server;
    /** step reports, in arrival order */
    public final List<JSONObject> steps = new ArrayList<>();
    /** orders accepted, by Google order id */
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();
    /** number of VipCheck probes */
    public int probes;

    public PayServerStub() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api.VipCheck", ex -> {
            synchronized (this) {
                probes++;
            }
            refuseVip(ex);
        });
        server.createContext("/google.googleUnitl/payStatus", this::payStatus);
        server.start();
    }

    /** e.g. http://127.0.0.1:40123, the value for pay.server.base */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void payStatus(HttpExchange ex) {
        try {
            JSONObject body = new JSONObject(read(ex.getRequestBody()));
            if (body.has("step")) {
                synchronized (this) {
                    steps.add(body);
                    notifyAll();
                }
                reply(ex, 0, "step " + body.optInt("step") + " recorded");
                return;
            }
            String googleOrderId = body.optString("google_order_id", "");
            if (body.optInt("error_code", -1) != 0 || googleOrderId.isEmpty()
                    || body.optString("google_purchase_token", "").isEmpty()) {
                reply(ex, STATUS_REJECTED, "not a paid order");
                return;
            }
            boolean duplicate;
            synchronized (this) {
                duplicate = orders.containsKey(googleOrderId);
                if (!duplicate) {
                    orders.put(googleOrderId, body);
                }
                notifyAll();
            }
            reply(ex, duplicate ? STATUS_DUPLICATE : 0, duplicate ? "duplicate order " + googleOrderId : "ok");
        } catch (Exception e) {
            try {
                reply(ex, STATUS_REJECTED, "bad request: " + e.getMessage());
            } catch (Exception ignored) {
            }
        }
    }

    /** Step numbers received so far. */
    public synchronized List<Integer> stepNumbers() {
        List<Integer> numbers = new ArrayList<>();
        for (JSONObject step : steps) {
            numbers.add(step.optInt("step"));
        }
        return numbers;
    }

    /** Waits (bounded) until a step with that number has arrived. */
    public synchronized boolean awaitStep(int step, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!stepNumbers().contains(step)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** The whole request body as text. */
    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Refuses a VIP check (VipServerStub's too), naming the body's "uid"; returns the body. */
    static String refuseVip(HttpExchange ex) throws java.io.IOException {
        String body = read(ex.getRequestBody());
        String uid;
        try {
            uid = new JSONObject(body).optString("uid", "");
        } catch (Exception e) {
            uid = "";
        }
        reply(ex, STATUS_REJECTED, uid.isEmpty() ? "no uid given" : "account " + uid + " is not VIP");
        return body;
    }

    /** Answers {"status":status,"message":message} as JSON. */
    static void reply(HttpExchange ex, int status, String message) throws java.io.IOException {
        byte[] data = ("{\"status\":" + status + ",\"message\":" + JSONObject.quote(message) + "}").getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
