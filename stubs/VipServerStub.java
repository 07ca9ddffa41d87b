/*
 * Stand-in for the VIP (licence) check server whose address the computer gives the phone in
 * command 320. It cannot be had, and it holds no VIP accounts: every check it is sent is refused.
 * Plain HTTP on 127.0.0.1, any path. It reads the request body (the parameters JSON, sent as a form
 * body or as JSON) and answers {"status":1,"message":"account <uid> is not VIP"}, naming the "uid"
 * it was sent ("no uid given" when the body has none or is no JSON). Bodies received can be read by tests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class VipServerStub implements AutoCloseable {
    private final HttpServer server;
    /** request bodies, in arrival order */
    private final List<String> bodies = new ArrayList<>();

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
        String body = PayServerStub.refuseVip(ex);
        synchronized (this) {
            bodies.add(body);
        }
    }

    public synchronized List<String> bodies() {
        return new ArrayList<>(bodies);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
