package com.zensadex.velbevo.scanner;

/**
 * Decodes the URL of an Eddystone-URL frame: frame type (0x10), TX power, scheme code, then the
 * encoded URL, whose bytes 0x00-0x0D stand for common endings.
 */
class EddyStoneUrlUtils {
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    static String decodeUrl(byte[] serviceData) {
        if (serviceData == null || serviceData.length < 3) {
            return null;
        }
        StringBuilder url = new StringBuilder();
        int scheme = serviceData[2] & 0xFF;
        if (scheme < SCHEMES.length) {
            url.append(SCHEMES[scheme]);
        }
        for (int i = 3; i < serviceData.length; i++) {
            int b = serviceData[i] & 0xFF;
            if (b < EXPANSIONS.length) {
                url.append(EXPANSIONS[b]);
            } else if (b > 0x20 && b < 0x7F) {
                url.append((char) b);
            }
        }
        return url.toString();
    }
}
