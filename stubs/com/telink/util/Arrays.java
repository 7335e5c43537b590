// Stand-in for the mesh SDK's array helpers, written from the app's calls.
package com.telink.util;

public final class Arrays {
    private Arrays() {
    }

    /** Bytes as two-digit upper-case hex joined by separator, e.g. "A5:01:92"; "" for null. */
    public static String bytesToHexString(byte[] a, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; a != null && i < a.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(String.format("%02X", a[i] & 0xFF));
        }
        return sb.toString();
    }
}
