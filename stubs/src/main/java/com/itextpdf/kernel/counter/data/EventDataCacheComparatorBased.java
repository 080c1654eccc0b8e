package com.itextpdf.kernel.counter.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for the host PDF library's cache that hands out data in the order of a comparator.
 * Data of an equal signature is merged into one.
 *
 * @param <T> the type of event signature
 * @param <V> the type of event data
 */
public class EventDataCacheComparatorBased<T, V extends EventData<T>> implements IEventDataCache<T, V> {

    private final Map<T, V> map = new HashMap<>();
    private final TreeSet<V> orderedCache;

    public EventDataCacheComparatorBased(Comparator<V> comparator) {
        orderedCache = new TreeSet<>(comparator);
    }

    @Override
    public void put(V data) {
        if (data != null) {
            V old = map.put(data.getSignature(), data);
            if (old != null) {
                // Removed before the merge changes the count that orders it.
                orderedCache.remove(old);
                data.mergeWith(old);
            }
            orderedCache.add(data);
        }
    }

    @Override
    public V retrieveNext() {
        Iterator<V> iterator = orderedCache.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        V next = iterator.next();
        iterator.remove();
        map.remove(next.getSignature());
        return next;
    }

    @Override
    public List<V> clear() {
        List<V> rest = new ArrayList<>(orderedCache);
        map.clear();
        orderedCache.clear();
        return rest;
    }
}
