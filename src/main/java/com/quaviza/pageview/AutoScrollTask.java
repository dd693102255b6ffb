/*
 * A Runnable posted with a page index. getPageSlot builds that page if needed, or stops the task
 * when the index is out of range. The page is then marked dirty, and the view scrolls only when
 * markPageDirty says the page lies outside the visible range.
 */
package com.quaviza.pageview;

/**
 * Runs after an undo: page is the index of the page the undone edit was on. That page is
 * re-rendered, and brought into view when it is off screen.
 */
class AutoScrollTask implements Runnable {
    final PageView view;
    int page = -1;

    AutoScrollTask(PageView view) {
        this.view = view;
    }

    void setPage(int page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (view.pageProvider.getPageSlot(page) == null) {
            return;
        }
        int top = view.getScrollY();
        // Each page takes its height plus a 10 x zoom gap. For example, height 540, zoom 1, scroll
        // 1100 and view 800 give a stride of 550, so first is 2 and last is 3.
        int first = (int) (top / (view.getPageHeight() + 10.0f * view.zoom));
        int last = (int) ((top + view.getViewHeight()) / (view.getPageHeight() + 10.0f * view.zoom));
        if (!view.pageProvider.markPageDirty(first, last, page, true)) {
            view.scrollToPage(page);
        }
        view.refreshEditPath();
        view.invalidate();
    }
}
