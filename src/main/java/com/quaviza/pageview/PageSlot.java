/*
 * Per-page state shared between the UI thread and the render threads; pageData and bitmap are
 * volatile, so a value set on one thread is seen at once by the others.
 */
package com.quaviza.pageview;

import android.graphics.Bitmap;

import com.quaviza.pptx.page.PageData;

/**
 * One page of the open deck: its PageData once built, its last rendered bitmap and the size of a
 * render still queued for it (0 when none).
 */
public class PageSlot {
    public final int index;
    public volatile PageData pageData = null;
    volatile Bitmap bitmap = null;
    boolean dirty = false;
    int queuedWidth = 0;
    int queuedHeight = 0;

    PageSlot(int index) {
        this.index = index;
    }
}
