/*
 * Exercises P2pPlayerUtils' native-library fetching and its public-IP lookup, plus HttpUtils' user
 * agent. Library addresses carry the expected MD5 as their last directory: a served file whose
 * digest matches is kept under files/appdata/libs and loaded, a zip is unpacked first, and a
 * mismatch keeps nothing. The IP lookup prefers one service, falls back to another and caches its
 * answer for a time read from the settings.
 */
package com.belnovio.p2pplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebSettings;

import com.belnovio.android.common.BaseSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class P2pPlayerUtilsTest {
    /**
     * Path prefix of the library addresses; each test appends the MD5 directory and the file name.
     */
    private static final String LIBS = "media.example.com/libs/123456789/";
    private final Context context = RuntimeEnvironment.getApplication();
    private byte[] lib;
    private String md5;

    @Before
    public void setUp() throws Exception {
        Sites.reset();
        // Any native library of the running JDK serves, on every processor.
        lib = Files.readAllBytes(Path.of(System.getProperty("java.home"), "lib", "libsyslookup.so"));
        // The digest in lower-case hex, the form MD5Util produces, so the addresses built from it
        // match.
        md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(lib));
    }

    private File kept(String name) {
        // Where a downloaded library is expected to be kept.
        return new File(context.getFilesDir(), "appdata/libs/" + name);
    }

    @Test
    public void aLibraryWhoseMd5MatchesIsKeptLoadedAndNotFetchedAgain() throws Exception {
        Sites.put(LIBS + md5 + "/libp2pengine.so", 200, lib);

        assertTrue(P2pPlayerUtils.downloadNativeLib("http://" + LIBS + md5 + "/libp2pengine.so"));
        assertArrayEquals(lib, Files.readAllBytes(kept("libp2pengine.so").toPath()));
        // loadNativeLib takes the bare name, p2pengine for libp2pengine.so.
        assertTrue(P2pPlayerUtils.loadNativeLib("p2pengine"));
        // Cleared so that any request made by the next call can be seen.
        Sites.REQUESTS.clear();
        assertTrue(P2pPlayerUtils.downloadAndLoadLib("http://" + LIBS + md5 + "/libp2pengine.so", true));
        // When the kept file already matches, the second call makes no request.
        assertTrue(Sites.REQUESTS.isEmpty());
    }

    @Test
    public void aZipIsUnpackedAndAWrongMd5KeepsNothing() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("libzipped.so"));
            out.write(lib);
        }
        Sites.put(LIBS + md5 + "/libzipped.zip", 200, zip.toByteArray());
        // This directory differs from the library's digest, so the downloaded file must be
        // rejected.
        Sites.put(LIBS + "00000000000000000000000000000000/libwrong.so", 200, lib);

        assertTrue(P2pPlayerUtils.downloadAndLoadLib("http://" + LIBS + md5 + "/libzipped.zip", false));
        // The zip's entry is kept unpacked under its own name.
        assertArrayEquals(lib, Files.readAllBytes(kept("libzipped.so").toPath()));
        assertFalse(P2pPlayerUtils.downloadAndLoadLib("http://" + LIBS + "00000000000000000000000000000000/libwrong.so", true));
        // A rejected file is not left behind.
        assertFalse(kept("libwrong.so").exists());
    }

    @Test
    public void publicIpComesFromSohuElseIp138AndIsKeptForTheConfiguredMinutes() throws Exception {
        Sites.put("pv.sohu.com/cityjson", "var returnCitySN = {\"cip\": \"203.0.113.5\", \"cname\": \"x\"};");
        Sites.put("city.ip138.com/ip2city.asp", "<body>[198.51.100.7]</body>");

        assertEquals("203.0.113.5", P2pPlayerUtils.getPublicIp());
        Sites.REQUESTS.clear();
        assertEquals("203.0.113.5", P2pPlayerUtils.getPublicIp());
        // The second call within the window is answered from the cache, without any request.
        assertTrue(Sites.REQUESTS.isEmpty());

        context.getSharedPreferences(BaseSetting.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("config_p2pparse_getiptimeout", "0").commit();
        Sites.put("pv.sohu.com/cityjson", "var returnCitySN = {};");
        Thread.sleep(1100);
        assertEquals("198.51.100.7", P2pPlayerUtils.getPublicIp());
    }

    @Test
    public void userAgentIsTheWebViewsOnceTheUiThreadHasRun() throws IOException {
        String fixed = HttpUtils.getUserAgent();
        // Running the main looper's pending tasks lets the user agent change from its fixed
        // initial value to WebSettings' default.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WebSettings.getDefaultUserAgent(context), HttpUtils.getUserAgent());
        assertNotEquals(fixed, HttpUtils.getUserAgent());
    }
}
