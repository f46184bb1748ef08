/*
 * Checks LocalProxyHandler end to end against MediaProxyServer. A moliproxy address becomes a
 * /play address on the proxy port that carries its parameters. The proxy rewrites the playlist's
 * segment into another /play address, and fetching that segment sends the shared requestHeaders
 * upstream.
 */
package com.belnovio.p2pplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.belnovio.proxy.MediaProxyServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalProxyHandlerTest {
    private final LocalProxyHandler handler = new LocalProxyHandler();

    @Before
    public void setUp() throws IOException {
        Sites.reset();
    }

    @Test
    public void moliproxyPlaysThePlaylistThroughTheProxyWithItsHeaders() throws Exception {
        String address = "http://media.example.com/live/index.m3u8";
        Sites.put("media.example.com/live/index.m3u8", "#EXTM3U\n#EXTINF:10,\nseg1.ts\n");
        Sites.put("media.example.com/live/seg1.ts", 200, new byte[] {1, 2, 3});
        // requestHeaders is static and shared, so it is cleared first to keep headers from other
        // tests out.
        MediaProxyServer.requestHeaders.clear();
        MediaProxyServer.requestHeaders.put("Referer", "http://site.example/");

        String url = Sites.resolve(handler, "moliproxy://url=" + Uri.encode(address) + "&ts=true");

        String proxy = "http://127.0.0.1:" + MediaProxyServer.port + "/play?url=";
        // The encoded url and &ts=true pass into the proxy address in their original order.
        assertEquals(proxy + Uri.encode(address) + "&ts=true", url);
        // rewritePlaylist encodes with URLEncoder, so the expected segment address is built the
        // same way.
        String segment = proxy + URLEncoder.encode("http://media.example.com/live/seg1.ts", StandardCharsets.UTF_8);
        assertEquals("#EXTM3U\n#EXTINF:10,\n" + segment + "\n", new String(Sites.fetch(url).body(), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[] {1, 2, 3}, Sites.fetch(segment).body());
        // The Referer reached the segment's upstream request, not only the playlist's.
        assertEquals(List.of("http://site.example/"), Sites.seen("media.example.com/live/seg1.ts").get("Referer"));
    }

    @Test
    public void anAddressWithoutUrlIsAnErrorOfTheProxy() throws Exception {
        String url = Sites.resolve(handler, "moliproxy://");

        // Without a url the address becomes a bare /play?, which the proxy answers with 400.
        assertEquals("http://127.0.0.1:" + MediaProxyServer.port + "/play?", url);
        assertEquals(400, Sites.fetch(url).status());
        // A moli-recommend address is not one this handler accepts.
        assertFalse(handler.canHandle("moli-recommend://type=a&streamid=1"));
    }
}
