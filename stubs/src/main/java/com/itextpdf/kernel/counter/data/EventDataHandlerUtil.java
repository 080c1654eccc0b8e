package com.itextpdf.kernel.counter.data;

import java.util.Comparator;

/**
 * Stand-in for the host PDF library's helpers of event data handling.
 */
public final class EventDataHandlerUtil {

    private EventDataHandlerUtil() {
    }

    /**
     * Orders data with the bigger count first. Data of different signatures never compare as
     * equal: on an equal count their signatures' texts decide.
     *
     * @param <T> the type of event signature
     * @param <V> the type of event data
     */
    public static class BiggerCountComparator<T, V extends EventData<T>> implements Comparator<V> {
        @Override
        public int compare(V o1, V o2) {
            int result = Long.compare(o2.getCount(), o1.getCount());
            return result != 0
                    ? result
                    : String.valueOf(o1.getSignature()).compareTo(String.valueOf(o2.getSignature()));
        }
    }
}
