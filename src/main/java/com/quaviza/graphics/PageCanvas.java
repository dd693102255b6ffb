/*
 * An Android Canvas subclass carrying two public scale factors, both starting at 1, that convert
 * page units to pixels while a page draws.
 */
package com.quaviza.graphics;

import android.graphics.Canvas;

import com.LorriLor.RenderablePage;

/**
 * A Canvas that draws one page, with the scale from page units to pixels that the page's drawing
 * reads.
 */
public class PageCanvas extends Canvas {
    public float scaleX = 1f;
    public float scaleY = 1f;

    /** The page is not kept: its drawing needs only the canvas and the scale. */
    public PageCanvas(RenderablePage page) {
    }
}
