/*
 * Tests Kinesis volume reporting against a local stream service. Each test creates or deletes
 * streams with one shared client, drives a writer or handler, then reads back every record of the
 * stream's single shard and compares it with the expected output. Most records are compared as
 * "type:count" pairs taken from their JSON. Stream creation and deletion finish asynchronously, so
 * the helpers poll through await before any put or read. Tests on the fixed volume stream first
 * recreate or delete it to control its state, while the other tests use a fresh random stream name
 * so their records never mix.
 */
package com.itextpdf.licensekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.ResourceNotFoundException;
import com.itextpdf.kernel.counter.data.EventData;
import com.itextpdf.kernel.counter.data.EventDataCacheComparatorBased;
import com.itextpdf.kernel.counter.data.EventDataHandlerUtil;
import com.itextpdf.licensekey.kinesis.AbstractKinesisWriter;
import com.itextpdf.licensekey.kinesis.IEventCache;
import com.itextpdf.licensekey.kinesis.IKinesisClientProvider;
import com.itextpdf.licensekey.kinesis.Kinesis;
import com.itextpdf.licensekey.kinesis.KinesisAsyncPut;
import com.itextpdf.licensekey.kinesis.KinesisEventDataHandler;
import com.itextpdf.licensekey.kinesis.KinesisEventHandler;
import com.itextpdf.licensekey.kinesis.RotationKinesisClientProvider;
import com.itextpdf.licensekey.kinesis.StaticKinesisClientProvider;
import com.itextpdf.licensekey.kinesis.WrapperKinesisClientProvider;
import com.itextpdf.licensekey.volume.VolumeEvent;
import com.itextpdf.licensekey.volume.VolumeEventCacheComparatorBased;
import com.itextpdf.licensekey.volume.VolumeEventCacheQueueBased;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Runs against kinesalite, which stubs/kinesis/start.sh starts on this machine.
 */
public class KinesisReportingTest {

    /**
     * Shared client used both to manage streams and as the working client of the writers under
     * test; it uses the same region as KinesisVolumeDataWriter.
     */
    private static final AmazonKinesis CLIENT =
            AbstractKinesisWriter.buildCredentials("test-access", "test-secret", Regions.EU_CENTRAL_1);
    /**
     * matches() must cover the whole record, so the count has to be the last field, right before
     * the closing brace; a record with a field after count fails typesAndCounts.
     */
    private static final Pattern TYPE_AND_COUNT = Pattern.compile(".*\"event_type\": \"([^\"]*)\".*\"count\": (\\d+)}");

    @Test
    public void remoteReportingWritesHealthCheckThenRecords() throws Exception {
        // Recreating empties the stream, and records reads from the oldest record, so the list
        // holds only this test's writes.
        recreate(KinesisVolumeDataWriter.STREAM_NAME);
        try (VolumeReporting reporting = remote()) {
            reporting.fire("core-event");
            reporting.fire("core-event");
            reporting.fire("core-event");
            reporting.handler.tryProcessRest();
        }

        // The health check comes first, then the first event alone with count 1, then the two
        // later events merged into one record with count 2.
        List<String> records = records(KinesisVolumeDataWriter.STREAM_NAME);
        assertEquals(Arrays.asList("licensekey-volume-health-check:1", "core-event:1", "core-event:2"),
                typesAndCounts(records));
        // The JSON must begin with these fields in exactly this order, so any change to the field
        // order of the volume data breaks this check.
        assertTrue(records.get(1), records.get(1).startsWith("{\"version\": \"7.0.0\", \"license_key\": \"test-key\", "
                + "\"event_type\": \"core-event\", \"info\": \"test-system\", \"event_time\": \""));
    }

    @Test
    public void remoteReportingToMissingStreamSwitchesAndWarns() throws Exception {
        // With the fixed stream gone, every put fails, including the health check write.
        delete(KinesisVolumeDataWriter.STREAM_NAME);
        String log = GenericEvent.captureLog(() -> {
            try (VolumeReporting reporting = remote()) {
                reporting.fire("core-event");
            }
        });
        // These checks see the output only if the logger writes to System.err, which is the stream
        // captureLog redirects.
        assertTrue(log, log.contains(VolumeLogMessageConstant.AWS_REPORTING_SETUP));
        assertTrue(log, log.contains("unable to record your usage information"));
    }

