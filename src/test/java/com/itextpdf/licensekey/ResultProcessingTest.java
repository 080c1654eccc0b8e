/*
 * Tests the volume result processors and the handler that feeds them results. The processors are a
 * log of consecutive failures, a chain that forwards each result to its members, a strict check
 * that throws after too many strict failures in a row, and the builder that assembles them.
 * TestHandler lets the tests install a writer and a processor, then drive events through register
 * and tryProcessRest. Recorder appends one line per callback to a shared list, so the order of the
 * calls becomes the assertion. The strict check is one shared instance, so a test that makes it
 * fail leaves it reset with a strict success.
 */
package com.itextpdf.licensekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.itextpdf.kernel.counter.data.EventDataCacheComparatorBased;
import com.itextpdf.kernel.counter.data.EventDataHandlerUtil;
import com.itextpdf.licensekey.api.IVolumeResultProcessor;
import com.itextpdf.licensekey.api.IVolumeWriter;
import com.itextpdf.licensekey.api.VolumeEventDataHandler;
import com.itextpdf.licensekey.api.resultprocessor.ConsecutiveFailuresLogResultProcessor;
import com.itextpdf.licensekey.api.resultprocessor.ConsequentResultProcessor;
import com.itextpdf.licensekey.api.resultprocessor.StrictCheckResultProcessor;
import com.itextpdf.licensekey.volume.VolumeData;
import com.itextpdf.licensekey.volume.VolumeDataSignature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ResultProcessingTest {

    /**
     * The boolean is the signature's strict flag; the event type is what Recorder prints, so
     * "write" and "strict-write" tell the two apart in recorded calls.
     */
    private static final VolumeData PLAIN = data("write", false);
    private static final VolumeData STRICT = data("strict-write", true);

    @Test
    public void consecutiveFailuresLogFirstThenOncePerErrorLimit() {
        ConsecutiveFailuresLogResultProcessor<VolumeData> processor =
                new ConsecutiveFailuresLogResultProcessor<>("volume write failed", 3);
        String log = GenericEvent.captureLog(() -> {
            for (int i = 0; i < 7; i++) {
                processor.onFailure(PLAIN);
            }
            processor.onSuccess(PLAIN);
            processor.onFailure(PLAIN);
        });
        // Failures 1, 4 and 7, then the first one after a success.
        assertEquals(4, log.split("volume write failed", -1).length - 1);
    }

    @Test
    public void consequentProcessorPassesResultsInOrder() {
        List<String> calls = new ArrayList<>();
        // Both recorders write to the same list, so their entries interleave in the order the
        // chain calls them.
        ConsequentResultProcessor<VolumeData> processor = new ConsequentResultProcessor<>(
                Arrays.asList(new Recorder("first", calls), new Recorder("second", calls)));
        processor.onSuccess(PLAIN);
        processor.onFailure(PLAIN);
        // Each result reaches every member in list order before the next result is handled.
        assertEquals(Arrays.asList("first success write", "second success write", "first failure write",
                "second failure write"), calls);

        // A null or empty member list is accepted; the test passes only if neither call throws.
        new ConsequentResultProcessor<VolumeData>(null).onFailure(PLAIN);
        new ConsequentResultProcessor<>(Collections.<IVolumeResultProcessor<VolumeData>>emptyList()).onSuccess(PLAIN);
    }

    @Test
    public void strictCheckThrowsOnceStrictFailuresInARowPassTheLimit() {
        // The limit is 2, so the third strict failure in a row throws.
        StrictCheckResultProcessor processor = new StrictCheckResultProcessor("strict write failed", 2);
        // Failures of non-strict data do not count toward the strict run.
        for (int i = 0; i < 5; i++) {
            processor.onFailure(PLAIN);
        }
        processor.onFailure(STRICT);
        processor.onFailure(STRICT);
        // A success of non-strict data does not break the strict run either, so the next strict
        // failure is the third in a row.
        processor.onSuccess(PLAIN);
        assertThrows(LicenseKeyException.class, () -> processor.onFailure(STRICT));

        // A strict success ends the run: two more strict failures pass and only the third throws,
        // carrying the configured message.
        processor.onSuccess(STRICT);
        processor.onFailure(STRICT);
        processor.onFailure(STRICT);
        LicenseKeyException exception = assertThrows(LicenseKeyException.class, () -> processor.onFailure(STRICT));
        assertEquals("strict write failed", exception.getMessage());
    }

    @Test
    public void builderReturnsSingleProcessorUnwrappedAndSharesStrictCheck() {
        // Two separate builders give the same object, so a lone strict check is returned without a
        // wrapping chain and is the one shared instance.
        assertSame(new ResultProcessorBuilder().addStrictCheckSingleton().build(),
                new ResultProcessorBuilder().addStrictCheckSingleton().build());
    }

    @Test
    public void writingResultsReachTheResultProcessor() {
        List<String> calls = new ArrayList<>();
        // A wait of 0 lets register write each event straight away.
        TestHandler handler = new TestHandler(0);
        // With no writer the held event is still reported, as a failure, when tryProcessRest runs.
        handler.updateWritingLogic(null, new Recorder("no writer", calls));
        handler.register(new GenericEvent("any", GenericEvent.CORE_ORIGIN), null);
        handler.tryProcessRest();

        // A writer that returns false turns the result into a failure; here only the "bad" event
        // does that.
        handler.updateWritingLogic(data -> !"bad".equals(data.getSignature().getEventType()),
                new Recorder("writer", calls));
        handler.register(new GenericEvent("good", GenericEvent.CORE_ORIGIN), null);
        handler.register(new GenericEvent("bad", GenericEvent.CORE_ORIGIN), null);

        assertEquals(Arrays.asList("no writer failure any", "writer success good", "writer failure bad"), calls);
    }

    @Test
    public void sixthStrictFailureInARowThrowsOutOfRegister() {
        // The strict check is shared by every chain: start it from a strict success.
        ResultProcessorBuilder.getStrictCheckSingleton().onSuccess(STRICT);
        TestHandler handler = new TestHandler(0);
        // The writer always fails, and the chain logs (limit 70, so only the first failure here)
        // before passing the result to the shared strict check.
        handler.updateWritingLogic(data -> false, new ResultProcessorBuilder()
                .addConsecutiveFailuresLog("volume write failed", 70).addStrictCheckSingleton().build());
        // Five strict failures in a row pass; the sixth throws, and the exception leaves register.
        for (int i = 0; i < 5; i++) {
            handler.register(new GenericEvent("strict-write", GenericEvent.CORE_ORIGIN), null);
        }
        assertThrows(LicenseKeyException.class,
                () -> handler.register(new GenericEvent("strict-write", GenericEvent.CORE_ORIGIN), null));
        // Resets the shared strict run so later tests do not start with five failures behind them.
        ResultProcessorBuilder.getStrictCheckSingleton().onSuccess(STRICT);
    }

    @Test
    public void updateWritingLogicTellsWhetherSomethingChanged() {
        TestHandler handler = new TestHandler(0);
        IVolumeWriter<VolumeData> writer = data -> true;
        IVolumeResultProcessor<VolumeData> processor = ResultProcessorBuilder.getStrictCheckSingleton();
        // The result is true when the writer or the processor differs from the one installed, and
        // false when both are the same.
        assertTrue(handler.updateWritingLogic(writer, processor));
        assertFalse(handler.updateWritingLogic(writer, processor));
        // Replacing the processor with null counts as a change.
        assertTrue(handler.updateWritingLogic(writer, null));
    }

    @Test
    public void backOffHoldsLaterDataUntilTryProcessRest() {
        List<String> written = new ArrayList<>();
        // With a 60-second wait, only the first event is written at once; later data stays in the
        // cache.
        TestHandler handler = new TestHandler(60_000);
        handler.updateWritingLogic(data -> written.add(data.getSignature().getEventType() + ":" + data.getCount()),
                null);
        handler.register(new GenericEvent("a", GenericEvent.CORE_ORIGIN), null);
        handler.register(new GenericEvent("b", GenericEvent.CORE_ORIGIN), null);
        // The two "b" events share a signature, so they merge into one held entry with count 2.
        handler.register(new GenericEvent("b", GenericEvent.CORE_ORIGIN), null);
        assertEquals(Collections.singletonList("a:1"), written);

        // tryProcessRest writes what is held without waiting for the delay to pass.
        handler.tryProcessRest();
        assertEquals(Arrays.asList("a:1", "b:2"), written);
    }

    private static VolumeData data(String type, boolean strict) {
        // Time 0 and count 1; only the signature matters to the processors tested here.
        return new VolumeData(new VolumeDataSignature("7.0.0", "key", type, "info", strict), 0, 1);
    }

    /**
     * A handler of the public API with a short wait, over a volume-licensed factory.
     */
    private static final class TestHandler extends VolumeEventDataHandler<VolumeDataSignature, VolumeData> {
        TestHandler(long waitMillis) {
            super(new EventDataCacheComparatorBased<VolumeDataSignature, VolumeData>(
                            new EventDataHandlerUtil.BiggerCountComparator<VolumeDataSignature, VolumeData>()),
                    licensedFactory(), waitMillis, waitMillis);
        }

        private static VolumeDataFactory licensedFactory() {
            VolumeDataFactory factory = new VolumeDataFactory("7.0.0", "info");
            // A key with main licence type "volume" makes the factory produce data for core
            // events, so register has something to write.
            factory.updateLicenseInfo("key", "volume", Collections.<String, String>emptyMap());
            return factory;
        }

        /**
         * Re-declaring the method in this package makes it callable from the enclosing test class,
         * which is not a subclass of the handler.
         */
        @Override
        protected boolean updateWritingLogic(IVolumeWriter<VolumeData> newWriter,
                IVolumeResultProcessor<VolumeData> newResultProcessor) {
            return super.updateWritingLogic(newWriter, newResultProcessor);
        }
    }

    /**
     * Records each callback as "name success|failure eventType" in the shared list.
     */
    private static final class Recorder implements IVolumeResultProcessor<VolumeData> {
        private final String name;
        private final List<String> calls;

        Recorder(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        @Override
        public void onSuccess(VolumeData data) {
            calls.add(name + " success " + data.getSignature().getEventType());
        }

        @Override
        public void onFailure(VolumeData data) {
            calls.add(name + " failure " + data.getSignature().getEventType());
        }
    }
}
