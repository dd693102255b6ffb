/*
 * onDraw fits the current slide into the view, keeps one PageSurface for it and queues that
 * surface on the host's pageController until it is rendered. Gestures and gotoPage change
 * currentPage. Any page change, a resize or recycle releases the surface, so the next onDraw makes
 * a new one at the current index and size.
 */
package com.LorriLor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The slide show: one slide at a time, fitted to the view and centred on black. A tap or a fling
 * to the left shows the next slide, a fling to the right the previous one.
 */
public class SecondaryView extends View {
    private final LorriLor host;
    private final GestureDetector gestures;
    private final RectF rect = new RectF();
    private PageSurface page = null;
    private int currentPage = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;

    public SecondaryView(LorriLor reader) {
        super(reader.getActivity());
        host = reader;
        setBackgroundColor(Color.BLACK);
        gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                gotoPage(currentPage + 1);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Mostly vertical flings are ignored; vx below 0, a swipe to the left, moves
                // forward.
                if (Math.abs(vx) > Math.abs(vy)) {
                    gotoPage(currentPage + (vx < 0 ? 1 : -1));
                }
                return true;
            }
        });
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void onViewSizeChanged(int width, int height) {
        setViewSize(width, height);
        recycle();
        invalidate();
    }

    /** Shows that slide, clamped to the deck. */
    public void gotoPage(int index) {
        PPTDocument document = host.getDocument();
        int count = document == null ? 0 : document.getPageCount();
        // An empty or missing deck clamps to page 0: min gives -1 and max lifts it to 0.
        index = Math.max(0, Math.min(index, count - 1));
        // Asking for the page already shown keeps its surface and redraws nothing.
        if (index != currentPage) {
            currentPage = index;
            recycle();
            invalidate();
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void show() {
        setVisibility(View.VISIBLE);
        requestFocus();
        invalidate();
    }

    public void recycle() {
        if (page != null) {
            page.release();
            page = null;
        }
    }

    public void finish() {
        recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        recycle(); // rendered again at the new size
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PPTDocument document = host.getDocument();
        // the laid-out size, else the one the reader set
        int width = getWidth() > 0 ? getWidth() : viewWidth;
        int height = getHeight() > 0 ? getHeight() : viewHeight;
        // nothing until the reader has opened the document: a parse holds its lock
        if (!host.opened || document == null || document.getPageWidth() == 0 || width == 0
                || height == 0) {
            return;
        }
        // The smaller ratio fits the whole slide, e.g. a 960x540 slide in a 1080x1920 view: fit
        // 1.125, slide 1080x607.5, top 656.25.
        float fit = Math.min(width / (float) document.getPageWidth(),
                height / (float) document.getPageHeight());
        float pageWidth = document.getPageWidth() * fit;
        float pageHeight = document.getPageHeight() * fit;
        rect.set((width - pageWidth) / 2, (height - pageHeight) / 2,
                (width + pageWidth) / 2, (height + pageHeight) / 2);
        if (page == null) {
            page = new PageSurface(currentPage, this);
            // The surface is sized to the fitted rectangle, so its bitmap is drawn at about one to
            // one.
            page.setSize(Math.round(pageWidth), Math.round(pageHeight));
        }
        // Queued only while NONE; INQUEUE and RENDERED surfaces are left alone.
        if (page.getState() == RenderState.NONE && host.pageController != null) {
            host.pageController.request(page);
        }
        page.draw(canvas, rect);
    }
}
