package com.itextpdf.licensekey.volume;

/**
 * String helpers of volume reporting.
 */
public final class VolumeUtils {

    private VolumeUtils() {
    }

    /**
     * Escapes the backslashes, quotes and control characters of the value as a JSON string needs.
     *
     * @param value the value, may be null
     * @return the escaped value; an empty string for null
     */
    public static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                builder.append('\\').append(c);
            } else if (c < 0x20) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Replaces null by an empty string.
     *
     * @param value the value, may be null
     * @return the value, or an empty string for null
     */
    public static String ensureNotNull(String value) {
        return value == null ? "" : value;
    }
}
