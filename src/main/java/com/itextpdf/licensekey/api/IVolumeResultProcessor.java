package com.itextpdf.licensekey.api;

/**
 * This interface defines an abstraction to process the writing result.
 * @param <T> the type of data to process
 */
public interface IVolumeResultProcessor<T> {
    /**
     * This method will be invoked when everything has been OK
     * @param data the data for which no errors were thrown during writing
     */
    void onSuccess(T data);

    /**
     * This method will be invoked when an error occurred during writing
     * @param data the data for which an error occurred
     */
    void onFailure(T data);
}
