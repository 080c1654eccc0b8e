package com.itextpdf.licensekey.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordResult;

import org.slf4j.LoggerFactory;

/**
 * Provides streaming logic for Kinesis.
 * For Kinesis specification see {@linkplain com.amazonaws.services.kinesis.AmazonKinesisClient}
 *
 * @param <T> Data type for streaming.
 */
@Deprecated
public class Kinesis<T extends IEvent> {

    /**
     * Guards every put and the setters. rawSyncPut runs only while this lock is held, so two puts
     * never use the shared buffer or the failure counter at once.
     */
    private final Object syncLock = new Object();
    private final String streamName;
    private final AmazonKinesis client;
    /**
     * One 1024 * 1024 buffer is reused by every put, so it may only be used while syncLock is
     * held.
     */
    private KinesisRecordDataBuffer buffer = new KinesisRecordDataBuffer(1024 * 1024);

    private String putErrorLogMessage = null;

    private volatile int consecutiveFailures = 0;
    /**
     * With the default of 70, the warning is logged on failures 1, 71, 141 and so on. The counter
     * runs past 70, drops back to 1 and logs again. A successful put resets it.
     */
    private volatile int logFailuresCount = 70;

    public Kinesis(String streamName, AmazonKinesis client) {
        this.streamName = streamName;
        this.client = client;
    }

    /**
     * Provides async Stream Put.
     *
     * @param event The event is being processed.
     * @return Structure {@link KinesisAsyncPut} to get the result.
     */
    public KinesisAsyncPut<T> asyncPut(T event) {
        final KinesisAsyncPut<T> asyncPut = new KinesisAsyncPut<>(event);
        // Each call starts its own thread. The threads wait on syncLock, so puts go out one at a
        // time, in no guaranteed order.
        new Thread() {
            @Override
            public void run() {
                asyncPutDelegate(asyncPut);
            }
        }.start();
        return asyncPut;
    }

    /**
     * Provides sync Stream Put.
     *
     * @param event The event is being processed.
     * @return Kinesis API result or {@code null} if the put failed.
     */
    public PutRecordResult syncPut(T event) {
        synchronized (syncLock) {
            return rawSyncPut(event.toBytes());
        }
    }

    public void setPutErrorLogMessage(String logPutErrorMessage) {
        synchronized (syncLock) {
            this.putErrorLogMessage = logPutErrorMessage;
        }
    }

    /**
     * To avoid log flood first failure and every LogFailuresCount is being logged by parameter {@code putErrorLogMessage}.
     * @param logFailuresCount Number of failures to provide log.
     */
    public void setLogFailuresCount(int logFailuresCount) {
        synchronized (syncLock) {
            this.logFailuresCount = logFailuresCount;
        }
    }


    private PutRecordResult rawSyncPut(byte[] data) {
        try {
            PutRecordRequest putRecordRequest = new PutRecordRequest();
            putRecordRequest.setStreamName(streamName);
            putRecordRequest.setData(buffer.wrap(data).toRecordData());
            // A random partition key spreads records over the stream's shards.
            putRecordRequest.setPartitionKey("partitionKey-" + (int) (Math.random() * Integer.MAX_VALUE));
            PutRecordResult result = client.putRecord(putRecordRequest);
            consecutiveFailures = 0;
            return result;
        } catch (Exception any) {
            if (putErrorLogMessage != null && consecutiveFailures == 0) {
                LoggerFactory.getLogger(getClass()).warn(putErrorLogMessage);
            }
            consecutiveFailures = consecutiveFailures + 1;
            if (consecutiveFailures > logFailuresCount) {
                consecutiveFailures = 1;
                if (putErrorLogMessage != null) {
                    LoggerFactory.getLogger(getClass()).warn(putErrorLogMessage);
                }
            }
            return null;
        }
    }

    private void asyncPutDelegate(KinesisAsyncPut<T> toProcess) {
        synchronized (syncLock) {
            // syncPut takes syncLock again, which Java allows for the thread that already holds
            // it. The result is written before finished, so a caller that sees finished also sees
            // the result.
            toProcess.result = syncPut(toProcess.getEvent());
            toProcess.finished = true;
        }
    }
}