    @Test
    public void writerMovesToNextClientOnFailure() throws Exception {
        String stream = newStream();
        AmazonKinesis closed = AbstractKinesisWriter.buildCredentials("test-access", "test-secret",
                Regions.EU_CENTRAL_1);
        // A shut-down client fails on every call, which gives a failing client that needs no
        // network fault.
        closed.shutdown();

        // The rotating provider is expected to pass over the failing client: the first write
        // throws and the second goes through the shared client.
        AbstractKinesisWriter<String> rotating = writer(stream,
                new RotationKinesisClientProvider(Arrays.asList(closed, CLIENT)));
        assertWriteFails(rotating, "first");
        assertTrue(rotating.write("second"));

        WrapperKinesisClientProvider wrapper = new WrapperKinesisClientProvider(new StaticKinesisClientProvider(closed));
        AbstractKinesisWriter<String> wrapped = writer(stream, wrapper);
        // The custom client is expected to take precedence over the wrapped one; setting it back
        // to null falls back to the closed client, so the fourth write fails.
        wrapper.setCustomClient(CLIENT);
        assertTrue(wrapped.write("third"));
        wrapper.setCustomClient(null);
        assertWriteFails(wrapped, "fourth");

        // Only the two successful writes reach the stream, in write order and as raw strings,
        // since this writer's toBytes adds nothing.
        assertEquals(Arrays.asList("second", "third"), records(stream));
    }

    @Test
    public void kinesisEventDataHandlerSendsCachedDataAndWarnsEachErrorLimit() throws Exception {
        String stream = newStream();
        StringDataHandler handler = new StringDataHandler(stream);
        handler.register(new GenericEvent("a", null), null);
        handler.register(new GenericEvent("b", null), null);
        handler.register(new GenericEvent("b", null), null);
        // The two b events are expected to be merged into one record with count 2.
        handler.tryProcessRest();
        assertEquals(Arrays.asList("a:1", "b:2"), records(stream));

        // A random missing stream name makes every put of this handler fail.
        StringDataHandler failing = new StringDataHandler("missing-" + UUID.randomUUID());
        // split with a negative limit keeps trailing empty pieces, so a warning at the very end of
        // the log is still counted.
        String log = GenericEvent.captureLog(() -> {
            failing.register(new GenericEvent("a", null), null);
            for (int i = 0; i < 6; i++) {
                // fail() calls onFailure directly, so the failure count grows without any network
                // call.
                failing.fail();
            }
        });
        // Failures 1, 4 and 7 warn with an error limit of 3.
        assertEquals(3, log.split(StringDataHandler.WARNING, -1).length - 1);
    }

    @Test
    public void legacyKinesisPutsSyncAndAsync() throws Exception {
        String stream = newStream();
        Kinesis<VolumeEvent> kinesis = new Kinesis<>(stream, CLIENT);
        // syncPut returns a non-null result on success and null when the put fails, as the
        // missing-stream check below expects.
        assertNotNull(kinesis.syncPut(new VolumeEvent("7.0.0", "key", "sync")));
        KinesisAsyncPut<VolumeEvent> put = kinesis.asyncPut(new VolumeEvent("7.0.0", "key", "async"));
        // asyncPut returns before the put completes, so success is checked only after isFinished
        // turns true.
        await(put::isFinished);
        assertTrue(put.isSuccessful());
        assertEquals(Arrays.asList("sync:1", "async:1"), typesAndCounts(records(stream)));

        Kinesis<VolumeEvent> missing = new Kinesis<>("missing-" + UUID.randomUUID(), CLIENT);
        // The custom message is expected to appear in the log when the put fails.
        missing.setPutErrorLogMessage("legacy put failed");
        String log = GenericEvent.captureLog(() -> assertNull(missing.syncPut(new VolumeEvent("7.0.0", "key", "x"))));
        assertTrue(log, log.contains("legacy put failed"));
    }

