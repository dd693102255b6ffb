/*
 * Checks isEditing on every run, so a post that lands after editing has ended does nothing.
 */
package com.quaviza.pageview;

/**
 * Rebuilds the caret after a keystroke and redraws it; drawEditCursor posts it again, so it keeps
 * running only while editing.
 */
class CaretBlinkTask implements Runnable {
    final PageView view;

    CaretBlinkTask(PageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (view.isEditing()) {
            view.refreshEditPath();
        }
    }
}
