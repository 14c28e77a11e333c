/*
 * Reads a file's text, wraps paths in File objects and sums the byte size of a folder tree.
 */
package com.dortara.momo.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * The file's text as UTF-8; empty when it cannot be read.
     */
    public static String readFile(File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Closed in finally, so the stream is released even when a read throws.
                in.close();
            }
            // Decoding waits until the whole file is buffered, so characters split across
            // 8192-byte reads stay intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // A failure to open or read gives the same result as an empty file.
            return "";
        }
    }

    public static File getFileByPath(String path) {
        return new File(path);
    }

    public static File getFolderByPath(String path) {
        return new File(path);
    }

    /**
     * Bytes of all files below the folder; 0 when it does not exist.
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        // listFiles gives null for a missing path or a plain file, which leads to 0.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Recurses into subfolders: a 100-byte file plus a subfolder holding 50 bytes
                // gives 150.
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }
}
