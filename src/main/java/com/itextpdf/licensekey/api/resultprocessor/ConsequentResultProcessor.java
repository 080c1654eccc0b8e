package com.itextpdf.licensekey.api.resultprocessor;

import com.itextpdf.licensekey.api.IVolumeResultProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is {@link IVolumeResultProcessor} implementation
 * that passes the processing result to all inner {@link IVolumeResultProcessor} instances in a consequent order.
 * If the inner processor list is empty or null, does nothing.
 * Does NOT depend on the results of the previous inner processor calls.
 * @param <T> the type of data to process
 */
public class ConsequentResultProcessor<T> implements IVolumeResultProcessor<T> {
    private final List<IVolumeResultProcessor<T>> processors;

    /**
     * Creates the {@code ConsequentResultProcessor} instance.
     * @param processors the list of {@link IVolumeResultProcessor} instances
     */
    public ConsequentResultProcessor(List<IVolumeResultProcessor<T>> processors) {
        // Null and empty input both become null, which the callbacks treat as "do nothing".
        if (processors == null || processors.isEmpty()) {
            this.processors = null;
            return;
        }
        // Copies the list, so later changes to the caller's list have no effect here. A null
        // element fails only when it is called.
        this.processors = new ArrayList<IVolumeResultProcessor<T>>(processors.size());
        this.processors.addAll(processors);
    }

    /** Passes the successful processing result to all inner {@link IVolumeResultProcessor} instances. */
    @Override
    public void onSuccess(T data) {
        if (processors != null) {
            // Processors run in list order; if one throws, the ones after it are not called for
            // this event.
            for (IVolumeResultProcessor<T> processor : processors) {
                processor.onSuccess(data);
            }
        }
    }

    /** Passes the unsuccessful processing result to all inner {@link IVolumeResultProcessor} instances. */
    @Override
    public void onFailure(T data) {
        if (processors != null) {
            for (IVolumeResultProcessor<T> processor : processors) {
                processor.onFailure(data);
            }
        }
    }
}
