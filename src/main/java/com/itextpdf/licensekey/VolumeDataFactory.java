package com.itextpdf.licensekey;

import com.itextpdf.io.util.SystemUtil;
import com.itextpdf.kernel.Version;
import com.itextpdf.kernel.counter.data.IEventDataFactory;
import com.itextpdf.kernel.counter.event.IEvent;
import com.itextpdf.kernel.counter.event.IGenericEvent;
import com.itextpdf.kernel.counter.event.IMetaInfo;
import com.itextpdf.licensekey.counter.EventConstant;
import com.itextpdf.licensekey.volume.VolumeData;
import com.itextpdf.licensekey.volume.VolumeDataSignature;
import com.itextpdf.licensekey.volume.VolumeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory responsible for creating data from processed event.
 *
 * <p>
 * It is responsible also for providing cached signature instances.
 * The number of cached instances is limited.
 * </p>
 * <p>
 * All licensed information is encapsulated into immutable data class
 * that provides a view to volume eligibility process that is considered
 * for event creation.
 * </p>
 *
 */
final class VolumeDataFactory implements IEventDataFactory<VolumeDataSignature, VolumeData> {

    /**
     * Maps event origin ids to their names.
     */
    private static final Map<String, String> EVENT_ORIGIN_ID_TO_NAME;

    /**
     * Key under which CachedLicenseInfo stores the main license type; also the name given to the
     * root origin id.
     */
    private static final String CORE_NAME = "core";

    static {
        // Origin ids match exactly, not by prefix: an id absent here maps to null, and its generic
        // events find no license type.
        Map<String, String> aMap = new HashMap<>();
        aMap.put("com.itextpdf.pdfcleanup", "pdfSweep");
        aMap.put("com.itextpdf.html2pdf", "pdfHtml");
        aMap.put("com.itextpdf.zugferd", "pdfInvoice");
        aMap.put("com.duallab.pdf2data", "pdf2Data");
        aMap.put("com.itextpdf.typography", "pdfCalligraph");
        aMap.put("com.itextpdf", CORE_NAME);
        aMap.put("com.itextpdf.pdfrender", "pdfRender");
        aMap.put("com.itextpdf.pdfocr.tesseract4", "pdfOcr-Tesseract4");
        aMap.put("com.itextpdf.pdfoptimizer", "pdfOptimizer");
        aMap.put("com.itextpdf.pdfoffice", "pdfOffice");
        EVENT_ORIGIN_ID_TO_NAME = Collections.unmodifiableMap(aMap);
    }

    private final String iTextVersion;
    private final String systemInfo;

    /**
     * Single reusable lookup key mutated by createSignature, so createSignature must not run
     * concurrently on one factory.
     */
    private final CacheBuffer buffer = new CacheBuffer(null, null, false);

    /**
     * Holds at most CACHE_CAPACITY entries; nothing is evicted, and once full, new signatures are
     * built per call without being stored.
     */
    private final Map<CacheBuffer, VolumeDataSignature> cache = new HashMap<>();

    private final int CACHE_CAPACITY = 20;

    /**
     * Volatile and replaced whole, never mutated, so create reads a consistent snapshot without
     * locking.
     */
    private volatile CachedLicenseInfo licenseInfo;

    /**
     * Creates a new {@link VolumeDataFactory} instance.
     *
     * @param iTextVersion a product release
     * @param systemInfo a description of runtime system and architecture
     */
    VolumeDataFactory(String iTextVersion, String systemInfo) {
        this.iTextVersion = iTextVersion;
        this.systemInfo = systemInfo;
    }

    /**
     * Checks whether the volume data can be produced based on the existing
     * license information.
     *
     * @param key a license key
     * @param type a license type
     * @return {@code true} if license provides volume based usage, {@code false} otherwise
     */
    public static boolean isEligible(String key, String type) {
        // Only the presence of the key matters here, not its value; the type decides volume usage.
        return key != null && LicenseKeyTags.VOLUME_TYPES.contains(type);
    }

    /**
     * Gets a product release.
     *
     * @return a product version
     */
    public String getITextVersion() {
        return iTextVersion;
    }

    /**
     * Gets a description of runtime system and architecture.
     *
     * @return a system info
     */
    public String getSystemInfo() {
        return systemInfo;
    }

