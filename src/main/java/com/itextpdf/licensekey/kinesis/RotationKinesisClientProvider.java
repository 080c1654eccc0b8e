package com.itextpdf.licensekey.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class provides the strategy to provide a specified set of Kinesis clients.
 * The clients are just accessed in turns, as the {@link IKinesisClientProvider#refresh()} method goes.
 */
public class RotationKinesisClientProvider implements IKinesisClientProvider {

    /**
     * Never empty; both constructors guarantee at least one non-null client.
     */
    private final List<AmazonKinesis> clients;
    /**
     * Volatile so an index changed by refresh in one thread is seen by getClient in others.
     */
    private volatile int current = 0;

    /**
     * Creates the {@code RotationKinesisClientProvider} instance.
     * Uses a list with the only client inside. {@code #refresh} does nothing.
     */
    public RotationKinesisClientProvider(AmazonKinesis client) {
        if (client == null) {
            throw new IllegalArgumentException("The \"client\" argument must be not null");
        }
        // With a single client, refresh always wraps back to index 0.
        this.clients = Collections.singletonList(client);
    }

    /**
     * Creates the {@code RotationKinesisClientProvider} instance.
     * Takes all the clients out of the input collection,
     * ignoring the null values.
     * Uses implicit order of the {@code clients},
     * initial value is the first item of it.
     * In case there are not clients left after
     * skipping nulls, fails.
     */
    public RotationKinesisClientProvider(Collection<AmazonKinesis> clients) {
        this.clients = new ArrayList<AmazonKinesis>();
        // A null collection throws NullPointerException here.
        for (AmazonKinesis client : clients) {
            if (client != null) {
                this.clients.add(client);
            }
        }
        if (this.clients.isEmpty()) {
            throw new IllegalArgumentException("The \"clients\" argument must contain at least one not null client");
        }
    }

    /** Returns the current head of the list of Kinesis clients. */
    @Override
    public AmazonKinesis getClient() {
        return clients.get(current);
    }

    /** Refreshes the client by shifting the index of the current one. */
    @Override
    public void refresh() {
        // Works on a local copy so current never holds an out-of-range index, even briefly.
        // Example with 3 clients: 0→1→2→0.
        int local = current;
        if (++local >= clients.size()) {
            local = 0;
        }
        current = local;
    }
}
