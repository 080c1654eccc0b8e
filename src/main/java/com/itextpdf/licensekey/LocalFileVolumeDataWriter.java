/*
 * Appends volume records as JSON lines to rotating files in a configured local directory, chaining
 * each record to the one before it by an MD5 hash. Every write runs under one lock:
 * updateCurrentFileBeforeWrite picks the target file and the header to put before the record, then
 * write builds the record, hashes it, appends it, and advances prevHash only on success. The
 * sequence id, file index, current path and previous hash are shared state, rebuilt lazily from
 * the newest matching file on disk after a reset or a directory change. Full files roll over to
 * the next index, and once enough older files of the sequence have built up they are zipped.
 */
package com.itextpdf.licensekey;

import com.itextpdf.io.codec.Base64;
import com.itextpdf.io.util.FileUtil;
import com.itextpdf.licensekey.api.IVolumeWriter;
import com.itextpdf.licensekey.util.DateUtil;
import com.itextpdf.licensekey.util.LicenseKeyMessageFormatUtil;
import com.itextpdf.licensekey.volume.VolumeData;
import com.itextpdf.licensekey.volume.VolumeUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jcajce.provider.digest.MD5;
import org.slf4j.LoggerFactory;

/**
 * Singleton responsible for saving the volume data into the file on the local file system.
 * If the env does not support local file system access, writing the data there will fail
 */
final class LocalFileVolumeDataWriter implements IVolumeWriter<VolumeData> {
    
    /**
     * First line of every new file; because it carries the library version, initSequenceData
     * compares an existing file's first line with it and starts a new file when the two differ.
     */
    public static final String METADATA = "{\"licensekeyVolumeVersion\": \"" + 
            VolumeUtils.escapeJson(PortingUtils.getLicenseKeyVolumeVersion()) + "\"}";
    public static final String DISCLAIMER =
            "Please note that the information collected by iText Volume Reporting Mechanism is in "
            + "human-readable form and available for inspection right in this file. The Volume Records "
            + "contain timestamps and hashes which do not contain meaningful information about the "
            + "environment and are used purely for technical purposes. Please refer to the SLA at "
            + "https://vendor.example/legal";
    
    /**
     * Matches the 8-4-4-4-12 hex form produced by UUID.toString, in either letter case; inside the
     * common file name pattern this capture is group 1, the sequence id.
     */
    public static final String UUID_PATTERN_GROUP = "([\\da-fA-F]{8}-[\\da-fA-F]{4}-[\\da-fA-F]{4}-" +
            "[\\da-fA-F]{4}-[\\da-fA-F]{12})";
    public static final String REPORT_FILE_PREFIX = "itext_volume_data_";
    public static final String REPORT_FILE_EXTENSION = "lvd";
    public static final String ARCHIVE_EXTENSION = "zip";

    /**
     * Rotation defaults are 10485760 bytes per file and 10 finished files per archive;
     * updateFileRotationConfiguration accepts only values within the MIN and MAX bounds below,
     * which are 524288 to 52428800 bytes and 1 to 50 files.
     */
    public static final long DEFAULT_FILE_SIZE_THRESHOLD = 10 * 1024 * 1024;
    public static final int DEFAULT_FILES_AMOUNT_TO_ARCHIVE = 10;

    public static final long FILE_SIZE_THRESHOLD_MIN = 512 * 1024;
    public static final long FILE_SIZE_THRESHOLD_MAX = 50 * 1024 * 1024;

    public static final int FILES_AMOUNT_TO_ARCHIVE_MIN = 1;
    public static final int FILES_AMOUNT_TO_ARCHIVE_MAX = 50;    

    /**
     * Object used for synchronization to correctly handle multiple threads
     */
    private final Object syncLock = new Object();
    
    /**
     * Matches report file names of any sequence, with group 1 the sequence id and group 2 the file
     * index; a name made of the prefix, a UUID, "_7" and ".lvd" yields index 7.
     */
    private static final Pattern COMMON_REPORT_FILE_NAME_PATTERN = 
            Pattern.compile(constructFileNamePattern(UUID_PATTERN_GROUP));
    
