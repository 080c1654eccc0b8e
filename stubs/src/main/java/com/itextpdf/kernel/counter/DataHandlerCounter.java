package com.itextpdf.kernel.counter;

import com.itextpdf.kernel.counter.context.UnknownContext;
import com.itextpdf.kernel.counter.data.EventData;
import com.itextpdf.kernel.counter.data.EventDataHandler;
import com.itextpdf.kernel.counter.event.IEvent;
import com.itextpdf.kernel.counter.event.IMetaInfo;

/**
 * Stand-in for the host PDF library's counter that passes every event to an event data handler.
 *
 * @param <T> the type of event signature
 * @param <V> the type of event data
 */
public class DataHandlerCounter<T, V extends EventData<T>> extends EventCounter {

    private final EventDataHandler<T, V> dataHandler;
    private final UnknownContext fallback;

    public DataHandlerCounter(EventDataHandler<T, V> dataHandler, UnknownContext fallback) {
        this.dataHandler = dataHandler;
        this.fallback = fallback;
    }

    @Override
    protected void onEvent(IEvent event, IMetaInfo metaInfo) {
        dataHandler.register(event, metaInfo);
    }
}
