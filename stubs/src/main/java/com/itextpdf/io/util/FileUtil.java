package com.itextpdf.io.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Stand-in for the host PDF library's file helpers, written from this module's callers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean directoryExists(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static void createDirectories(String path) {
        new File(path).mkdirs();
    }

    /**
     * Lists the files of the directory.
     *
     * @param path the directory
     * @param recursive whether the files of subdirectories are listed too
     * @return the absolute paths of the files, or null if the directory does not exist
     */
    public static String[] listFilesInDirectory(String path, boolean recursive) {
        Path directory = Paths.get(path);
        if (!Files.isDirectory(directory)) {
            return null;
        }
        try (Stream<Path> paths = Files.walk(directory, recursive ? Integer.MAX_VALUE : 1)) {
            return paths.filter(Files::isRegularFile)
                    .map(file -> file.toAbsolutePath().toString())
                    .toArray(String[]::new);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void deleteFile(File file) {
        file.delete();
    }
}
