/*
 * Volume event data handler whose writing logic is chosen from the reporting type currently set in
 * LicenseKeyVolumeConfigurer. It shares the VolumeDataFactory with the counter. The factory goes
 * to the base class for creating data and is used here to build a health-check record for the
 * remote writer.
 */
package com.itextpdf.licensekey;

import com.itextpdf.kernel.counter.data.IEventDataCache;
import com.itextpdf.licensekey.api.VolumeEventDataHandler;
import com.itextpdf.licensekey.volume.VolumeData;
import com.itextpdf.licensekey.volume.VolumeDataSignature;

import org.slf4j.LoggerFactory;

/**
 * Event extension needed to provide license-dependant writing.
 */
final class VolumeDataHandler extends VolumeEventDataHandler<VolumeDataSignature, VolumeData> {

    private final Object configUpdateLock = new Object();
    private final VolumeDataFactory factory;

    VolumeDataHandler(IEventDataCache<VolumeDataSignature, VolumeData> cache, VolumeDataFactory factory) {
        super(cache, factory, 10_000L, 300_000L);
        this.factory = factory;
    }

    void onConfigUpdate() {
        // #updateHandlerConfig can be launched from multiple threads
        synchronized (configUpdateLock) {
            // Read inside the lock so that two refreshes never mix a writer from one type with a
            // result processor from another.
            LicenseKeyVolumeConfigurer.ReportingType writerType = LicenseKeyVolumeConfigurer.getWriterType();
            switch (writerType) {
                case REMOTE:
                    // The health-check record comes from factory.create, which returns null when
                    // no license info is cached; the processor logs a warning after consecutive
                    // failures and adds the shared strict check.
                    updateWritingLogic(
                            KinesisVolumeDataWriter.getInstance(factory.create(VolumeEvent.HEALTH_CHECK, null)),
                            new ResultProcessorBuilder()
                                    .addConsecutiveFailuresLog("iText was unable to record your usage information as required by the Capacity Rental License. Please make sure this machine is able to connect to the iText Volume Server. If you keep seeing this warning message, contact our support team: https://support.example/.", 70)
                                    .addStrictCheckSingleton()
                                    .build()
                    );
                    LoggerFactory.getLogger(getClass()).info(VolumeLogMessageConstant.AWS_REPORTING_SETUP);
                    break;
                case LOCAL:
                    updateWritingLogic(
                            LocalFileVolumeDataWriter.getInstance(),
                            ResultProcessorBuilder.getStrictCheckSingleton()
                    );
                    LoggerFactory.getLogger(getClass()).info(VolumeLogMessageConstant.LOCAL_FILE_REPORTING_SETUP);
                    break;
                // Any writer type other than REMOTE or LOCAL ends the refresh with an exception
                // before updateWritingLogic runs, so the previous writing logic stays in place.
                default:
                    throw new IllegalStateException("Unsupported reporting type specified");
            }
        }
    }
}
