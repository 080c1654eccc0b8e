package com.itextpdf.licensekey;

import com.itextpdf.kernel.counter.DataHandlerCounter;
import com.itextpdf.kernel.counter.EventCounterHandler;
import com.itextpdf.kernel.counter.IEventCounterFactory;
import com.itextpdf.kernel.counter.SimpleEventCounterFactory;
import com.itextpdf.kernel.counter.context.UnknownContext;
import com.itextpdf.kernel.counter.data.EventDataCacheComparatorBased;
import com.itextpdf.kernel.counter.data.EventDataHandlerUtil;
import com.itextpdf.licensekey.volume.VolumeData;
import com.itextpdf.licensekey.volume.VolumeDataSignature;

import java.util.Collections;
import java.util.Map;

/**
 * The volume counting chain as VolumeCounterLoader joins it once a volume licence is loaded, built
 * behind the licence gate: factory, handler, counter registered at the host's EventCounterHandler.
 */
final class VolumeReporting implements AutoCloseable {

    static final String VERSION = "7.0.0";
    static final String KEY = "test-key";

    final VolumeDataHandler handler;
    private final IEventCounterFactory counterFactory;

    VolumeReporting(String allowedReportingTypes, Map<String, String> licenseConfig) {
        VolumeDataFactory factory = new VolumeDataFactory(VERSION, "test-system");
        factory.updateLicenseInfo(KEY, "volume", Collections.<String, String>emptyMap());
        handler = new VolumeDataHandler(new EventDataCacheComparatorBased<VolumeDataSignature, VolumeData>(
                new EventDataHandlerUtil.BiggerCountComparator<VolumeDataSignature, VolumeData>()), factory);
        LicenseKeyVolumeConfigurer.updateLicenseData(new String[0], licenseConfig);
        LicenseKeyVolumeConfigurer.setAllowedReportingTypes(allowedReportingTypes);
        counterFactory = new SimpleEventCounterFactory(
                new DataHandlerCounter<VolumeDataSignature, VolumeData>(handler, UnknownContext.RESTRICTIVE));
        EventCounterHandler.getInstance().register(counterFactory);
    }

    /**
     * Fires a generic event of the core product through the host's handler.
     */
    void fire(String type) {
        EventCounterHandler.getInstance().onEvent(new GenericEvent(type, GenericEvent.CORE_ORIGIN), null,
                VolumeReporting.class);
    }

    /**
     * Fires the event, then writes what the back-off holds.
     */
    void report(String type) {
        fire(type);
        handler.tryProcessRest();
    }

    @Override
    public void close() {
        EventCounterHandler.getInstance().unregister(counterFactory);
    }
}
