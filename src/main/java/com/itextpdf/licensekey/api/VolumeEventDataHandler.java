package com.itextpdf.licensekey.api;

import com.itextpdf.kernel.counter.data.EventData;
import com.itextpdf.kernel.counter.data.EventDataHandler;
import com.itextpdf.kernel.counter.data.IEventDataCache;
import com.itextpdf.kernel.counter.data.IEventDataFactory;

/**
 * This class is an EventDataHandler specialization that has two additional functions:
 * 1) writes the EventData somewhere;
 * 2) processes the writing results.
 * For details see {@link EventDataHandler}, {@link IVolumeWriter} and {@link IVolumeResultProcessor}.
 * @param <T> the type of event signature
 * @param <V> the type of event data instance
 */
public class VolumeEventDataHandler<T, V extends EventData<T>> extends EventDataHandler<T, V> {

    /**
     * Guards both writer and resultProcessor, so a write or a callback never sees a writer from
     * one updateWritingLogic call paired with a processor from another.
     */
    private final Object syncLock = new Object();
    private IVolumeWriter<V> writer;
    private IVolumeResultProcessor<V> resultProcessor;

    /**
     * Creates the {@code VolumeEventDataHandler} instance.
     * The {@code cache} and {@code factory} are used to adapt the signature for Volume API.
     * The {@code initialWaitTimeMillis} and {@code maxWaitTimeMillis} are used for the
     * back-off algorithm (for details, see @code{EventDataHandler} constructor).
     * The Writing logic is not defined in this constructor,
     * so @code{VolumeEventDataHandler#updateWritingLogic} is expected to be called separately.
     * @param cache the caching logic instance
     * @param factory the factory to convert from EventSignature to S (the data type for the listener)
     * @param initialWaitTimeMillis the initial back-off period in milliseconds
     * @param maxWaitTimeMillis the maximum back-off period in milliseconds
     */
    protected VolumeEventDataHandler(IEventDataCache<T, V> cache, IEventDataFactory<T, V> factory,
            long initialWaitTimeMillis, long maxWaitTimeMillis) {
        super(cache, factory, initialWaitTimeMillis, maxWaitTimeMillis);
    }

    /**
     * Creates the {@code VolumeEventDataHandler} instance.
     * The {@code cache} and {@code factory} are used to adapt the signature for Volume API.
     * The {@code initialWaitTimeMillis} and {@code maxWaitTimeMillis} are used for the
     * back-off algorithm (for details, see @code{EventDataHandler} constructor).
     * The {@code initialWriter} and {@code initialResultProcessor} define the Writing logic.
     * It it not exptected to change this logic frequently, but it's possible to do so later.
     * Use {@code VolumeEventDataHandler#updateWritingLogic} for this.
     * @param cache the caching logic instance
     * @param factory the factory to convert from EventSignature to S (the data type for the listener)
     * @param initialWaitTimeMillis the initial back-off period in milliseconds
     * @param maxWaitTimeMillis the maximum back-off period in milliseconds
     * @param initialWriter the writer instance (can be updated later)
     * @param initialResultProcessor the writing result processor instance (can be updated later)
     */
    protected VolumeEventDataHandler(IEventDataCache<T, V> cache, IEventDataFactory<T, V> factory,
            long initialWaitTimeMillis, long maxWaitTimeMillis,
            IVolumeWriter<V> initialWriter, IVolumeResultProcessor<V> initialResultProcessor) {
        this(cache, factory, initialWaitTimeMillis, maxWaitTimeMillis);
        // Runs after the base constructor, so both fields are set before the constructor returns;
        // either may be null.
        updateWritingLogic(initialWriter, initialResultProcessor);
    }

    /**
     * Actually writes the EventData with the given {@link IVolumeWriter} instance.
     * In case there's no {@link IVolumeWriter} set, returns {@code false}.
     * @param data the event data to write
     * @return the result of writing
     */
    protected boolean process(V data) {
        // The lock is held for the whole write, so a slow writer also delays updateWritingLogic
        // and the result callbacks.
        synchronized (syncLock) {
            if (writer != null) {
                return writer.write(data);
            }
        }
        // With no writer set, every event is reported as not written.
        return false;
    }

    /**
     * Processes the successful writing by passing the data
     * to the {@link IVolumeResultProcessor} instance.
     * @param data the event data that has been successfully written
     */
    @Override
    protected void onSuccess(V data) {
        // Base-class handling runs first, so it still happens if the result processor below
        // throws.
        super.onSuccess(data);
        synchronized (syncLock) {
            // A null processor means results are dropped without notice.
            if (resultProcessor != null) {
                resultProcessor.onSuccess(data);
            }
        }
    }

    /**
     * Processes the unsuccessful writing by passing the data
     * to the {@link IVolumeResultProcessor} instance.
     * @param data the event data that has been tried to write but failed
     */
    @Override
    protected void onFailure(V data) {
        super.onFailure(data);
        synchronized (syncLock) {
            // Exceptions from the processor, such as the LicenseKeyException thrown by
            // StrictCheckResultProcessor, leave this method after super.onFailure has already run.
            if (resultProcessor != null) {
                resultProcessor.onFailure(data);
            }
        }
    }

    /**
     * Allows updating the {@link IVolumeWriter} and {@link IVolumeResultProcessor} instances.
     * Checks the newly provided instance against the old ones.
     * Returns true if at least 1 instance has changed.
     * @param newWriter the new {@link IVolumeWriter} instance
     * @param newResultProcessor the new {@link IVolumeResultProcessor} instance
     * @return whether at least one of the provided instances has changed
     */
    protected boolean updateWritingLogic(IVolumeWriter<V> newWriter,
            IVolumeResultProcessor<V> newResultProcessor) {
        boolean somethingChanged;
        synchronized (syncLock) {
            // Compares references, not equals(), so passing the same instances again returns
            // false. Null is accepted and turns writing or result handling off.
            somethingChanged = writer != newWriter || resultProcessor != newResultProcessor;
            writer = newWriter;
            resultProcessor = newResultProcessor;
        }
        return somethingChanged;
    }

}
