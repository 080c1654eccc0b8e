package com.itextpdf.kernel.counter.data;

import com.itextpdf.kernel.counter.event.IEvent;
import com.itextpdf.kernel.counter.event.IMetaInfo;

/**
 * Stand-in for the host PDF library's factory of event data, written from this module's callers.
 *
 * @param <T> the type of event signature
 * @param <V> the type of event data
 */
public interface IEventDataFactory<T, V extends EventData<T>> {

    /**
     * Creates the data for the event.
     *
     * @param event the event
     * @param metaInfo the meta information of the event, may be null
     * @return the data, or null if the event is not counted
     */
    V create(IEvent event, IMetaInfo metaInfo);
}
