/*
 * Runs one reader end to end inside a Robolectric test. run picks the reader by file extension,
 * attaches it to a FrameLayout in a test activity and opens the deck. It then alternates between
 * doAction calls and waits for the callbacks they trigger. heard logs each callback and appends it
 * to the shared calls list, and await pumps the main looper until it can take an entry with the
 * wanted id off that list. drawRoot redraws the root until the picture settles and rendering()
 * sees no busy render thread, and write saves each bitmap as PNG.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.LorriLor.LorriLor;
import com.quaviza.pageview.PptxReaderController;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An example host: opens the deck named by -Ddeck with the reader for its file type, drives it as
 * the host app does, prints every callback, and writes into -Dout (default "out") each page's
 * action-331 bitmap (page-N.png) and the root view in page view (pageview.png) and in slide show
 * (slideshow.png). Run: mvn -B test -Dtest=ExampleHost -Ddeck=deck.ppt -Dout=out
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Callbacks not yet consumed, each held as {id, obj, extra}; every access locks the list
     * because heard and await can run on different threads.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private FrameLayout root;

    /** The reader for a file, by its extension. */
    static IReader readerFor(String path) {
        // Matching is on the lowercased name, so DECK.PPT also works; a null path, as when -Ddeck
        // is unset, fails here with a NullPointerException.
        if (path.toLowerCase().endsWith(".ppt")) {
            return new LorriLor();
        }
        if (path.toLowerCase().endsWith(".pptx")) {
            return new PptxReaderController();
        }
        throw new IllegalArgumentException("no reader for " + path);
    }

    @Test
    public void run() throws Exception {
        String deck = System.getProperty("deck");
        File out = new File(System.getProperty("out", "out"));
        out.mkdirs();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        IReader reader = readerFor(deck);
        reader.setActivity(activity);
        if (reader instanceof PptxReaderController) {
            reader.setLibsPath("", out.getPath()); // its cache: extracted parts and pictures
        }
        reader.setRootView(root);
        reader.setListener(new IReaderCallbackListener() {
            public void callbackAction(int id, Object obj, Object extra) { heard(id, obj, extra); }
            public void onSingleTap(int x, int y) { print("onSingleTap " + x + "," + y); }
            public void onScrollBegin(float position) { print("onScrollBegin " + position); }
            public void onScroll(float position) { print("onScroll " + position); }
            public void onScrollEnd(float position) { print("onScrollEnd " + position); }
            public void onScaleBegin(float scale) { print("onScaleBegin " + scale); }
            public void onScaleEnd(float scale) { print("onScaleEnd " + scale); }
        });
        reader.openBook(deck, null);
        // Callback 19's obj carries errcode; any non-zero value skips all rendering and goes
        // straight to toFinish.
        if (((Bundle) await(19)[1]).getInt("errcode") == 0) {
            Bundle sizes = new Bundle();
            reader.doAction(333, new Bundle(), sizes);
            // The page count is the length of page_width_arr; both arrays are indexed by page.
            int pages = sizes.getIntArray("page_width_arr").length;
            for (int i = 0; i < pages; i++) {
                Bundle request = new Bundle();
                request.putInt("startpage", i);
                // Asks for twice the reported size, e.g. a 960x540 page is requested at 1920x1080.
                request.putInt("width", 2 * sizes.getIntArray("page_width_arr")[i]);
                request.putInt("height", 2 * sizes.getIntArray("page_height_arr")[i]);
                reader.doAction(331, request, null);
                // Each request is answered by callback 302 with the bitmap as its third element;
                // waiting for it before the next request keeps the files in page order.
                write((Bitmap) await(302)[2], new File(out, "page-" + (i + 1) + ".png"));
            }
            write(drawRoot(), new File(out, "pageview.png"));
            reader.doAction(22, null, null);
            write(drawRoot(), new File(out, "slideshow.png"));
            Bundle back = new Bundle();
            reader.doAction(20000, null, back);
            print("back " + back);
        }
        reader.toFinish();
        print("wrote " + out.getAbsolutePath());
    }

    private void heard(int id, Object obj, Object extra) {
        print("callbackAction " + id + " " + obj + " " + extra);
        synchronized (calls) {
            calls.add(new Object[] {id, obj, extra});
        }
    }

    private static void print(String line) {
        System.out.println("[host] " + line);
    }

    /** Runs the UI thread until callback id arrives. */
    private Object[] await(int id) throws InterruptedException {
        // Robolectric runs posted main-looper work only when the looper is idled, so each pass
        // idles it first; 3000 passes with 10 ms sleeps give up after about 30 seconds.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                for (Object[] call : calls) {
                    if ((int) call[0] == id) {
                        // Only the first matching entry is taken; entries with other ids stay in
                        // the list for later waits.
                        calls.remove(call);
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callback " + id);
    }

    /**
     * Draws the root view until its pages are drawn: no reader render thread is busy and the frame
     * has stayed the same for a few draws.
     */
    private Bitmap drawRoot() throws InterruptedException {
        Bitmap last = null;
        // Stops once three frames in a row match the one before while no render thread is busy, or
        // after 1200 draws, about a minute with the 50 ms sleeps.
        for (int same = 0, i = 0; same < 3 && i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // e.g. frames A, B, B, B, B give same 0, 0, 1, 2, 3 and end the loop; a changed frame
            // or a busy render thread resets the count to 0.
            same = last != null && bitmap.sameAs(last) && !rendering() ? same + 1 : 0;
            last = bitmap;
            Thread.sleep(50);
        }
        return last;
    }

    /** True while a render thread of either reader (PPT...Render...) works; idle ones wait. */
    private static boolean rendering() {
        // The pattern matches the PPTPageRender worker's name; a worker parked in wait is WAITING,
        // so it does not count as busy.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                t.getName().matches("PPT.*Render.*") && (t.getState() == Thread.State.RUNNABLE
                        || t.getState() == Thread.State.BLOCKED));
    }

    private static void write(Bitmap bitmap, File file) throws Exception {
        // A missing bitmap is reported, not treated as a failure.
        if (bitmap == null) {
            print("no bitmap for " + file.getName());
            return;
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        print("wrote " + file.getName() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
