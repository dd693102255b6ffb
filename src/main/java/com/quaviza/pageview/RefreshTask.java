/*
 * Rebuilds the view's edit path first and its selection bounds second, then invalidates the view
 * so the new caret and outline are drawn.
 */
package com.quaviza.pageview;

/**
 * After a page was re-rendered for a new edit mode: the caret and the selection outline are
 * rebuilt for the page as it is now.
 */
class RefreshTask implements Runnable {
    final PageView view;

    RefreshTask(PageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.refreshEditPath();
        view.updateSelectionBounds();
        view.invalidate();
    }
}
