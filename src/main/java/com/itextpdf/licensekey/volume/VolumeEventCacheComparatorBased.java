/*
 * Keeps at most one event per signature, merging repeats into it, and hands the events out in the
 * order set by the given comparator. A map finds the event for a signature and a sorted set keeps
 * the order.
 */
package com.itextpdf.licensekey.volume;

import com.itextpdf.licensekey.kinesis.IEventCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@Deprecated
public class VolumeEventCacheComparatorBased implements IEventCache<VolumeEvent> {

    private Map<VolumeSignature, VolumeEvent> map = new HashMap<>();
    private Set<VolumeEvent> orderedCache;

    public VolumeEventCacheComparatorBased(Comparator<VolumeEvent> comparator) {
        orderedCache = new TreeSet<>(comparator);
    }

    @Override
    public void put(VolumeEvent event) {
        if (event != null) {
            VolumeEvent old = map.put(event.getSignature(), event);
            if (old != null) {
                // The old event leaves the set before the new event's count and time change, so
                // the new event is sorted by its merged values.
                orderedCache.remove(old);
                event.squash(old.getCount(), old.getTime());
                orderedCache.add(event);
            } else {
                orderedCache.add(event);
            }
        }
    }

    @Override
    public VolumeEvent retrieveNext() {
        for (VolumeEvent volumeEvent : orderedCache) {
            if (volumeEvent != null) {
                map.remove(volumeEvent.getSignature());
                orderedCache.remove(volumeEvent);
                // Returning right after the removal ends the loop, so the iterator is never
                // advanced over the changed set.
                return volumeEvent;
            }
        }
        return null;
    }

    @Override
    public List<VolumeEvent> clear() {
        ArrayList<VolumeEvent> result = new ArrayList<>(map.values());
        map.clear();
        orderedCache.clear();
        return result;
    }
}
