/*
 * Runs on the open thread: while holding the controller's monitor it prepares the engine, then
 * loads the document through doOpenBook.
 */
package com.quaviza.pageview;

class OpenBookTask implements Runnable {
    final PptxReaderController controller;

    OpenBookTask(PptxReaderController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        synchronized (controller) {
            controller.engine.prepare();
            controller.doOpenBook();
        }
    }
}
