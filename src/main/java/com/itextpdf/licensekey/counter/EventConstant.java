package com.itextpdf.licensekey.counter;

/**
 * Constants of counted events.
 */
public final class EventConstant {

    /**
     * The event type prefixes whose reporting is strict.
     */
    public static final String[] STRICT_EVENTS_PREFIX = {"strict-"};

    private EventConstant() {
    }
}
