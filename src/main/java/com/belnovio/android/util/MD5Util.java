/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB chunks and formats the 16
 * digest bytes as 32 lower-case hex characters, returning null when the file can't be opened or
 * read.
 */
package com.belnovio.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Util {
    private MD5Util() {
    }

    /**
     * The file's MD5 in lower-case hex, or null when it can't be read.
     */
    public static String getFileMD5Checksum(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two digits, so 0x0a gives "0a", and a negative byte such
                // as -1 is formatted unsigned as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
