/*
 * Stand-in for the VIP (licence) check server whose address the computer gives the phone in
 * command 320. It cannot be had, and it holds no VIP accounts: every check it is sent is refused.
 * Plain HTTP on 127.0.0.1, any path. It reads the request body (the parameters JSON, sent as a form
 * body or as JSON) and answers {"status":1,"message":"account <uid> is not VIP"}, naming the "uid"
 * it was sent ("unknown" when the body has none or is no JSON). Bodies received can be read by tests.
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
import java.util.List;

public final class VipServerStub implements AutoCloseable {
    private final HttpServer server;
    /** request bodies, in arrival order */
    public final List<String> bodies = new ArrayList<>();

    public VipServerStub() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::check);
        server.start();
    }

    /** The check address to give the phone, e.g. http://127.0.0.1:40123/vip/check */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/vip/check";
    }

    private void check(HttpExchange ex) throws java.io.IOException {
        String body = read(ex.getRequestBody());
        synchronized (this) {
            bodies.add(body);
        }
        String uid;
        try {
            uid = new JSONObject(body).optString("uid", "unknown");
        } catch (Exception e) {
            uid = "unknown";
        }
        byte[] data = ("{\"status\":1,\"message\":" + JSONObject.quote("account " + uid + " is not VIP") + "}")
                .getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    public synchronized List<String> bodies() {
        return new ArrayList<>(bodies);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
