package com.belnovio.p2pplayer;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.belnovio.proxy.MediaProxyServer;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamResolverTest {
    /**
     * One capture group matching an http address that contains m3u8 and stops at a quote, so each
     * quoted address on a page is a separate match.
     */
    private static final String M3U8 = "(http[^\"']*m3u8[^\"']*)";
    private final LiveStreamResolver resolver = new LiveStreamResolver();

    @Before
    public void setUp() throws IOException {
        Sites.reset();
    }

    private static String regexAddress(String page) {
        // Both the page and the regex are Uri-encoded, so the regex's brackets and quotes survive
        // inside the address.
        return "moli2-regex-v1://url=" + Uri.encode(page) + "&regex=" + Uri.encode(M3U8);
    }

    @Test
    public void aRegexAddressAnswersTheStreamOnItsPage() throws Exception {
        Sites.put("media.example.com/one.html", "<video src=\"http://media.example.com/a.m3u8?k=1&t=2\">");
        Sites.put("media.example.com/two.html", "'http://media.example.com/b.m3u8' 'http://media.example.com/c.m3u8'");
        Sites.put("media.example.com/c.m3u8", "#EXTM3U\n");

        // The query ?k=1&t=2 is kept whole, since the regex stops only at quotes.
        assertEquals("http://media.example.com/a.m3u8?k=1&t=2", Sites.resolve(resolver, regexAddress("http://media.example.com/one.html")));
        resolver.stop(null);
        // Page two matches b.m3u8 and then c.m3u8, and the expected answer is c, the one whose
        // address here answers with a playlist.
        assertEquals("http://media.example.com/c.m3u8", Sites.resolve(resolver, regexAddress("http://media.example.com/two.html")));
        resolver.stop(null);
        Sites.put("media.example.com/live_ipad_player.jsp", "'http://media.example.com/d.m3u8' 'http://media.example.com/e.m3u8'");
        assertEquals("error://liveUrl=null", Sites.resolve(resolver, "http://media.example.com/live_ipad_player.jsp"));
        resolver.stop(null);
        assertEquals("error://urlOregex=null", Sites.resolve(resolver, "moli2-regex-v1://url="));
        resolver.stop(null);
        assertEquals("error://url=null", Sites.resolve(resolver, ""));
    }

    @Test
    public void bilibiliAndPandaRoomsResolveThroughTheirApis() throws Exception {
        Sites.put("live.bilibili.com/5", "<script>var ROOMID = 55;</script>");
        // The API address carries cid=55, the ROOMID read from the room page; the escaped slashes
        // in the JSON come back unescaped.
        Sites.put("api.live.bilibili.com/api/playurl?device=phone&platform=ios&scale=3&build=10000&cid=55&otype=json&platform=h5",
                "{\"durl\":[{\"url\":\"http:\\/\\/media.example.com\\/bili.m3u8\"}]}");
        Sites.put("room.api.m.panda.tv/index.php?method=room.shareapi&roomid=777", "{\"hls\":\"http://media.example.com/panda.m3u8\"}");

        assertEquals("http://media.example.com/bili.m3u8", Sites.resolve(resolver, "http://live.bilibili.com/5"));
        resolver.stop(null);
        // The page path 777 is the room id sent to the share API.
        assertEquals("http://media.example.com/panda.m3u8", Sites.resolve(resolver, "http://www.panda.tv/777"));
    }

    @Test
    public void miguAndIqiluPlayThroughTheLocalProxy() throws Exception {
        Sites.put("m.miguvideo.com/wap/Detail_live.jsp", "<video src=\"http://media.example.com/migu.m3u8\">");

        String migu = Sites.resolve(resolver, "http://m.miguvideo.com/wap/Detail_live.jsp?cid=1");
        String proxy = "http://127.0.0.1:" + MediaProxyServer.port;
        // The migu page's stream is wrapped in a /play address on the current proxy port with
        // ext=m3u8 and ts=true, so the proxy treats it as a playlist.
        assertEquals(proxy + "/play?ext=m3u8&ts=true&url=" + Uri.encode("http://media.example.com/migu.m3u8"), migu);
        resolver.stop(null);
        String iqilu = "http://ksdlive.iqilu.com/live2/sdws.m3u8";
        // An iqilu address is not fetched as a page; it goes to /iqilu as playUrl.
        assertEquals(proxy + "/iqilu?playUrl=" + Uri.encode(iqilu), Sites.resolve(resolver, iqilu));
    }
}
