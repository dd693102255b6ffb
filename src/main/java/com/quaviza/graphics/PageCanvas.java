package com.quaviza.graphics;

import android.graphics.Canvas;

import com.LorriLor.RenderablePage;

/**
 * A Canvas that draws one page, with the scale from page units to pixels that the page's drawing
 * reads.
 */
public class PageCanvas extends Canvas {
    /** The page this canvas draws. */
    public final RenderablePage page;
    public float scaleX = 1f;
    public float scaleY = 1f;

    public PageCanvas(RenderablePage page) {
        this.page = page;
    }
}
