/*
 * Tests the volume data model. Which events VolumeDataFactory turns into data depends on the
 * loaded licence, and the legacy factory counts different origins. Signatures become strict
 * through an event-type prefix, are reused, and have a JSON form and field-wise equality. Data
 * with one signature merge in the cache. PortingUtils formats UTC timestamps and zips files. The
 * create helper wraps an origin in a generic event named "event" and lets the factory decide
 * whether it is counted.
 */
package com.itextpdf.licensekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.itextpdf.kernel.counter.data.EventDataCacheComparatorBased;
import com.itextpdf.kernel.counter.data.EventDataHandlerUtil;
import com.itextpdf.licensekey.volume.VolumeData;
import com.itextpdf.licensekey.volume.VolumeDataSignature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VolumeDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void factoryCountsGenericEventsOfVolumeLicensedOrigins() {
        // Before any licence is loaded, the factory creates nothing, not even the health-check
        // data.
        VolumeDataFactory factory = new VolumeDataFactory("7.0.0", "info");
        assertNull(create(factory, GenericEvent.CORE_ORIGIN));
        assertNull(factory.create(VolumeEvent.HEALTH_CHECK, null));

        Map<String, String> products = new HashMap<>();
        products.put("pdfHtml", "volume");
        products.put("pdfSweep", "commercial");
        // A commercial main licence with per-product types: only the product typed "volume" is
        // expected to be counted.
        factory.updateLicenseInfo("key", "commercial", products);
        assertNull(create(factory, GenericEvent.CORE_ORIGIN));
        // The core, cleanup and unknown origins give null, so only the html2pdf origin is counted
        // under this licence.
        assertNotNull(create(factory, "com.itextpdf.html2pdf"));
        assertNull(create(factory, "com.itextpdf.pdfcleanup"));
        assertNull(create(factory, "com.example.unknown"));
        // The health-check event yields data once a key is loaded, under a fixed event type.
        assertEquals("licensekey-volume-health-check",
                factory.create(VolumeEvent.HEALTH_CHECK, null).getSignature().getEventType());

        // A main licence of type "volume" counts core events even with no product entries.
        factory.updateLicenseInfo("key", "volume", Collections.<String, String>emptyMap());
        assertNotNull(create(factory, GenericEvent.CORE_ORIGIN));
        // A null key turns counting off again whatever the licence type.
        factory.updateLicenseInfo(null, "volume", Collections.<String, String>emptyMap());
        assertNull(create(factory, GenericEvent.CORE_ORIGIN));
    }

    @Test
    public void factorySignaturesAreStrictByPrefixAndCached() {
        VolumeDataFactory factory = new VolumeDataFactory("7.0.0", "info");
        factory.updateLicenseInfo("key", "volume", Collections.<String, String>emptyMap());
        VolumeData plain = factory.create(new GenericEvent("write", GenericEvent.CORE_ORIGIN), null);
        // The "strict-" prefix of the event type is what sets the strict flag.
        VolumeData strict = factory.create(new GenericEvent("strict-write", GenericEvent.CORE_ORIGIN), null);

        // Signature fields are version, key, event type, info and strict, taken from the factory
        // and the event.
        assertEquals(new VolumeDataSignature("7.0.0", "key", "write", "info", false), plain.getSignature());
        // Each created data counts one occurrence; merging adds counts later.
        assertEquals(1, plain.getCount());
        assertTrue(strict.getSignature().isStrict());
        // A repeated event type gets the identical signature object, not just an equal one.
        assertSame(plain.getSignature(),
                factory.create(new GenericEvent("write", GenericEvent.CORE_ORIGIN), null).getSignature());
    }

    @Test
    public void legacyFactoryUsesItsOwnOriginsAndGenericEventsOnly() {
        Map<String, String> products = new HashMap<>();
        products.put("pdfSearch", "volume");
        products.put("pdfOcr-Tesseract4", "volume");
        com.itextpdf.licensekey.volume.VolumeDataFactory legacy =
                new com.itextpdf.licensekey.volume.VolumeDataFactory("7.0.0", "info");
        legacy.updateLicenseInfo("key", "commercial", products);
        VolumeDataFactory current = new VolumeDataFactory("7.0.0", "info");
        current.updateLicenseInfo("key", "commercial", products);

        // The legacy factory counts the search origin and still honours the strict prefix, while
        // the current factory ignores that origin.
        assertTrue(legacy.create(new GenericEvent("strict-x", "com.itextpdf.search"), null).getSignature().isStrict());
        assertNull(current.create(new GenericEvent("x", "com.itextpdf.search"), null));
        // The tesseract4 origin is counted only by the current factory, and the legacy factory has
        // no health-check data.
        assertNull(legacy.create(new GenericEvent("x", "com.itextpdf.pdfocr.tesseract4"), null));
        assertNotNull(current.create(new GenericEvent("x", "com.itextpdf.pdfocr.tesseract4"), null));
        assertNull(legacy.create(VolumeEvent.HEALTH_CHECK, null));
    }

    @Test
    public void signatureJsonEscapesAndEqualityCoversAllFields() {
        // The key holds a quote and a backslash to test JSON escaping.
        VolumeDataSignature signature = new VolumeDataSignature("7.0.0", "k\"e\\y", "type", "info", true);
        // In the JSON text a quote becomes \" and a backslash \\; the Java literal doubles each
        // escape again.
        String json = "\"version\": \"7.0.0\", \"license_key\": \"k\\\"e\\\\y\", \"event_type\": \"type\", "
                + "\"info\": \"info\"";
        assertEquals(json, signature.asJson());
        // toString appends the strict flag, which asJson leaves out.
        assertEquals(json + ", \"strict\": true", signature.toString());
        // 1500 ms after the epoch prints as 00:00:01: the time is written in UTC to the second,
        // and the fraction is dropped.
        assertEquals(json + ", \"event_time\": \"1970-01-01 00:00:01\", \"count\": 3",
                new VolumeData(signature, 1500, 3).asJson());

        VolumeDataSignature same = new VolumeDataSignature("7.0.0", "k\"e\\y", "type", "info", true);
        assertEquals(signature, same);
        assertEquals(signature.hashCode(), same.hashCode());
        // Each signature differs from the first in exactly one field, so equality and hash code
        // must depend on all five.
        for (VolumeDataSignature other : Arrays.asList(
                new VolumeDataSignature("7.0.1", "k\"e\\y", "type", "info", true),
                new VolumeDataSignature("7.0.0", "key", "type", "info", true),
                new VolumeDataSignature("7.0.0", "k\"e\\y", "other", "info", true),
                new VolumeDataSignature("7.0.0", "k\"e\\y", "type", "other", true),
                new VolumeDataSignature("7.0.0", "k\"e\\y", "type", "info", false))) {
            assertNotEquals(signature, other);
            assertNotEquals(signature.hashCode(), other.hashCode());
        }
    }

    @Test
    public void mergedDataAddsCountsAndKeepsLaterTime() {
        VolumeDataSignature signature = new VolumeDataSignature("7.0.0", "key", "type", "info", false);
        EventDataCacheComparatorBased<VolumeDataSignature, VolumeData> cache = new EventDataCacheComparatorBased<>(
                new EventDataHandlerUtil.BiggerCountComparator<VolumeDataSignature, VolumeData>());
        // The three entries share a signature and merge into one: counts 2 + 3 + 1 = 6, with the
        // latest time, 3000, kept.
        cache.put(new VolumeData(signature, 2500, 2));
        cache.put(new VolumeData(signature, 1000, 3));
        cache.put(new VolumeData(signature, 3000, 1));

        VolumeData merged = cache.retrieveNext();
        assertEquals(6, merged.getCount());
        assertEquals(3000, merged.getTime());
        // Retrieving the merged entry removes it, so the cache is then empty.
        assertNull(cache.retrieveNext());
    }

    @Test
    public void utcTimestampDoesNotDependOnDefaultZone() {
        TimeZone original = TimeZone.getDefault();
        try {
            // Tokyo is UTC+9, so a formatter that used the default zone would print 12:04:05
            // instead of 03:04:05.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals("2024-01-02 03:04:05",
                    PortingUtils.getUtcTimestamp(Instant.parse("2024-01-02T03:04:05.678Z").toEpochMilli()));
        } finally {
            // The default zone is JVM-wide, so it is restored even when the assertion fails.
            TimeZone.setDefault(original);
        }
    }

    @Test
    public void compressFilesZipsByNameAndDeletesThem() throws Exception {
        File first = folder.newFile("first.lvd");
        Files.write(first.toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        // The second file sits in a subfolder to show that entries take the file name only, not
        // the path.
        File second = new File(folder.newFolder("sub"), "second.lvd");
        Files.write(second.toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        File archive = new File(folder.getRoot(), "archive.zip");

        PortingUtils.compressFiles(Arrays.asList(first.getPath(), second.getPath()), archive.getPath());

        assertFalse(first.exists());
        assertFalse(second.exists());
        try (ZipFile zip = new ZipFile(archive)) {
            List<String> names = Collections.list(zip.entries()).stream().map(entry -> entry.getName())
                    .collect(Collectors.toList());
            // Entries follow the order of the given list.
            assertEquals(Arrays.asList("first.lvd", "second.lvd"), names);
            // Five bytes is exactly the length of "alpha".
            byte[] content = new byte[5];
            zip.getInputStream(zip.getEntry("first.lvd")).read(content);
            assertEquals("alpha", new String(content, StandardCharsets.UTF_8));
        }
    }

    private static VolumeData create(VolumeDataFactory factory, String originId) {
        return factory.create(new GenericEvent("event", originId), null);
    }
}
