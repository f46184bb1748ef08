/*
 * Checks MgtvLinkResolver on three address forms. imgotv ids are resolved through the
 * ApplyPlayVideo XML, and its cookies are stored in CookieManager for the media address. mangguo
 * prefixes are matched against the url in the getDetail JSON. pczhibo flv addresses play as given,
 * with flash headers.
 */
package com.belnovio.p2pplayer;

import static org.junit.Assert.assertEquals;

import android.webkit.CookieManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MgtvLinkResolverTest {
    /**
     * %s takes the video id; the rest of the query is fixed.
     */
    private static final String APPLY = "interface.hifuntv.com/mgtv/BasicIndex/ApplyPlayVideo?Tag=26&BussId=1000000&VideoId=%s"
            + "&VideoType=1&MediaAssetsId=channel&CategoryId=1000&VideoIndex=0&Version=3.0.11.1.2.MG00_Release";
    private final MgtvLinkResolver resolver = new MgtvLinkResolver();

    @Before
    public void setUp() throws IOException {
        Sites.reset();
    }

    @Test
    public void imgotvIdsResolveToTheMediaUrlWithItsCookie() throws Exception {
        for (String id : new String[] {"101", "102"}) {
            String media = "http://media.example.com/mg" + id + ".m3u8";
            Sites.put(String.format(APPLY, id), 200, ("<root><media url=\"" + media + "\"/></root>").getBytes(StandardCharsets.UTF_8),
                    "Set-Cookie", "sid=" + id + "; Path=/", "Set-Cookie", "uid=" + id);

            assertEquals(media, Sites.resolve(resolver, "imgotv://" + id));
            // Both Set-Cookie values end up stored for the media address without their Path; they
            // are compared as a set, so their order does not matter.
            assertEquals(Set.of("sid=" + id, "uid=" + id), Set.of(CookieManager.getInstance().getCookie(media).split("; ")));
            resolver.stop(null);
        }
        Sites.put(String.format(APPLY, "103"), "<root><error/></root>");
        assertEquals("error://proxy=null", Sites.resolve(resolver, "imgotv://103"));
        resolver.stop(null);
        Sites.put(String.format(APPLY, "104"), Sites.DROP, new byte[0]);
        assertEquals("error://httpError", Sites.resolve(resolver, "http://" + String.format(APPLY, "104")));
    }

    @Test
    public void mangguoFindsTheKeyOfItsPrefix() throws Exception {
        Sites.put("mobile.api.hunantv.com/channel/getDetail", "{\"url\":\"http:\\/\\/pull.mgtv.example\\/live\\/key123\"}");

        assertEquals("http://pull.mgtv.example/live/key123", Sites.resolve(resolver, "mangguo://http://pull.mgtv.example/live/"));
        // mangguo addresses are fetched with a fixed User-Agent.
        assertEquals("ArcSoft Player 1.0", resolver.getHeaders("mangguo://http://pull.mgtv.example/live/").get("User-Agent"));
        assertEquals("error://htmlStr=null", Sites.resolve(resolver, "mangguo://http://pull.mgtv.example/other/"));
        Sites.put("mobile.api.hunantv.com/channel/getDetail", "{\"url\":\"http:\\/\\/pull.mgtv.example\\/live?k=key456\"}");
        // A prefix ending in ?k= matches too, when the key is in the query.
        assertEquals("http://pull.mgtv.example/live?k=key456", Sites.resolve(resolver, "mangguo://http://pull.mgtv.example/live?k="));
    }

    @Test
    public void pczhiboPlaysAsItIsWithFlashHeaders() throws Exception {
        String url = "http://pczhibo.imgo.tv/live/1.flv";

        assertEquals(url, Sites.resolve(resolver, url));
        // Flash headers, such as x-flash-version, go with pczhibo addresses.
        assertEquals("13,0,0,182", resolver.getHeaders(url).get("x-flash-version"));
    }
}
