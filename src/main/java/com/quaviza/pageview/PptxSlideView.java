/*
 * Draws the current slide fitted and centred, but only between startShow and finish and only while
 * the provider has a deck open. Each draw checks the cached bitmap against the fitted size and
 * asks the provider for a render when they differ, drawing whatever bitmap it already has
 * meanwhile. showPage clamps the index and reports every change to the controller, which finish
 * detaches.
 */
package com.quaviza.pageview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The preview: one slide at a time, fitted and centred on black. A tap on the right half shows
 * the next slide, on the left half the previous one.
 */
public class PptxSlideView extends View {
    final PageProvider provider;
    PptxReaderController controller;
    private int currentPage = 0;
    private int pageWidth = 0;
    private int pageHeight = 0;
    private boolean showing = false;
    private final RectF rect = new RectF();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public PptxSlideView(Activity activity, PageProvider provider, PptxReaderController controller) {
        super(activity);
        this.provider = provider;
        this.controller = controller;
        setBackgroundColor(Color.BLACK);
    }

    /**
     * The size to fit into until the view has been laid out.
     */
    public void setPageSize(int width, int height) {
        this.pageWidth = width;
        this.pageHeight = height;
        invalidate();
    }

    public void showPage(int index) {
        int count = this.provider.getPageCount();
        // With 10 slides, 12 becomes 9 and -1 becomes 0; with no slides the result is 0.
        this.currentPage = Math.max(0, Math.min(index, count - 1));
        if (this.controller != null) {
            this.controller.notifyPageChanged(this.currentPage, count);
        }
        invalidate();
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public void startShow() {
        this.showing = true;
        invalidate();
    }

    public void finish() {
        this.showing = false;
        this.controller = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!this.showing || !this.provider.isOpened()) {
            return;
        }
        // Width and height are 0 before layout, so the setPageSize values are used until then.
        int w = getWidth() > 0 ? getWidth() : this.pageWidth;
        int h = getHeight() > 0 ? getHeight() : this.pageHeight;
        float scale = Math.min(w / this.provider.getSourceWidth(), h / this.provider.getSourceHeight());
        int fw = Math.round(this.provider.getSourceWidth() * scale);
        int fh = Math.round(this.provider.getSourceHeight() * scale);
        // A frame with no area, as before layout with no page size set, is neither requested nor
        // drawn.
        if (fw <= 0 || fh <= 0) {
            return;
        }
        Bitmap bmp = this.provider.getPageBitmap(this.currentPage);
        // An old bitmap of another size, as after a resize, is still drawn scaled into the frame
        // while the exact-size render is requested.
        if (bmp == null || bmp.getWidth() != fw || bmp.getHeight() != fh) {
            this.provider.renderPages(this.currentPage, this.currentPage, fw, fh);
        }
        if (bmp != null) {
            // A 1000-wide view with an 800-wide frame puts the frame at 100..900.
            rect.set((w - fw) / 2.0f, (h - fh) / 2.0f, (w + fw) / 2.0f, (h + fh) / 2.0f);
            canvas.drawBitmap(bmp, null, rect, this.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && this.showing) {
            showPage(event.getX() > getWidth() / 2.0f ? this.currentPage + 1 : this.currentPage - 1);
        }
        // Returning true claims the gesture from ACTION_DOWN on, which is what lets ACTION_UP
        // reach this view.
        return true;
    }
}
