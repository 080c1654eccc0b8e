package com.itextpdf.io.codec;

/**
 * Stand-in for the host PDF library's Base64 codec; hands on to {@link java.util.Base64}.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
