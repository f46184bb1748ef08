package com.belnovio.p2pplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belnovio.android.util.Utility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: serves 127.0.0.1:80, where the hosts file sends the site names, and answers by
 * Host header and path (with or without the query) with each test's data.
 */
final class Sites {
    /** A reply whose status is DROP closes the connection without an answer. */
    static final int DROP = -1;
    private static final Map<String, Reply> REPLIES = new ConcurrentHashMap<>();
    static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private Sites() {
    }

    record Reply(int status, byte[] body, String... headers) {
    }

    /** A request seen: "host/path?query" and its headers. */
    record Request(String url, Map<String, List<String>> headers) {
    }

    /** Starts the server once, empties the replies and requests, and hands the app its context. */
    static synchronized void reset() throws IOException {
        Utility.setContext(RuntimeEnvironment.getApplication());
        REPLIES.clear();
        REQUESTS.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            server.createContext("/", Sites::answer);
            server.start();
        }
    }

    static void put(String hostAndPath, String body) {
        put(hostAndPath, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    /** headers: name, value, name, value... */
    static void put(String hostAndPath, int status, byte[] body, String... headers) {
        REPLIES.put(hostAndPath, new Reply(status, body, headers));
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = host + exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String full = query == null ? path : path + "?" + query;
        REQUESTS.add(new Request(full, exchange.getRequestHeaders()));
        Reply reply = REPLIES.getOrDefault(full, REPLIES.getOrDefault(path, new Reply(404, new byte[0])));
        if (reply.status == DROP) {
            throw new IOException("dropped");
        }
        for (int i = 0; i < reply.headers.length; i += 2) {
            exchange.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    /** The headers of the last request whose "host/path?query" starts with prefix, or null. */
    static Map<String, List<String>> seen(String prefix) {
        Map<String, List<String>> headers = null;
        for (Request request : REQUESTS) {
            if (request.url.startsWith(prefix)) {
                headers = request.headers;
            }
        }
        return headers;
    }

    /** Starts the resolver and idles the main looper until it is ready, as the player polls. */
    static String resolve(BaseResolver resolver, String url) throws InterruptedException {
        resolver.start(url);
        long deadline = System.currentTimeMillis() + 20000;
        while (!resolver.isReady() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return resolver.getUrl(url);
    }

    /** GETs the address. */
    static Reply fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(body);
        }
        return new Reply(status, body.toByteArray());
    }
}
