/*
 * Declares the page type drawRenderable accepts: sizing, drawing onto a Canvas, render state,
 * readiness and release.
 */
package com.LorriLor;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface RenderablePage {
    void setSize(int width, int height);

    void draw(Canvas canvas, RectF rectF);

    void setState(RenderState state);

    boolean isReady();

    void release();
}
