package com.itextpdf.licensekey;

import com.itextpdf.kernel.counter.event.IGenericEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * A generic event as a product of the host library fires it, and a capture of what is logged.
 */
final class GenericEvent implements IGenericEvent {

    static final String CORE_ORIGIN = "com.itextpdf";

    private final String type;
    private final String originId;

    GenericEvent(String type, String originId) {
        this.type = type;
        this.originId = originId;
    }

    @Override
    public String getEventType() {
        return type;
    }

    @Override
    public String getOriginId() {
        return originId;
    }

    /**
     * Runs the action and returns what it logged; the test logger writes to System.err.
     */
    static String captureLog(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        return new String(log.toByteArray(), StandardCharsets.UTF_8);
    }
}
