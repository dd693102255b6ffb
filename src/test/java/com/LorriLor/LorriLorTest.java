/*
 * Drives the LorriLor reader end to end under Robolectric. Each test writes binary .ppt decks with
 * Apache POI into a temporary folder and opens them through openBook or doAction. It then checks
 * what arrives at the host listener, what the reader answers in output bundles and what the root
 * view draws. Every listener call is recorded in calls, and await idles the main looper and polls
 * that list, so a test can wait for work done on the reader's own threads.
 */
package com.LorriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.quaviza.common.ReaderEngine;
import com.quaviza.common.ErrorCode;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFAutoShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.ShapeType;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorriLorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Written by the listener and read by await, both under its lock; each record is {id, obj,
     * out}.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private Activity activity;
    private FrameLayout root;
    private LorriLor reader;

    /** Writes a deck of n slides, each with text, a red ellipse and a blue picture. */
    static void writeDeck(File file, int n, String password) throws Exception {
        HSLFSlideShow show = new HSLFSlideShow();
        // An 8 × 8 all-blue PNG, encoded once and added to every slide, so the picture shows as
        // solid blue in drawings.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.BLUE);
        graphics.fillRect(0, 0, 8, 8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        for (int i = 0; i < n; i++) {
            HSLFSlide slide = show.createSlide();
            HSLFTextBox text = slide.createTextBox();
            text.setText("Slide " + (i + 1));
            text.setAnchor(new Rectangle(40, 30, 400, 50));
            HSLFAutoShape ellipse = new HSLFAutoShape(ShapeType.ELLIPSE);
            ellipse.setAnchor(new Rectangle(60, 120, 300, 300));
            ellipse.setFillColor(java.awt.Color.RED);
            slide.addShape(ellipse);
            slide.createPicture(show.addPicture(png.toByteArray(), PictureData.PictureType.PNG))
                    .setAnchor(new Rectangle(450, 150, 200, 200));
        }
        // The POI encryption password is read while the deck is written. Setting it encrypts the
        // deck when a password is given, and clearing it in finally keeps later decks unencrypted
        // even if the write fails.
        Biff8EncryptionKey.setCurrentUserPassword(password);
        try (FileOutputStream out = new FileOutputStream(file)) {
            show.write(out);
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        reader = new LorriLor();
        reader.setActivity(activity);
        reader.setRootView(root);
        // Gesture callbacks are logged under the negative ids -1 to -6, so await can wait for them
        // the same way as for callbackAction ids.
        reader.setListener(new IReaderCallbackListener() {
            public void callbackAction(int id, Object obj, Object out) { add(id, obj, out); }
            public void onSingleTap(int x, int y) { add(-1, x, y); }
            public void onScrollBegin(float p) { add(-2, p, null); }
            public void onScroll(float p) { add(-3, p, null); }
            public void onScrollEnd(float p) { add(-4, p, null); }
            public void onScaleBegin(float s) { add(-5, s, null); }
            public void onScaleEnd(float s) { add(-6, s, null); }
        });
    }

    /** Ends the reader, so its load and render threads do not outlive the test. */
    @After
    public void tearDown() {
        reader.toFinish();
    }

    private void add(int id, Object obj, Object out) {
        synchronized (calls) {
            calls.add(new Object[] {id, obj, out});
        }
    }

    /** Idles the main looper until the id-th callback arrives; its record {id, obj, out}. */
    private Object[] await(int id) throws InterruptedException {
        // 6000 rounds of about 10 ms give each wait roughly a minute. The matched record is
        // removed, so waiting twice for the same id needs two callbacks, which the password and
        // error tests rely on.
        for (int i = 0; i < 6000; i++) {
            // Idling the main looper first runs whatever the reader has posted there, including
            // its listener calls.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                for (Object[] call : calls) {
                    if ((int) call[0] == id) {
                        calls.remove(call);
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callback " + id);
    }

    private int loadResult(String path) throws Exception {
        reader.openBook(path, null);
        // Callback 19 reports an open: obj is a Bundle whose realtype must be ppt, and out is the
        // result code this method returns.
        Object[] result = await(19);
        assertEquals("ppt", ((Bundle) result[1]).getString("realtype"));
        return (int) result[2];
    }

    private String deck(int n, String password) throws Exception {
        File file = tmp.newFile();
        writeDeck(file, n, password);
        return file.getPath();
    }

    private Bundle act(int id, Bundle in) {
        Bundle out = new Bundle();
        reader.doAction(id, in, out);
        return out;
    }

    /**
     * Takes key, value pairs. Float and String values keep their type and everything else is cast
     * to Integer, so a value of any other type throws ClassCastException.
     */
    private static Bundle bundle(Object... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Float) {
                b.putFloat((String) keyValues[i], (Float) keyValues[i + 1]);
            } else if (keyValues[i + 1] instanceof String) {
                b.putString((String) keyValues[i], (String) keyValues[i + 1]);
            } else {
                b.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
            }
        }
        return b;
    }

    /** Draws the root until the red of a slide's ellipse shows; the drawing. */
    private Bitmap drawRoot(int red) throws InterruptedException {
        // The bitmap matches the root's laid-out size and is redrawn each round until at least 100
        // pixels are exactly the wanted colour, or about a minute passes. Callers still assert,
        // because the last drawing is returned either way.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 6000 && count(bitmap, red) < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            root.draw(new Canvas(bitmap));
            Thread.sleep(10);
        }
        return bitmap;
    }

    private static int count(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Only exact ARGB matches count, so blended edge pixels are left out.
        return (int) Arrays.stream(pixels).filter(p -> p == color).count();
    }

    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // A slow vertical drag at x = 100: a down, a move to the midpoint, a move to toY and an
        // up, one second apart.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 100, toY, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void openReportsPagesAndSuccess() throws Exception {
        // Callback 303 brings the page count in its out Bundle once loading has finished.
        assertEquals(ErrorCode.SUCCESS.getCode(), loadResult(deck(3, null)));
        Bundle pages = (Bundle) await(303)[2];
        assertEquals(3, pages.getInt("totalpage"));
        assertTrue(pages.getBoolean("finish"));
    }

    @Test
    public void failedOpensReportTheirErrors() throws Exception {
        File corrupt = tmp.newFile();
        byte[] good = Files.readAllBytes(new File(deck(2, null)).toPath());
        // Half of a valid two-slide deck serves as a corrupted file.
        Files.write(corrupt.toPath(), Arrays.copyOf(good, good.length / 2));
        String[] paths = {deck(1, "secret"), corrupt.getPath(), tmp.getRoot() + "/missing.ppt"};
        ErrorCode[] codes = {ErrorCode.ENCRYPTED, ErrorCode.CORRUPTED, ErrorCode.FILE_NOT_FOUND};
        for (int i = 0; i < paths.length; i++) {
            // Each failure is reported twice: as the code of callback 19 and as errcode in the obj
            // Bundle of callback 210.
            assertEquals(codes[i].getCode(), loadResult(paths[i]));
            assertEquals(codes[i].getCode(), ((Bundle) await(210)[1]).getInt("errcode"));
        }
    }

    @Test
    public void passwordRetryReloads() throws Exception {
        loadResult(deck(2, "secret"));
        // The default of true makes a missing validpass key fail the check, so the wrong password
        // must be refused explicitly.
        assertFalse(act(309, bundle("pwd", "wrong")).getBoolean("validpass", true));
        assertTrue(act(309, bundle("pwd", "secret")).getBoolean("validpass"));
        // The right password reloads the deck, which sends callbacks 19 and 303 again.
        assertEquals(ErrorCode.SUCCESS.getCode(), (int) await(19)[2]);
        assertEquals(2, ((Bundle) await(303)[2]).getInt("totalpage"));
    }

    @Test
    public void pageViewShowsAndScrolls() throws Exception {
        loadResult(deck(3, null));
        // Red shows once the first slide's ellipse has been drawn.
        assertTrue(count(drawRoot(Color.RED), Color.RED) > 100);
        assertTrue(reader.isDocumentTop());
        // Moving the finger from y 400 up to 100 should send scroll begin, scroll and scroll end,
        // with the end carrying a value above 0, and should leave the reader away from the top.
        drag(400, 100);
        assertNotNull(await(-2));
        assertNotNull(await(-3));
        assertTrue((float) await(-4)[1] > 0);
        assertFalse(reader.isDocumentTop());
        loadResult(deck(2, null)); // a second deck starts at its own first page
        assertTrue(reader.isDocumentTop());
        assertEquals(0, act(8, null).getInt("Position"));
    }

    @Test
    public void restoreOpensAtPositionAndScaleAndSaveReportsThem() throws Exception {
        // The saved state is handed over before openBook, and the test expects it to take effect
        // when the deck loads.
        reader.doAction(7, bundle("Position", 2, "Scale", 1.5f), null);
        loadResult(deck(4, null));
        Bundle state = act(8, null);
        assertEquals(2, state.getInt("Position"));
        assertEquals(1.5f, state.getFloat("Scale"), 0.001f);
    }

    @Test
    public void hostSettingsApply() throws Exception {
        loadResult(deck(3, null));
        reader.doAction(15, bundle("extral_bgColor", Color.GREEN), null);
        // Once red shows, at least one drawn pixel must carry the green background set through
        // extral_bgColor.
        assertTrue(count(drawRoot(Color.RED), Color.GREEN) > 0);
        assertTrue(act(58, bundle("extra_scroll_query_support", 1, "extra_title_height", 30))
                .getBoolean("extra_supported"));
        // A progress of 100 should move to the end of the document, away from its top.
        reader.doAction(307, bundle("progress", 100), null);
        int bottom = act(8, null).getInt("Position");
        assertTrue(bottom > 0 && !reader.isDocumentTop());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // With landscape requested, a size of 300 × 500 is expected to be stored as 500 wide and
        // 300 high, with the bottom position kept.
        reader.doAction(3, bundle("view_width", 300, "view_height", 500), null);
        assertEquals(500, reader.viewWidth);
        assertEquals(300, reader.viewHeight);
        assertEquals(bottom, act(8, null).getInt("Position"));
    }

    @Test
    public void slideShowTogglesAndBackClosesIt() throws Exception {
        loadResult(deck(2, null));
        int before = activity.getRequestedOrientation();
        // Action 22 opens the slide show as a second child of root and asks for landscape.
        reader.doAction(22, null, null);
        assertEquals(2, root.getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(reader.isDocumentTop());
        // The slide fitted to the 320 x 414 root and centred on black: the ellipse's centre is red.
        Bitmap shown = drawRoot(Color.RED);
        // The 720 × 540 slide scaled to 320 wide is 240 high and starts at (414 − 240) / 2 = 87.
        // The ellipse centre (210, 270) lands at 210 × 4/9 ≈ 93 and 87 + 270 × 4/9 = 207, while y
        // 40 lies above the slide.
        assertEquals(Color.RED, shown.getPixel(93, 207));
        assertEquals(Color.BLACK, shown.getPixel(160, 40));
        // Action 20000 is back: the first call closes the show and restores the orientation, and
        // the second must report unhandled even with true as the default.
        assertTrue(act(20000, null).getBoolean("handleBack"));
        assertEquals(before, activity.getRequestedOrientation());
        assertEquals(1, root.getChildCount());
        assertFalse(act(20000, null).getBoolean("handleBack", true));
    }

    @Test
    public void pageBitmapHasSlidePixels() throws Exception {
        loadResult(deck(2, null));
        // Pages are 720 × 540, so a bitmap of that size maps slide points one to one: (210, 270)
        // is the ellipse centre, (550, 250) the picture centre and (700, 520) a corner no shape
        // covers.
        reader.doAction(331, bundle("startpage", 1, "width", 720, "height", 540), null);
        Bitmap bitmap = (Bitmap) await(302)[2];
        assertEquals(720, bitmap.getWidth());
        assertEquals(Color.RED, bitmap.getPixel(210, 270));
        assertEquals(Color.BLUE, bitmap.getPixel(550, 250));
        assertEquals(Color.WHITE, bitmap.getPixel(700, 520));
        // Page 5 is beyond the two slides, so callback 302 should carry no bitmap.
        reader.doAction(331, bundle("startpage", 5, "width", 720, "height", 540), null);
        assertNull(await(302)[2]);
    }

    @Test
    public void queriesReportSizesAndAbilities() throws Exception {
        loadResult(deck(3, null));
        // Asking for pages 2 to 0 still answers endpage 2 on this three-page deck, and the size
        // arrays give 720 × 540 slides.
        Bundle sizes = act(333, bundle("startpage", 2, "endpage", 0));
        assertEquals(2, sizes.getInt("endpage"));
        assertEquals(720, sizes.getIntArray("page_width_arr")[2]);
        assertEquals(540, sizes.getIntArray("page_height_arr")[0]);
        assertEquals(2, act(333, null).getInt("endpage")); // no input bundle: all pages
        assertTrue(act(1, null).getBoolean("scale"));
        assertTrue(act(312, null).getBoolean("encryptEnabled"));
        assertTrue(act(332, null).getBoolean("can_page2bmp"));
        assertNotNull(act(10000, null).getString("version"));
        assertEquals("LorriLor", act(10001, null).getString("name"));
    }

    @Test
    public void finishReleases() throws Exception {
        loadResult(deck(1, null));
        // Kept from the first open so that its release can be checked after finish.
        PPTDocument document = reader.getDocument();
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the load thread would otherwise go unseen; collecting them lets the
        // test require that the cut-off load ends without throwing.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        reader.openBook(deck(1, null), null);
        reader.toFinish(); // while that load runs: its thread ends quietly
        // Waits up to a minute for every thread named PPTLoad, so the checks below run after the
        // cut-off load has stopped.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PPTLoad")) {
                thread.join(60000);
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(new ArrayList<>(), uncaught);
        assertNull(reader.getDocument());
        assertEquals(0, root.getChildCount());
        // A released document is empty and refuses further loads with RELEASED.
        assertTrue(document.isEmpty());
        assertEquals(ErrorCode.RELEASED, document.load(deck(1, null)));
    }

    @Test
    public void loadMapsReaderExceptionsToErrorCodes() throws Exception {
        File storage = tmp.newFile();
        // An OLE2 container holding only an 8-byte stream named Other, with no slide data.
        try (POIFSFileSystem fs = new POIFSFileSystem(); FileOutputStream out = new FileOutputStream(storage)) {
            fs.createDocument(new java.io.ByteArrayInputStream(new byte[8]), "Other");
            fs.writeFilesystem(out);
        }
        File text = tmp.newFile();
        Files.write(text.toPath(), "not a deck".getBytes());
        // The document is loaded directly, without the reader, so the codes come straight from
        // load.
        PPTDocument document = new PPTDocument(new ReaderEngine(), reader);
        assertEquals(ErrorCode.STORAGE_ERROR, document.load(storage.getPath()));
        assertEquals(ErrorCode.FORMAT_ERROR, document.load(text.getPath()));
    }

    @Test
    public void slideShowFollowsThePageViewPage() throws Exception {
        // Without a document, action 22 opens nothing and root keeps its one child.
        reader.doAction(22, null, null);
        assertEquals(1, root.getChildCount());
        loadResult(deck(4, null));
        reader.pageView.gotoPage(1);
        reader.doAction(22, null, null);
        long t = SystemClock.uptimeMillis();
        // A tap on the show view, followed by one second of looper time, is expected to advance
        // one slide, from 1 to 2, and the page view keeps that page once the show closes.
        root.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        root.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        reader.doAction(22, null, null);
        assertEquals(2, act(8, null).getInt("Position"));
    }
}
