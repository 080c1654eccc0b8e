/*
 * Gathers events in a cache and sends at most one at a time to Kinesis through asynchronous puts.
 * register stores the event and then checks the last put: a success resets the wait, a failure
 * puts its event back into the cache and doubles the wait, and an unfinished put leaves the new
 * event cached. processNext sends the next cached event only once the wait since the last send has
 * passed. One lock guards all of this state.
 */
package com.itextpdf.licensekey.kinesis;

import com.itextpdf.licensekey.PortingUtils;

import java.util.List;

@Deprecated
public class KinesisEventHandler<T extends IEvent> {

    private final Object syncLock = new Object();
    private Kinesis<T> kinesis;
    private IEventCache<T> cache;
    private KinesisAsyncPut<T> previous;
    /**
     * Because this starts at zero, the first processNext sends as soon as the clock reading is
     * larger than the wait time.
     */
    private long lastProcessedTime = 0;
    private long initialWaitTimeMillis;
    private long waitTimeMillis;
    private long maxWaitTimeMillis;

    public KinesisEventHandler(Kinesis<T> kinesis, IEventCache<T> cache) {
        this(kinesis, cache, 10000, 5 * 60 * 1000);
    }

    public KinesisEventHandler(Kinesis<T> kinesis, IEventCache<T> cache, long initialWaitTimeMillis, long maxWaitTimeMillis) {
        this.kinesis = kinesis;
        this.cache = cache;
        this.initialWaitTimeMillis = initialWaitTimeMillis;
        this.waitTimeMillis = initialWaitTimeMillis;
        this.maxWaitTimeMillis = maxWaitTimeMillis;
    }

    public List<T> clear() {
        synchronized (syncLock) {
            previous = null;
            lastProcessedTime = 0;
            resetWaitTime();
            return cache.clear();
        }
    }

    public void register(T event) {
        synchronized (syncLock) {
            cache.put(event);
            if (previous == null) {
                processNext();
            } else if (previous.isFinished()) {
                if (previous.isSuccessful()) {
                    resetWaitTime();
                    processNext();
                } else {
                    cache.put(previous.getEvent());
                    // Cleared so that a later register does not put the same event back again.
                    previous = null;
                    increaseWaitTime();
                    processNext();
                }
            }
        }
    }

    public void processNext() {
        synchronized (syncLock) {
            long currentTime = PortingUtils.getSystemTimeMills();
            // Example with the defaults: after one failure the wait is 20000, so an event
            // registered 15000 ms after the last send stays in the cache.
            if (currentTime - lastProcessedTime > waitTimeMillis) {
                T next = cache.retrieveNext();
                previous = null;
                if (next != null) {
                    previous = kinesis.asyncPut(next);
                    lastProcessedTime = currentTime;
                }
            }
        }
    }

    public void resetWaitTime() {
        synchronized (syncLock) {
            waitTimeMillis = initialWaitTimeMillis;
        }
    }

    public void increaseWaitTime() {
        synchronized (syncLock) {
            // With the defaults the wait goes 10000, 20000, 40000, 80000, 160000 and then 300000,
            // because 320000 is over the cap.
            waitTimeMillis = Math.min(waitTimeMillis * 2, maxWaitTimeMillis);
        }
    }

    public void tryProcessRest() {
        synchronized (syncLock) {
            List<T> unprocessedEvents = clear();
            for (T event : unprocessedEvents) {
                kinesis.syncPut(event);
            }
        }
    }
}
