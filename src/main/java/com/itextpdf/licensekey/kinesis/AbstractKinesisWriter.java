package com.itextpdf.licensekey.kinesis;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordResult;
import com.itextpdf.licensekey.PortingUtils;
import com.itextpdf.licensekey.api.IVolumeWriter;

/**
 * This class is abstraction for Kinesis API to write data.
 * It does actual writing operation, but the data to be written
 * must be converted to byte array by the inner logic.
 * @param <T> the type of data to be written
 */
public abstract class AbstractKinesisWriter<T> implements IVolumeWriter<T> {

    private final String streamName;
    /**
     * One buffer is shared by all writes; send locks on it so its contents are not replaced while
     * a request uses them.
     */
    private final KinesisRecordDataBuffer buffer;
    private final IKinesisClientProvider clientProvider;

    /**
     * Creates the {@code AbstractKinesisWriter} instance.
     * Initializes the logic to write data to Kinesis with {@code streamName},
     * using the provided {@code kinesisClientProvider};
     * allocates a buffer for the certain data capacity with a provided {@code capacity}.
     * @param capacity buffer capacity
     * @param streamName the target stream name
     * @param kinesisClientProvider a {@link IKinesisClientProvider}
     * that gives an instance of {@link AmazonKinesis} to write data throught it
     */
    protected AbstractKinesisWriter(int capacity,
                                    String streamName, IKinesisClientProvider kinesisClientProvider) {
        // Capacity caps the payload: toBytes output longer than this makes ByteBuffer.put throw
        // BufferOverflowException.
        this.buffer = new KinesisRecordDataBuffer(capacity);
        this.streamName = streamName;
        this.clientProvider = kinesisClientProvider;
    }

    /**
     * This is an utility method to build the {@link AmazonKinesis} instance using apikey and secret.
     * @param accessKey the api key
     * @param secretKey the secret key
     * @param region the region to use
     * @return the native client
     */
    public static AmazonKinesis buildCredentials(String accessKey, String secretKey, Regions region) {
        AWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
        return PortingUtils.buildStandardKinesisClient(awsCredentials, region);
    }

    /**
     * This is an implementation of {@link IVolumeWriter#write} for Kinesis.
     * Converts the data into byte array (with {@code toBytes}, then wraps it
     * into {@link KinesisRecordDataBuffer} and sends it using the {@link IKinesisClientProvider}.
     * If sending fails or throws, the client provider is refreshed.
     * @param data the data to be written
     * @return the result of applying {@code IVolumeWriter#write} to the {@code data}
     */
    @Override
    public boolean write(T data) {
        try {
            // toBytes runs outside the buffer lock; only the send is serialized.
            final boolean successful = send(toBytes(data));
            if (! successful) {
                // A failed put switches the provider (if it can) before the next write.
                clientProvider.refresh();
            }
            return successful;
        } catch (Exception e) {
            // Only unchecked exceptions reach here, so rethrowing needs no throws clause; callers
            // of write must expect them.
            clientProvider.refresh();
            throw e;
        }
    }

    /**
     * This method should be implemented by the class inheriting from the {@code AbstractKinesisWriter}
     * in order to convert the data into bytes
     * @param data the data to be written
     * @return the target byte array
     */
    protected abstract byte[] toBytes(T data);

    /** This is an actual sender to Kinesis, which putts bytes to the buffer and prepares the request. */
    private boolean send(byte[] toSend) {
        boolean successful;
        // The lock covers the network call, so the buffer cannot be rewrapped by another thread
        // before putRecord has used it.
        synchronized (buffer) {
            buffer.wrap(toSend);

            final PutRecordRequest putRecordRequest = new PutRecordRequest();
            putRecordRequest.setStreamName( streamName );
            putRecordRequest.setData( buffer.toRecordData() );

            // A random partition key spreads records; the value is in 0 to Integer.MAX_VALUE - 1.
            final int randomKey = (int) (Math.random() * Integer.MAX_VALUE);
            putRecordRequest.setPartitionKey("partitionKey-" + randomKey);

            // getClient may throw; that also ends in a refresh via write.
            PutRecordResult putRecordResult = clientProvider.getClient().putRecord(putRecordRequest);
            successful = PortingUtils.isSuccessful(putRecordResult);
        }
        return successful;
    }
}
