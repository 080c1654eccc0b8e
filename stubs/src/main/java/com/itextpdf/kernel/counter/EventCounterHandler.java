package com.itextpdf.kernel.counter;

import com.itextpdf.kernel.counter.event.IEvent;
import com.itextpdf.kernel.counter.event.IMetaInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the host PDF library's registry of counter factories. The host fires its events
 * through {@link #onEvent}, which hands them to the counter of each registered factory.
 */
public final class EventCounterHandler {

    private static final EventCounterHandler INSTANCE = new EventCounterHandler();

    private final Set<IEventCounterFactory> factories = new CopyOnWriteArraySet<>();

    private EventCounterHandler() {
    }

    public static EventCounterHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the factory; null is ignored.
     *
     * @param factory the factory
     */
    public void register(IEventCounterFactory factory) {
        if (factory != null) {
            factories.add(factory);
        }
    }

    /**
     * Unregisters the factory; null or an unknown factory is ignored.
     *
     * @param factory the factory
     */
    public void unregister(IEventCounterFactory factory) {
        factories.remove(factory);
    }

    /**
     * Hands the event to the counter of each registered factory.
     *
     * @param event the event
     * @param metaInfo the meta information of the event, may be null
     * @param caller the class that fires the event
     */
    public void onEvent(IEvent event, IMetaInfo metaInfo, Class<?> caller) {
        for (IEventCounterFactory factory : factories) {
            EventCounter counter = factory.getCounter(caller);
            if (counter != null) {
                counter.onEvent(event, metaInfo);
            }
        }
    }
}
