/*
 * Stand-in for the inventory server (outside code that cannot be had here). It holds products
 * {id, sku, epc, name, status, lastUpdate}, loaded from a JSON array (products.json beside this
 * folder's sources), and answers the JSON that the app's WebServiceClient posts,
 * {"api_version", "api_name", "data"}, on http://127.0.0.1:PORT/eas/api/MainApi:
 * UpdateDate, CreateStocktaking, UpdateProductEPC and SoldProductEPC; any other api_name gets an
 * error object. It prints each call it takes and what changed.
 *
 * Alone: main(port, products.json); the README gives the command.
 */
package inventoryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InventoryServer {
    private static final String PATH = "/eas/api/MainApi";

    private final Map<Long, JSONObject> products = new LinkedHashMap<>();
    private final List<JSONObject> stocktakings = new ArrayList<>();
    private HttpServer server;

    public InventoryServer(JSONArray products) throws JSONException {
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            this.products.put(product.getLong("id"), product);
        }
    }

    public static JSONArray load(String path) throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Starts on that port of 127.0.0.1 (0: a free one) and returns the url to post to. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject product(long id) {
        return products.get(id);
    }

    /** Each stocktaking taken: {"counted": [ids], "unknown": [EPCs sent without an id]}. */
    public synchronized List<JSONObject> stocktakings() {
        return new ArrayList<>(stocktakings);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            reply = answer(request.getString("api_name"), request.optJSONObject("data")).toString();
        } catch (JSONException e) {
            reply = error(e.getMessage()).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized JSONObject answer(String apiName, JSONObject data) throws JSONException {
        System.out.println("InventoryServer: " + apiName + " " + data);
        switch (apiName) {
            case "UpdateDate":
                return updateDate(data.getString("lastUpdate"));
            case "CreateStocktaking":
                return createStocktaking(data.getJSONArray("list"));
            case "UpdateProductEPC":
                return stamp(data.getJSONArray("list"), "VAILD", true);
            case "SoldProductEPC":
                return stamp(data.getJSONArray("list"), "SOLD", false);
            default:
                return error("unknown api_name " + apiName);
        }
    }

    /** The products changed after lastUpdate, and the newest lastUpdate held. */
    private JSONObject updateDate(String lastUpdate) throws JSONException {
        String newest = lastUpdate;
        JSONArray list = new JSONArray();
        for (JSONObject product : products.values()) {
            String changed = product.optString("lastUpdate");
            if (changed.compareTo(lastUpdate) > 0) {
                list.put(new JSONObject(product.toString()));
            }
            if (changed.compareTo(newest) > 0) {
                newest = changed;
            }
        }
        System.out.println("InventoryServer: sent " + list.length() + " products, lastUpdate " + newest);
        return reply(new JSONObject().put("lastUpdate", newest).put("size", list.length()).put("list", list));
    }

    private JSONObject createStocktaking(JSONArray list) throws JSONException {
        JSONArray counted = new JSONArray();
        JSONArray unknown = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (item.has("id")) {
                counted.put(item.getLong("id"));
            } else {
                unknown.put(item.optString("epc"));
            }
        }
        JSONObject stocktaking = new JSONObject().put("counted", counted).put("unknown", unknown);
        stocktakings.add(stocktaking);
        System.out.println("InventoryServer: stocktaking " + stocktaking);
        return reply(stocktaking);
    }

    /** Sets each listed product's status (and epc, when asked) and stamps its lastUpdate. */
    private JSONObject stamp(JSONArray list, String status, boolean takeEpc) throws JSONException {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONArray changed = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            JSONObject product = item.has("id") ? products.get(item.getLong("id")) : null;
            if (product == null) {
                continue;
            }
            if (takeEpc) {
                product.put("epc", item.getString("epc"));
            }
            product.put("status", status).put("lastUpdate", now);
            changed.put(product.getLong("id"));
        }
        System.out.println("InventoryServer: " + status + " " + changed);
        return reply(new JSONObject().put(status, changed));
    }

    private static JSONObject reply(JSONObject data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String data = args.length > 1 ? args[1] : "stubs/server/products.json";
        System.out.println("InventoryServer: " + new InventoryServer(load(data)).start(port));
    }
}
