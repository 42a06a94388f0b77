/*
 * Stand-in for the ad server, for the example and the tests; it is not the real ad server.
 * An in-process HTTP server on 127.0.0.1 that answers AdService's requests from the ads in ads.json,
 * and records, prints and hands back every request it gets.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StubAdServer {

    /** One request as the server got it. */
    public record Request(String path, String query, String userAgent) {
        @Override
        public String toString() {
            return path + (query == null ? "" : "?" + query) + " [User-Agent: " + userAgent + "]";
        }
    }

    private final JSONArray ads;
    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    /** Starts the server on 127.0.0.1 at the given port; 0 takes any free port. */
    public StubAdServer(int port) throws IOException, JSONException {
        try (InputStream in = StubAdServer.class.getResourceAsStream("/ads.json")) {
            ads = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("User-Agent"));
        synchronized (requests) {
            requests.add(request);
        }
        System.out.println("stub ad server: " + request);
        String body;
        try {
            body = answer(request);
        } catch (JSONException e) {
            body = null;
        }
        byte[] bytes = (body == null ? "unknown" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The body to answer, or null for an error status. */
    private String answer(Request request) throws JSONException {
        String path = request.path();
        if (path.equals("/ping") || path.equals("/pair") || path.startsWith("/track/")) {
            return "ok";
        }
        if (path.startsWith("/ad/")) {
            JSONObject ad = find("app", path.substring("/ad/".length()));
            return ad == null ? null : ad.toString();
        }
        JSONArray answer = new JSONArray();
        for (String[] param : params(request.query())) {
            if (path.equals("/ads") && param[0].equals("placement")) {
                for (int i = 0; i < ads.length(); i++) {
                    if (ads.getJSONObject(i).getString("placement").equals(param[1])) {
                        answer.put(toAd(ads.getJSONObject(i)));
                    }
                }
            } else if (path.equals("/adlist") && param[0].equals("slot")) {
                JSONObject ad = find("placement", param[1]);
                if (ad == null) {
                    return null;
                }
                answer.put(ad);
            }
        }
        return answer.length() == 0 ? null : answer.toString();
    }

    /** The first ad whose key has the value, as AdService reads it; null when none has. */
    private JSONObject find(String key, String value) throws JSONException {
        for (int i = 0; i < ads.length(); i++) {
            if (ads.getJSONObject(i).getString(key).equals(value)) {
                return toAd(ads.getJSONObject(i));
            }
        }
        return null;
    }

    private JSONObject toAd(JSONObject ad) throws JSONException {
        return new JSONObject().put("id", ad.getString("id"))
                .put("trackingUrl", getBaseUrl() + ad.getString("tracking"));
    }

    private static List<String[]> params(String query) {
        List<String[]> params = new ArrayList<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.add(new String[] {URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : ""});
            }
        }
        return params;
    }
}