    /**
     * Header put at the start of each new file: the metadata line, then the disclaimer as a quoted
     * line, and in the warning variant a further quoted line, so record lines always come after
     * the header lines.
     */
    private static final String FILE_DATA_PREFIX = METADATA + "\n\"" + DISCLAIMER + "\"\n";
    private static final String FILE_DATA_PREFIX_WITH_SYSTEM_GOT_TEMPERED_WARNING_PREFIX = 
            FILE_DATA_PREFIX + "\"WARNING: " + VolumeLogMessageConstant.LOCAL_FILE_SYSTEM_GOT_TEMPERED + "\"\n";
    /**
     * Shared instance; getInstance creates it lazily, and resetInstance clears it so that the next
     * call builds a fresh one with empty sequence state.
     */
    private static LocalFileVolumeDataWriter instance;
        
    private long fileSizeThreshold = DEFAULT_FILE_SIZE_THRESHOLD;
    private int filesAmountToArchive = DEFAULT_FILES_AMOUNT_TO_ARCHIVE;
    
    /**
     * A null currentDirectory never equals the configured path, so the constructor's updateConfig
     * always sets it on first use.
     */
    private String currentDirectory = null;
    /**
     * Hash of the last record line written, used as the chain value of the next record; null means
     * the next record starts a new chain.
     */
    private String prevHash = null;
    /**
     * UUID naming the current file series; null means the state must be rebuilt from disk before
     * the next write.
     */
    private String sequenceId = null;
    private int fileIndex = 0;
    /**
     * currentFilePath is derived from the directory, sequenceId and fileIndex;
     * currentFileNamePattern matches only this sequence's files and is what compressIfRequired
     * filters on.
     */
    private String currentFilePath = null;
    private String currentFileNamePattern = null;
    /**
     * Set once a record has been appended to currentFilePath and cleared whenever the path
     * changes; if the file is then found missing, it was removed after this writer wrote to it,
     * and the next header carries the warning.
     */
    private boolean wroteAfterFileUpdate = false;
    
    /**
     * If singleton instance has not been created yet, explicitly creates it;
     * Otherwise, updates its configuration.
     * @return existing or newly created instance
     */
    static LocalFileVolumeDataWriter getInstance() {
        // The first call builds the instance, whose constructor reads the config; later calls
        // re-read it, so a changed root directory takes effect on the next getInstance.
        if (instance == null) {
            instance = new LocalFileVolumeDataWriter();
        } else {
            instance.updateConfig();
        }

        return instance;
    }
    
    /**
     * Singleton constructor which preemptively updates its config if by any chance it hasn't been configured yet.
     */
    private LocalFileVolumeDataWriter() {
        updateConfig();
    }

    /**
     * See javadoc in {@link IVolumeWriter#write(Object)}. 
     */
    @Override
    public boolean write(VolumeData data) {
        boolean writingSucceed;
        // File selection, hashing and the append share one lock, so two threads can neither
        // interleave records nor chain from the same prevHash.
        synchronized (syncLock) {
            // Returns the header lines to put before the record when this write starts a new file,
            // or null to append to the existing one; it may also switch sequence, rotate or
            // archive files.
            String prefix = updateCurrentFileBeforeWrite();
            String localHash = prevHash;
            // The first record of a sequence has no predecessor, so its chain value is the hash of
            // the record JSON followed by the sequence id, tying the chain to that sequence.
            if (localHash == null) {
                localHash = calculateHash("{" + data.asJson() + "}" + VolumeUtils.escapeJson(sequenceId));
            }

            // The record embeds the previous chain value; the next chain value is the hash of this
            // whole line without its newline, which is exactly what initSequenceData recomputes
            // from the last line of a file after a restart.
            String rawJson = "{" + data.asJson() + ", \"hash\": \"" +
                    VolumeUtils.escapeJson(localHash) + "\"}";

            localHash = calculateHash(rawJson);

            String rawString = prefix == null
                    ? rawJson + "\n" :
                    prefix + rawJson + "\n";

            final byte[] bytesToWrite = encode(rawString);

            writingSucceed = writeBytes(currentFilePath, bytesToWrite);
            // prevHash and the written flag advance only after a successful append, so a failed
            // write leaves the chain pointing at the last record that reached the file.
            if (writingSucceed) {
                wroteAfterFileUpdate = true;
                prevHash = localHash;
            }
        }
        
        return writingSucceed;
    }
    
