/*
 * Tests four site resolvers against canned replies from Sites. Each test resolves two channels in
 * turn, stopping the resolver between them, so one instance is shown to be reusable. It then
 * checks the error results for missing parameters or unusable replies. The canned replies mimic
 * what each resolver fetches: a play API, a page with script variables, an embedded player's
 * parameters followed by a CDN API, and a programme schedule followed by a play-address API.
 */
package com.belnovio.p2pplayer;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiteResolversTest {
    /**
     * Template for the play API request, where %s is the channel id.
     */
    private static final String FUNSHION = "pl.funshion.com/v5/live/play?id=%s&cl=aphone&ve=2.3.0.2&uc=99";
    /**
     * The two %s fill in the channel name and the stream key. The assertion below shows the
     * address is built from the first cdnlist host, the customer, the channel and the stream key.
     */
    private static final String CDN = "{\"channel_name\":\"%s\",\"customer_name\":\"hebtv\",\"streams\":{\"%s\":{\"cdnlist\":[\"cdn1.hebtv.com\"]}}}";

    @Before
    public void setUp() throws IOException {
        Sites.reset();
    }

    @Test
    public void fengxAsksThePlayApiForTheInfohash() throws Exception {
        FunshionLiveResolver resolver = new FunshionLiveResolver();
        Sites.put(String.format(FUNSHION, "abc"), "{\"infohash\":\"ABCDEF\"}");
        Sites.put(String.format(FUNSHION, "xyz"), "{\"infohash\":\"0123FF\"}");

        // The infohash is lower-cased in the address, so "ABCDEF" becomes abcdef.
        assertEquals("http://lm.funshion.com:5050/livestream/abcdef.m3u8?codec=ts", Sites.resolve(resolver, "fengx://cid=abc"));
        resolver.stop("fengx://cid=abc");
        // The cid is also found in a query that follows a path.
        assertEquals("http://lm.funshion.com:5050/livestream/0123ff.m3u8?codec=ts", Sites.resolve(resolver, "fengx://live?cid=xyz"));
        resolver.stop("fengx://live?cid=xyz");
        // An empty cid counts as missing.
        assertEquals("error://cid=null", Sites.resolve(resolver, "fengx://cid="));
    }

    @Test
    public void gxtvReadsTheStreamFromThePage() throws Exception {
        GxtvLiveResolver resolver = new GxtvLiveResolver();
        for (String channel : new String[] {"1", "2"}) {
            // The page script supplies the stream name and two values that become wsSecret and
            // wsTime; channel 1 gives nn_live1.flv?wsSecret=s1&wsTime=t1.
            Sites.put("www.gxtv.cn/live/" + channel + ".html", "var Video_Fluent = \"" + channel
                    + "\";\nvar WsSecret = \"s" + channel + "\";\nvar WsTime = \"t" + channel + "\";");
            String page = "http://www.gxtv.cn/live/" + channel + ".html";

            assertEquals("http://zb.gxtv.cn/live/nn_live" + channel + ".flv?wsSecret=s" + channel + "&wsTime=t" + channel,
                    Sites.resolve(resolver, "gxtv://" + page));
            assertEquals(page, resolver.getHeaders(page).get("Referer"));
            resolver.stop(page);
        }
        // No reply is registered for this page, so Sites answers 404 with an empty body and the
        // resolver reports that it has no page text.
        assertEquals("error://htmlStr", Sites.resolve(resolver, "gxtv://http://www.gxtv.cn/live/none.html"));
    }

    @Test
    public void hebtvAsksThePageApiServerForTheCdn() throws Exception {
        HebtvLiveResolver resolver = new HebtvLiveResolver();
        for (String channel : new String[] {"11", "12"}) {
            Sites.put("www.hebtv.com/live/" + channel + ".html",
                    "<embed src=\"player.swf?Channel_ID=" + channel + "&API_Server=api.hebtv.com\">");
            Sites.put("api.hebtv.com/api/getCDNByChannelId/" + channel, String.format(CDN, "ch" + channel, "2000k"));

            assertEquals("http://cdn1.hebtv.com/channels/hebtv/ch" + channel + "/m3u8:2000k",
                    Sites.resolve(resolver, "hebtv://http://www.hebtv.com/live/" + channel + ".html"));
            // stop and getHeaders take null here, so this resolver does not depend on the address
            // for either.
            resolver.stop(null);
        }
        // The referer is a fixed page, whatever address was resolved.
        assertEquals("http://www.hebtv.com/wlzb/index.php", resolver.getHeaders(null).get("referer"));
        assertEquals("error://ApiServer&ChannelId=null", Sites.resolve(resolver, "hebtv://http://www.hebtv.com/live/none.html"));
        resolver.stop(null);
        // With channel 12's only stream keyed 800k instead of 2000k, the resolver reports
        // jsonDataError.
        Sites.put("api.hebtv.com/api/getCDNByChannelId/12", String.format(CDN, "ch12", "800k"));
        assertEquals("error://jsonDataError", Sites.resolve(resolver, "hebtv://http://www.hebtv.com/live/12.html"));
    }

    @Test
    public void ifengPlaysTheProgrammeOnAir() throws Exception {
        IfengLiveResolver resolver = new IfengLiveResolver();
        TimeZone device = TimeZone.getDefault();
        // The default zone is fixed to UTC and restored at the end of the test, while programme
        // writes times in Asia/Shanghai; picking the programme on air therefore needs those times
        // read in their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis() / 1000;
        // The time API answers with the current time in seconds as stime.
        Sites.put("api.letv.com/time", "{\"stime\":" + now + "}");
        for (String node : new String[] {"n1", "n2"}) {
            Sites.put("vcsp.ifeng.com/vcsp/appData/liveInfo.do?nodeId=" + node + "&day=0", "{\"schedule\":["
                    + programme("old", now - 7200, now - 3600) + "," + programme("c" + node, now - 3600, now + 3600) + "]}");
            Sites.put("vcsp.ifeng.com/vcsp/appData/liveKbpUrl.do?useType=phone&uc=100&mt=1&kbp=0&nodeId=" + node
                    + "&contId=c" + node + "&isPlayBack=0", "{\"liveUrl\":\"http://media.example.com/" + node + ".m3u8\"}");

            assertEquals("http://media.example.com/" + node + ".m3u8", Sites.resolve(resolver, "ifeng://nodeId=" + node + "?useType=phone,"));
            resolver.stop(null);
        }
        // An empty useType after "?" is an error that names both parameters.
        assertEquals("error://nodeId&useType=null", Sites.resolve(resolver, "ifeng://nodeId=n1?"));
        resolver.stop(null);
        // Node n3's schedule holds only an ended programme, so no contId is found.
        Sites.put("vcsp.ifeng.com/vcsp/appData/liveInfo.do?nodeId=n3&day=0", "{\"schedule\":[" + programme("old", now - 7200, now - 3600) + "]}");
        assertEquals("error://contId=null", Sites.resolve(resolver, "ifeng://nodeId=n3?useType=phone,"));
        TimeZone.setDefault(device);
    }

    /**
     * Multiplying by 1000 turns seconds into the milliseconds Date expects; the result is
     * formatted as wall-clock time in Asia/Shanghai.
     */
    private static String programme(String contId, long start, long end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return "{\"contId\":\"" + contId + "\",\"startTime\":\"" + format.format(new Date(start * 1000))
                + "\",\"endTime\":\"" + format.format(new Date(end * 1000)) + "\"}";
    }
}
