/*
 * Plain JUnit tests, with no Android runner, for two helpers: P2pPlayerUtils.parseUrlParams, which
 * reads key=value pairs from an address, and HttpUtils.readDecoded, which reads a stream and
 * undoes its content encoding.
 */
package com.belnovio.p2pplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void parseUrlParamsReadsPairsAfterSchemeOrQuery() {
        assertEquals(Map.of("type", "a", "streamid", "7"),
                P2pPlayerUtils.parseUrlParams("moli-recommend://type=a&streamid=7"));
        // A pair without "=" is dropped, a value is split only at the first "=" (so x keeps
        // "y=z"), and everything from "#" on is ignored.
        assertEquals(Map.of("id", "5", "x", "y=z"),
                P2pPlayerUtils.parseUrlParams("http://host/p?id=5&flag&x=y=z#frag&k=v"));
        assertEquals(Map.of("url", "abc"), P2pPlayerUtils.parseUrlParams("moliproxy://url=abc"));
        assertEquals(Map.of("one", "1"), P2pPlayerUtils.parseUrlParams("http://host/p?one=1"));
        // A query made only of bare flags gives an empty map, not null.
        assertEquals(Map.of(), P2pPlayerUtils.parseUrlParams("http://host/p?flag"));
    }

    @Test
    public void readDecodedFollowsTheContentEncoding() throws IOException {
        byte[] text = "#EXTM3U\nsegment.ts\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(text);
        }
        ByteArrayOutputStream deflate = new ByteArrayOutputStream();
        // DeflaterOutputStream writes zlib-wrapped data, and that is the form readDecoded must
        // accept for "deflate".
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflate)) {
            out.write(text);
        }
        // The encoding name matches without regard to case, and a null encoding returns the bytes
        // unchanged.
        assertArrayEquals(text, HttpUtils.readDecoded(new ByteArrayInputStream(gzip.toByteArray()), "GZIP"));
        assertArrayEquals(text, HttpUtils.readDecoded(new ByteArrayInputStream(deflate.toByteArray()), "deflate"));
        assertArrayEquals(text, HttpUtils.readDecoded(new ByteArrayInputStream(text), null));
    }
}
