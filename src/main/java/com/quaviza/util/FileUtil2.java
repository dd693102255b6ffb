package com.quaviza.util;

import java.io.File;

public class FileUtil2 {
    /**
     * Deletes a file, or a folder with everything in it; true when nothing is left at path.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return !file.exists() || file.delete();
    }
}
