/*
 * Keeps one NanoHTTPD server bound to a free loopback port, recorded in port once start succeeds,
 * and each request reads the shared requestHeaders at the moment it is served. serve checks the
 * path and address, forwards the request upstream with an optional Range, decompresses gzip or
 * deflate bodies and sniffs the first bytes to tell playlists from media. Playlists are buffered,
 * rewritten by rewritePlaylist into proxy addresses built from port, and sent whole; other bodies
 * are streamed with or without a length.
 */
package com.belnovio.proxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's local media proxy on 127.0.0.1: /play, /jstv and /iqilu fetch the address in url
 * (or playUrl) with requestHeaders and pass the answer on; a playlist's entries are rewritten to
 * come through the proxy too, so every segment gets the same headers.
 */
public final class MediaProxyServer {
    /**
     * Stays 0 until the first successful start; rewritePlaylist builds its addresses from it, so a
     * rewrite before start would point at port 0.
     */
    public static int port;
    /** The headers sent upstream; resolvers clear and fill them from their worker threads. */
    public static Map<String, String> requestHeaders = new ConcurrentHashMap<>();
    /**
     * Guarded by start's class lock and set only after the server has started listening.
     */
    private static Server server;

    private MediaProxyServer() {
    }

    /**
     * Starts the proxy on the first call; true while it serves.
     */
    public static synchronized boolean start() {
        // Later calls reuse the first server; a failed start leaves server null, so the next call
        // tries again.
        if (server == null) {
            Server started = new Server();
            try {
                // The true flag runs NanoHTTPD's listener as a daemon thread, so the proxy does
                // not keep the process alive.
                started.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            port = started.getListeningPort();
            server = started;
        }
        // Reports whether the listening thread is still alive; a server that has stopped answers
        // false here and is not restarted.
        return server.isAlive();
    }

    private static final class Server extends NanoHTTPD {
        Server() {
            super("127.0.0.1", 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String path = session.getUri();
            // The three paths match exactly and are all served the same way; anything else, even
            // with a trailing slash, gets 404.
            if (!"/play".equals(path) && !"/jstv".equals(path) && !"/iqilu".equals(path)) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            Map<String, String> parms = session.getParms();
            // url wins over playUrl whenever it is present, even when it is empty, and an empty
            // url then yields 400.
            String address = parms.containsKey("url") ? parms.get("url") : parms.get("playUrl");
            if (address == null || address.isEmpty()) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "url=null");
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // NanoHTTPD stores incoming header names in lower case, hence the "range" key.
                String range = session.getHeaders().get("range");
                // The client's Range is forwarded only when the address carries range=true;
                // otherwise the full body is fetched.
                if ("true".equals(parms.get("range")) && range != null) {
                    connection.setRequestProperty("Range", range);
                }
                int code = connection.getResponseCode();
                // A code that NanoHTTPD has no constant for is reported as 500, although the
                // upstream body still passes on.
                Response.IStatus status = Response.Status.lookup(code);
                if (status == null) {
                    status = Response.Status.INTERNAL_ERROR;
                }
                InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                // A missing error stream becomes an empty body, so the response can still be
                // built.
                if (body == null) {
                    body = new ByteArrayInputStream(new byte[0]);
                }
                String encoding = connection.getContentEncoding();
                long length = connection.getContentLengthLong();
                if (encoding != null && encoding.contains("gzip")) {
                    body = new GZIPInputStream(body);
                    // The length is dropped because Content-Length counts the compressed bytes;
                    // such bodies go out chunked.
                    length = -1;
                } else if (encoding != null && encoding.contains("deflate")) {
                    body = new InflaterInputStream(body);
                    length = -1;
                }
                body = new BufferedInputStream(body);
                // mark(8) covers the 7 bytes read, and "#EXTM3U" is exactly 7 characters, so reset
                // returns to the start and the body is sent unchanged; a shorter body compares
                // only the bytes it had.
                body.mark(8);
                byte[] head = new byte[7];
                int read = body.readNBytes(head, 0, head.length);
                body.reset();
                String type = connection.getContentType();
                // ext=m3u8 forces playlist handling even when the body does not begin with the
                // tag.
                if ("m3u8".equals(parms.get("ext")) || "#EXTM3U".equals(new String(head, 0, read, StandardCharsets.US_ASCII))) {
                    ByteArrayOutputStream playlist = new ByteArrayOutputStream();
                    body.transferTo(playlist);
                    body.close();
                    // Relative entries are resolved against connection.getURL(), which is the
                    // address reached after any redirects.
                    String text = rewritePlaylist(playlist.toString(StandardCharsets.UTF_8.name()), connection.getURL());
                    // Falls back to the HLS media type when upstream sends no Content-Type.
                    return newFixedLengthResponse(status, type == null ? "application/vnd.apple.mpegurl" : type, text);
                }
                // A length of -1 means upstream gave none, so that body is streamed chunked.
                return length >= 0 ? newFixedLengthResponse(status, type, body, length) : newChunkedResponse(status, type, body);
            } catch (IOException e) {
                // Upstream failures, including a malformed address, reach the player as a 500
                // response with the exception text.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
            }
        }
    }

    /**
     * Points each entry of the playlist, made absolute against its address, at this proxy.
     */
    static String rewritePlaylist(String playlist, URL base) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String line : playlist.split("\r?\n")) {
            String entry = line.trim();
            if (!entry.isEmpty() && !entry.startsWith("#")) {
                String absolute = new URL(base, entry).toString();
                // Rewritten entries carry no ext, so a nested playlist is recognised by its
                // #EXTM3U head when it is served.
                line = "http://127.0.0.1:" + port + "/play?url=" + URLEncoder.encode(absolute, "UTF-8");
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }
}
