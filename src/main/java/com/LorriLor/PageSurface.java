/*
 * The state moves from NONE to INQUEUE when the page controller queues the surface, to RENDERED
 * through refresh, and back to NONE on release. The views use that state to decide what to queue
 * and what to draw. Bitmap creation and release share the surface's lock, which the render worker
 * also holds while drawing.
 */
package com.LorriLor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * One page's bitmap, the RenderablePage that PPTDocument draws into. The bitmap is made on first
 * use at the set size; refresh marks the page rendered and redraws the view that shows it.
 */
public class PageSurface implements RenderablePage {
    /**
     * Filtering smooths the bitmap when draw stretches it into a different-sized rectangle.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final View view;
    private int pageIndex = -1;
    private int width = 0;
    private int height = 0;
    /**
     * volatile because the render worker and the UI thread both read and write it.
     */
    private volatile RenderState state = RenderState.NONE;
    private Bitmap bitmap = null;

    public PageSurface() {
        this(-1, null);
    }

    public PageSurface(int pageIndex, View view) {
        this.pageIndex = pageIndex;
        this.view = view;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public void setSize(int width, int height) {
        // Only sizes a bitmap not yet made; an existing bitmap keeps its old size.
        this.width = width;
        this.height = height;
    }

    @Override
    public void setState(RenderState state) {
        this.state = state;
    }

    public RenderState getState() {
        return state;
    }

    /** True when the page has a size and its bitmap exists or could be made. */
    public synchronized boolean isUsable() {
        if (bitmap == null && width > 0 && height > 0) {
            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                return false;
            }
        }
        return bitmap != null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean isReady() {
        return state == RenderState.RENDERED && bitmap != null;
    }

    /** Draws the rendered bitmap stretched over rectF; nothing until the page is rendered. */
    @Override
    public void draw(Canvas canvas, RectF rectF) {
        // Reads the field once, so the check and the draw use the same bitmap even if release
        // clears the field meanwhile.
        Bitmap rendered = bitmap;
        if (isReady() && rendered != null) {
            canvas.drawBitmap(rendered, null, rectF, paint);
        }
    }

    public void refresh() {
        state = RenderState.RENDERED;
        if (view != null) {
            // postInvalidate may be called off the UI thread.
            view.postInvalidate();
        }
    }

    /** Waits for a render in progress, then frees the bitmap. */
    @Override
    public synchronized void release() {
        // NONE makes a queued render skip this surface and lets the view queue it again.
        state = RenderState.NONE;
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
