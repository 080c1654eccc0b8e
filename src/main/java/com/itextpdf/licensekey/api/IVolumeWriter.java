package com.itextpdf.licensekey.api;

/**
 * This interface defines an abstraction to write the data somewhere.
 * @param <T> the type of data to write
 */
public interface IVolumeWriter<T> {
    /**
     * This method writes the data.
     * The implementation should obtain data needed to validate the successfulness of the operation
     * (e.g. debug log or status code, etc) and return @code{true} if writing has been successful
     * (the operation has been validated), or @code{false} if the writing was failed
     * (the operation has failed or cannot be validated)
     * @param data the data to be processed
     * @return whether the writing has been successful or not
     */
    boolean write(T data);
}
