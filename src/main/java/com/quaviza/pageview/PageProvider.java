/*
 * Opens a deck through PptxDocumentLoader and keeps one PageSlot per slide, holding its built
 * page, its last bitmap, a dirty flag and the size it is queued at. Views call renderPages or
 * refreshPages for the visible range. requestPage drops repeats and hands the rest to
 * PageRenderQueue, whose threads call renderRequest to draw and then post onPageChanged to the UI
 * thread. Slot fields change under this object's lock, and page building under the loader's lock.
 * openDocument must come before any render call; toFinish stops the queue and releases the loader.
 */
package com.quaviza.pageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quaviza.common.ReaderEngine;
import com.quaviza.common.DocumentException;
import com.quaviza.common.ErrorCode;
import com.quaviza.edit.EditManager;
import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.entry.EntryHandler;
import com.quaviza.pptx.loader.PptxDocumentLoader;
import com.quaviza.pptx.model.SlideCollection;
import com.quaviza.pptx.page.PageData;
import com.quaviza.pptx.parse.ParseContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The open deck as pages: owns the loader, its ParseContext and the render queue. Pages are built
 * on first use (loader.getSlide) and rendered into bitmaps on the render threads; the views hear
 * of each finished page on the UI thread.
 */
public class PageProvider {
    /** Slide size unit: 12700 EMU is one point, so a 16:9 deck is 960 x 540. */
    private static final float EMU_PER_POINT = 12700.0f;
    /**
     * Matches one a:t element. Group 1 is its attribute text with the leading whitespace, group 2
     * is either "/>" or the content with its end tag, and group 3 is the content. DOTALL lets
     * content span lines, and the lazy quantifier stops at the first closing tag.
     */
    private static final Pattern TEXT_RUN = Pattern.compile("<a:t(\\s[^>]*?)?(/>|>(.*?)</a:t>)", Pattern.DOTALL);

    public boolean openFailed = false;
    private final ReaderEngine engine;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PptxDocumentLoader loader = null;
    private ParseContext parseContext = null;
    /**
     * Null until a deck with slides opens, and again after toFinish.
     */
    PageRenderQueue renderQueue = null;
    /**
     * Read by openDocument for the loader and render queue, and again at call time by save and
     * writeDeck, so set it before opening.
     */
    private String cacheDir = "pptx";
    private String filePath = null;
    private ErrorCode errorCode = ErrorCode.NONE;
    /**
     * Volatile because render threads read it in loadPage while the UI thread clears it in
     * toFinish.
     */
    private volatile boolean opened = false;
    /**
     * Always replaced as a whole array, never resized. Readers copy the reference first, as slotAt
     * does, so they see one consistent array.
     */
    private PageSlot[] slots = new PageSlot[0];
    private float sourceWidth = 960.0f;
    private float sourceHeight = 540.0f;
    private PageView pageView = null;
    private PptxSlideView slideView = null;
    /**
     * Set by onContentModified, and cleared by openDocument and by a save that succeeds.
     */
    private boolean modified = false;

    public PageProvider(ReaderEngine engine) {
        this.engine = engine;
    }

    public void setCacheDir(String path) {
        this.cacheDir = path;
    }

