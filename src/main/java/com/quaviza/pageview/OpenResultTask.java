/*
 * Runs on the UI thread after doOpenBook has opened the file, and reports the final result. If
 * closing was set in the meantime, it reports FORCE_QUIT. If the document has no slides, it
 * reports OTHER_FORMAT. Otherwise it lays out the page view, reports SUCCESS and sends listener
 * action 103.
 */
package com.quaviza.pageview;

import com.quaviza.common.ErrorCode;

class OpenResultTask implements Runnable {
    final PptxReaderController controller;

    OpenResultTask(PptxReaderController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // toFinish sets closing before it joins the open thread, so this task can run after
        // teardown has begun and must not touch the views.
        if (this.controller.closing) {
            if (this.controller.listener != null) {
                ErrorCode code = ErrorCode.FORCE_QUIT;
                this.controller.notifyError(code, "doOpenBook:force to quit");
                this.controller.notifyDocumentError(code);
            }

        } else if (this.controller.document.hasNoSlides()) {
            this.controller.notifyError(ErrorCode.OTHER_FORMAT, "office other format: slideCount is 0");
            this.controller.notifyDocumentError(ErrorCode.OTHER_FORMAT);
        } else {
            if (this.controller.documentView != null) {
                this.controller.documentView.applyLayout(this.controller);
            }

            this.controller.notifyDocumentError(ErrorCode.SUCCESS);
            if (this.controller.listener != null) {
                this.controller.listener.callbackAction(103, true, true);
            }
        }
    }
}
