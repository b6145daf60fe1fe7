/*
 * Path helpers: one creates the parent directory before a file is written, and one takes the name
 * part of a slash-separated path.
 */
package com.telvovia.commonlib.utils;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Makes sure the directory the file goes into exists. True when it exists afterwards.
     */
    public static boolean createDirectoryForFile(File file) {
        // The absolute form is used so that a bare name such as "a.txt" still has a parent
        // directory.
        final File directory = file.getAbsoluteFile().getParentFile();
        return (directory != null) && (directory.isDirectory() || directory.mkdirs());
    }

    /**
     * The last segment of a path, e.g. "a/b/c.txt" gives "c.txt". Null for a null path.
     */
    public static String extractFileNameWithExtension(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
