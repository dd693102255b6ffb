/*
 * Stand-in for the .ppt reader's slide reader: opens a file with Apache POI HSLF, translates POI's
 * exceptions into the ones the reader maps (EncryptedPowerPointFileException,
 * CorruptPowerPointFileException, org.apache.poi.hslf.b.b and c, org.apache.poi.d.c.r,
 * org.apache.poi.a_2), and hands out the slides and the page size. A password is checked by
 * opening the file with it (Biff8EncryptionKey); reload then takes that opened deck.
 */
package org.apache.poi.hslf.c;

import com.quaviza.common.ReaderEngine;
import com.quaviza.common.ErrorCode;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.EmptyFileException;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;
import org.apache.poi.hslf.exceptions.EncryptedPowerPointFileException;
import org.apache.poi.hslf.exceptions.OldPowerPointFormatException;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.poifs.filesystem.NotOLE2FileException;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;

public class c {
    private final ReaderEngine engine;
    private File file;
    private HSLFSlideShow show;
    /** The deck a password check opened, until reload takes it. */
    private HSLFSlideShow unlocked;
    private volatile boolean interrupted = false;

    public c(ReaderEngine engine) {
        this.engine = engine;
    }

    /** Opens the file: SUCCESS, FILE_NOT_FOUND, or one of the reader's exceptions. */
    public ErrorCode c(File file) {
        if (!engine.isPrepared()) {
            engine.prepare();
        }
        if (!file.isFile()) {
            return ErrorCode.FILE_NOT_FOUND;
        }
        this.file = file;
        show = open(null);
        if (interrupted) {
            throw new RuntimeException("ppt interrupt for checkQuit");
        }
        return ErrorCode.SUCCESS;
    }

    /** True when the file opens with this password; the opened deck waits for reload. */
    public boolean c(String password) {
        if (file == null) {
            return false;
        }
        try {
            unlocked = open(password);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Takes the deck that the last successful password check opened. */
    public void c() {
        if (unlocked != null) {
            close();
            show = unlocked;
            unlocked = null;
        }
    }

    /** The slides in order, or null when nothing is open. */
    public org.apache.poi.hslf.model.s[] sZ() {
        if (show == null) {
            return null;
        }
        List<HSLFSlide> list = show.getSlides();
        org.apache.poi.hslf.model.s[] slides = new org.apache.poi.hslf.model.s[list.size()];
        for (int i = 0; i < slides.length; i++) {
            slides[i] = new org.apache.poi.hslf.model.s(list.get(i));
        }
        return slides;
    }

    /** The deck's slide size in points (1/72 inch), the unit the slides draw in. */
    public Dimension td() {
        return show == null ? null : show.getPageSize();
    }

    public void close() {
        try {
            if (show != null) {
                show.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
        show = null;
    }

    public void interrupt() {
        interrupted = true;
    }

    private HSLFSlideShow open(String password) {
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // the file exists but cannot be read
            throw new org.apache.poi.hslf.b.c(e.getMessage(), e);
        }
        Biff8EncryptionKey.setCurrentUserPassword(password);
        try (in) {
            return new HSLFSlideShow(in);
        } catch (EncryptedDocumentException e) {
            throw new EncryptedPowerPointFileException(e.getMessage(), e);
        } catch (OldPowerPointFormatException | OfficeXmlFileException e) {
            throw new org.apache.poi.hslf.b.b(e.getMessage(), e);
        } catch (UnsupportedFileFormatException | EmptyFileException | NotOLE2FileException e) {
            throw new org.apache.poi.a_2(e.getMessage(), e);
        } catch (FileNotFoundException e) {
            // POI's own: a stream the deck needs is missing inside the OLE2 file
            throw new org.apache.poi.d.c.r(e.getMessage(), e);
        } catch (IOException e) {
            throw new org.apache.poi.hslf.b.c(e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new CorruptPowerPointFileException(e.getMessage(), e);
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
    }
}
