package com.itextpdf.kernel.counter.event;

/**
 * Stand-in for the host PDF library's generic event, written from this module's callers.
 */
public interface IGenericEvent extends IEvent {

    /**
     * Returns the id of the product that fired the event.
     *
     * @return the origin id
     */
    String getOriginId();
}
