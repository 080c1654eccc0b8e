/*
 * Tests local file volume reporting inside a temporary folder. Each test resets the writer
 * singleton, points reporting at the folder, reports events, and then reads the .lvd files back. A
 * report file is named prefix + sequence id + "_" + index + ".lvd", starts with a metadata line,
 * and gives each record a hash that chains to the record before it. The helpers sequenceId, hash
 * and md5 rebuild these values so they can be compared. The writer and configurer hold static
 * state, so setUp and tearDown both reset the singleton to keep tests independent.
 */
package com.itextpdf.licensekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalFileVolumeReportingTest {

    /**
     * hash assumes this is the record's last field, ending in a quote and a closing brace.
     */
    private static final String HASH_FIELD = ", \"hash\": \"";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VolumeReporting reporting;

    @Before
    public void setUp() {
        // Resetting before the configuration is applied means no file state from an earlier test
        // is reused.
        LocalFileVolumeDataWriter.resetInstance();
        reporting = new VolumeReporting("local", null);
        LicenseKeyVolumeConfigurer.setReportingType(LicenseKeyVolumeConfigurer.ReportingType.LOCAL);
        // The directory must be readable and writable or the setter throws; the rule creates the
        // folder before each test.
        LicenseKeyVolumeConfigurer.setLocalFileRootDir(folder.getRoot().getPath());
        reporting.handler.onConfigUpdate();
    }

    @After
    public void tearDown() {
        reporting.close();
        LocalFileVolumeDataWriter.resetInstance();
    }

    @Test
    public void eventsGiveOneReportFileWithHashChain() throws Exception {
        reporting.fire("core-event");
        reporting.fire("core-event");
        reporting.fire("core-event");
        reporting.handler.tryProcessRest();

        String[] names = folder.getRoot().list();
        assertEquals(1, names.length);
        String sequenceId = sequenceId(names[0]);
        assertEquals(LocalFileVolumeDataWriter.REPORT_FILE_PREFIX + sequenceId + "_0.lvd", names[0]);
        List<String> lines = lines(names[0]);
        // Metadata line, disclaimer line, then two records: the three fires give counts 1 and 2.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("\\{\"licensekeyVolumeVersion\": \"\\d+\\.\\d+\\.\\d+\"}"));
        assertEquals("\"" + LocalFileVolumeDataWriter.DISCLAIMER + "\"", lines.get(1));
        assertTrue(lines.get(2), lines.get(2).startsWith("{\"version\": \"7.0.0\", \"license_key\": \"test-key\", "
                + "\"event_type\": \"core-event\", \"info\": \"test-system\", \"event_time\": \""));
        assertTrue(lines.get(2).contains("\"count\": 1" + HASH_FIELD));
        assertTrue(lines.get(3).contains("\"count\": 2" + HASH_FIELD));
        // The first hash is taken over the record without its hash field, closed with "}", plus
        // the sequence id. Each later hash is taken over the whole previous line.
        String firstRecord = lines.get(2).substring(0, lines.get(2).indexOf(HASH_FIELD)) + "}";
        assertEquals(md5(firstRecord + sequenceId), hash(lines.get(2)));
        assertEquals(md5(lines.get(2)), hash(lines.get(3)));
    }

    @Test
    public void restartContinuesSequenceUnlessMetadataDiffers() throws Exception {
        reporting.report("core-event");
        // Resetting the singleton stands for a restart; the next report is expected to append to
        // the same file and continue the hash chain.
        LocalFileVolumeDataWriter.resetInstance();
        reporting.handler.onConfigUpdate();
        reporting.report("core-event");

        String[] names = folder.getRoot().list();
        assertEquals(1, names.length);
        List<String> lines = lines(names[0]);
        assertEquals(4, lines.size());
        assertEquals(md5(lines.get(2)), hash(lines.get(3)));

        String sequenceId = sequenceId(names[0]);
        // A higher index with an older metadata version is expected to force a new file with index
        // 5 + 1 = 6, whose first record hashes the last line of file 5.
        String otherVersionFile = LocalFileVolumeDataWriter.REPORT_FILE_PREFIX + sequenceId + "_5.lvd";
        String lastRecord = "{\"count\": 7, \"hash\": \"abc\"}";
        Files.write(new File(folder.getRoot(), otherVersionFile).toPath(),
                Arrays.asList("{\"licensekeyVolumeVersion\": \"0.0.1\"}", lastRecord), StandardCharsets.UTF_8);
        LocalFileVolumeDataWriter.resetInstance();
        reporting.handler.onConfigUpdate();
        reporting.report("core-event");

        List<String> next = lines(LocalFileVolumeDataWriter.REPORT_FILE_PREFIX + sequenceId + "_6.lvd");
        assertEquals(3, next.size());
        assertEquals(LocalFileVolumeDataWriter.METADATA, next.get(0));
        assertEquals(md5(lastRecord), hash(next.get(2)));
    }

    @Test
    public void fullFileRotatesAndEarlierFilesAreArchived() throws Exception {
        long threshold = LocalFileVolumeDataWriter.FILE_SIZE_THRESHOLD_MIN;
        // One file to archive, and the smallest threshold the writer accepts.
        LicenseKeyVolumeConfigurer.updateFileRotationConfiguration(threshold, 1);
        reporting.report("core-event");
        String sequenceId = sequenceId(folder.getRoot().list()[0]);
        String prefix = LocalFileVolumeDataWriter.REPORT_FILE_PREFIX + sequenceId + "_";

        // Growing file 0 to exactly the threshold makes the next report start file 1.
        fill(prefix + "0.lvd", threshold);
        reporting.report("core-event");
        assertEquals(LocalFileVolumeDataWriter.METADATA, lines(prefix + "1.lvd").get(0));
        assertEquals(2, folder.getRoot().list().length);

        // The configuration is expected to reject archive counts and thresholds outside their
        // ranges with IllegalArgumentException.
        try {
            LicenseKeyVolumeConfigurer.updateFileRotationConfiguration(LocalFileVolumeDataWriter.FILE_SIZE_THRESHOLD_MAX,
                    LocalFileVolumeDataWriter.FILES_AMOUNT_TO_ARCHIVE_MAX + 1);
            fail("files amount to archive out of range");
        } catch (IllegalArgumentException expected) {
        }
        try {
            LicenseKeyVolumeConfigurer.updateFileRotationConfiguration(threshold - 1, 1);
            fail("file size threshold out of range");
        } catch (IllegalArgumentException expected) {
        }

        // Rotating to file 2 is expected to zip file 0 on its own, leaving files 1 and 2 plus a
        // single archive named prefix + digits + ".zip".
        fill(prefix + "1.lvd", threshold);
        reporting.report("core-event");
        List<String> names = Arrays.asList(folder.getRoot().list());
        assertEquals(3, names.size());
        assertTrue(names.contains(prefix + "1.lvd"));
        assertTrue(names.contains(prefix + "2.lvd"));
        String archiveName = names.stream().filter(name -> name.endsWith(".zip")).findFirst().get();
        assertTrue(archiveName, archiveName.matches(prefix + "\\d+\\.zip"));
        try (ZipFile archive = new ZipFile(new File(folder.getRoot(), archiveName))) {
            assertEquals(Collections.singletonList(prefix + "0.lvd"),
                    Collections.list(archive.entries()).stream().map(entry -> entry.getName())
                            .collect(java.util.stream.Collectors.toList()));
        }
    }

    @Test
    public void removedFileIsRecreatedWithWarning() throws Exception {
        reporting.report("core-event");
        String name = folder.getRoot().list()[0];
        // Deleting the open report file behind the writer's back.
        Files.delete(new File(folder.getRoot(), name).toPath());

        reporting.report("core-event");

        List<String> lines = lines(name);
        assertEquals(4, lines.size());
        assertEquals(LocalFileVolumeDataWriter.METADATA, lines.get(0));
        // The warning takes the first record slot, so the file holds metadata, disclaimer,
        // warning, then the record.
        assertEquals("\"WARNING: " + VolumeLogMessageConstant.LOCAL_FILE_SYSTEM_GOT_TEMPERED + "\"", lines.get(2));
    }

    @Test
    public void configurationRules() throws Exception {
        // With only "aws" allowed, the LOCAL type set in setUp falls back to REMOTE with a
        // warning.
        LicenseKeyVolumeConfigurer.setAllowedReportingTypes("aws");
        String log = GenericEvent.captureLog(() -> assertEquals(LicenseKeyVolumeConfigurer.ReportingType.REMOTE,
                LicenseKeyVolumeConfigurer.getWriterType()));
        assertTrue(log, log.contains("does not allow reporting type LOCAL. Reporting type REMOTE will be used"));

        try {
            LicenseKeyVolumeConfigurer.setLocalFileRootDir(new File(folder.getRoot(), "missing").getPath());
            fail("a folder that cannot be written is refused");
        } catch (IllegalArgumentException expected) {
        }

        LicenseKeyVolumeConfigurer.setAllowedReportingTypes("local");
        reporting.report("core-event");
        String firstName = folder.getRoot().list()[0];
        File other = folder.newFolder();
        // A new root directory is expected to start a new sequence with a new id and index 0.
        LicenseKeyVolumeConfigurer.setLocalFileRootDir(other.getPath());
        reporting.handler.onConfigUpdate();
        reporting.report("core-event");

        String[] names = other.list();
        assertEquals(1, names.length);
        assertTrue(names[0].endsWith("_0.lvd"));
        assertNotEquals(sequenceId(firstName), sequenceId(names[0]));
        // Metadata, disclaimer and one record: there is no tamper warning in the fresh folder.
        assertEquals(3, Files.readAllLines(new File(other, names[0]).toPath()).size());
    }

    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(new File(folder.getRoot(), name).toPath(), StandardCharsets.UTF_8);
    }

    /**
     * setLength extends the file to the given size with unspecified content; only the size matters
     * to the writer's rotation.
     */
    private void fill(String name, long size) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(new File(folder.getRoot(), name), "rw")) {
            file.setLength(size);
        }
    }

    /**
     * The sequence id is the text between the prefix and the last underscore, so prefix +
     * "abc_0.lvd" gives "abc".
     */
    private static String sequenceId(String name) {
        return name.substring(LocalFileVolumeDataWriter.REPORT_FILE_PREFIX.length(), name.lastIndexOf('_'));
    }

    /**
     * Cuts off the closing quote and brace, so the hash field must end the line.
     */
    private static String hash(String line) {
        return line.substring(line.indexOf(HASH_FIELD) + HASH_FIELD.length(), line.length() - 2);
    }

    /**
     * Base64 text of the MD5 digest of the UTF-8 bytes, the form the report files store.
     */
    private static String md5(String text) throws Exception {
        return Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
