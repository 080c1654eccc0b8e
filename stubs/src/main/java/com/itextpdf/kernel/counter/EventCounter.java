package com.itextpdf.kernel.counter;

import com.itextpdf.kernel.counter.event.IEvent;
import com.itextpdf.kernel.counter.event.IMetaInfo;

/**
 * Stand-in for the host PDF library's event counter, written from this module's callers.
 */
public abstract class EventCounter {

    /**
     * Counts the event.
     *
     * @param event the event
     * @param metaInfo the meta information of the event, may be null
     */
    protected abstract void onEvent(IEvent event, IMetaInfo metaInfo);
}
