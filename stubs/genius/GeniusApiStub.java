/*
 * Imitates the Genius API with in-memory state shared by synchronized handlers: a fixed five-song
 * list, issued codes keyed to their redirect_uri, and issued tokens. Unlike Genius, which searches
 * its whole catalogue and also serves paths such as /songs/:id, search here only matches the query
 * as a substring of a listed title or artist. Any path not registered here, such as /songs/0, gets
 * the HttpServer's plain 404.
 */
package genius;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Genius API server (api.genius.com), which is not reachable here. It knows one
 * registered client and has no real sign-in: /oauth/authorize sends the browser straight back with a code.
 * Serves /oauth/authorize, /oauth/token, /account and /search, as Genius2 calls them.
 * Run: GeniusApiStub PORT CLIENT_ID CLIENT_SECRET CLIENT_ACCESS_TOKEN
 */
public class GeniusApiStub {
    private static final String[][] SONGS = {
        {"Bohemian Rhapsody", "Queen"}, {"Lose Yourself", "Eminem"}, {"Alright", "Kendrick Lamar"},
        {"Hey Jude", "The Beatles"}, {"Under Pressure", "Queen"}};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String clientID, clientSecret, clientAccessToken;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, String> codeRedirects = new HashMap<>(); //issued, unused code -> its redirect_uri

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Genius API stand-in at http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on localhost; port 0 takes a free one. */
    public static HttpServer start(int port, String clientID, String clientSecret, String clientAccessToken) throws IOException {
        GeniusApiStub stub = new GeniusApiStub(clientID, clientSecret, clientAccessToken);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/oauth/authorize", stub::authorize);
        server.createContext("/oauth/token", stub::token);
        server.createContext("/account", stub::account);
        server.createContext("/search", stub::search);
        server.start();
        return server;
    }

    private GeniusApiStub(String clientID, String clientSecret, String clientAccessToken) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.clientAccessToken = clientAccessToken;
    }

    private synchronized void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!clientID.equals(query.get("client_id"))) {
            send(exchange, 400, new JSONObject().put("error", "invalid_request"));
            return;
        }
        String code = randomHex();
        codeRedirects.put(code, query.get("redirect_uri"));
        exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code
                + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private synchronized void token(HttpExchange exchange) throws IOException {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (clientID.equals(body.optString("client_id")) && clientSecret.equals(body.optString("client_secret"))
                && codeRedirects.remove(body.optString("code"), body.optString("redirect_uri"))) {
            String token = randomHex();
            tokens.add(token);
            send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "bearer"));
        } else {
            send(exchange, 401, new JSONObject().put("error", "invalid_grant"));
        }
    }

    private synchronized void account(HttpExchange exchange) throws IOException {
        if (!tokens.contains(query(exchange).get("access_token"))) {
            send(exchange, 401, new JSONObject().put("error", "invalid_token"));
            return;
        }
        // Every accepted token gets the same fixed user here, whereas Genius returns the account
        // of the user who granted the token.
        JSONObject user = new JSONObject().put("id", 1).put("login", "stand-in-user").put("name", "Stand-in User");
        send(exchange, 200, new JSONObject().put("response", new JSONObject().put("user", user)));
    }

    private synchronized void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String token = query.get("access_token");
        if (!clientAccessToken.equals(token) && !tokens.contains(token)) {
            send(exchange, 401, new JSONObject().put("error", "invalid_token"));
            return;
        }
        String q = query.getOrDefault("q", "").toLowerCase();
        JSONArray hits = new JSONArray();
        for (String[] song : SONGS) {
            if (song[0].toLowerCase().contains(q) || song[1].toLowerCase().contains(q))
                hits.put(new JSONObject().put("type", "song").put("result", new JSONObject()
                        .put("title", song[0]).put("primary_artist", new JSONObject().put("name", song[1]))));
        }
        send(exchange, 200, new JSONObject().put("response", new JSONObject().put("hits", hits)));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
