package com.itextpdf.licensekey.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;

/**
 * Wrapper provider for custom cached client.
 * If custom client is set it will be used, otherwise base provider will be used.
 */
public class WrapperKinesisClientProvider implements IKinesisClientProvider {
    private final IKinesisClientProvider provider;
    /**
     * Volatile, so a client set from another thread is seen by getClient without locking. Null
     * means the base provider's client is used.
     */
    private volatile AmazonKinesis customClient;

    /**
     * Creates client provided.
     * @param provider base provider
     */
    public WrapperKinesisClientProvider(IKinesisClientProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("The \"provider\" argument must be not null");
        }
        this.provider = provider;
    }

    @Override
    public AmazonKinesis getClient() {
        // Read once, so the null check and the returned value cannot disagree if setCustomClient
        // runs in between.
        AmazonKinesis localCustomClient = customClient;
        return localCustomClient != null
                ? localCustomClient
                : provider.getClient();
    }

    @Override
    public void refresh() {
        // Only the base provider is refreshed. A custom client stays in use until it is replaced
        // or set to null.
        provider.refresh();
    }

    /**
     * Sets up custom client.
     * @param customClient the client to use as main or {@code null} to use base client.
     */
    public void setCustomClient(AmazonKinesis customClient) {
        this.customClient = customClient;
    }
}
