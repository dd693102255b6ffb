/*
 * Renders one page on a background thread and reports the bitmap, or null after an exception,
 * through the host unless stop has cleared it.
 */
package com.LorriLor;

import android.graphics.Bitmap;

class RenderTask implements Runnable {
    final PageBitmapRenderer owner;
    final int startPage;
    final int width;
    final int height;

    RenderTask(PageBitmapRenderer owner, int startPage, int width, int height) {
        this.owner = owner;
        this.startPage = startPage;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        try {
            // If stop has already cleared document, this throws NullPointerException, which the
            // catch below handles.
            Bitmap bitmap = owner.document.renderPage(startPage, width, height);
            LorriLor host = owner.host; // read once: stop may clear it on another thread
            if (host != null) {
                host.sendBitmapCallback(bitmap);
            }
        } catch (Exception e) {
            LorriLor host = owner.host;
            if (host != null) {
                host.sendBitmapCallback(null);
            }
        }
    }
}
