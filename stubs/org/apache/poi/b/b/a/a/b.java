/*
 * Stand-in for the .ppt reader's drawing bridge: Apache POI HSLF draws a slide into a java.awt
 * BufferedImage the size of the PageCanvas's bitmap, and flush() draws those pixels into the
 * Android bitmap through the PageCanvas, one image pixel to one bitmap pixel.
 */
package org.apache.poi.b.b.a.a;

import android.graphics.Bitmap;

import com.LorriLor.PageSurface;
import com.LorriLor.RenderObserver;
import com.quaviza.graphics.PageCanvas;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class b {
    private final PageCanvas canvas;
    private final RenderObserver observer;
    private BufferedImage image;

    public b(PageCanvas canvas, PageSurface page, RenderObserver observer) {
        this.canvas = canvas;
        this.observer = observer;
    }

    /** A Graphics2D on a new transparent image as large as the canvas's bitmap, in pixels. */
    public Graphics2D createGraphics() {
        image = new BufferedImage(canvas.getWidth(), canvas.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        return graphics;
    }

    /**
     * Draws the image over the canvas, undoing the canvas's page scale; skipped when the observer
     * has cancelled the render.
     */
    public void flush() {
        if (image == null || (observer != null && observer.isCancelled())) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        canvas.save();
        canvas.scale(1f / canvas.scaleX, 1f / canvas.scaleY);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();
        bitmap.recycle();
        image = null;
    }
}
