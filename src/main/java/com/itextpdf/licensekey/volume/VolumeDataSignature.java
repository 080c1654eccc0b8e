package com.itextpdf.licensekey.volume;

/**
 * This class contains fields to identify the Volume event in the signature.
 * The Volume data is unique for a specific combination of
 * {@code version}, {@code key}, {@code eventType}, {@code info} and {@code strict} fields.
 */
public class VolumeDataSignature {
    // these fields will be used in the json, too
    private final String version;
    private final String key;
    private final String type;
    private final String info;
    private final boolean strict;

    // these fields are cached
    private final int hash;
    private final String json;

    /** Creates the simple structure with 5 defined fields. */
    public VolumeDataSignature(String version, String key, String type, String info, boolean strict) {
        this.version = version;
        this.key = key;
        this.type = type;
        this.info = info;
        this.strict = strict;

        // Every string field must be non-null, or this throws NullPointerException. The fields are
        // final, so hashing once is enough.
        int hashCode = version.hashCode();
        hashCode = 31 * hashCode + key.hashCode();
        hashCode = 31 * hashCode + type.hashCode();
        hashCode = 31 * hashCode + info.hashCode();
        // strict adds 31 or 0, so signatures that differ only in strict usually hash differently.
        hashCode = 31 * hashCode + (strict ? 31 : 0);
        this.hash = hashCode;

        // Built once and cached. strict is left out, so signatures that differ only in strict
        // share the same asJson but are not equal.
        final StringBuilder builder = new StringBuilder();
        builder.append("\"version\": \"").append(VolumeUtils.escapeJson(version)).append('\"');
        builder.append(", \"license_key\": \"").append(VolumeUtils.escapeJson(key)).append('\"');
        builder.append(", \"event_type\": \"").append(VolumeUtils.escapeJson(type)).append('\"');
        builder.append(", \"info\": \"").append(VolumeUtils.escapeJson(info)).append('\"');
        this.json = builder.toString();
    }

    /** Returns the version. */
    public String getVersion() {
        return version;
    }

    /** Returns the license key. */
    public String getKey() {
        return key;
    }

    /** Returns the kind of usage that the client wants to report to Volume API. */
    public String getEventType() {
        return type;
    }

    /** Returns the additional information. */
    public String getInfo() {
        return info;
    }

    /** Returns whether the signature is strict. */
    public boolean isStrict() {
        return strict;
    }

    /** Returns the cached hashcode of all the fields. */
    @Override
    public int hashCode() {
        return hash;
    }

    /** Checks the equality by comparing all the fields one-by-one. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        VolumeDataSignature sig = (VolumeDataSignature) obj;
        // Compares the same five fields that feed the hash, keeping equals consistent with
        // hashCode.
        return version.equals(sig.version) && key.equals(sig.key)
                && type.equals(sig.type) && info.equals(sig.info) && strict == sig.strict;
    }

    /** Generates the string by appending 5 fields to the json. */
    @Override
    public String toString() {
        // Unlike asJson, this includes strict.
        return asJson() + ", \"strict\": " + strict;
    }

    /** Returns the cached json representation of the object signature (without the strict field). */
    public String asJson() {
        return json;
    }
}
