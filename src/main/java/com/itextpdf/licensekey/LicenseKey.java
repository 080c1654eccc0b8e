package com.itextpdf.licensekey;

import java.util.Map;

/**
 * Access to the loaded licence. This module loads no licence, so every query throws
 * {@link LicenseFileNotLoadedException}.
 */
public final class LicenseKey {

    private static final String LICENSE_FILE_NOT_LOADED = "License file not loaded.";

    private LicenseKey() {
    }

    /**
     * Gets the licensee information of the licence loaded for the version.
     *
     * @param version a product release
     * @return the licensee information
     */
    public static String[] getLicenseeInfoForVersion(String version) {
        throw new LicenseFileNotLoadedException(LICENSE_FILE_NOT_LOADED);
    }

    /**
     * Gets the configuration of the licence loaded for the version.
     *
     * @param version a product release
     * @return the licence configuration
     */
    public static Map<String, String> getLicenseConfigurationForVersion(String version) {
        throw new LicenseFileNotLoadedException(LICENSE_FILE_NOT_LOADED);
    }

    /**
     * Gets the products of the licence loaded for the version.
     *
     * @param version a product release
     * @return the product names
     */
    public static String[] getProductsForVersion(String version) {
        throw new LicenseFileNotLoadedException(LICENSE_FILE_NOT_LOADED);
    }

    /**
     * Gets the information of a product of the licence loaded for the version.
     *
     * @param version a product release
     * @param product a product name
     * @return the product information
     */
    public static String[] getProductInfoForVersion(String version, String product) {
        throw new LicenseFileNotLoadedException(LICENSE_FILE_NOT_LOADED);
    }
}
