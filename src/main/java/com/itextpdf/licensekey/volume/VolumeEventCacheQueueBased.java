/*
 * Keeps at most one event per signature and hands them out in the order their signatures first
 * arrived. A later event with the same signature is merged in and takes that place in the queue.
 */
package com.itextpdf.licensekey.volume;

import com.itextpdf.licensekey.kinesis.IEventCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Deprecated
public class VolumeEventCacheQueueBased implements IEventCache<VolumeEvent> {

    Map<VolumeSignature, VolumeEvent> map = new HashMap<>();
    LinkedList<VolumeSignature> signatureQueue = new LinkedList<>();

    @Override
    public void put(VolumeEvent event) {
        if (event != null) {
            VolumeEvent old = map.put(event.getSignature(), event);
            if (old != null) {
                event.squash(old.getCount(), old.getTime());
            } else {
                // Example: putting A, B and then A again leaves the queue as A, B, with A holding
                // both counts.
                signatureQueue.addLast(event.getSignature());
            }
        }
    }

    @Override
    public VolumeEvent retrieveNext() {
        VolumeEvent result = null;
        if (!signatureQueue.isEmpty()) {
            VolumeSignature next = signatureQueue.getFirst();
            signatureQueue.removeFirst();
            result = map.remove(next);
        }
        return result;
    }

    @Override
    public List<VolumeEvent> clear() {
        // The list follows the map's order, not the order of arrival.
        ArrayList<VolumeEvent> result = new ArrayList<>(map.values());
        map.clear();
        signatureQueue.clear();
        return result;
    }
}