    /**
     * Resets existing singleton instance.
     */
    static void resetInstance() {
        instance = null;
    }
    
    /**
     * Calculates the Base64-encoded MD5 hash of the UTF-8 bytes of the given string.
     * Returns null for null or empty input.
     */
    static String calculateHash(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        byte[] encoded = encode(data);
        final MD5.Digest md5Digest = new MD5.Digest();

        byte[] hash = md5Digest.digest(encoded);

        return Base64.encodeBytes(hash);
    }

    /**
     * Both limits are checked before either field is set, so an out-of-range value throws
     * IllegalArgumentException and leaves the current settings unchanged; new values apply from
     * the next write's size check.
     */
    void updateFileRotationConfiguration(long fileSizeThreshold, int filesAmountToArchive) {
        if (fileSizeThreshold < FILE_SIZE_THRESHOLD_MIN || fileSizeThreshold > FILE_SIZE_THRESHOLD_MAX) {
            throw new IllegalArgumentException(LicenseKeyMessageFormatUtil.format(
                    "Invalid file size threshold value. Min: {0}, Max: {1}", FILE_SIZE_THRESHOLD_MIN,
                    FILE_SIZE_THRESHOLD_MAX));
        }
        if (filesAmountToArchive < FILES_AMOUNT_TO_ARCHIVE_MIN
                || filesAmountToArchive > FILES_AMOUNT_TO_ARCHIVE_MAX) {
            throw new IllegalArgumentException(LicenseKeyMessageFormatUtil.format(
                    "Invalid files amount to archive value. Min: {0}, Max: {1}", FILES_AMOUNT_TO_ARCHIVE_MIN,
                    FILES_AMOUNT_TO_ARCHIVE_MAX));
        }
        this.fileSizeThreshold = fileSizeThreshold;
        this.filesAmountToArchive = filesAmountToArchive;
    }

