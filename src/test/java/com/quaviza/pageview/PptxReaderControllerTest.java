/*
 * Drives the reader controller as a host would under Robolectric and checks the callbacks it sends
 * back. open builds an activity and root view, gives the controller a recording listener, a view
 * size and an optional start position, then opens a generated deck and waits for callback 19.
 * Callbacks from any thread land in calls under its lock. last runs the main looper first and
 * await polls it, so assertions see work posted to the UI thread. draw measures, lays out and
 * draws the root until the render threads have produced the current page's bitmap. Each test ends
 * with toFinish, through the After method if not earlier.
 */
package com.quaviza.pageview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.quaviza.pptx.TestDecks;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class PptxReaderControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each entry is the id followed by the first and second arguments; ids are the action ints, or
     * strings for the scroll and scale hooks.
     */
    final List<Object[]> calls = new ArrayList<>();
    FrameLayout root;
    PptxReaderController reader;

    /**
     * Only callbackAction, scroll begin, and scale begin and end are recorded; taps and ongoing
     * scrolls are ignored.
     */
    final IReaderCallbackListener host = new IReaderCallbackListener() {
        public void callbackAction(int id, Object a, Object b) {
            record(id, a, b);
        }

        public void onSingleTap(int x, int y) {
        }

        public void onScrollBegin(float v) {
            record("scrollBegin", v, null);
        }

        public void onScroll(float v) {
        }

        public void onScrollEnd(float v) {
        }

        public void onScaleBegin(float v) {
            record("scaleBegin", v, null);
        }

        public void onScaleEnd(float v) {
            record("scaleEnd", v, null);
        }
    };

    void record(Object id, Object a, Object b) {
        // Synchronized because callbacks can arrive from the controller's worker threads while the
        // test is reading the list.
        synchronized (calls) {
            calls.add(new Object[]{id, a, b});
        }
    }

    /** The last callback with that id, after running the UI thread's work; null when none came. */
    Object[] last(Object id) {
        // Runs pending main-thread tasks first, so callbacks posted there are recorded before the
        // search.
        ShadowLooper.idleMainLooper();
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                // Searching backwards returns the newest entry, so repeated callbacks such as page
                // changes give the latest state.
                if (calls.get(i)[0].equals(id)) {
                    return calls.get(i);
                }
            }
        }
        return null;
    }

    Object[] await(Object id) throws InterruptedException {
        // Polls up to 3000 times at 20 ms, about a minute, then returns whatever last finds, which
        // may be null.
        for (int i = 0; i < 3000 && last(id) == null; i++) {
            Thread.sleep(20);
        }
        return last(id);
    }

    File deck(int slides) throws Exception {
        return TestDecks.write(tmp.newFile(), TestDecks.deck(slides));
    }

    void open(File file) throws Exception {
        open(file, null);
    }

    /** Opens as the host does: activity, root view, listener, libs path, view size, start, openBook. */
    void open(File file, Bundle start) throws Exception {
        // Clears calls so that last only sees callbacks from this open.
        calls.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        reader = new PptxReaderController();
        reader.setActivity(activity);
        reader.setListener(host);
        reader.setLibsPath("", tmp.newFolder().getPath());
        reader.setRootView(root);
        Bundle size = new Bundle();
        size.putInt("view_width", 600);
        size.putInt("view_height", 800);
        // The 600 by 800 view size is given before openBook, so the first layout uses it.
        reader.doAction(3, size, null);
        if (start != null) {
            // A start bundle, such as the one act(8) returns, is passed before opening so the
            // saved position is restored.
            reader.doAction(7, start, null);
        }
        reader.openBook(file.getPath(), null);
        // Waits for callback 19, which the failure cases below also receive, carrying their codes.
        await(19);
    }

    /** Draws the root view until the render threads have given the current page its bitmap. */
    Bitmap draw() throws InterruptedException {
        Bitmap shot = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        // Up to 3000 rounds at 20 ms; each round draws and then runs the looper so posted render
        // results arrive.
        for (int i = 0; i < 3000; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 600, 800);
            root.draw(new Canvas(shot));
            ShadowLooper.idleMainLooper();
            PageView v = reader.documentView;
            // During preview the current page comes from the preview view, otherwise from the page
            // view.
            int cur = reader.previewView != null ? reader.previewView.getCurrentPage() : v.currentPageIndex();
            Bitmap page = reader.document.getPageBitmap(cur);
            // Outside preview the bitmap must match the view's page width, so a bitmap rendered
            // before a zoom change does not count as ready.
            if (reader.document.getLoadedPage(cur) != null && page != null && (reader.previewView != null || page.getWidth() == v.getPageWidth())) {
                // Drawn again so the returned shot includes the bitmap just found.
                root.draw(new Canvas(shot));
                return shot;
            }
            Thread.sleep(20);
        }
        fail("pages not rendered");
        return null;
    }

    void touch(int action, float... xy) {
        // Coordinates come in x, y pairs, one pair per pointer, with pointer ids 0 to n-1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the page view's onTouchEvent, and the looper then runs so
        // gesture callbacks are delivered.
        reader.documentView.onTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    Bundle act(int action, Object in) {
        Bundle out = new Bundle();
        reader.doAction(action, in, out);
        return out;
    }

    @After
    public void finish() {
        // Only runs for a reader that was given an activity.
        if (reader != null && reader.activity != null) {
            reader.toFinish();
        }
    }

    @Test
    public void opensAndReportsOrFails() throws Exception {
        open(deck(3));
        // For callback 303 the page count is in its second argument, while callback 19 carries
        // errcode and realtype in its first.
        assertEquals(3, ((Bundle) last(303)[2]).getInt("totalpage"));
        assertNotNull(last(12));
        assertEquals(0, ((Bundle) last(19)[1]).getInt("errcode"));
        assertEquals("pptx", ((Bundle) last(19)[1]).getString("realtype"));
        assertEquals(true, last(103)[1]);
        reader.setRootView(root); // again: the page view keeps drawing from the provider in use
        assertSame(reader.document, reader.documentView.pageProvider);
        reader.toFinish();

        // Without a listener the open still completes and lays out the pages.
        reader = new PptxReaderController();
        reader.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        reader.setRootView(new FrameLayout(reader.activity));
        reader.openBook(deck(2).getPath(), null);
        // Polls isOpened because, with no listener, no callback can signal the end of the open.
        for (int i = 0; i < 3000 && !reader.document.isOpened(); i++) {
            Thread.sleep(20);
        }
        synchronized (reader) { // the open thread holds it until it has finished
            ShadowLooper.idleMainLooper();
        }
        // The listener is attached after the open; the progress action then reports the page count
        // through callback 1.
        reader.setListener(host);
        Bundle progress = new Bundle();
        progress.putInt("progress", 1);
        reader.doAction(307, progress, null);
        assertEquals(2, ((Bundle) last(1)[1]).getInt("page_count"));
        reader.toFinish();

        File text = tmp.newFile("x.pptx");
        Files.write(text.toPath(), "not a zip".getBytes());
        // Each case pairs a file with the code expected as callback 19's second argument: a
        // missing file, a file that is not a zip, and a deck with no slides.
        Object[][] cases = {{new File(tmp.getRoot(), "missing.pptx"), 14}, {text, 15}, {deck(0), 18}};
        for (Object[] c : cases) {
            open((File) c[0]);
            assertEquals(c[1], last(19)[2]);
            assertNull(last(103));
            reader.toFinish();
        }
    }

    @Test
    public void drawsScrollsAndAnswersViewActions() throws Exception {
        File file = deck(3);
        open(file);
        assertEquals(0xFFFFC000, draw().getPixel(500, 150)); // the first slide's box, 1 inch in at 60 px an inch
        // A 600 px view gives the slide 60 px an inch, so its bitmap is 600 by 450.
        assertEquals(600, reader.document.getPageBitmap(0).getWidth());
        assertEquals(450, reader.document.getPageBitmap(0).getHeight());
        // Page index 0 is reported as cur_page 1, and progress 2 below gives cur_page 3.
        assertEquals(1, ((Bundle) last(1)[1]).getInt("cur_page"));
        assertEquals(3, ((Bundle) last(1)[1]).getInt("page_count"));

        // Dragging the finger up 400 px in two moves scrolls the view down.
        touch(MotionEvent.ACTION_DOWN, 300, 700);
        touch(MotionEvent.ACTION_MOVE, 300, 500);
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        assertTrue(reader.documentView.getScrollY() > 0);
        assertNotNull(last("scrollBegin"));

        Bundle progress = new Bundle();
        progress.putInt("progress", 2);
        reader.doAction(307, progress, null);
        assertEquals(3, ((Bundle) last(1)[1]).getInt("cur_page"));
        assertNotNull(last(14));
        int end = reader.documentView.getScrollY();
        // act(8) returns the scroll position, which open passes back in as the start bundle,
        // restoring the same scrollY.
        Bundle position = act(8, null);
        assertEquals(end, position.getInt("Position"));
        reader.toFinish();
        open(file, position);
        assertEquals(end, reader.documentView.getScrollY());

        Bundle colors = new Bundle();
        colors.putInt("page_bgColor", 0xff00ff00);
        reader.doAction(15, colors, null);
        assertEquals(0xff00ff00, draw().getPixel(300, 915 - end)); // the gap below the second page
        Bundle margins = new Bundle();
        margins.putInt("extra_title_height", 50);
        margins.putBoolean("extra_scroll_query_support", true);
        // With scroll query support requested, the out bundle reports it as supported.
        assertTrue(act(58, margins).getBoolean("extra_supported"));
        Bundle size = new Bundle();
        size.putInt("view_width", 600);
        size.putInt("view_height", 1000);
        // Resizing after the open updates the view size that the page view reports.
        reader.doAction(3, size, null);
        assertEquals(600, reader.documentView.getViewWidth());
        assertEquals(1000, reader.documentView.getViewHeight());
    }

    @Test
    public void pinchZoomsWithinLimits() throws Exception {
        open(deck(2));
        draw();
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        // A second finger goes down 200 px to the right of the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 500, 300);
        // The fingers spread up to 6000 px apart, far enough that the zoom ends capped at maxZoom.
        for (int d = 300; d <= 3000; d += 300) {
            touch(MotionEvent.ACTION_MOVE, 300 - d, 300, 300 + d, 300);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 300, 600, 300);
        touch(MotionEvent.ACTION_UP, 0, 300);
        assertEquals(1.0f, (Float) last("scaleBegin")[1], 0);
        float zoom = (Float) last("scaleEnd")[1];
        assertEquals(reader.documentView.maxZoom, zoom, 0);
        draw();
        // After the zoom the current page is rendered again at 600 times the zoom, rounded.
        assertEquals(Math.round(600 * zoom), reader.document.getPageBitmap(reader.documentView.currentPageIndex()).getWidth());
    }

    @Test
    public void previewTogglesAndBackCloses() throws Exception {
        open(deck(3));
        draw();
        // Action 22 toggles the preview: the page view is hidden and the preview becomes the
        // root's first child.
        reader.doAction(22, null, null);
        assertEquals(View.GONE, reader.documentView.getVisibility());
        assertSame(reader.previewView, root.getChildAt(0));
        draw();
        reader.previewView.showPage(1);
        draw();
        // A second toggle closes the preview and shows the page view again.
        reader.doAction(22, null, null);
        assertNull(reader.previewView);
        assertEquals(View.VISIBLE, reader.documentView.getVisibility());
        reader.doAction(22, null, null);
        // With the preview open, back closes it and reports handled; with no preview open it is
        // not handled.
        assertTrue(act(20000, null).getBoolean("handleBack"));
        assertNull(reader.previewView);
        assertFalse(act(20000, null).getBoolean("handleBack"));
        // Closing during the preview ends it too.
        reader.doAction(22, null, null);
        PptxSlideView preview = reader.previewView;
        PageView view = reader.documentView;
        reader.toFinish();
        assertEquals(0, root.getChildCount());
        assertNull(preview.controller);
        // A finished page view may still be detached from its window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        ((ViewGroup) view.getParent()).removeView(view);
    }

    @Test
    public void selectsTextAndClears() throws Exception {
        open(deck(1));
        draw();
        Bundle edit = new Bundle();
        edit.putBoolean("enableedit", true);
        // Editing is enabled first, so the selection reports supportedit.
        reader.doAction(316, edit, null);
        reader.doAction(31, Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888), null);
        // The text box starts 1 inch in: 60 px an inch at 600 px for a 10 inch slide.
        touch(MotionEvent.ACTION_DOWN, 100, 72);
        // The main looper advances two seconds between down and up, so time-based gesture handling
        // sees a held press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(MotionEvent.ACTION_UP, 100, 72);
        Bundle selection = (Bundle) last(20)[1];
        assertTrue(selection.getString("selectContent").contains("Slide"));
        assertTrue(selection.getBoolean("supportedit"));
        draw();
        assertTrue(reader.documentView.isSelecting());
        // A live selection sets the start line bottom on the loaded page, and clearing it below
        // returns that value to 0.
        assertTrue(reader.document.getLoadedPage(0).getStartLineBottom() > 0);
        calls.clear();
        // A tap away from the text clears the selection and sends callback 21.
        touch(MotionEvent.ACTION_DOWN, 500, 400);
        touch(MotionEvent.ACTION_UP, 500, 400);
        assertNotNull(last(21));
        assertFalse(reader.documentView.isSelecting());
        assertEquals(0, reader.document.getLoadedPage(0).getStartLineBottom(), 0);
    }

    @Test
    public void editsUndoesAndSaves() throws Exception {
        File source = deck(1);
        open(source);
        draw();
        // new_edit_ui follows the edit switch: false before it is enabled and true after.
        assertFalse(act(10018, null).getBoolean("new_edit_ui"));
        Bundle edit = new Bundle();
        edit.putBoolean("enableedit", true);
        reader.doAction(316, edit, null);
        assertTrue(act(10018, null).getBoolean("new_edit_ui"));
        Bundle entered = new Bundle();
        // Action 10007 with true adds no enter_result to the out bundle.
        reader.doAction(10007, true, entered);
        assertFalse(entered.containsKey("enter_result"));
        InputConnection input = reader.documentView.onCreateInputConnection(new EditorInfo());
        // Committing QW replaces the composing Q, and deleting one character before the cursor
        // removes W, which leaves Q.
        input.setComposingText("Q", 1);
        input.commitText("QW", 1);
        input.finishComposingText(); // the committed composition is not typed again
        input.deleteSurroundingText(1, 0);
        assertTrue(((Bundle) last(104)[1]).getBoolean("modified"));
        reader.doAction(10006, null, null);
        draw();
        assertTrue(act(320, null).getBoolean("modified"));

        File dest = new File(tmp.getRoot(), "out.pptx");
        File backup = new File(tmp.getRoot(), "backup.pptx");
        Bundle save = new Bundle();
        save.putString("destfile", dest.getPath());
        save.putString("backupfile", backup.getPath());
        // Saving writes dest, copies the untouched source to backupfile and clears modified.
        reader.doAction(317, save, null);
        assertTrue(((Bundle) last(221)[1]).getBoolean("result"));
        assertFalse(act(320, null).getBoolean("modified"));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(backup.toPath()));
        String saved = slideText(dest);
        assertTrue(saved, saved.contains("Slide 1") && saved.contains("Q") && !saved.contains("W"));

        // 10008 reverts one step, the deletion, so the text is QW again and modified is set again.
        reader.doAction(10008, null, null);
        assertEquals(1, ((Bundle) last(227)[2]).getInt("revert_size"));
        assertTrue(act(320, null).getBoolean("modified"));
        // replaceorg with an empty destfile writes the result back over the source file.
        save.putBoolean("replaceorg", true);
        save.putString("destfile", "");
        reader.doAction(317, save, null);
        assertEquals(saved.replace("Q", "QW"), slideText(source)); // the deletion undone, the typing kept
        reader.toFinish();

        // The saved copy opens cleanly with one page.
        open(dest);
        assertEquals(1, ((Bundle) last(303)[2]).getInt("totalpage"));
        assertEquals(0, ((Bundle) last(19)[1]).getInt("errcode"));
    }

    static String slideText(File deck) throws Exception {
        try (ZipFile zip = new ZipFile(deck)) {
            // The entry count check shows the save writes the same number of parts as the
            // generated deck.
            String xml = new String(zip.getInputStream(zip.getEntry("ppt/slides/slide1.xml")).readAllBytes(), "UTF-8");
            assertEquals(TestDecks.deck(1).size(), zip.size());
            // Returns only the text of the first a:t run.
            return xml.substring(xml.indexOf("<a:t>") + 5, xml.indexOf("</a:t>"));
        }
    }

    @Test
    public void answersBitmapSizeAndInfoActions() throws Exception {
        open(deck(2));
        Bundle page = new Bundle();
        page.putInt("startpage", 1);
        page.putInt("width", 360);
        page.putInt("height", 270);
        // Page index 1 is rendered at 360 by 270, 36 px an inch; the bitmap arrives later as
        // callback 302's second argument, so the test awaits it.
        reader.doAction(331, page, null);
        Bitmap bmp = (Bitmap) await(302)[2];
        assertEquals(360, bmp.getWidth());
        assertEquals(270, bmp.getHeight());
        assertEquals(0xFFFFC000, bmp.getPixel(300, 100)); // the slide's box at 36 px an inch

        // The size query fills the out bundle the same way whether or not an input bundle is
        // given.
        Bundle sizes = act(333, new Bundle());
        assertArrayEquals(new int[]{720, 720}, sizes.getIntArray("page_width_arr"));
        assertArrayEquals(new int[]{540, 540}, act(333, null).getIntArray("page_height_arr"));
        assertArrayEquals(new int[]{540, 540}, sizes.getIntArray("page_height_arr"));

        // The queue's priority thread is held before finishing, so the test can check that
        // toFinish stops it.
        PageRenderQueue queue = reader.document.renderQueue;
        Thread render = queue.priorityThread;
        reader.toFinish();
        assertFalse(render.isAlive());
        assertNull(reader.documentView);
        assertEquals(0, root.getChildCount());
    }
}
