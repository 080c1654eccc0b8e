package com.itextpdf.kernel.counter.data;

import java.util.List;

/**
 * Stand-in for the host PDF library's cache of event data, written from this module's callers.
 *
 * @param <T> the type of event signature
 * @param <V> the type of event data
 */
public interface IEventDataCache<T, V extends EventData<T>> {

    /**
     * Puts the data into the cache, merging it with cached data of an equal signature.
     *
     * @param data the data
     */
    void put(V data);

    /**
     * Removes the next data from the cache.
     *
     * @return the data, or null if the cache is empty
     */
    V retrieveNext();

    /**
     * Empties the cache.
     *
     * @return the data that was cached
     */
    List<V> clear();
}
