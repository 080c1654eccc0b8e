/*
 * Keeps one lazily built volume counter and registers or unregisters its event counter factory to
 * match the license that is currently loaded. update() reads release, license and per-product
 * information and decides eligibility. Under syncLock it then either pushes the license data into
 * the counter and registers the factory, or unloads the license. The counter, its
 * VolumeDataHandler and the VolumeDataFactory share one factory instance, so a license change in
 * the factory changes which events produce data. Locks nest in the order syncLock, then the
 * factory or the handler.
 */
package com.itextpdf.licensekey;

import com.itextpdf.kernel.Version;
import com.itextpdf.kernel.counter.DataHandlerCounter;
import com.itextpdf.kernel.counter.EventCounterHandler;
import com.itextpdf.kernel.counter.IEventCounterFactory;
import com.itextpdf.kernel.counter.SimpleEventCounterFactory;
import com.itextpdf.kernel.counter.context.UnknownContext;
import com.itextpdf.kernel.counter.data.EventDataCacheComparatorBased;
import com.itextpdf.kernel.counter.data.EventDataHandlerUtil;
import com.itextpdf.licensekey.volume.VolumeData;
import com.itextpdf.licensekey.volume.VolumeDataSignature;

import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible for registering Volume Licence counter.
 */
final class VolumeCounterLoader {

    /**
     * Guards counter, counterFactory and isFactoryRegistered so that creation, registration and
     * unloading from different threads do not interleave.
     */
    static final private Object syncLock = new Object();

    /**
     * Created at most once, on the first eligible update, and kept even when the license is
     * unloaded; later updates only replace its license data.
     */
    static volatile private VolumeCounter counter;

    /**
     * Wraps the same counter; this is the object registered with and unregistered from the global
     * EventCounterHandler.
     */
    static volatile private IEventCounterFactory counterFactory;

    /**
     * Indicates whether {@link IEventCounterFactory counter factory}
     * is currently registered by an {@link #update()} call.
     */
    @Deprecated
    private static volatile boolean isFactoryRegistered = false;

    private VolumeCounterLoader() {
    }

    /**
     * Updates license information used for event counting.
     *
     * <p>
     * All volume event data is collected into an
     * {@link EventDataCacheComparatorBased} cache.
     * </p>
     *
     * <p>
     * Licence is updated in sync method.
     * If a counter is not initialized, it is created lazily.
     * If license key does not allow volume usage, the cached license is forgotten
     * and the counter factory is unregistered.
     * </p>
     */
    public static void update() {
        // A missing license file counts as not eligible and unloads quietly; any other failure
        // unloads and is rethrown wrapped.
        try {
            //Version information.
            String iTextVersion = Version.getInstance().getRelease();
            String systemInfo = PortingUtils.getSystemInfo();
            //Licence information.
            String[] licenseInfo = LicenseKey.getLicenseeInfoForVersion(iTextVersion);
            Map<String, String> licenseConfig = LicenseKey.getLicenseConfigurationForVersion(iTextVersion);

            String key = licenseInfo[3];
            String type = licenseInfo[8];
            String allowedReportingTypes = licenseInfo[11];

            // Example: a non-null key whose main type is outside VOLUME_TYPES starts as false, but
            // one product whose type is in VOLUME_TYPES turns it true in the loop below; a null
            // key keeps it false whatever the types.
            boolean eligible = VolumeDataFactory.isEligible(key, type);

            //Product information.
            String[] products = LicenseKey.getProductsForVersion(iTextVersion);
            // Product names mapped to their types; the factory later looks a type up by product
            // name to decide whether an event from that product is counted.
            Map<String, String> productTypes = new HashMap<>();
            for (String product : products) {
                String[] productInfo = LicenseKey.getProductInfoForVersion(iTextVersion, product);
                String productType = productInfo[3];
                productTypes.put(product, productType);

                //Eligible if the main license or any product license allows volume usage.
                eligible = eligible || VolumeDataFactory.isEligible(key, productType);
            }

            synchronized (syncLock) {
                //start value initialization lazily.
                if (eligible && counter == null) {
                    final VolumeDataFactory volumeDataFactory = new VolumeDataFactory(iTextVersion, systemInfo);
                    counter = new VolumeCounter(
                            volumeDataFactory,
                            new VolumeDataHandler(
                                    new EventDataCacheComparatorBased(new EventDataHandlerUtil.BiggerCountComparator()),
                                    volumeDataFactory));
                    counterFactory = new SimpleEventCounterFactory(counter);
                }
                // Runs on every eligible update, not only the first, so the license data and the
                // writer configuration are refreshed each time.
                if (eligible) {
                    counter.updateLicenseInfo(key, type, productTypes, licenseInfo, licenseConfig, allowedReportingTypes);
                    EventCounterHandler.getInstance().register(counterFactory);
                    isFactoryRegistered = true;
                } else {
                    // Not eligible: any existing counter is kept, but its license data is dropped
                    // and the factory is unregistered.
                    unloadVolumeLicense();
                }
            }
        } catch (LicenseFileNotLoadedException e) {
            // Scenario when no license file is loaded.
            unloadVolumeLicense();
        } catch (Exception any) {
            // Unloading before rethrowing means a failed update leaves no stale license
            // registered; the cause stays attached to the LicenseKeyException.
            unloadVolumeLicense();
            throw new LicenseKeyException(any.getMessage(), any);
        }
    }

