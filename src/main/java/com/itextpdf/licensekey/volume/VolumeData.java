package com.itextpdf.licensekey.volume;

import com.itextpdf.kernel.counter.data.EventData;
import com.itextpdf.licensekey.PortingUtils;

/**
 * This class is the {@link EventData} specialization for Volume API,
 * that has the timestamp field and defines how the event data
 * should be sent to Volume API.
 */
public class VolumeData extends EventData<VolumeDataSignature> {
    /**
     * Not final: mergeWith updates it.
     */
    private long time;

    /**
     * Creates the {@code VolumeData} instance.
     * Assigns the provided {@code time} and
     * delegates the rest to the {@code EventData} constructor.
     */
    public VolumeData(VolumeDataSignature signature, long time, long count) {
        super(signature, count);
        this.time = time;
    }

    /**
     * Returns the object time in milliseconds.
     * @return the time the event was recorded
     */
    public long getTime() {
        return time;
    }

    /**
     * Merges two data objects into the one.
     * Delegates to the {@code EventData} merging
     * and takes the greater value of the {@code 'time'} field.
     * @param data the data to merge with
     */
    @Override
    protected void mergeWith(EventData<VolumeDataSignature> data) {
        super.mergeWith(data);
        // The merged object keeps the latest time, e.g. 1000 and 2500 give 2500. The other object
        // must be a VolumeData.
        time = Math.max(time, ((VolumeData) data).time);
    }

    /**
     * Converts the instance to JSON,
     * uses 'version', 'license_key', 'event_type', 'info', 'event_time', 'count',
     * uses "escapeJson" to make strings safe.
     */
    public String asJson() {
        // Produces a field list without enclosing braces; strict is not included, and count is an
        // unquoted number.
        return getSignature().asJson()
                + ", \"event_time\": \"" + VolumeUtils.escapeJson(PortingUtils.getUtcTimestamp(time))
                + "\", \"count\": " + String.valueOf(getCount());
    }

    /** Converts the object JSON to String */
    @Override
    public String toString() {
        return asJson();
    }
}
