/*
 * Lays the slides out as a vertical strip below titleHeight, with gap pixels around and between
 * them. offsetX and offsetY are the scroll in view pixels, and moveTo clamps them to 0..maxX and
 * 0..maxY. Drawing goes through measurePages, which refuses until the reader is open and has
 * slides. onDraw then gives each visible page a PageSurface, queues it on the host's
 * pageController and releases pages scrolled away. The gesture detectors feed moveTo, the
 * OverScroller and zoom, and report the begin, move and end of scrolls and scales to the host.
 */
package com.LorriLor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

/**
 * The page view: the slides one under another, at scale 1.0 as wide as the view, scrolled by
 * dragging and flinging and zoomed by pinching. Taps, scrolls and zooms go to the reader, which
 * tells the host. Position is the page at the top of the view. It opens at the position and scale
 * that action 7 stored.
 */
public class PPTPageView extends View {
    private static final float MAX_SCALE = 4f;
    private final LorriLor host;
    /**
     * Surfaces of pages that overlap the view, keyed by page index; onDraw adds and removes
     * entries and recycle empties the array.
     */
    private final SparseArray<PageSurface> pages = new SparseArray<>();
    private final Paint paint = new Paint();
    private final RectF rect = new RectF();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;
    private final OverScroller scroller;
    private final int gap;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int titleHeight = 0;
    private int bottomBarHeight = 0;
    private int pageColor = Color.WHITE;
    private int extraColor = Color.LTGRAY;
    private float scale = 1f;
    private float offsetX = 0;
    private float offsetY = 0;
    private boolean opened = false;
    private boolean scrolling = false;
    // page geometry in view pixels, set by measurePages
    private int pageCount = 0;
    private float pageWidth;
    private float pageHeight;

