package com.itextpdf.licensekey;

/**
 * Unchecked exception for licence and volume reporting failures.
 */
public class LicenseKeyException extends RuntimeException {

    /**
     * Creates the exception with a message.
     *
     * @param message the detail message
     */
    public LicenseKeyException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public LicenseKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
