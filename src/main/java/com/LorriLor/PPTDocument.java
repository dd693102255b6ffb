/*
 * Builds a slide reader from the engine in load, then stores the reader's result, the slides and
 * the single page size together under lock, and maps any failure to an ErrorCode plus a message.
 * Page count and size are read under the same lock and are 0 before a successful load and after
 * release. renderPage and drawPageInto scale a slide to a bitmap's width and draw it while holding
 * the document's own monitor. release clears the reader, the slides and the host, after which load
 * returns RELEASED; checkPassword and reload act on the reader that already exists.
 */
package com.LorriLor;

import android.graphics.Bitmap;

import com.quaviza.common.ReaderEngine;
import com.quaviza.common.DocumentException;
import com.quaviza.common.ErrorCode;
import com.quaviza.graphics.PageCanvas;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import org.apache.poi.a_2;
import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;
import org.apache.poi.hslf.exceptions.EncryptedPowerPointFileException;

public class PPTDocument implements DocumentCodec {
    private final String TAG = "PPTCodec";

    /**
     * Created by load and kept until release; checkPassword, reload and interrupt act on it only
     * while it is set.
     */
    private org.apache.poi.hslf.c.c slideReader = null;
    private org.apache.poi.hslf.model.s[] slides = null;
    private Dimension pageSize;
    /**
     * Guards slideReader, slides, pageSize and host; drawing locks the document object itself
     * instead.
     */
    private Object lock = new Object();
    private boolean loaded = false;
    private ReaderEngine engine;

    private LorriLor host = null;
    /**
     * Reset by each load and filled on failure; LorriLor.loadDone sends it along with the error.
     */
    public String errorMessage = "";

    public PPTDocument(ReaderEngine ctx, LorriLor reader) {
        engine = ctx;
        host = reader;
    }

    // load the presentation file
    public ErrorCode load(String filePath) {
        // Refuses to load after release, which clears host; the copy outlives a release meanwhile.
        LorriLor reader;
        synchronized (lock) {
            reader = host;
            if (reader == null) {
                return ErrorCode.RELEASED;
            }
        }
        ErrorCode err = ErrorCode.GENERAL_ERROR;
        // Cleared so that an earlier failure's text is not reported for this load.
        errorMessage = "";
        try {
            slideReader = new org.apache.poi.hslf.c.c(engine);

            synchronized (lock) {
                // The result, slides and size are stored together under lock, so the getters never
                // see slides without the matching size.
                err = slideReader.c(new File(filePath));
                if (err == ErrorCode.SUCCESS) {
                    slides = slideReader.sZ();
                    pageSize = slideReader.td();

                    loaded = true;
                }
            }
        } catch (Exception e) {
            if (reader.isFinished()) {
                err = ErrorCode.SUCCESS; // exit
            } else {

                errorMessage = DocumentException.describe(e);

                // Specific exception types are matched first; any other exception falls back to
                // its message prefix in mapErrorCode.
                if (e instanceof EncryptedPowerPointFileException) {
                    err = ErrorCode.ENCRYPTED;
                } else if (e instanceof org.apache.poi.d.c.r) {
                    err = ErrorCode.STORAGE_ERROR;
                } else if (e instanceof CorruptPowerPointFileException) {
                    err = ErrorCode.CORRUPTED;
                } else if (e instanceof org.apache.poi.hslf.b.b || e instanceof a_2) {
                    err = ErrorCode.FORMAT_ERROR;
                } else if (e instanceof IOException
                        || e instanceof org.apache.poi.hslf.b.c
                        || e instanceof IllegalArgumentException
                        || e instanceof IllegalStateException) {
                    err = ErrorCode.IO_ERROR;
                } else {
                    err = mapErrorCode(e.getMessage());
                }
            }
        } catch (OutOfMemoryError err_oom) {
            err = ErrorCode.OUT_OF_MEMORY;
        }

        return err;
    }

    public int getPageCount() {
        synchronized (lock) {
            return slides == null ? 0 : slides.length;
        }
    }

    public int getPageWidth() {
        synchronized (lock) {
            // All slides share this one size; a document with no slides reports 0, which the
            // render methods treat as nothing to draw.
            return (slides == null || slides.length == 0) ? 0 : (int) pageSize
                    .getWidth();
        }
    }

    public int getPageHeight() {
        synchronized (lock) {
            return (slides == null || slides.length == 0) ? 0 : (int) pageSize
                    .getHeight();
        }
    }