    public PPTPageView(LorriLor reader) {
        super(reader.getActivity());
        host = reader;
        // 8 dp, e.g. 16 px at density 2; used as the margin on each side and between pages.
        gap = (int) (8 * getResources().getDisplayMetrics().density);
        scroller = new OverScroller(getContext());
        gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops any running fling, so the finger takes over from where the content
                // is.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                host.onSingleTap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The first step of a drag reports begin with the whole current page; later steps
                // report the fractional position.
                if (!scrolling) {
                    scrolling = true;
                    host.onScrollBegin(getCurrentPage());
                }
                moveBy(dx, dy);
                host.onScroll(getPosition());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocities are negated because the offset moves against the finger; the fling
                // stays within 0..maxX and 0..maxY.
                scroller.fling((int) offsetX, (int) offsetY, (int) -vx, (int) -vy,
                        0, (int) maxX(), 0, (int) maxY());
                postInvalidateOnAnimation();
                return true;
            }
        });
        scaler = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                host.onScaleBegin(scale);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is relative to the previous event, so it multiplies the current
                // scale.
                zoom(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                recycle(); // rendered again at the new size
                invalidate();
                host.onScaleEnd(scale);
            }
        });
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /** Keeps the current page at the top and renders the pages again at the new width. */
    public void onViewSizeChanged(int width, int height) {
        // Read before the size changes, since the current page is derived from the old pitch.
        int page = getCurrentPage();
        setViewSize(width, height);
        recycle();
        gotoPage(page);
    }

    public void gotoPage(int page) {
        if (measurePages()) {
            // Page i's top sits at offsetY = i * pitch, which places it just below the title and
            // the first gap; page is clamped to the deck first.
            moveTo(offsetX, Math.max(0, Math.min(page, pageCount - 1)) * pitch());
        }
    }

    public int getCurrentPage() {
        if (!measurePages()) {
            return 0;
        }
        // Rounds to the nearest page top, e.g. offsetY 900 with pitch 605.5 gives 1.49, so page 1.
        return Math.max(0, Math.min(pageCount - 1, Math.round(offsetY / pitch())));
    }

    /** Scrolls to progress percent (0..100) of the scroll range. */
    public void gotoProgress(int progress) {
        if (measurePages()) {
            // e.g. progress 50 with maxY 2000 scrolls to 1000.
            moveTo(offsetX, maxY() * progress / 100f);
        }
    }

    public boolean isDocumentTop() {
        return offsetY <= 0;
    }

    public void fillState(Bundle state) {
        state.putInt("Position", getCurrentPage());
        state.putFloat("Scale", scale);
    }

    public void setPageBackgroundColor(int color) {
        pageColor = color;
        invalidate();
    }

    public void setExtraBackgroundColor(int color) {
        extraColor = color;
        invalidate();
    }

    public void setTitleHeight(int height) {
        titleHeight = height;
        invalidate();
    }

    public void setBottomBarHeight(int height) {
        bottomBarHeight = height;
        invalidate();
    }

    /** Frees every page bitmap; pages still shown are rendered again when drawn. */
    public void recycle() {
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).release();
        }
        pages.clear();
    }

    public void finish() {
        scroller.forceFinished(true);
        recycle();
    }

    /** Starts a newly opened document afresh: first page at scale 1, or where action 7 asked. */
    public void reset() {
        finish();
        scale = 1f;
        offsetX = 0;
        offsetY = 0;
        // Clearing opened lets the next measurePages apply a requested restore again.
        opened = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event; the gesture detector is skipped during a pinch so
        // two fingers do not also scroll.
        scaler.onTouchEvent(event);
        if (!scaler.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        // While a fling runs, computeScroll ends the scroll instead, once the fling finishes.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && scroller.isFinished()) {
            endScroll();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Runs during drawing; while the fling lasts, each frame moves to the fling's point and
        // asks for another frame.
        if (scroller.computeScrollOffset()) {
            moveTo(scroller.getCurrX(), scroller.getCurrY());
            if (scroller.isFinished()) {
                endScroll();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        recycle(); // rendered again at the new size
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(extraColor);
        if (!measurePages()) {
            return;
        }
        paint.setColor(pageColor);
        for (int i = 0; i < pageCount; i++) {
            // Page top in view pixels, e.g. title 0, gap 16, pitch 605.5, offsetY 900: page 1 is
            // at -278.5 and still partly visible, page 3 is at 932.5.
            float top = titleHeight + gap + i * pitch() - offsetY;
            PageSurface page = pages.get(i);
            // Pages wholly above or below the view drop their surface, so only pages overlapping
            // the view keep bitmaps.
            if (top >= height() || top + pageHeight <= 0) {
                if (page != null) {
                    page.release();
                    pages.remove(i);
                }
                continue;
            }
            rect.set(gap - offsetX, top, gap - offsetX + pageWidth, top + pageHeight);
            canvas.drawRect(rect, paint);
            if (page == null) {
                // rendered at most twice the view width; larger zooms stretch the bitmap
                int bitmapWidth = (int) Math.min(pageWidth, 2 * width());
                page = new PageSurface(i, this);
                // The bitmap keeps the page's aspect, e.g. scale 4 on a 1080 view gives pageWidth
                // 4192, capped to a 2160-wide bitmap.
                page.setSize(bitmapWidth, Math.round(bitmapWidth * pageHeight / pageWidth));
                pages.put(i, page);
            }
            // Only NONE pages are queued, so INQUEUE and RENDERED pages are not asked for twice.
            if (page.getState() == RenderState.NONE && host.pageController != null) {
                host.pageController.request(page);
            }
            page.draw(canvas, rect);
        }
    }

    /**
     * Sets the page geometry from the document; false until the reader has opened it (a parse holds
     * the document's lock, which its queries wait on) and while no slides are loaded. The first
     * time slides are there, a restore requested by action 7 is applied.
     */
    private boolean measurePages() {
        if (!host.opened) {
            return false;
        }
        PPTDocument document = host.getDocument();
        // pageCount is refreshed from the document on every call.
        pageCount = document == null ? 0 : document.getPageCount();
        int docWidth = pageCount == 0 ? 0 : document.getPageWidth();
        if (docWidth == 0 || width() <= 2 * gap) {
            return false;
        }
        // e.g. view 1080, gap 16, scale 1, slide 960x540: pageWidth 1048, pageHeight 589.5.
        pageWidth = (width() - 2 * gap) * scale;
        pageHeight = pageWidth * document.getPageHeight() / docWidth;
        if (!opened) {
            // Set before the restore because the nested measurePages and gotoPage re-enter this
            // method and would otherwise run the restore again.
            opened = true;
            if (host.restoreRequested) {
                // The stored scale is clamped to 1..4, and the geometry is measured again at that
                // scale before gotoPage uses the pitch.
                scale = Math.min(MAX_SCALE, Math.max(1f, host.startScale));
                measurePages();
                gotoPage(host.startPosition);
            }
        }
        return true;
    }

    /** The laid-out width, else the one the reader set. */
    private int width() {
        return getWidth() > 0 ? getWidth() : viewWidth;
    }

    private int height() {
        return getHeight() > 0 ? getHeight() : viewHeight;
    }

    private float pitch() {
        return pageHeight + gap;
    }

    private float maxX() {
        // At scale 1 the page plus its two gaps equals the view width, so there is no horizontal
        // room.
        return Math.max(0, pageWidth + 2 * gap - width());
    }

    private float maxY() {
        // pitch already holds one gap after each page, so the last page is followed by a gap
        // before the bottom bar.
        return Math.max(0, titleHeight + gap + pageCount * pitch() + bottomBarHeight - height());
    }

    /** The scroll position in pages, e.g. 1.5 halfway down the second page. */
    private float getPosition() {
        return offsetY / pitch();
    }

    private void moveBy(float dx, float dy) {
        moveTo(offsetX + dx, offsetY + dy);
    }

    private void moveTo(float x, float y) {
        offsetX = Math.max(0, Math.min(x, maxX()));
        offsetY = Math.max(0, Math.min(y, maxY()));
        invalidate();
    }

    /** Zooms to newScale (1..4) keeping the content under the focus point in place. */
    private void zoom(float newScale, float focusX, float focusY) {
        newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        // ratio is taken before scale changes; measurePages then resizes the pages so that maxX
        // and maxY fit the new scale before moveTo clamps.
        float ratio = newScale / scale;
        scale = newScale;
        measurePages();
        // Keeps the content under the focus in place, e.g. scale 1 to 2, offsetY 100, focusY 300:
        // content at 400 moves to 800 and offsetY becomes 500, so it stays 300 on screen, before
        // clamping.
        moveTo((offsetX + focusX) * ratio - focusX, (offsetY + focusY) * ratio - focusY);
    }

    private void endScroll() {
        // Ends only a scroll that reported begin, so a lone tap or pinch reports no scroll end.
        if (scrolling) {
            scrolling = false;
            host.onScrollEnd(getPosition());
        }
    }
}
