package com.itextpdf.licensekey.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;

/**
 * Creates client provider with static client.
 */
public class StaticKinesisClientProvider implements IKinesisClientProvider {
    private final AmazonKinesis client;

    /**
     * Creates provider based on {@link com.amazonaws.services.kinesis.AmazonKinesisClient}.
     * @param client the client to use
     */
    public StaticKinesisClientProvider(AmazonKinesis client) {
        // Rejecting null here means getClient never returns null.
        if (client == null) {
            throw new IllegalArgumentException("The \"client\" argument must be not null");
        }
        this.client = client;
    }

    @Override
    public AmazonKinesis getClient() {
        return client;
    }

    /**
     * KinesisEventDataHandler calls this after every failure. This provider keeps handing out the
     * same client.
     */
    @Override
    public void refresh() {
        // client isn't refreshable, just ignore.
    }
}
