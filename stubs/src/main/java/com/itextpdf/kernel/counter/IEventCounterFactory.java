package com.itextpdf.kernel.counter;

/**
 * Stand-in for the host PDF library's counter factory, written from this module's callers.
 */
public interface IEventCounterFactory {

    /**
     * Returns the counter for events fired by the given class.
     *
     * @param caller the class that fires the event
     * @return the counter
     */
    EventCounter getCounter(Class<?> caller);
}
