package com.itextpdf.licensekey;

import com.itextpdf.kernel.counter.event.IEvent;

/**
 * Event that is used by {@link VolumeCounterLoader}.
 *
 * This event usage is limited to control what is the eligible volume event
 * that should be passed to volume counter.
 * This event subtypes are supposed to perform some common tasks
 * that are desired from inside the {@link VolumeCounterLoader}.
 *
 */
class VolumeEvent implements IEvent {

    /**
     * Only instance; the private constructor keeps the set of volume events fixed.
     */
    static final VolumeEvent HEALTH_CHECK =
            new VolumeEvent("health-check");

    private final String subtype;

    private VolumeEvent(String subtype) {
        this.subtype = subtype;
    }

    @Override
    public String getEventType() {
        // For HEALTH_CHECK this gives "licensekey-volume-health-check".
        return "licensekey-volume-" + subtype;
    }
}
