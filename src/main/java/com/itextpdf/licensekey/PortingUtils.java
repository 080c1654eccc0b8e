/*
 * Gathers the platform-dependent operations used by volume reporting: building a Kinesis client
 * and checking its results, clock and system information, the library version, and the file
 * helpers the local volume writer relies on for appending, reading lines, building paths and zip
 * archiving. The version is read once, in the static initializer, from a properties resource on
 * the class path. All members are static, and the private constructor keeps the class from being
 * instantiated.
 */
package com.itextpdf.licensekey;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.PutRecordResult;
import com.itextpdf.io.util.FileUtil;
import com.itextpdf.licensekey.util.LicenseKeyMessageFormatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.LoggerFactory;

/**
 * Platform-specific helpers used by the license key volume reporting.
 */
public final class PortingUtils {

    private static final String APP_PROPERTIES_LOCATION = "/com/itextpdf/licensekey/app.properties";

    private static final String VERSION_KEY = "licensekey-volume.version";

    private static final String LICENSEKEY_VOLUME_VERSION;

    static {
        // Stays "Unknown" if the properties resource can't be loaded; a missing resource or a read
        // error is caught, so class initialization does not fail over it.
        String resolvedVersion = "Unknown";
        final Properties appProperties = new Properties();
        try {
            appProperties.load(PortingUtils.class.getResourceAsStream(APP_PROPERTIES_LOCATION));
            resolvedVersion = appProperties.getProperty(VERSION_KEY);
        } catch (Exception e) {
            // ignore         
        }
        LICENSEKEY_VOLUME_VERSION = resolvedVersion;
    }

    private PortingUtils() {

    }

    public static AmazonKinesis buildStandardKinesisClient(AWSCredentials credentials, Regions region) {
        // The credentials are wrapped in a static provider, so the client keeps using exactly the
        // credentials passed in.
        return AmazonKinesisClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials))
                .withRegion(region)
                .build();
    }

    public static boolean isSuccessful(PutRecordResult result) {
        // Only an HTTP 200 status counts as success, and a null result is a failure.
        return result != null && result.getSdkHttpMetadata().getHttpStatusCode() == 200;
    }

    /**
     * returns the current utc timestamp in YYYY-mm-dd hh:mm:ss format
     */
    public static String getUtcTimestamp(long millis) {
        // Timestamp.toString prints in the default time zone, so that zone's offset at this
        // instant is subtracted first to make it print the UTC wall time; splitting on the dot
        // drops the fractional seconds. At 12:00:00.500 UTC in a zone at +2h the offset is 7200000
        // ms and the result ends in 12:00:00.
        long offset = TimeZone.getDefault().getOffset(millis);
        return (new Timestamp(millis - offset)).toString().split("\\.")[0];
    }

    /**
     * Returns the current time in milliseconds.
     */
    public static long getSystemTimeMills() {
        return System.currentTimeMillis();
    }

    public static String getSystemInfo() {
        return "java_version: " + System.getProperty("java.version") +
                ", java_vm_version: " + System.getProperty("java.vm.version");
    }

    public static String getLicenseKeyVolumeVersion() {
        return LICENSEKEY_VOLUME_VERSION;
    }

    public static boolean canReadAndWriteInDirectory(String directoryPath) {
        final Path filePath = new File(directoryPath).toPath();

        // Both checks return false for a path that does not exist.
        return Files.isReadable(filePath) && Files.isWritable(filePath);
    }

    public static OutputStream createFileAppendOutputStream(String filePath) throws IOException {
        // CREATE with APPEND makes a missing file and otherwise adds to its end; parent
        // directories are not created, so callers must make them first.
        return Files.newOutputStream(Paths.get(filePath),
                StandardOpenOption.APPEND, StandardOpenOption.CREATE);
    }

    public static File constructFileByDirectoryAndName(String directory, String fileName) {
        return new File(directory, fileName);
    }

    public static Scanner createLineReader(String filePath, Charset charset) throws IOException {
        // Closing the returned Scanner also closes the input stream it reads from.
        return new Scanner(Files.newInputStream(Paths.get(filePath)), charset.name());
    }

    public static String getDirectoryFullPath(String localFileRootDir) {
        return new File(localFileRootDir).getAbsolutePath();
    }

    public static void compressFiles(List<String> toCompress, String archivePath) {

        try {
            // Every entry uses deflate at maximum compression and is named by its file name alone,
            // without directories.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archivePath), StandardCharsets.UTF_8)) {
                zos.setMethod(ZipOutputStream.DEFLATED);
                zos.setLevel(Deflater.BEST_COMPRESSION);

                for (String filePath : toCompress) {
                    final File fileToZip = new File(filePath);
                    try (FileInputStream fis = new FileInputStream(fileToZip)) {
                        final ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                        zos.putNextEntry(zipEntry);

                        byte[] bytes = new byte[1024];
                        int length;
                        // Copies in 1 KiB chunks; read returns -1 at end of file, which ends the
                        // loop.
                        while ((length = fis.read(bytes)) > 0) {
                            zos.write(bytes, 0, length);
                        }
                    }
                }
            }

            // source files are removed only once the archive has been written successfully
            for (String filePath : toCompress) {
                FileUtil.deleteFile(new File(filePath));
            }
        } catch (IOException e) {
            // An I/O failure is only logged, not thrown, so the writer's rotation carries on.
            LoggerFactory.getLogger(PortingUtils.class).error(
                    LicenseKeyMessageFormatUtil.format(VolumeLogMessageConstant.LOCAL_FILE_COMPRESSION_FAILED,
                            e.getMessage()));
        }
    }

}
