/*
 * Describes where a volume event came from by version, license key, event type and system info,
 * and reuses instances. getSignature fills a shared static buffer under a static lock, looks it up
 * in a small cache, and creates a new signature only on a miss. Equality and hashing use all four
 * fields, so equal signatures merge as map keys in the event caches.
 */
package com.itextpdf.licensekey.volume;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class VolumeSignature {

    private static final Object syncLock = new Object();
    private String version;
    private String key;
    private String type;
    private String info;
    private int hash = 0;
    private String toString;
    private static final VolumeSignature cacheBuffer = new VolumeSignature(null, null, null, null);
    /**
     * Maps each stored signature to itself, so a lookup with an equal buffer returns the stored
     * instance.
     */
    private static final Map<VolumeSignature, VolumeSignature> cache = new HashMap<>();
    private static final int CACHE_CAPACITY = 10;

    private VolumeSignature(String version, String key, String type, String info) {
        this.version = version;
        this.key = key;
        this.type = type;
        this.info = info;
    }

    public static VolumeSignature getSignature(String version, String key, String type, String info) {
        synchronized (syncLock) {
            cacheBuffer.version = VolumeUtils.ensureNotNull(version);
            cacheBuffer.key = VolumeUtils.ensureNotNull(key);
            cacheBuffer.type = VolumeUtils.ensureNotNull(type);
            cacheBuffer.info = VolumeUtils.ensureNotNull(info);
            VolumeSignature result = cache.get(cacheBuffer);
            if (result == null) {
                result = new VolumeSignature(cacheBuffer.version, cacheBuffer.key, cacheBuffer.type, cacheBuffer.info);
                // Once ten signatures are stored, new ones are still returned but not kept, so
                // each such call makes a new object that still compares equal by value.
                if (cache.size() < CACHE_CAPACITY) {
                    cache.put(result, result);
                }
            }
            return result;
        }
    }

    public String getVersion() {
        return version;
    }

    public String getKey() {
        return key;
    }


    public String getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public int hashCode() {
        // Zero marks a hash that has not been computed yet; once computed, the value is kept for
        // later calls.
        if (hash == 0) {
            int hashCode = version.hashCode();
            hashCode = 31 * hashCode + key.hashCode();
            hashCode = 31 * hashCode + type.hashCode();
            hash = 31 * hashCode + info.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof VolumeSignature) {
            VolumeSignature sig = (VolumeSignature)obj;
            return version.equals(sig.version)
                    && key.equals(sig.key)
                    && type.equals(sig.type)
                    && info.equals(sig.info);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        if (toString == null) {
            // The text is a list of JSON members without surrounding braces, built once and kept
            // for later calls; VolumeEvent wraps it in braces.
            toString = new StringBuilder()
                    .append("\"version\": \"").append(VolumeUtils.escapeJson(version)).append('\"')
                    .append(", \"license_key\": \"").append(VolumeUtils.escapeJson(key)).append('\"')
                    .append(", \"event_type\": \"").append(VolumeUtils.escapeJson(type)).append('\"')
                    .append(", \"info\": \"").append(VolumeUtils.escapeJson(info)).append("\"")
                    .toString();

        }
        return toString;
    }
}
