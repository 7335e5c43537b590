// Stand-in for the mesh SDK's string helpers, written from the app's calls.
package com.telink.util;

import java.nio.charset.StandardCharsets;

public final class Strings {
    private Strings() {
    }

    /** The string's bytes in exactly length bytes: zero-padded or cut. */
    public static byte[] stringToBytes(String s, int length) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return java.util.Arrays.copyOf(b, length);
    }

    /** ASCII text up to the first 0 byte. */
    public static String bytesToString(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.US_ASCII);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
