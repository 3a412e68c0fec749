/*
 * Runs a local HTTP receiver on the host, port and path taken from Genius2.redirectURI. Each
 * request to that path has its query parsed and its code and state passed to
 * Genius2.assignAuthorizationCode, and is answered with the bytes of loginFile as HTML. The
 * receiver stops itself once Genius2.authorizationCode is set. loginFile must be assigned before
 * the first callback arrives, or reading it fails.
 */
package de.alrovex.genius;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * Local receiver of the OAuth redirect: Genius sends the browser back to redirectURI
 * with code and state, which are handed to Genius2, and the browser is shown loginFile.
 */
class HttpServer {
    static File loginFile;
    private static com.sun.net.httpserver.HttpServer server;

    static synchronized void start() {
        // Stopping any earlier receiver first frees its port, so a second start can bind the same
        // address instead of failing with an UncheckedIOException.
        stop();
        URI uri = URI.create(Genius2.redirectURI);
        try {
            server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext(uri.getPath(), HttpServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            // With a limit of 2, any '=' inside a value stays part of that value, and a bare key
            // maps to "". Decoding happens after the split, so an encoded '&' or '=' cannot break
            // up the pairs.
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        Genius2.assignAuthorizationCode(query.get("code"), query.get("state"));
        byte[] page = Files.readAllBytes(loginFile.toPath());
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
        // A callback whose state was refused leaves the code null, so the receiver keeps listening
        // for the real redirect.
        if (Genius2.authorizationCode != null) //Login done: let the program end
            stop();
    }

    /**
     * A delay of 0 closes the server at once, and clearing the field makes a later stop a no-op.
     */
    static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }
}
