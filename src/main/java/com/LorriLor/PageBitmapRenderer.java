/*
 * Starts one named background thread running a RenderTask for each render request; stop clears the
 * volatile document and host so that running tasks skip their callbacks.
 */
package com.LorriLor;

public class PageBitmapRenderer {
    volatile PPTDocument document = null;
    volatile LorriLor host;

    public PageBitmapRenderer(PPTDocument document, LorriLor host) {
        this.document = document;
        this.host = host;
    }

    public void startRender(final int pageNum, int width, int height) {
        RenderTask runnable = new RenderTask(this, pageNum, width, height);
        new Thread(runnable, "PPT2BMPRender").start();
    }

    public void stop() {
        host = null;
        document = null;
    }

}