    static void updateHandlerConfig() {
        synchronized (syncLock) {
            // The flag implies counter is non-null, because it is only set after the counter has
            // been created.
            if (isFactoryRegistered) {
                counter.updateHandlerConfig();
            }
        }
    }

    private static void unloadVolumeLicense() {
        synchronized (syncLock) {
            EventCounterHandler.getInstance().unregister(counterFactory);
            isFactoryRegistered = false;
            if (counter != null) {
                counter.unloadLicenseInfo();
            }
        }
    }

    /**
     * Binds the shared factory and handler to the kernel counter base class and forwards license
     * changes to the factory, the configurer and the handler.
     */
    private static class VolumeCounter extends DataHandlerCounter<VolumeDataSignature, VolumeData> {
        private static final String REPORTING_TYPE_AWS = "aws";

        private final VolumeDataFactory dataFactory;
        private final VolumeDataHandler eventDataHandler;

        public VolumeCounter(VolumeDataFactory dataFactory, VolumeDataHandler eventDataHandler) {
            super(eventDataHandler, UnknownContext.RESTRICTIVE);
            this.dataFactory = dataFactory;
            this.eventDataHandler = eventDataHandler;
        }

        public final void updateLicenseInfo(String licenseKey, String licenseType, Map<String, String> products,
                String[] licenseeInfo, Map<String, String> licenseConfig, String allowedReportingTypes) {
            // Locks the factory while its license info is swapped; the refresh at the end picks a
            // writer using the reporting types set just before it.
            synchronized (dataFactory) {
                dataFactory.updateLicenseInfo(licenseKey, licenseType, products);
            }
            LicenseKeyVolumeConfigurer.updateLicenseData(licenseeInfo, licenseConfig);
            LicenseKeyVolumeConfigurer.setAllowedReportingTypes(allowedReportingTypes);
            updateHandlerConfig();
        }

        public final void unloadLicenseInfo() {
            synchronized (dataFactory) {
                dataFactory.unloadLicenseInfo();
            }
            // The configurer data is cleared after the factory reset, then the handler is asked to
            // process what is left in its cache.
            LicenseKeyVolumeConfigurer.updateLicenseData(null, null);
            eventDataHandler.tryProcessRest();
        }

        public final void updateHandlerConfig() {
            synchronized (eventDataHandler) {
                eventDataHandler.onConfigUpdate();
            }
        }
    }
}