    /**
     * Update cached license information.
     *
     * @param key a license key
     * @param type licensee's license type
     * @param productTypes the map of per-product types, check {@link com.itextpdf.licensekey.LicenseKeyTags#VOLUME_TYPES}
     */
    public void updateLicenseInfo(String key, String type, Map<String, String> productTypes) {
        // A new object rather than an edit, so readers see either the old license or the new one,
        // never a mix.
        licenseInfo = new CachedLicenseInfo(key, type, productTypes);
    }

    /**
     * Remove license from cache.
     */
    public void unloadLicenseInfo() {
        licenseInfo = null;
    }

    @Override
    public VolumeData create(IEvent event, IMetaInfo metaInfo) {
        // Read once into a local so the null check and later uses refer to the same license even
        // if another thread unloads it meanwhile.
        CachedLicenseInfo localLicenseInfo = licenseInfo;
        if (localLicenseInfo != null && isProcessableEvent(event, localLicenseInfo)) {
            return new VolumeData(
                    createSignature(localLicenseInfo.getKey(), event.getEventType()),
                    SystemUtil.getRelativeTimeMillis(),
                    1L
            );
        }
        // Null means the event is not counted, either because no license is loaded or the event is
        // not processable.
        return null;
    }

    /**
     * Generic events count only on non-AGPL releases and when their origin's type is a volume
     * type; any other event counts only if it is a VolumeEvent, whatever the license type.
     */
    private boolean isProcessableEvent(IEvent event, CachedLicenseInfo localLicenseInfo) {
        if (event instanceof IGenericEvent) {
            IGenericEvent genericEvent = (IGenericEvent) event;
            //Do not return volume data if a product release is AGPL.
            return !Version.isAGPLVersion() && //Return if event is eligible.
                    isEligible(localLicenseInfo.getKey(),
                            localLicenseInfo.getType(EVENT_ORIGIN_ID_TO_NAME.get(genericEvent.getOriginId())));
        } else //Any other event is processable only if it is a volume event.
        {
            return event instanceof VolumeEvent;
        }
    }

    /**
     * Gets signature instance from cache, or creates a new one.
     * Cache lookup relies on {@link Object#hashCode()} and {@link Object#equals(Object)}.
     *
     * @param key a license key
     * @param type event type
     * @return signature instance that is used in eligible event.
     */
    private VolumeDataSignature createSignature(String key, String type) {
        // Filled in place so a cache hit allocates no new key object.
        buffer.key = VolumeUtils.ensureNotNull(key);
        buffer.type = VolumeUtils.ensureNotNull(type);

        // Reset on each call, since the buffer still holds the previous call's flag.
        buffer.strict = false;
        //Events with a strict prefix are marked as strict.
        for (String prefix : EventConstant.STRICT_EVENTS_PREFIX) {
            if (buffer.type.startsWith(prefix)) {
                buffer.strict = true;
            }
        }

        VolumeDataSignature result = cache.get(buffer);
        if (result == null) {
            result = new VolumeDataSignature(iTextVersion, buffer.key, buffer.type, systemInfo, buffer.strict);

            // Example: after 20 distinct key, type and strict combinations, a 21st combination
            // gets a fresh signature on every call.
            if (cache.size() < CACHE_CAPACITY) {
                //store a copy, the buffer is reused.
                cache.put(new CacheBuffer(buffer), result);
            }
        }
        return result;
    }

    private static class CachedLicenseInfo {
        private final String key;
        /**
         * Keyed by product name; entries are copied, so later changes to the caller's map have no
         * effect here.
         */
        private final Map<String, String> types = new HashMap<>();

        public CachedLicenseInfo(String key, String type, Map<String, String> productTypes) {
            this.key = key;
            this.types.put(CORE_NAME, type);

            // Entries are put after the core type, so a product named "core" would replace the
            // main license type.
            for (Map.Entry<String, String> entry : productTypes.entrySet()) {
                this.types.put(entry.getKey(), entry.getValue());
            }
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return this.types.get(CORE_NAME);
        }

        public String getType(String name) {
            // An unknown origin gives a null name and so a null type.
            return name != null ? this.types.get(name) : null;
        }
    }

    /**
     * Mutable key used to look up the cache.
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
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            CacheBuffer buff = (CacheBuffer) obj;
            return key.equals(buff.key) && type.equals(buff.type) && strict == buff.strict;
        }

        @Override
        public int hashCode() {
            // Must agree with equals: the same key, type and strict flag always give the same
            // hash.
            int hashCode = key.hashCode();
            hashCode = 31 * hashCode + type.hashCode();
            hashCode = 31 * hashCode + (strict ? 31 : 0);
            return hashCode;
        }
    }
}
