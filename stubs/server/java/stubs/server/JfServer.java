package stubs.server;

import com.netease.mpay.oversea.server.AccountServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for UniSDK's JF billing server, on 127.0.0.1 (a run sets the main channel's JF_GAS_URL
 * to base()). It answers from what a run gave it: GET /queryProduct lists the products added, and
 * POST /queryOrder answers code 200 for an order it was told was paid, with the same product, else
 * code 404. Answers are JSON with HTTP 200, the result in "code".
 */
public class JfServer {
    private final HttpServer server;
    private final List<JSONObject> products = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, String> paidOrders = new ConcurrentHashMap<>();
    /** Each request as "/path params". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public JfServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A product of the game, sold on the pay channel under its own id there. */
    public void addProduct(String pid, String name, String payChannel, String sdkPid) throws JSONException {
        products.add(new JSONObject().put("pid", pid).put("name", name).put("pay_channel", payChannel)
                .put("sdk_pid", sdkPid));
    }

    /** The pay channel told the server this order of this product was paid. */
    public void orderPaid(String orderId, String pid) {
        paidOrders.put(orderId, pid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(AccountServer.readAll(exchange.getRequestBody()), "UTF-8");
        requests.add(path + " " + body);
        JSONObject answer = new JSONObject();
        try {
            if (path.equals("/queryProduct")) {
                answer.put("code", 200).put("product_list", new JSONArray(products));
            } else if (path.equals("/queryOrder")) {
                Map<String, String> p = AccountServer.parse(body);
                boolean paid = p.get("pid") != null && p.get("pid").equals(paidOrders.get(p.get("orderid")));
                answer.put("code", paid ? 200 : 404);
            } else {
                answer.put("code", 404);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
