package com.quaviza.pageview;

/**
 * Runs after an undo: direction is the index of the page the undone edit was on. That page is
 * re-rendered, and brought into view when it is off screen.
 */
class AutoScrollTask implements Runnable {
    final PageView view;
    int direction = -1;

    AutoScrollTask(PageView view) {
        this.view = view;
    }

    void setDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public void run() {
        if (view.pageProvider.getPageSlot(direction) == null) {
            return;
        }
        int top = view.getScrollY();
        int first = (int) (top / (view.getPageHeight() + 10.0f * view.zoom));
        int last = (int) ((top + view.getViewHeight()) / (view.getPageHeight() + 10.0f * view.zoom));
        if (!view.pageProvider.markPageDirty(first, last, direction, true)) {
            view.scrollToPage(direction);
        }
        view.refreshEditPath();
        view.invalidate();
    }
}
