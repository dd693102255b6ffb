/*
 * A Runnable that only invalidates the page view, for posted redraws.
 */
package com.quaviza.pageview;

class InvalidateTask implements Runnable {
    final PageView view;

    InvalidateTask(PageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.invalidate();
    }
}
