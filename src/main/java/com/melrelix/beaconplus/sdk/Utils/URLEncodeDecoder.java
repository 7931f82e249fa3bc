package com.melrelix.beaconplus.sdk.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Eddystone-URL compression: one scheme prefix byte, then the URL's characters with the
 * expansion codes 0x00-0x0D standing for the common domain endings.
 */
public class URLEncodeDecoder {
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /** The scheme's prefix byte, or null if the URL starts with none of them. */
    public static byte[] encodeUriScheme(String url) {
        int scheme = schemeOf(url);
        return scheme < 0 ? null : new byte[]{(byte) scheme};
    }

    /** The compressed URL, or null if it has no known scheme or a character that can't be sent. */
    public static byte[] encodeUri(String url) {
        if (url == null) {
            return null;
        }
        int scheme = schemeOf(url);
        if (scheme < 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(scheme);
        int i = SCHEMES[scheme].length();
        while (i < url.length()) {
            int code = expansionAt(url, i);
            if (code >= 0) {
                out.write(code);
                i += EXPANSIONS[code].length();
            } else {
                char c = url.charAt(i);
                if (c <= 0x20 || c >= 0x7F) {
                    return null;
                }
                out.write(c);
                i++;
            }
        }
        return out.toByteArray();
    }

    public static boolean hasExpansion(byte b) {
        return b >= 0 && b < EXPANSIONS.length;
    }

    /** Decodes bytes that start with the scheme byte; 0xFF ends the URL. */
    public static String decodeUrlFromUrlBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes[0] < 0 || bytes[0] >= SCHEMES.length) {
            return null;
        }
        StringBuilder builder = new StringBuilder(SCHEMES[bytes[0]]);
        for (int i = 1; i < bytes.length; i++) {
            if (bytes[i] == (byte) 0xFF) {
                break;
            }
            if (hasExpansion(bytes[i])) {
                builder.append(EXPANSIONS[bytes[i]]);
            } else {
                builder.append((char) (bytes[i] & 0xff));
            }
        }
        return builder.toString();
    }

    private static int schemeOf(String url) {
        // the longer "www." forms first
        for (int i = 0; i < SCHEMES.length; i++) {
            if (url.startsWith(SCHEMES[i])) {
                return i;
            }
        }
        return -1;
    }

    private static int expansionAt(String url, int index) {
        // ".com/" before ".com": the slash forms come first in the table
        for (int i = 0; i < EXPANSIONS.length; i++) {
            if (url.startsWith(EXPANSIONS[i], index)) {
                return i;
            }
        }
        return -1;
    }
}
