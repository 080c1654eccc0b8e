package com.itextpdf.kernel.counter.data;

import com.itextpdf.io.util.SystemUtil;
import com.itextpdf.kernel.counter.event.IEvent;
import com.itextpdf.kernel.counter.event.IMetaInfo;

/**
 * Stand-in for the host PDF library's handler of event data, written from this module's callers.
 * Registered data is cached; the next cached data is processed once the current wait has passed
 * since the last try. A success sets the wait back to the initial one, a failure puts the data
 * back into the cache and doubles the wait up to the maximum.
 *
 * @param <T> the type of event signature
 * @param <V> the type of event data
 */
public abstract class EventDataHandler<T, V extends EventData<T>> {

    private final Object processLock = new Object();
    private final IEventDataCache<T, V> cache;
    private final IEventDataFactory<T, V> factory;
    private final long initialWaitTimeMillis;
    private final long maxWaitTimeMillis;

    /**
     * Starting at 0 lets the first try go at once.
     */
    private long lastProcessedTime = 0;
    private long waitTimeMillis;

    public EventDataHandler(IEventDataCache<T, V> cache, IEventDataFactory<T, V> factory,
            long initialWaitTimeMillis, long maxWaitTimeMillis) {
        this.cache = cache;
        this.factory = factory;
        this.initialWaitTimeMillis = initialWaitTimeMillis;
        this.maxWaitTimeMillis = maxWaitTimeMillis;
        this.waitTimeMillis = initialWaitTimeMillis;
    }

    /**
     * Creates the data of the event, caches it and processes the next cached data if the wait
     * has passed. What {@link #onSuccess} or {@link #onFailure} throw reaches the caller.
     *
     * @param event the event
     * @param metaInfo the meta information of the event, may be null
     */
    public void register(IEvent event, IMetaInfo metaInfo) {
        V data;
        synchronized (factory) {
            data = factory.create(event, metaInfo);
        }
        if (data == null) {
            return;
        }
        synchronized (processLock) {
            cache.put(data);
            long currentTime = SystemUtil.getRelativeTimeMillis();
            if (currentTime - lastProcessedTime >= waitTimeMillis) {
                lastProcessedTime = currentTime;
                V next = cache.retrieveNext();
                if (next != null) {
                    boolean successful;
                    try {
                        successful = process(next);
                    } catch (Exception e) {
                        successful = false;
                    }
                    if (successful) {
                        onSuccess(next);
                    } else {
                        onFailure(next);
                    }
                }
            }
        }
    }

    /**
     * Empties the cache and processes each data once; the results are ignored.
     */
    public void tryProcessRest() {
        synchronized (processLock) {
            for (V data : cache.clear()) {
                try {
                    process(data);
                } catch (Exception e) {
                    // the rest is tried once only
                }
            }
        }
    }

    /**
     * Processes the data.
     *
     * @param data the data
     * @return whether the processing was successful
     */
    protected abstract boolean process(V data);

    protected void onSuccess(V data) {
        waitTimeMillis = initialWaitTimeMillis;
    }

    protected void onFailure(V data) {
        cache.put(data);
        waitTimeMillis = Math.min(waitTimeMillis * 2, maxWaitTimeMillis);
    }
}
