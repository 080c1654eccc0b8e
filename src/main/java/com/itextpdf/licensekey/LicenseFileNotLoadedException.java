package com.itextpdf.licensekey;

/**
 * Thrown when licence information is asked for while no licence file is loaded.
 */
public class LicenseFileNotLoadedException extends LicenseKeyException {

    /**
     * Creates the exception with a message.
     *
     * @param message the detail message
     */
    public LicenseFileNotLoadedException(String message) {
        super(message);
    }
}