    /**
     * Renders one slide into a fresh PageSurface of the requested size and returns its bitmap. It
     * returns null for an index out of range, a zero page width, an unusable surface or any
     * exception. The scale is the bitmap's width over the page width, e.g. 1280 over 640 gives 2.0
     * on both axes.
     */
    public Bitmap renderPage(int pageIndex, int width, int height) {
        if (pageIndex >= 0 && pageIndex < getPageCount()) {
            PageSurface page = new PageSurface();
            page.setSize(width, height);
            page.setState(RenderState.NONE);
            try {
                int pageWidth = getPageWidth();
                if (pageWidth == 0) {
                    return null;
                }
                if (page.isUsable()) {
                    Bitmap rendered = page.getBitmap();
                    float scale = rendered.getWidth() / (float)pageWidth;
                    PageCanvas canvas = new PageCanvas(page);
                    canvas.setBitmap(rendered);
                    canvas.scaleX = scale;
                    canvas.scaleY = scale;
                    org.apache.poi.b.b.a.a.b ppCanvas = new org.apache.poi.b.b.a.a.b(canvas, page,
                            null);
                    canvas.save();
                    canvas.scale(scale, scale);
                    // Drawing holds this document's monitor, which drawPageInto shares, so two
                    // renders never use the slides at once.
                    synchronized (this) {
                        slides[pageIndex].w(scale, scale);
                        slides[pageIndex].a(ppCanvas,
                                pageIndex);
                    }
                    canvas.restore();
                    return page.getBitmap();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * renderable must be a PageSurface; it is refreshed only when its index is in range and
     * drawPageInto succeeds.
     */
    public boolean drawRenderable(RenderablePage renderable, RenderObserver observer) {
        PageSurface page = (PageSurface) renderable;
        if (page.getPageIndex() < 0
                || page.getPageIndex() >= getPageCount()
                || !drawPageInto(page, observer)) {
            return false;
        }
        page.refresh();
        return true;
    }

    /**
     * Draws like renderPage, but into the surface's existing bitmap and with the observer passed
     * to the drawing canvas; any exception yields false.
     */
    public boolean drawPageInto(PageSurface page, RenderObserver observer) {
        try {
            int pageWidth = getPageWidth();
            if (pageWidth == 0) {
                return false;
            }
            int pageIndex = page.getPageIndex();
            Bitmap rendered = page.getBitmap();

            final float scale = rendered.getWidth() / (float)pageWidth;

            PageCanvas canvas = new PageCanvas(page);
            canvas.setBitmap(rendered);

            canvas.scaleX = scale;
            canvas.scaleY = scale;
            org.apache.poi.b.b.a.a.b ppCanvas = new org.apache.poi.b.b.a.a.b(canvas, page, observer);

            canvas.save();
            canvas.scale(scale, scale);
            synchronized (this) {
                slides[pageIndex].w(scale, scale);
                slides[pageIndex].a(ppCanvas,
                        page.getPageIndex());
            }
            canvas.restore();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    // maps an exception message prefix to an error code
    private ErrorCode mapErrorCode(String errorMsg) {
        // A null or empty message gives GENERAL_ERROR; otherwise the prefixes are tested in order,
        // e.g. a message starting PPPE gives PARSE_ERROR and one matching no prefix gives
        // GENERAL_ERROR.
        ErrorCode err = ErrorCode.GENERAL_ERROR;
        if (errorMsg == null || errorMsg.length() <= 0) {
            return err;
        }

        if (errorMsg.startsWith("PFFE")) {
            err = ErrorCode.ENCRYPTED;
        } else if (errorMsg.startsWith("PFFOE")) {
            err = ErrorCode.CORRUPTED;
        } else if (errorMsg.startsWith("PFEE")) {
            err = ErrorCode.FORMAT_ERROR;
        } else if (errorMsg.startsWith("PPFE")) {
            err = ErrorCode.IO_ERROR;
        } else if (errorMsg.startsWith("PPPE")) {
            err = ErrorCode.PARSE_ERROR;
        } else if (errorMsg.startsWith("PPRE")) {
            err = ErrorCode.READ_ERROR;
        } else if (errorMsg.startsWith("ppt interrupt for checkQuit")) {
            err = ErrorCode.INTERRUPTED;
        } else {
            err = ErrorCode.GENERAL_ERROR;
        }

        return err;
    }

    /**
     * Afterwards the getters report 0, isEmpty is true and load returns RELEASED.
     */
    public void release() {
        synchronized (lock) {
            if (slideReader != null) {
                slideReader.close();
            }

            slideReader = null;
            slides = null;
            host = null;
        }
    }

    /**
     * Not taken under lock, so it reaches the reader even while load holds the lock.
     */
    public void interrupt() {
        if (slideReader != null) {
            slideReader.interrupt();
        }
    }

    /**
     * True until a load succeeds, and true again after release.
     */
    public boolean isEmpty() {
        synchronized (lock) {
            return slideReader == null || slides == null;
        }
    }

    /**
     * False when no reader exists.
     */
    public boolean checkPassword(String password) {
        boolean isValid = false;

        synchronized (lock) {
            if (slideReader != null) {
                isValid = slideReader.c(password);
            }
        }

        return isValid;
    }

    /**
     * Re-reads the slides and page size from the existing reader under lock; it does nothing when
     * there is no reader.
     */
    public void reload() {
        synchronized (lock) {
            if (slideReader != null) {
                slideReader.c();

                slides = slideReader.sZ();
                pageSize = slideReader.td();

                loaded = true;
            }
        }
    }
}
