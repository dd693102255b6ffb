/*
 * Deletes a file by path, reporting false for a null path or a delete that fails.
 */
package com.quaviza.util;

import java.io.File;

public class FileUtil {
    /**
     * Deletes a file; true when nothing is left at path.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return !file.exists() || file.delete();
    }
}
