package com.itextpdf.io.util;

/**
 * Stand-in for the host PDF library's system helpers.
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    /**
     * Returns the current time in milliseconds.
     *
     * @return the milliseconds since the epoch
     */
    public static long getRelativeTimeMillis() {
        return System.currentTimeMillis();
    }
}
