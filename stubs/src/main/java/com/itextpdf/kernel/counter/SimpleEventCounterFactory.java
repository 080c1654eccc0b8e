package com.itextpdf.kernel.counter;

/**
 * Stand-in for the host PDF library's factory that hands out one counter for every caller.
 */
public class SimpleEventCounterFactory implements IEventCounterFactory {

    private final EventCounter counter;

    public SimpleEventCounterFactory(EventCounter counter) {
        this.counter = counter;
    }

    @Override
    public EventCounter getCounter(Class<?> caller) {
        return counter;
    }
}
