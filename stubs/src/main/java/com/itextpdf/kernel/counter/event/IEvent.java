package com.itextpdf.kernel.counter.event;

/**
 * Stand-in for the host PDF library's event interface, written from this module's callers.
 */
public interface IEvent {

    /**
     * Returns the type of the event.
     *
     * @return the event type
     */
    String getEventType();
}
