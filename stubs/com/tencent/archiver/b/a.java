// Stand-in for the host's archive library (com.tencent.archiver): one entry of a zip package over
// java.util.zip; a replaced entry reads from its replacement file.
package com.tencent.archiver.b;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class a {
    private final ZipFile zip;
    private final ZipEntry entry;
    private File replacement = null;
    private final List<Closeable> open = new ArrayList<Closeable>();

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

    public synchronized InputStream getInputStream() throws IOException {
        InputStream stream = replacement != null ? new FileInputStream(replacement) : zip.getInputStream(entry);
        open.add(stream);
        return stream;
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
     * Closes the streams this entry handed out.
     */
    public synchronized void mP() {
        for (Closeable stream : open) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        open.clear();
    }
}