    @Test
    public void legacyHandlerSquashesAndSendsInCacheOrder() throws Exception {
        // "first" goes out as soon as it is registered, before the others are cached. The
        // queue-based cache then keeps arrival order.
        assertEquals(Arrays.asList("first:1", "b:1", "c:2"), sendThroughLegacyHandler(new VolumeEventCacheQueueBased()));
        Comparator<VolumeEvent> biggerCount = Comparator.comparingLong(VolumeEvent::getCount).reversed();
        // Sorting by count, largest first, then by type puts c:2 before b:1.
        assertEquals(Arrays.asList("first:1", "c:2", "b:1"), sendThroughLegacyHandler(new VolumeEventCacheComparatorBased(
                biggerCount.thenComparing(event -> event.getSignature().getType()))));
    }

    @Test
    public void legacyHandlerRetriesFailedPutAfterDoubledWait() throws Exception {
        String stream = "test-" + UUID.randomUUID();
        // The timing below expects a failed put to block sending at 1.5 s after the start but to
        // allow it at 2.5 s, which is consistent with the 1000 ms wait being doubled after a
        // failure.
        KinesisEventHandler<VolumeEvent> handler = new KinesisEventHandler<>(new Kinesis<>(stream, CLIENT),
                new VolumeEventCacheQueueBased(), 1000, 4000);
        long start = System.currentTimeMillis();
        handler.register(new VolumeEvent("7.0.0", "key", "failed"));
        // The put fails: the stream does not exist yet.
        Thread.sleep(500);
        create(stream);
        // The two "later" events are expected to merge into later:2 and to be sent before the
        // failed event is retried.
        handler.register(new VolumeEvent("7.0.0", "key", "later"));
        handler.register(new VolumeEvent("7.0.0", "key", "later"));

        // Sleeping to offsets from start keeps the checks independent of how long the earlier
        // steps took. A negative value here would make Thread.sleep throw
        // IllegalArgumentException.
        Thread.sleep(start + 1500 - System.currentTimeMillis());
        handler.processNext();
        // Pause so that a put which did go out has time to land before the check that none did.
        Thread.sleep(200);
        assertEquals(0, records(stream).size());
        Thread.sleep(start + 2500 - System.currentTimeMillis());
        handler.processNext();
        await(() -> records(stream).size() == 1);
        // tryProcessRest sends what is left, the retried failed event, after later:2.
        handler.tryProcessRest();
        assertEquals(Arrays.asList("later:2", "failed:1"), typesAndCounts(records(stream)));
    }

    private static List<String> sendThroughLegacyHandler(IEventCache<VolumeEvent> cache) throws Exception {
        String stream = newStream();
        // Both wait values are 500 ms; the loop sleeps 600 ms before each processNext so the wait
        // has already passed.
        KinesisEventHandler<VolumeEvent> handler = new KinesisEventHandler<>(new Kinesis<>(stream, CLIENT), cache,
                500, 500);
        handler.register(new VolumeEvent("7.0.0", "key", "first"));
        handler.register(new VolumeEvent("7.0.0", "key", "b"));
        handler.register(new VolumeEvent("7.0.0", "key", "c"));
        handler.register(new VolumeEvent("7.0.0", "key", "c"));
        // Pass 1 waits for one record, then triggers the next send; pass 2 waits for two, then
        // triggers the third.
        for (int sent = 1; sent < 3; sent++) {
            // Copied into an effectively final local so that the lambda can read it.
            int expected = sent;
            await(() -> records(stream).size() == expected);
            Thread.sleep(600);
            handler.processNext();
        }
        await(() -> records(stream).size() == 3);
        return typesAndCounts(records(stream));
    }

    /**
     * KinesisVolumeDataWriter reads these two keys when it builds its client, and only on its
     * first creation, since the singleton is kept afterwards.
     */
    private static VolumeReporting remote() {
        Map<String, String> licenseConfig = new HashMap<>();
        licenseConfig.put("aws-access-key", "test-access");
        licenseConfig.put("aws-secret-key", "test-secret");
        VolumeReporting reporting = new VolumeReporting("aws", licenseConfig);
        LicenseKeyVolumeConfigurer.setReportingType(LicenseKeyVolumeConfigurer.ReportingType.REMOTE);
        // Applies the reporting type set on the line before to the handler.
        reporting.handler.onConfigUpdate();
        return reporting;
    }

