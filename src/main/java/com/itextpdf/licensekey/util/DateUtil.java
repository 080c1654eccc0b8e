package com.itextpdf.licensekey.util;

import java.util.Date;

/**
 * Date helpers.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Gets the current date.
     *
     * @return now
     */
    public static Date getCurrent() {
        return new Date();
    }

    /**
     * Gets the milliseconds of the date.
     *
     * @param date the date
     * @return the milliseconds since the epoch
     */
    public static long getRelativeTime(Date date) {
        return date.getTime();
    }
}
