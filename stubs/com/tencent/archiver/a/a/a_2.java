// Stand-in for the host's archive library (com.tencent.archiver): opens a zip package over
// java.util.zip.ZipFile.
package com.tencent.archiver.a.a;

import com.tencent.archiver.b.a;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class a_2 {
    private final ZipFile zip;
    private final List<a> entries = new ArrayList<a>();

    private a_2(ZipFile zip) {
        this.zip = zip;
        Enumeration<? extends ZipEntry> all = zip.entries();
        while (all.hasMoreElements()) {
            entries.add(new a(zip, all.nextElement()));
        }
    }

    /**
     * Opens the archive at path; throws when it is not a readable zip.
     */
    public static a_2 bv(String path) throws IOException {
        return new a_2(new ZipFile(path));
    }

    /**
     * The archive type: 8 for zip.
     */
    public int mI() {
        return 8;
    }

    /**
     * The entries, in the archive's order.
     */
    public List<a> mN() {
        return entries;
    }

    public void mJ() throws IOException {
        for (a entry : entries) {
            entry.mP();
        }
        zip.close();
    }

    /**
     * The size of the named entry (of its replacement, once replaced), or -1 when there is none.
     */
    public int aA(String name) {
        for (a entry : entries) {
            if (entry.mL().equals(name)) {
                return (int) entry.getSize();
            }
        }
        return -1;
    }

    /**
     * The number of files (folders not counted); flags is not used by this stand-in.
     */
    public int bp(int flags) {
        int count = 0;
        for (a entry : entries) {
            if (!entry.mL().endsWith("/")) {
                count++;
            }
        }
        return count;
    }
}
