package com.itextpdf.licensekey.api.resultprocessor;

import com.itextpdf.licensekey.api.IVolumeResultProcessor;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

/**
 * This class is the {@link IVolumeResultProcessor} implementation
 * that logs a warning message when a certain number of consecutive failures occurs.
 * In case none of write operations have been successful yet (from the moment the program start),
 * the first failed operation will print a warning message.
 * @param <T> the type of data to process
 */
public class ConsecutiveFailuresLogResultProcessor<T> implements IVolumeResultProcessor<T> {

    /**
     * Counts failures since the last logged warning, or since the last success; 0 means the next
     * failure logs.
     */
    private final AtomicLong consecutiveFailures;
    private final String logMessage;
    private final int errorLimit;

    /**
     * Creates the {@code ConsecutiveFailuresLogResultProcessor} instance.
     * @param logMessage a warning message to be logged when a certain number of consecutive errors occurs
     * in a row.
     * @param errorLimit the limit of errors checked before logging.
     * For example, if set {@code 1} or less, the message will be logged for each error.
     * If set {@code N} greater than {@code 1}, and there are many errors in a row,
     * after a logged error the next N - 1 errors will be ignored,
     * but the next one will trigger logging.
     */
    public ConsecutiveFailuresLogResultProcessor(String logMessage,
            int errorLimit) {
        consecutiveFailures = new AtomicLong(0L);
        this.logMessage = logMessage;
        this.errorLimit = errorLimit;
    }

    /** Does nothing but resetting the number of consecutive failures. */
    @Override
    public void onSuccess(T data) {
        // After any success, the very next failure logs at once.
        consecutiveFailures.set(0L);
    }

    /**
     * If it's the first failure in a row, logs a message.
     * If it's the Nth failure in a row, and N is greater than {@code errorLimit},
     * logs a message.
     * Otherwise does nothing, but increments the number of consecutive failures
     * to check against (when there are no consecutive failures, at least one message must be logged).
     */
    @Override
    public void onFailure(T data) {
        // When the count is 0, the short-circuit skips the increment. Example with errorLimit 3:
        // failures 1, 4, 7, … log. With errorLimit 1 or less, every failure logs.
        if (consecutiveFailures.get() == 0L || consecutiveFailures.incrementAndGet() > errorLimit) {
            consecutiveFailures.set(1L); // to avoid both exceeding errorLimit and getting 0
            LoggerFactory.getLogger(getClass()).warn(this.logMessage);
        }
    }

}
