package com.itextpdf.licensekey.kinesis;

import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordResult;
import com.itextpdf.kernel.counter.data.EventData;
import com.itextpdf.kernel.counter.data.EventDataHandler;
import com.itextpdf.kernel.counter.data.IEventDataCache;
import com.itextpdf.kernel.counter.data.IEventDataFactory;
import com.itextpdf.licensekey.PortingUtils;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

/**
 * Provides streaming logic for Kinesis.
 * For Kinesis specification see {@linkplain com.amazonaws.services.kinesis.AmazonKinesis}
 *
 * @param <T> Data type for streaming.
 * @param <V> Data type which is used for queue specific logic.
 */
public abstract class KinesisEventDataHandler<T, V extends EventData<T>> extends EventDataHandler<T, V> {
    private final String streamName;
    private final IKinesisClientProvider clientProvider;
    /**
     * One buffer is reused by every process call and nothing here locks it, so process calls on
     * one handler must not overlap.
     */
    private final KinesisRecordDataBuffer buffer = new KinesisRecordDataBuffer(1024 * 1024);

    protected final String putErrorLogMessage;
    protected final int errorLimit;
    /**
     * Counts failures since the last success. onSuccess resets it to 0.
     */
    protected final AtomicLong consecutiveFailures = new AtomicLong(0);

    /**
     * Creates Kinesis handler.
     * @param cache queue to process
     * @param factory factory to get data type needs from T type
     * @param clientProvider {@link com.amazonaws.services.kinesis.AmazonKinesisClient} provider
     * @param streamName stream name which will be used by {@link com.amazonaws.services.kinesis.AmazonKinesisClient}
     * @param putErrorLogMessage the error message to warn user  about failed situation
     * @param errorLimit limit of errors. {@code putErrorLogMessage} will be warned only eventCount % {@code errorLimit} == 1.
     */
    public KinesisEventDataHandler(IEventDataCache<T, V> cache, IEventDataFactory<T, V> factory, IKinesisClientProvider clientProvider, String streamName, String putErrorLogMessage, int errorLimit) {
        // These are the same 10000 and 5 * 60 * 1000 values that KinesisEventHandler takes as its
        // initial and maximum wait.
        super(cache, factory, 10000, 5 * 60 * 1000);

        this.streamName = streamName;
        this.clientProvider = clientProvider;
        this.putErrorLogMessage = putErrorLogMessage;
        this.errorLimit = errorLimit;
    }

    /**
     * Executes data processing.
     * @param data data to process
     * @return {@code true} if processed contains success status, {@code false} otherwise
     */
    protected boolean process(V data) {
        PutRecordRequest putRecordRequest = new PutRecordRequest();
        putRecordRequest.setStreamName(streamName);
        putRecordRequest.setData(buffer.wrap(toBytes(data)).toRecordData());
        putRecordRequest.setPartitionKey("partitionKey-" + (int) (Math.random() * Integer.MAX_VALUE));
        // Exceptions from the client are not caught here and propagate out of process.
        PutRecordResult result = clientProvider.getClient().putRecord(putRecordRequest);

        return PortingUtils.isSuccessful(result);
    }

    @Override
    protected void onSuccess(V data) {
        super.onSuccess(data);

        consecutiveFailures.set(0);
    }

    @Override
    protected void onFailure(V data) {
        super.onFailure(data);

        // Lets the provider replace a failing client before the next attempt.
        // StaticKinesisClientProvider ignores this call.
        clientProvider.refresh();
        // With errorLimit 3, the warning comes on failures 1, 4, 7 and so on. The first failure
        // after a success warns, and the count wraps back to 1 each time it passes the limit. With
        // errorLimit 0 or below, the first failure warns twice and each later one warns once.
        if (putErrorLogMessage != null && consecutiveFailures.get() == 0) {
            LoggerFactory.getLogger(getClass()).warn(putErrorLogMessage);
        }
        if (consecutiveFailures.incrementAndGet() > errorLimit) {
            consecutiveFailures.set(1);
            if (putErrorLogMessage != null) {
                LoggerFactory.getLogger(getClass()).warn(putErrorLogMessage);
            }
        }
    }


    /**
     * Serializes one data item into the record body. It runs inside process, under the same
     * no-overlap rule.
     */
    protected abstract byte[] toBytes(V data);

}
