package com.itextpdf.licensekey.kinesis;

import com.amazonaws.services.kinesis.model.PutRecordResult;
import com.itextpdf.licensekey.PortingUtils;

@Deprecated
public class KinesisAsyncPut<T extends IEvent> {

    private T processingEvent;

    /**
     * Written by the put thread and read by the caller, hence volatile. result is always set
     * before finished.
     */
    volatile PutRecordResult result;
    volatile boolean finished;

    public KinesisAsyncPut(T processingEvent) {
        this.processingEvent = processingEvent;
    }

    /**
     * Requires to call during asynchronous call.
     *
     * @return Put request result.
     * @see com.amazonaws.services.kinesis.AmazonKinesisClient
     */
    public PutRecordResult getResult() {
        // Null until the put finishes, and also when the put failed.
        return result;
    }

    /**
     * Used to check if request is finished.
     *
     * @return {@code true} if request is finished.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Used to check if request is finished successfully.
     *
     * @return {@code true} if request finished with success.
     */
    public boolean isSuccessful() {
        // Reads the current result, so it is only meaningful once isFinished returns true.
        return PortingUtils.isSuccessful(result);
    }

    /**
     * Returns processing event (if necessary).
     *
     * @return The event is being processed.
     */
    public T getEvent() {
        return processingEvent;
    }
}
