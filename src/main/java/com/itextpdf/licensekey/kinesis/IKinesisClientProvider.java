package com.itextpdf.licensekey.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;

/**
 * This interface defines a standard to provide a Amazon Kinesis client.
 * An implementation may hold several pre-created clients
 * and switch between them when {@link #refresh()} is called,
 * e.g. after a failed write operation.
 */
public interface IKinesisClientProvider {

    /**
     * This method gives the instance of the AmazonKinesis client.
     * In case initialization failed, may throw an exception.
     * @return the AmazonKinesis instance
     */
    AmazonKinesis getClient();

    /**
     * This method refreshes the client.
     * Does nothing in case it cannot be refreshed.
     */
    void refresh();
}
