/*
 * Makes plain HTTP GETs over HttpURLConnection. asyncRequest runs one on a new thread and hands
 * the status, headers and body to a listener, while downloadFile runs one on the caller's thread
 * and streams a 2xx body into a file. Both build their connection through open, which applies the
 * optional request headers, and drain bodies through copy, which closes the input stream. Each
 * disconnects its connection in a finally block.
 */
package com.belnovio.android.net.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class HttpRequest {
    private HttpRequest() {
    }

    /**
     * Callback for asyncRequest, invoked on the worker thread: onError receives an IOException
     * from opening or reading, and onComplete receives the rest.
     */
    public interface OnRequestComplete {
        void onComplete(int status, Map<String, List<String>> headers, byte[] data);

        void onError(Exception e);
    }

    /**
     * GETs the address on a worker thread and reports to the listener there.
     */
    public static void asyncRequest(final String url, final Map<String, String> headers, final OnRequestComplete listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = open(url, headers);
                    int status = connection.getResponseCode();
                    // For 4xx and 5xx the body comes from the error stream, which can be null, so
                    // a null data array means there was no stream at all, while an empty array
                    // means an empty body.
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (in != null) {
                        copy(in, body);
                    }
                    // Header names are case-insensitive, as on Android; the status line's name is null.
                    Map<String, List<String>> fields = new TreeMap<>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
                    fields.putAll(connection.getHeaderFields());
                    listener.onComplete(status, fields, in == null ? null : body.toByteArray());
                } catch (IOException e) {
                    listener.onError(e);
                } finally {
                    if (connection != null) {
                        // Runs after the listener has returned, so the listener works on the
                        // copied byte array and the header map, never on the open stream.
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Writes the body of a successful GET to path; true when it did.
     */
    public static boolean downloadFile(String url, String path) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, null);
            // Integer division by 100 keeps only 2xx codes: 200 and 206 pass, while 304 gives 3
            // and returns false without touching path.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            // FileOutputStream creates or truncates path; an IOException during the copy returns
            // false with whatever was already written still in the file.
            try (OutputStream out = new FileOutputStream(path)) {
                copy(connection.getInputStream(), out);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Only builds the connection and sets its headers; the request goes out when the caller asks
     * for the response code. A null map sends default headers only.
     */
    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * Closes the given input stream when it is done but leaves out open, so the caller still owns
     * it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream source = in) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
