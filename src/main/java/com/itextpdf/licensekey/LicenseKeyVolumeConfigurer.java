package com.itextpdf.licensekey;

import com.itextpdf.licensekey.util.LicenseKeyMessageFormatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Configures how the volume data is reported, and keeps the licence data that reporting relies
 * on. A change takes effect at once when a volume licence is loaded.
 */
public final class LicenseKeyVolumeConfigurer {

    private static final String REPORTING_TYPE_AWS = "aws";
    private static final String REPORTING_TYPE_LOCAL = "local";

    private static volatile ReportingType reportingType = ReportingType.REMOTE;
    private static volatile String localFileRootDir = ".";
    private static volatile String allowedReportingTypes;
    private static volatile String[] licenseeInfo;
    private static volatile Map<String, String> licenseConfig;

    /**
     * Holder of static state only; never instantiated.
     */
    private LicenseKeyVolumeConfigurer() {
    }

    /**
     * The ways of reporting the volume data.
     */
    public enum ReportingType {
        /**
         * Sends the data to the remote volume server.
         */
        REMOTE,
        /**
         * Saves the data into report files in the local file root directory.
         */
        LOCAL
    }

    /**
     * Sets the reporting type; {@link ReportingType#REMOTE} by default. The licence decides which
     * types are allowed.
     *
     * @param type the reporting type
     */
    public static void setReportingType(ReportingType type) {
        reportingType = type;
        VolumeCounterLoader.updateHandlerConfig();
    }

    /**
     * Sets the directory of the local report files; the working directory by default.
     *
     * @param directory a directory that can be read and written
     * @throws IllegalArgumentException if the directory cannot be read or written
     */
    public static void setLocalFileRootDir(String directory) {
        if (!PortingUtils.canReadAndWriteInDirectory(directory)) {
            throw new IllegalArgumentException(LicenseKeyMessageFormatUtil.format(
                    "Unable to read and write in directory {0}", directory));
        }
        localFileRootDir = directory;
        VolumeCounterLoader.updateHandlerConfig();
    }

    /**
     * Sets when local report files are rotated and archived.
     *
     * @param fileSizeThreshold the size in bytes at which the next file is started
     * @param filesAmountToArchive the number of earlier files that are archived together
     * @throws IllegalArgumentException if a value is out of its range
     */
    public static void updateFileRotationConfiguration(long fileSizeThreshold, int filesAmountToArchive) {
        LocalFileVolumeDataWriter.getInstance().updateFileRotationConfiguration(fileSizeThreshold,
                filesAmountToArchive);
    }

    /**
     * Returns the requested reporting type if the licence allows it, else the first allowed one.
     */
    static ReportingType getWriterType() {
        List<ReportingType> allowed = new ArrayList<>();
        String types = allowedReportingTypes;
        if (types != null) {
            for (String type : types.split(",")) {
                if (REPORTING_TYPE_AWS.equals(type.trim())) {
                    allowed.add(ReportingType.REMOTE);
                } else if (REPORTING_TYPE_LOCAL.equals(type.trim())) {
                    allowed.add(ReportingType.LOCAL);
                }
            }
        }
        if (allowed.isEmpty()) {
            allowed.add(ReportingType.REMOTE);
        }
        ReportingType requested = reportingType;
        if (allowed.contains(requested)) {
            return requested;
        }
        LoggerFactory.getLogger(LicenseKeyVolumeConfigurer.class).warn(LicenseKeyMessageFormatUtil.format(
                VolumeLogMessageConstant.LICENSE_DOES_NOT_ALLOW_REPORTING_TYPE, requested, allowed.get(0)));
        return allowed.get(0);
    }

    static String getLocalFileRootDir() {
        return localFileRootDir;
    }

    static Map<String, String> getLicenseConfig() {
        return licenseConfig;
    }

    /**
     * Keeps the licensee information and the licence configuration; null clears them.
     */
    static void updateLicenseData(String[] licenseeInfo, Map<String, String> licenseConfig) {
        LicenseKeyVolumeConfigurer.licenseeInfo = licenseeInfo;
        LicenseKeyVolumeConfigurer.licenseConfig = licenseConfig;
    }

    /**
     * Sets the reporting types the licence allows: a comma-separated list of "aws" and "local".
     */
    static void setAllowedReportingTypes(String types) {
        allowedReportingTypes = types;
    }
}
