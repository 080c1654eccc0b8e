package com.itextpdf.licensekey;

import java.util.Collections;
import java.util.Set;

/**
 * Tags of licence values.
 */
public final class LicenseKeyTags {

    /**
     * The licence types counted by volume.
     */
    public static final Set<String> VOLUME_TYPES = Collections.singleton("volume");

    private LicenseKeyTags() {
    }
}
