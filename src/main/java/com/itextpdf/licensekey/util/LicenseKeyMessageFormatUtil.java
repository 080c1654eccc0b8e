package com.itextpdf.licensekey.util;

/**
 * Formats messages with positional placeholders.
 */
public final class LicenseKeyMessageFormatUtil {

    private LicenseKeyMessageFormatUtil() {
    }

    /**
     * Fills the placeholders {0}, {1}, ... with the string value of each argument.
     *
     * @param pattern the message with placeholders
     * @param arguments the values of the placeholders
     * @return the message
     */
    public static String format(String pattern, Object... arguments) {
        String result = pattern;
        for (int i = 0; i < arguments.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(arguments[i]));
        }
        return result;
    }
}
