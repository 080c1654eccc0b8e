package com.itextpdf.licensekey.volume;

import com.itextpdf.io.util.SystemUtil;
import com.itextpdf.kernel.Version;
import com.itextpdf.kernel.counter.data.IEventDataFactory;
import com.itextpdf.kernel.counter.event.IEvent;
import com.itextpdf.kernel.counter.event.IGenericEvent;
import com.itextpdf.kernel.counter.event.IMetaInfo;
import com.itextpdf.licensekey.LicenseKeyTags;
import com.itextpdf.licensekey.counter.EventConstant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates volume data.
 */
public class VolumeDataFactory implements IEventDataFactory<VolumeDataSignature, VolumeData> {
    /**
     * Origin ids not listed here map to null, and CachedLicenseInfo.getType then returns null as
     * the product type.
     */
    private static final Map<String, String> EVENT_ORIGIN_ID_TO_NAME = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("com.itextpdf.pdfcleanup", "pdfSweep");
            put("com.itextpdf.html2pdf", "pdfHtml");
            put("com.itextpdf.zugferd", "pdfInvoice");
            put("com.duallab.pdf2data", "pdf2Data");
            put("com.itextpdf.typography", "pdfCalligraph");
            // CORE_NAME is a compile-time constant, so it already reads "core" here even though it
            // is declared below. A non-constant initializer would leave it null at this point.
            put("com.itextpdf", CORE_NAME);
            put("com.itextpdf.search", "pdfSearch");
            put("com.itextpdf.ocr", "pdfOCR");
            put("com.itextpdf.ocrplus", "pdfOCRPlus");
            put("com.itextpdf.pdfrender", "pdfRender");
        }
    });

    private static final String CORE_NAME = "core";

    private final String iTextVersion;
    private final String systemInfo;

    /**
     * A reused lookup key that every createSignature call overwrites. Together with the plain
     * HashMap cache, this means create must not run concurrently on one factory.
     */
    private final CacheBuffer buffer = new CacheBuffer(null, null, false);
    private final Map<CacheBuffer, VolumeDataSignature> cache = new HashMap<>();
    /**
     * The cache holds at most 20 signatures and never evicts any. Past that, each unseen signature
     * is built anew on every call.
     */
    private final int CACHE_CAPACITY = 20;

    /**
     * create reads this once into a local, so an update or unload during a call does not change
     * the info that call uses.
     */
    private volatile CachedLicenseInfo licenseInfo;


    public VolumeDataFactory(String iTextVersion, String systemInfo) {
        this.iTextVersion = iTextVersion;
        this.systemInfo = systemInfo;
    }

    /**
     * Validates is key is volume key.
     *
     * @param licenseKey the key to check.
     * @param productType the product type of the key.
     * @return {@code true} if key passed is volume. {@code false} otherwise.
     */
    public static boolean isEligible(String licenseKey, String productType) {
        // A null key is never eligible, whatever the product type.
        return licenseKey != null && LicenseKeyTags.VOLUME_TYPES.contains(productType);
    }

    /**
     * Used to get iText version info
     *
     * @return the iText version which is used for create the factory.
     */
    public String getITextVersion() {
        return iTextVersion;
    }

    /**
     * Used to get system info.
     * @return the system info which is used for create the factory.
     */
    public String getSystemInfo() {
        return systemInfo;
    }

    /**
     * Used when the cached info is outdated and should be updated.
     * @param key the key from the cached license info.
     * @param type the core type from the cached license info.
     * @param productsTypes the products types from cached license info.
     */
    public void updateLicenseInfo(String key, String type, Map<String, String> productsTypes) {
        licenseInfo = new CachedLicenseInfo(key, type, productsTypes);
    }

    /**
     * Used for destruct process. Call it before library has been unloaded.
     */
    public void unloadLicenseInfo() {
        licenseInfo = null;
    }

    /**
     * Creates data for events. Events scope may be limited.
     * For each iText company product separately account volume data.
     *
     * @param event the event is being processed.
     * @param metaInfo metadata of the event.
     * @return event data. Null if event isn't supported (by license or company).
     */
    @Override
    public VolumeData create(IEvent event, IMetaInfo metaInfo) {
        if (event instanceof IGenericEvent) {
            IGenericEvent generic = (IGenericEvent) event;
            CachedLicenseInfo local = licenseInfo;

            // No event data is produced when no license info is loaded, on an AGPL version, or
            // when the type licensed for the event's product is not a volume type.
            if (local == null || Version.isAGPLVersion()
                    || !isEligible(
                            local.getKey(),
                            local.getType(EVENT_ORIGIN_ID_TO_NAME.get(generic.getOriginId()))
                    )) {
                return null;
            }

            // Each event counts once, and its time is SystemUtil's relative milliseconds.
            return new VolumeData(createSignature(local.getKey(), event.getEventType()), SystemUtil.getRelativeTimeMillis(), 1);
        }

        return null;
    }

    private VolumeDataSignature createSignature(String key, String type) {
        // CacheBuffer's equals and hashCode dereference key and type, so both must be non-null
        // here.
        buffer.key = VolumeUtils.ensureNotNull(key);
        buffer.type = VolumeUtils.ensureNotNull(type);
        // Reset before the loop so a strict result from the previous call does not carry over.
        buffer.strict = false;

        // The type is strict if it starts with any listed prefix. Further matches change nothing.
        for (String prefix : EventConstant.STRICT_EVENTS_PREFIX) {
            if (buffer.type.startsWith(prefix)) {
                buffer.strict = true;
            }
        }

        VolumeDataSignature result = cache.get(buffer);

        if (result == null) {
            result = new VolumeDataSignature(this.iTextVersion, this.buffer.key, this.buffer.type, systemInfo, buffer.strict);
            if (cache.size() < CACHE_CAPACITY) {
                // Stores a copy because buffer is overwritten on the next call. Storing buffer
                // itself would change a key already in the map.
                cache.put(new CacheBuffer(this.buffer), result);
            }
        }

        return result;
    }

    private static class CachedLicenseInfo {
        private final String key;
        private final Map<String, String> types = new HashMap<>();

        public CachedLicenseInfo(String key, String type, Map<String, String> productTypes) {
            this.key = key;
            // The core type goes in first, so a productTypes entry named "core" replaces it.
            // productTypes must be non-null.
            types.put(CORE_NAME, type);
            for(Map.Entry<String, String> entry : productTypes.entrySet()) {
                types.put(entry.getKey(), entry.getValue());
            }
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return types.get(CORE_NAME);
        }

        public String getType(String name) {
            return name != null ? types.get(name) : null;
        }
    }

    /**
     * Buffer for quick signature retrieve.
     * Allows to reduce object pollution.
     */
    private static class CacheBuffer {
        String key;
        String type;
        boolean strict;

        public CacheBuffer(String key, String type, boolean strict) {
            this.key = key;
            this.type = type;
            this.strict = strict;
        }

        public CacheBuffer(CacheBuffer other) {
            this(other.key, other.type, other.strict);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null || getClass() != obj.getClass()) {
                return false;
            } else {
                CacheBuffer buff = (CacheBuffer) obj;

                return key.equals(buff.key)
                        && type.equals(buff.type)
                        && strict == buff.strict;
            }
        }

        @Override
        public int hashCode() {
            int hashCode = key.hashCode();
            hashCode = 31 * hashCode + type.hashCode();
            // strict adds 31 to the hash, so equal key and type with different strict values hash
            // differently.
            hashCode = 31 * hashCode + (strict ? 31 : 0);

            return hashCode;
        }
    }
}
