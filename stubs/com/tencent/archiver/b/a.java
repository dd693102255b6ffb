// Stand-in for the host's archive library (com.tencent.archiver): one entry of a zip package over
// java.util.zip; a replaced entry reads from its replacement file.
package com.tencent.archiver.b;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class a {
    private final ZipFile zip;
    private final ZipEntry entry;
    private File replacement = null;

    public a(ZipFile zip, ZipEntry entry) {
        this.zip = zip;
        this.entry = entry;
    }

    public String mL() {
        return entry.getName();
    }

    public long getSize() {
        return replacement != null ? replacement.length() : entry.getSize();
    }

    /**
     * A new stream over the entry (or its replacement); the caller closes it.
     */
    public InputStream getInputStream() throws IOException {
        return replacement != null ? new FileInputStream(replacement) : zip.getInputStream(entry);
    }

    /**
     * Extracts the entry to the file at path (parent folders made); 0 on success, 1 on failure.
     */
    public int bx(String path) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (InputStream input = getInputStream()) {
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    /**
     * Replaces the entry's content by the file at path; later reads give that content.
     */
    public int by(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return 1;
        }
        replacement = file;
        return 0;
    }

    /**
     * Releases the entry. This stand-in holds nothing open: callers close the streams they get.
     */
    public void mP() {
    }
}
