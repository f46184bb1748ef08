package com.belnovio.p2pplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CopyrightHandlerTest {
    private static final String PLAIN = "http://media.example.com/live.m3u8";
    private final CopyrightHandler handler = new CopyrightHandler();
    /**
     * Epoch seconds, the unit of start and end, taken once per test so each window sits relative
     * to it.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws IOException {
        Sites.reset();
    }

    private static String address(String url, Object start, Object end) {
        // Uri.encode escapes the wrapped url, so its own ? and & don't split the outer parameters.
        return "moli-copyright://url=" + Uri.encode(url) + "&start=" + start + "&end=" + end;
    }

    private static String hhmm(long seconds) {
        // Formats as HH:mm in the default locale and time zone, the form the test looks for inside
        // errorMessage.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    @Test
    public void insideTheWindowTheChannelIsBlackedOutWithItsTimes() throws Exception {
        String url = address(PLAIN, now - 3600, now + 7200);

        assertEquals("error://MoliCopyright", Sites.resolve(handler, url));
        String message = (String) handler.getHeaders(url).get("errorMessage");
        // The window began an hour ago and ends in two hours, so now falls inside it.
        assertTrue(message.contains(hhmm(now - 3600)));
        assertTrue(message.contains(hhmm(now + 7200)));
    }

    @Test
    public void outsideTheWindowTheAddressPlays() throws Exception {
        assertEquals(PLAIN, Sites.resolve(handler, address(PLAIN, now - 7200, now - 3600)));
        // A window that ended an hour ago plays, and so does a start of "soon", which is not a
        // number.
        assertEquals(PLAIN, Sites.resolve(handler, address(PLAIN, "soon", now + 3600)));
        assertEquals("error://proxy=null", Sites.resolve(handler, "moli-copyright://url=&start=1&end=2"));
    }

    @Test
    public void aP2pAddressPlaysThroughTheDelegateUntilStop() throws Exception {
        String url = address("p2p://channel7", now - 7200, now - 3600);

        assertEquals("http://127.0.0.1/p2p/channel7", Sites.resolve(handler, url));
        handler.stop(url);
        // After stop, the delegate no longer reports the channel as ready.
        assertFalse(P2PPlayerDelegate.getInstance().isP2PUrlReady("p2p://channel7"));
    }
}
