package com.itextpdf.licensekey.kinesis;

import java.util.List;

/**
 * Defines the common interface for event cache.
 *
 * @param <T> The parameter contains event type.
 */
@Deprecated
public interface IEventCache<T extends IEvent> {
    /**
     * Put event to cache.
     *
     * @param event Cached event.
     */
    void put(T event);

    /**
     * Retrieves event from cache. The order from this method is specific for each implementor.
     *
     * @return Retrieved event or {@code null} if cache is empty.
     */
    T retrieveNext();

    /**
     * Clears cache. {@link #retrieveNext()} will return {@code null}.
     *
     * @return The list of non-processed events.
     */
    List<T> clear();
}