    /**
     * Load failures throw with the loader's code (FILE_NOT_FOUND, OPEN_FAILED, PARSE_FAILED). A
     * deck without slides opens without pages, and hasNoSlides tells it.
     */
    public void openDocument(String path) throws DocumentException {
        this.filePath = path;
        this.openFailed = false;
        this.errorCode = ErrorCode.NONE;
        // Each open gets a fresh loader and ParseContext, wired to each other before load runs.
        this.loader = new PptxDocumentLoader(this.engine);
        this.loader.setOutputDir(this.cacheDir);
        this.parseContext = new ParseContext(this.loader, this.engine);
        this.loader.setParseContext(this.parseContext);
        // A failed load throws from here, before any slot is built.
        this.loader.load(path);

        int count = 0;
        // A missing presentation, slide collection or slide list counts as zero slides.
        SlideCollection deck = this.loader.presentation == null ? null : this.loader.presentation.getSlideCollection();
        ParsedNode list = deck == null ? null : deck.getSlides();
        if (list != null && list.children != null) {
            count = list.children.size();
        }
        // For example, a 12192000 x 6858000 EMU slide gives 960 x 540 points.
        this.sourceWidth = this.parseContext.getSlideWidth() / EMU_PER_POINT;
        this.sourceHeight = this.parseContext.getSlideHeight() / EMU_PER_POINT;
        PageSlot[] pages = new PageSlot[count];
        for (int i = 0; i < count; i++) {
            pages[i] = new PageSlot(i);
        }
        this.slots = pages;
        this.modified = false;
        EditManager history = EditManager.get(this.engine);
        if (history != null) {
            history.clear();
        }
        // The old queue is stopped first. Its pending requests carry bare indices and would
        // otherwise render into the new deck's slots.
        if (count > 0) {
            if (this.renderQueue != null) {
                this.renderQueue.stop();
            }
            this.renderQueue = new PageRenderQueue(this, this.cacheDir);
            this.renderQueue.start();
            this.opened = true;
        }
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    public boolean isOpened() {
        return this.opened;
    }

    public boolean hasNoSlides() {
        return this.slots.length == 0;
    }

    public int getPageCount() {
        return this.slots.length;
    }

    public float getSourceWidth() {
        return this.sourceWidth;
    }

    public float getSourceHeight() {
        return this.sourceHeight;
    }

    /**
     * Every page has the slide size, in points.
     */
    public float getPageWidth() {
        return this.sourceWidth;
    }

    public float getPageHeight() {
        return this.sourceHeight;
    }

    public Bitmap getPageBitmap(int index) {
        PageSlot slot = slotAt(index);
        return slot == null ? null : slot.bitmap;
    }

    private PageSlot slotAt(int index) {
        PageSlot[] pages = this.slots;
        return index >= 0 && index < pages.length ? pages[index] : null;
    }

    /**
     * The slot with its page built (on this thread when no render has built it yet).
     */
    public PageSlot getPageSlot(int index) {
        PageSlot slot = slotAt(index);
        // The page is built on the calling thread, which can block while the loader builds another
        // page.
        if (slot != null && slot.pageData == null) {
            loadPage(slot);
        }
        return slot;
    }

    /**
     * The page only when it is already built.
     */
    public PageData getLoadedPage(int index) {
        PageSlot slot = slotAt(index);
        return slot == null ? null : slot.pageData;
    }

    /**
     * The loader builds one page at a time: its slide context is live only while it does.
     */
    private void loadPage(PageSlot slot) {
        PptxDocumentLoader ld = this.loader;
        if (ld == null) {
            return;
        }
        synchronized (ld) {
            // Rechecked under the loader lock, so two threads asking for the same page build it
            // only once. A cleared opened flag stops builds after toFinish.
            if (slot.pageData == null && this.opened) {
                try {
                    slot.pageData = ld.getSlide(slot.index);
                } catch (Throwable e) {
                    e.printStackTrace();
                    slot.pageData = this.parseContext.createPage(slot.index, null);
                }
            }
        }
    }

    /**
     * Bitmaps of pages well away from the visible ones are dropped to save memory.
     */
    public void setVisiblePages(int start, int end) {
        PageSlot[] pages = this.slots;
        for (int i = 0; i < pages.length; i++) {
            // Two pages of margin are kept on each side. For example, visible pages 5..7 keep
            // bitmaps 3..9 and drop all others.
            if (i < start - 2 || i > end + 2) {
                pages[i].bitmap = null;
            }
        }
    }

    public void renderPages(int start, int end, int width, int height) {
        if (!this.opened) {
            return;
        }
        // Requests for pages that scrolled out of start..end are cancelled before the new range is
        // queued.
        this.renderQueue.cancelOutsideRange(start, end);
        for (int i = start; i <= end; i++) {
            requestPage(i, width, height, false, null);
        }
    }

    /**
     * Like renderPages, ahead of other requests; state reaches the view's onPageChanged.
     */
    public void refreshPages(int start, int end, int width, int height, Object state) {
        if (!this.opened) {
            return;
        }
        for (int i = start; i <= end; i++) {
            requestPage(i, width, height, true, state);
        }
    }

    /**
     * A page whose bitmap has that size and is not dirty, or (unless high) which is already queued
     * at that size, is skipped. A full pending queue refuses the request; the next draw asks again.
     */
    private void requestPage(int index, int width, int height, boolean high, Object state) {
        PageSlot slot = slotAt(index);
        // An index out of range, or a zero or negative size, is ignored.
        if (slot == null || width <= 0 || height <= 0) {
            return;
        }
        synchronized (this) {
            Bitmap bmp = slot.bitmap;
            // For example, a clean 800 x 450 bitmap asked for again at 800 x 450 is skipped, but
            // the same page at 1600 x 900, or once dirty, is re-queued.
            if (!slot.dirty && bmp != null && bmp.getWidth() == width && bmp.getHeight() == height) {
                return;
            }
            // The queued size is reset to 0 when the render ends or is cancelled, so a new request
            // at the same size is then accepted.
            if (!high && slot.queuedWidth == width && slot.queuedHeight == height) {
                return;
            }
            // A dropped request leaves no queued size behind, so the next draw can ask again.
            // High-priority requests bypass both checks.
            if (!high && this.renderQueue.pendingQueue.remainingCapacity() == 0) {
                return;
            }
            // Marked inside the lock before submitting, so a concurrent caller sees the page as
            // queued.
            slot.queuedWidth = width;
            slot.queuedHeight = height;
        }
        this.renderQueue.submitRender(index, width, height, 2, high, state);
    }

    /**
     * Marks the page for re-rendering; true when it lies in start..end, where the caller refreshes.
     */
    public boolean markPageDirty(int start, int end, int pageNum, boolean dirty) {
        PageSlot slot = slotAt(pageNum);
        if (slot == null) {
            return false;
        }
        synchronized (this) {
            slot.dirty = dirty;
        }
        // The range test runs whatever value dirty has. The start and end values only choose the
        // return value.
        return pageNum >= start && pageNum <= end;
    }

    public void onRenderCancelled(int index) {
        PageSlot slot = slotAt(index);
        if (slot != null) {
            synchronized (this) {
                slot.queuedWidth = 0;
                slot.queuedHeight = 0;
            }
        }
    }

    /**
     * Renders are requested by size, so a new viewport needs no bookkeeping here: the next draw
     * asks for the visible pages at the new size.
     */
    public void onViewportChanged() {
    }

    /**
     * Text changed on the page being edited: it is re-rendered on the next draw.
     */
    public void onContentModified() {
        this.modified = true;
        if (this.pageView != null) {
            // Start and end are 0 and the result is ignored; only the dirty flag matters, and the
            // next draw re-requests the page.
            markPageDirty(0, 0, this.pageView.currentPage, true);
        }
    }

    public boolean isModified() {
        return this.modified;
    }

    /**
     * Runs on a render thread.
     */
    void renderRequest(RenderRequest req) {
        PageSlot slot = slotAt(req.index);
        if (slot == null) {
            return;
        }
        try {
            // Cleared before drawing, so an edit made during the draw sets it again and the next
            // request redraws.
            synchronized (this) {
                slot.dirty = false;
            }
            // The bitmap is swapped only after a complete draw, so views keep the old one until
            // then.
            Bitmap bmp = drawPage(slot, req.width, req.height);
            synchronized (this) {
                slot.bitmap = bmp;
            }
        } finally {
            // The queued size is cleared even when drawing throws; a throw also skips the UI
            // notification below.
            onRenderCancelled(req.index);
        }
        final int index = req.index;
        final Object state = req.payload;
        // Views are touched only on the main looper. pageView and slideView are read when the post
        // runs, so a view detached in between is not called.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pageView != null) {
                    pageView.onPageChanged(index, state);
                }
                if (slideView != null) {
                    slideView.invalidate();
                }
            }
        });
    }

    private Bitmap drawPage(PageSlot slot, int width, int height) {
        if (slot.pageData == null) {
            loadPage(slot);
        }
        // Always a new white bitmap. When the page could not be built, pageData is null and the
        // result stays blank.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        PageData page = slot.pageData;
        if (page != null) {
            // Locking on the page keeps two render threads from drawing the same PageData at once.
            synchronized (page) {
                page.draw(canvas, width, height);
            }
        }
        return bmp;
    }

    /**
     * Action 331: one page at width x height (the slide size when either is 0), sent as 302 on
     * the UI thread; a page that does not exist gives a null bitmap.
     */
    public void renderPageBitmap(int page, int width, int height, final PptxReaderController controller) {
        final PageSlot slot = slotAt(page);
        if (slot == null || !this.opened) {
            controller.notifyThumbnail(null);
            return;
        }
        // Both sizes fall back together. For example, width 0 and height 300 give the slide size,
        // 960 x 540 for a 16:9 deck.
        final int w = width > 0 && height > 0 ? width : Math.round(this.sourceWidth);
        final int h = width > 0 && height > 0 ? height : Math.round(this.sourceHeight);
        // Runs as a plain queue task rather than through requestPage, so the slot's bitmap, dirty
        // flag and queued size are left unchanged.
        this.renderQueue.submitTask(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = drawPage(slot, w, h);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        controller.notifyThumbnail(bmp);
                    }
                });
            }
        });
    }

    /**
     * Action 317. backup receives the original; the deck is written to dest (every part of the
     * source, edited slides with their new text); replaceOriginal then puts it in place of the
     * source. With an empty dest only replaceOriginal makes sense, through a file in the cache.
     * The host hears the outcome as 221: "result", "destfile".
     */
    public void save(String dest, String backup, boolean replaceOriginal, PptxReaderController controller) {
        boolean ok = false;
        String target = dest;
        try {
            // When the deck is not open, or dest is empty without replaceOriginal, nothing is
            // written and the result is false.
            if (this.opened && (dest.length() > 0 || replaceOriginal)) {
                if (dest.length() == 0) {
                    target = this.cacheDir + File.separator + "save.pptx";
                }
                File source = new File(this.filePath);
                // The backup is taken before writing. The source is replaced only after the target
                // has been written in full.
                if (backup.length() > 0) {
                    copyFile(source, new File(backup));
                }
                writeDeck(source, new File(target));
                if (replaceOriginal) {
                    copyFile(new File(target), source);
                }
                this.modified = false;
                ok = true;
            }
        } catch (Exception e) {
            // Any failure along the way is logged and reported as result false.
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", ok);
        // destfile echoes dest as given, so it is empty when the cache file was used.
        bundle.putString("destfile", dest);
        controller.notifyCallbackWithBundle(bundle);
    }

    private static void copyFile(File from, File to) throws IOException {
        // The copy goes to a sibling ".tmp" file that is then moved over the destination, so the
        // destination is only replaced once the copy is complete.
        File tmp = new File(to.getPath() + ".tmp");
        Files.copy(from.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(tmp.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Each edited slide part is rewritten by the loader under the cache dir; every other part is
     * copied from the source package as it is.
     */
    private void writeDeck(File source, File target) throws IOException {
        HashMap<String, File> edited = new HashMap<String, File>();
        for (PageSlot slot : this.slots) {
            final PageData page = slot.pageData;
            // Pages never built, unmodified, or without a part name keep their original bytes from
            // the source package.
            if (page == null || !page.isModified() || page.getPartName() == null) {
                continue;
            }
            // The leading '/' is dropped because zip entry names are compared without one.
            String part = page.getPartName().startsWith("/") ? page.getPartName().substring(1) : page.getPartName();
            boolean written;
            // readEntry shares the loader with page building, so it runs under the same lock as
            // loadPage.
            synchronized (this.loader) {
                written = this.loader.readEntry(part, new EntryHandler() {
                    @Override
                    public String handle(String xml, int rootTextIndex) {
                        return replaceTexts(xml, rootTextIndex, page.getEditedRuns());
                    }
                }, 0, this.cacheDir);
            }
            // One part that cannot be rewritten aborts the whole save before any zip is written.
            if (!written) {
                throw new IOException("cannot rewrite " + part);
            }
            // The rewritten part is read back from cacheDir joined with the part name.
            edited.put(part, new File(this.cacheDir + File.separator + part));
        }

        // The deck is built in target.tmp and moved into place at the end, so a failure leaves any
        // existing target untouched.
        File tmp = new File(target.getPath() + ".tmp");
        if (tmp.getParentFile() != null) {
            tmp.getParentFile().mkdirs();
        }
        byte[] buf = new byte[8192];
        try (ZipFile zip = new ZipFile(source); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Only the name is copied, so size, CRC and method come from the new content.
                // Rewritten parts differ in length from the source.
                out.putNextEntry(new ZipEntry(entry.getName()));
                // Entries are matched by exact name against the edited part names.
                File file = edited.get(entry.getName());
                try (InputStream in = file != null ? new FileInputStream(file) : zip.getInputStream(entry)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Replaces the text of the a:t elements whose ordinal (counted from rootTextIndex in document
     * order) has new text.
     */
    static String replaceTexts(String xml, int rootTextIndex, Map<Integer, String> runs) {
        Matcher m = TEXT_RUN.matcher(xml);
        StringBuffer sb = new StringBuffer();
        int ordinal = rootTextIndex;
        while (m.find()) {
            // The ordinal advances on every match, changed or not. For example, with rootTextIndex
            // 3 and runs {4: "Hi"}, the first a:t stays and the second becomes "Hi".
            String text = runs.get(ordinal++);
            String attrs = m.group(1) == null ? "" : m.group(1);
            // Runs without new text are kept byte for byte. A self-closing run that gets text
            // becomes an open and close pair, keeping its attributes.
            String run = text == null ? m.group() : "<a:t" + attrs + ">" + escape(text) + "</a:t>";
            // quoteReplacement makes '$' and '\' in the text literal instead of group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(run));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String escape(String text) {
        // '&' is replaced first; otherwise the '&' of "&lt;" would itself be escaped to
        // "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public void attachPageView(PageView view) {
        this.pageView = view;
    }

    public void attachSlideView(PptxSlideView view) {
        this.slideView = view;
    }

    public void detachSlideView(PptxSlideView view) {
        // Cleared only when the same view detaches, so an older view's detach cannot drop a newer
        // one.
        if (this.slideView == view) {
            this.slideView = null;
        }
    }

    /**
     * After the preview: the page view asks again for its pages at its own size.
     */
    public void resumeRendering() {
        if (this.pageView != null) {
            // postInvalidate may be called from any thread, unlike invalidate.
            this.pageView.postInvalidate();
        }
    }

    public void toFinish() {
        // Cleared first, so loadPage and the render entry points stop before the loader is
        // released.
        this.opened = false;
        if (this.renderQueue != null) {
            this.renderQueue.stop();
            this.renderQueue = null;
        }
        if (this.loader != null) {
            // Taking the loader lock makes release wait for any page build or part rewrite in
            // progress.
            synchronized (this.loader) {
                this.loader.deleteExtractedFiles();
                this.loader.release();
            }
        }
        EditManager history = EditManager.get(this.engine);
        if (history != null) {
            history.clear();
        }
        this.pageView = null;
        this.slideView = null;
    }
}
