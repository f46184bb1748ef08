/*
 * Checks two HttpUtils behaviours: getCookie2 answers the name=value part of a Set-Cookie header
 * with its semicolon, and a failed HTTPS request returns null without replacing
 * HttpsURLConnection's process-wide default socket factory.
 */
package com.belnovio.p2pplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    @Before
    public void setUp() throws IOException {
        Sites.reset();
    }

    @Test
    public void getCookie2AnswersTheSetCookieValue() {
        Sites.put("media.example.com/login", 200, new byte[0], "Set-Cookie", "sid=42; Path=/; HttpOnly");

        // The attributes after the first pair, Path and HttpOnly, are dropped.
        assertEquals("sid=42;", HttpUtils.getCookie2("http://media.example.com/login"));
    }

    @Test
    public void anHttpsRequestLeavesTheProcessDefaultSocketFactory() {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();

        // The test expects the connection to port 1 on loopback to fail, so getBytes answers null.
        assertNull(HttpUtils.getBytes("https://127.0.0.1:1/", null));
        assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