    private static AbstractKinesisWriter<String> writer(String stream, IKinesisClientProvider provider) {
        return new AbstractKinesisWriter<String>(1024, stream, provider) {
            @Override
            protected byte[] toBytes(String data) {
                return data.getBytes(StandardCharsets.UTF_8);
            }
        };
    }

    /**
     * fail throws AssertionError, which is not a RuntimeException, so a write that succeeds is not
     * swallowed by the catch.
     */
    private static void assertWriteFails(AbstractKinesisWriter<String> writer, String data) {
        try {
            writer.write(data);
            fail("the client is shut down");
        } catch (RuntimeException expected) {
        }
    }

    private static List<String> typesAndCounts(List<String> records) {
        return records.stream().map(record -> {
            Matcher matcher = TYPE_AND_COUNT.matcher(record);
            // A record that does not match fails the test and shows that record as the message.
            assertTrue(record, matcher.matches());
            return matcher.group(1) + ":" + matcher.group(2);
        }).collect(Collectors.toList());
    }

    private static String newStream() throws Exception {
        String stream = "test-" + UUID.randomUUID();
        create(stream);
        return stream;
    }

    private static void recreate(String stream) throws Exception {
        delete(stream);
        create(stream);
    }

    /**
     * One shard matches the fixed shard id that records reads from. The method waits for ACTIVE
     * because a stream still being created cannot take puts yet.
     */
    private static void create(String stream) throws Exception {
        CLIENT.createStream(stream, 1);
        await(() -> "ACTIVE".equals(CLIENT.describeStream(stream).getStreamDescription().getStreamStatus()));
    }

    /**
     * A stream that is already missing is the wanted state, so the method returns at once;
     * otherwise it waits until describeStream no longer finds the stream.
     */
    private static void delete(String stream) throws Exception {
        try {
            CLIENT.deleteStream(stream);
        } catch (ResourceNotFoundException e) {
            return;
        }
        await(() -> {
            try {
                CLIENT.describeStream(stream);
                return false;
            } catch (ResourceNotFoundException e) {
                return true;
            }
        });
    }

    private static List<String> records(String stream) {
        // TRIM_HORIZON starts at the oldest record; only what a single getRecords call returns is
        // decoded.
        String iterator = CLIENT.getShardIterator(stream, "shardId-000000000000", "TRIM_HORIZON").getShardIterator();
        return CLIENT.getRecords(new GetRecordsRequest().withShardIterator(iterator)).getRecords().stream()
                .map(record -> StandardCharsets.UTF_8.decode(record.getData()).toString())
                .collect(Collectors.toList());
    }

    /**
     * Polls at most 100 times, 100 ms apart, so about 10 s. The final assert checks once more, so
     * a condition met on the last poll still passes.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * A handler of the public API that sends each signature with its count, as "signature:count".
     */
    private static final class StringDataHandler extends KinesisEventDataHandler<String, EventData<String>> {
        static final String WARNING = "test put failed";

        /**
         * Each event becomes a count of 1 under its type. The last argument, 3, is the limit that
         * the warning count in the handler test depends on.
         */
        StringDataHandler(String stream) {
            super(new EventDataCacheComparatorBased<String, EventData<String>>(
                            new EventDataHandlerUtil.BiggerCountComparator<String, EventData<String>>()),
                    (event, metaInfo) -> new EventData<>(event.getEventType(), 1),
                    new StaticKinesisClientProvider(CLIENT), stream, WARNING, 3);
        }

        @Override
        protected byte[] toBytes(EventData<String> data) {
            return (data.getSignature() + ":" + data.getCount()).getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Passes a failure straight to onFailure, with no put attempted.
         */
        void fail() {
            onFailure(new EventData<>("failed", 1));
        }
    }
}
