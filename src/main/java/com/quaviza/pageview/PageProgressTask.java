/*
 * Run on the UI thread by notifyPageChanged, it reports page progress to the listener as action 1.
 * It also sends action 14 once the last page of a multi-page document is reached.
 */
package com.quaviza.pageview;

import android.os.Bundle;

class PageProgressTask implements Runnable {
    final PptxReaderController controller;
    final int page;
    final int pageCount;

    PageProgressTask(PptxReaderController controller, int page, int pageCount) {
        this.controller = controller;
        this.page = page;
        this.pageCount = pageCount;
    }

    @Override
    public void run() {
        Bundle param = new Bundle();
        // page is zero-based, so page 4 of 5 gives cur_page 5; that equals page_count, which
        // triggers action 14 below. A one-page document never triggers it.
        int curPage = this.page + 1;
        param.putInt("cur_page", curPage);
        param.putInt("page_count", this.pageCount);
        if (this.controller.documentView != null) {
            param.putBoolean("enable_seek", this.controller.documentView.canScroll());
        }

        if (this.controller.listener != null) {
            this.controller.listener.callbackAction(1, param, null);
            if (curPage == this.pageCount && this.pageCount > 1) {
                this.controller.listener.callbackAction(14, null, null);
            }
        }

    }
}
