/*
 * Tests RecommendHandler against the local Sites server. Each test resets the server's replies and
 * recorded requests, registers canned replies keyed by "host/path?query", and drives the handler
 * through Sites.resolve, which starts it and idles the main looper until it is ready. The service
 * address is read from the shared preference that configureService writes, so a test that needs
 * the service to answer calls it before resolving.
 */
package com.belnovio.p2pplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.belnovio.android.common.BaseSetting;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecommendHandlerTest {
    private static final String SERVICE = "api.streamhost.example/svc";
    private final RecommendHandler handler = new RecommendHandler();

    @Before
    public void setUp() throws IOException {
        Sites.reset();
    }

    private void configureService() {
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseSetting.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString("config_p2pparse_proxyurl", "http://" + SERVICE).commit();
    }

    @Test
    public void eachStreamResolvesToTheServiceReply() throws Exception {
        configureService();
        // This reply carries a leading space and a trailing newline, yet the assertion expects the
        // bare address, so the handler trims the service reply.
        Sites.put(SERVICE + "?method=get&type=tv&streamid=1", " http://media.example.com/1.m3u8\n");
        Sites.put(SERVICE + "?method=get&type=tv&streamid=2", "http://media.example.com/2.m3u8");

        assertEquals("http://media.example.com/1.m3u8", Sites.resolve(handler, "moli-recommend://type=tv&streamid=1"));
        // The handler is stopped between streams, and the second resolve must give stream 2's
        // address rather than stream 1's.
        handler.stop("moli-recommend://type=tv&streamid=1");
        assertEquals("http://media.example.com/2.m3u8", Sites.resolve(handler, "moli-recommend://type=tv&streamid=2"));
    }

    @Test
    public void theStatisticPageLoadsUntilStopOrTimeout() throws Exception {
        configureService();
        // Keyed by the bare path, this reply answers any query, because Sites falls back from the
        // path with its query to the path alone.
        Sites.put(SERVICE, "http://media.example.com/1.m3u8");
        String statistic = "http://stats.example.com/hit?id=1";
        // Uri.encode keeps the "?" and "=" of the statistic address from being read as parameters
        // of the outer address.
        String url = "moli-recommend://type=tv&streamid=1&statistic=1&statisticurl=" + Uri.encode(statistic);

        Sites.resolve(handler, url);
        // Idling runs the posted main-thread work that creates the WebView and loads the statistic
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = handler.webView;
        assertEquals(statistic, shadowOf(webView).getLastLoadedUrl());
        handler.stop(url);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(handler.webView);
        assertTrue(shadowOf(webView).wasDestroyCalled());

        Sites.resolve(handler, url);
        shadowOf(Looper.getMainLooper()).idle();
        webView = handler.webView;
        // Advancing the looper clock by WEBVIEW_TIMEOUT_MS fires the timeout, so the WebView is
        // released here without a call to stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RecommendHandler.StatisticReporter.WEBVIEW_TIMEOUT_MS));
        assertNull(handler.webView);
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void missingParametersOrEmptyRepliesAreErrors() throws Exception {
        assertEquals("error://type&streamid=null", Sites.resolve(handler, "moli-recommend://type=tv"));
        Sites.put("api.streamhost.example/moli20/moli-tv/LetvRedis.aspx", "");

        // No service is configured in this test, so the handler asks this default path, and its
        // empty body gives the error.
        assertEquals("error://htmlStr=null", Sites.resolve(handler, "moli-recommend://type=tv&streamid=3"));
        assertEquals(2, Sites.REQUESTS.size());
    }
}
