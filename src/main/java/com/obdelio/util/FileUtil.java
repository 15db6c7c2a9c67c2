package com.obdelio.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Loading and saving text files, deleting trees and reporting disk space.
 */
public final class FileUtil {
    private FileUtil() {}

    public static final String loadString(File file) throws IOException {
        return loadString(file, null);
    }

    /**
     * @param charset name of the charset; null for the default charset of 
     * the platform
     */
    public static final String loadString(File file, String charset)
        throws IOException {
        return new String(Files.readAllBytes(file.toPath()), toCharset(charset));
    }

    public static final void saveString(String s, File file) 
        throws IOException {
        saveString(s, file, null);
    }

    public static final void saveString(String s, File file, String charset)
        throws IOException {
        Files.write(file.toPath(), s.getBytes(toCharset(charset)));
    }

    private static Charset toCharset(String charset) {
        return (charset == null) ? Charset.defaultCharset() : 
            Charset.forName(charset);
    }

    /**
     * Deletes a file, or a directory with all its contents.
     * 
     * @return true if everything was deleted.
     */
    public static final boolean deleteFileOrDir(File file) {
        boolean deleted = true;

        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteFileOrDir(child)) {
                    deleted = false;
                }
            }
        }

        return file.delete() && deleted;
    }

    /**
     * Formats a size in bytes for a user: "512 bytes", "1.5 KB", "3.2 GB".
     */
    public static final String formatFileSize(long size) {
        final String[] units = { "KB", "MB", "GB", "TB" };

        if (size < 1024) {
            return size + " bytes";
        }

        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length-1) {
            value /= 1024;
            ++unit;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    public static final long getUsableSpace(File file) {
        return file.getUsableSpace();
    }

    public static final long getTotalSpace(File file) {
        return file.getTotalSpace();
    }
}
