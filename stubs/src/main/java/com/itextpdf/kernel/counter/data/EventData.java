package com.itextpdf.kernel.counter.data;

/**
 * Stand-in for the host PDF library's counted event data: a signature and how often it occurred.
 *
 * @param <T> the type of event signature
 */
public class EventData<T> {

    private final T signature;
    private long count;

    public EventData(T signature, long count) {
        this.signature = signature;
        this.count = count;
    }

    public T getSignature() {
        return signature;
    }

    public long getCount() {
        return count;
    }

    /**
     * Adds the count of the other data, which has an equal signature.
     *
     * @param data the data to merge with
     */
    protected void mergeWith(EventData<T> data) {
        count += data.getCount();
    }
}
