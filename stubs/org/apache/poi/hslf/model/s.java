/*
 * Stand-in for the .ppt reader's slide: one Apache POI HSLF slide that draws itself, at the scale
 * last set, through the drawing bridge (org.apache.poi.b.b.a.a.b).
 */
package org.apache.poi.hslf.model;

import java.awt.Graphics2D;

import org.apache.poi.hslf.usermodel.HSLFSlide;

public class s {
    private final HSLFSlide slide;
    private float scaleX = 1f;
    private float scaleY = 1f;

    public s(HSLFSlide slide) {
        this.slide = slide;
    }

    /** Sets the scale from points to pixels for the next draw. */
    public void w(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /** Draws the slide into the bridge's image, then hands the pixels on to its canvas. */
    public void a(org.apache.poi.b.b.a.a.b canvas, int pageIndex) {
        Graphics2D graphics = canvas.createGraphics();
        try {
            graphics.scale(scaleX, scaleY);
            slide.draw(graphics);
        } finally {
            graphics.dispose();
        }
        canvas.flush();
    }
}