    /**
     * Same as {@link LocalFileVolumeDataWriter#getLastLine} but for the first line
     * @return first line of the file
     */
    String getFirstLine(String filePath) {
        try {
            // An empty file gives null; an open or read failure is logged and also gives null,
            // which initSequenceData treats as a metadata mismatch and so starts a new file.
            try (Scanner reader = PortingUtils.createLineReader(filePath, StandardCharsets.UTF_8)) {
                if (reader.hasNextLine()) {
                    return reader.nextLine();
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error(
                    LicenseKeyMessageFormatUtil.format(VolumeLogMessageConstant.LOCAL_FILE_READING_FAILED,
                            e.getMessage()));
        }
        return null;
    }

    /**
     * Returns the last non-empty line in the file located at filePath
     */
    String getLastLine(String filePath) {
        try {
            try (Scanner reader = PortingUtils.createLineReader(filePath, StandardCharsets.UTF_8)) {
                String lastLine = null;
                // Empty lines are skipped, so the trailing newline after the last record does not
                // hide it; a file with no non-empty line gives null.
                while (reader.hasNextLine()) {
                    final String nextLine = reader.nextLine();
                    if (!nextLine.isEmpty()) {
                        lastLine = nextLine;
                    }
                }
                return lastLine;
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error(
                    LicenseKeyMessageFormatUtil.format(VolumeLogMessageConstant.LOCAL_FILE_READING_FAILED,
                            e.getMessage()));
        }
        return null;
    }

    private boolean writeBytes(final String filePath, final byte[] bytesToWrite) {
        try {
            // The stream is opened in append-and-create mode on each call and closed straight
            // away, so nothing is held open between writes; any failure is logged and reported as
            // false rather than thrown.
            try (OutputStream os = PortingUtils.createFileAppendOutputStream(filePath)) {
                os.write(bytesToWrite);
                os.flush();
                return true;
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error(
                    LicenseKeyMessageFormatUtil.format(VolumeLogMessageConstant.LOCAL_FILE_WRITING_FAILED, e.getMessage()));
            return false;
        }
    }

    private String updateCurrentFileBeforeWrite() {
        // After a reset or a directory change the state is rebuilt from disk; continuing an
        // existing file needs no header.
        if (sequenceId == null) {
            boolean isNewFile = initSequenceData();
            return isNewFile ? FILE_DATA_PREFIX : null;
        }

        if (FileUtil.fileExists(currentFilePath)) {
            // A file at or over the threshold is finished: older files of the sequence may be
            // archived first, then the index moves past every name already taken. With index 3
            // full and index 4 already on disk, the loop stops at 5.
            if (new File(currentFilePath).length() >= fileSizeThreshold) {
                compressIfRequired();
                while (FileUtil.fileExists(currentFilePath)) {
                    incrementFileIndex();
                }
                return FILE_DATA_PREFIX;
            } else {
                return null;
            }
        }
        // The current file is missing, so the directory is recreated if needed, because the append
        // stream creates only the file, not its parent directories.
        if (!FileUtil.directoryExists(currentDirectory)) {
            FileUtil.createDirectories(currentDirectory);
        }
        // A record was written to this exact path since it was set, yet the file is gone, so the
        // new file's header includes the warning line.
        if (wroteAfterFileUpdate) {
            LoggerFactory.getLogger(getClass()).warn(VolumeLogMessageConstant.LOCAL_FILE_SYSTEM_GOT_TEMPERED);
            return FILE_DATA_PREFIX_WITH_SYSTEM_GOT_TEMPERED_WARNING_PREFIX;
        }
        return FILE_DATA_PREFIX;
    }

    private void compressIfRequired() {
        // Only files of the current sequence are collected, and the file that just filled is left
        // out and stays in place.
        List<String> toCompress = new ArrayList<>(filesAmountToArchive);
        String[] filesPaths = FileUtil.listFilesInDirectory(currentDirectory, false);
        if (filesPaths != null && filesPaths.length != 0) {
            for (String filePath : filesPaths) {
                final String fileName = new File(filePath).getName();
                if (fileName.matches(currentFileNamePattern)) {
                    if (!filePath.equals(currentFilePath)) {
                        toCompress.add(filePath);
                    }
                }
            }
        }
        // Archiving waits until enough files have built up. With the default of 10, nothing is
        // archived while indexes 0 to 9 fill; when index 10 fills, files 0 to 9 are zipped and
        // then deleted by compressFiles, and the next batch, 10 to 19, goes when index 20 fills.
        if (toCompress.size() >= filesAmountToArchive) {
            String archivePath;
            // The archive name carries a time value from DateUtil, recomputed until it names no
            // existing file, so an earlier archive is not overwritten.
            do {
                archivePath = PortingUtils.constructFileByDirectoryAndName(currentDirectory, REPORT_FILE_PREFIX + sequenceId + "_" +
                        DateUtil.getRelativeTime(DateUtil.getCurrent()) + "." + ARCHIVE_EXTENSION).getAbsolutePath();
            } while (FileUtil.fileExists(archivePath));
            PortingUtils.compressFiles(toCompress, archivePath);
        }

    }

    private void setNewFileSequenceData() {
        // A new sequence gets a random UUID, index 0 and no previous hash, so its first record is
        // seeded from the new id.
        setInitialFileData(UUID.randomUUID().toString(), 0, null);
    }

    private void setInitialFileData(String sequenceId, int fileIndex, String prevHash) {
        this.sequenceId = sequenceId;
        this.fileIndex = fileIndex;
        this.prevHash = prevHash;
        // The path must be derived after sequenceId and fileIndex are set; a null id yields a null
        // path and a null name pattern.
        updateCurrentFilePath();
        currentFileNamePattern = constructFileNamePattern(sequenceId);
    }

    private void incrementFileIndex() {
        fileIndex++;
        updateCurrentFilePath();
    }

    private void updateCurrentFilePath() {
        if (sequenceId != null) {
            currentFilePath =
                    PortingUtils.constructFileByDirectoryAndName(currentDirectory, REPORT_FILE_PREFIX + sequenceId +
                            "_" + fileIndex + "." + REPORT_FILE_EXTENSION).getAbsolutePath();
        } else {
            currentFilePath = null;
        }
        // Any path change clears the written flag, so a missing file counts as removed only if
        // this writer had written to that exact path.
        wroteAfterFileUpdate = false;
    }


    /**
     * Inits data read from file
     * @return true if a new file has to be started (so the file prefix has to be written),
     *  false otherwise
     */
    private boolean initSequenceData() {
        try {
            // Any failure in here, such as an index too large for int, is caught below and falls
            // back to a new sequence.
            final String[] filePaths = FileUtil.listFilesInDirectory(currentDirectory, false);
            // An empty or unlistable directory leaves nothing to continue.
            if (filePaths == null || filePaths.length == 0) {
                setNewFileSequenceData();
                return true;
            }
            int lastIndex = -1;
            String lastId = null;
            String filePath = null;

            for (String path : filePaths) {
                final String fileName = new File(path).getName();
                Matcher matcher = COMMON_REPORT_FILE_NAME_PATTERN.matcher(fileName);
                if (matcher.matches()) {
                    final int currentIndex = Integer.parseInt(matcher.group(2));
                    // Keeps the file with the highest index across all sequences; among equal
                    // indexes the first one listed wins. If no name matches, filePath stays null,
                    // getLastLine returns null, and a new sequence starts.
                    if (lastIndex < currentIndex) {
                        lastIndex = currentIndex;
                        filePath = path;
                        lastId = matcher.group(1);
                    }
                }
            }

            String lastEntry = getLastLine(filePath);

            if (lastEntry != null) {
               // The found sequence is continued: the chain resumes from the hash of its last
               // record line and from the index of its newest file.
               final String lastHash = calculateHash(lastEntry);
                setInitialFileData(lastId, lastIndex, lastHash);
                String prevMetadata = getFirstLine(filePath);
                // A first line that differs from the current metadata, or can't be read, means the
                // file is not extended; the next index is used, and its new file gets a header.
                if (!METADATA.equals(prevMetadata)) {
                    incrementFileIndex();
                    return true;
                }
            } else {
                setNewFileSequenceData();
                return true;
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error(
                    LicenseKeyMessageFormatUtil.format(VolumeLogMessageConstant.LOCAL_FILE_INIT_FAILED,
                            e.getMessage()));
            setNewFileSequenceData();
            return true;
        }
        // The newest file carries the current metadata, so records are appended to it without a
        // header.
        return false;
    }

    /**
     * Updates current directory if the config root file path has been updated;
     * Forcefully resets current sequence data in case current directory has been updated
     * Requires ({@link LicenseKeyVolumeConfigurer#getLocalFileRootDir()}
     */
    private void updateConfig() {
        // The root path is made absolute before the comparison, so a relative and an absolute form
        // of the same path compare equal; a real change drops the sequence state, and the next
        // write rebuilds it from the new directory.
        synchronized (syncLock) {
            String localFileRootDir = LicenseKeyVolumeConfigurer.getLocalFileRootDir();
            localFileRootDir = PortingUtils.getDirectoryFullPath(localFileRootDir);
            if (!localFileRootDir.equals(currentDirectory)) {
                currentDirectory = localFileRootDir;
                setInitialFileData(null, 0, null);
            }

            LoggerFactory.getLogger(getClass()).info(
                    LicenseKeyMessageFormatUtil.format(VolumeLogMessageConstant.LOCAL_FILE_DIRECTORY_PATH_LOG,
                            currentDirectory));
        }
    }

    /**
     * Builds an anchored regex for report file names around the given id part, either a literal
     * sequence id or the UUID capture group, with the index as the next group; a null id part
     * gives null.
     */
    private static String constructFileNamePattern(String idPart) {
        if (idPart == null) {
            return null;
        }

        return "^" + REPORT_FILE_PREFIX + idPart +
                "_(\\d+)\\." + REPORT_FILE_EXTENSION + "$";
    }

    private static byte[] encode(String toEncode) {
        return toEncode == null ? null : toEncode.getBytes(StandardCharsets.UTF_8);
    }
}
