/*
 * Turns raw gestures into PageView calls. Long presses are ignored unless editing is enabled.
 */
package com.quaviza.pageview;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A tap goes to onTapAt; a long press selects the whole text block under the finger (or starts
 * editing on an editable block) and reports the selection to the host; the handles then narrow it.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener {
    final PageView view;

    GestureListener(PageView view) {
        this.view = view;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return view.onTapAt(e.getX(), e.getY());
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (!view.isEditEnabled()) {
            return;
        }
        // Touch coordinates are relative to the view, so the scroll offsets are added to reach
        // content coordinates.
        view.selectPoint(e.getX() + view.getScrollX(), e.getY() + view.getScrollY());
        // An empty selection path means no text block lies under the finger.
        if (view.selectionPathRaw.isEmpty()) {
            return;
        }
        float x = view.getScrollX();
        float y = view.getScrollY();
        // The handles are placed one pixel inside the block's bounds, converted back to view
        // coordinates, so dragging from top-left to bottom-right selects the whole block.
        view.handleDragPoint.set(view.selectionBounds.left + 1 - x, view.selectionBounds.top + 1 - y);
        view.dragSelection(view.selectionBounds.right - 1 - x, view.selectionBounds.bottom - 1 - y, true);
        if (view.isSelecting()) {
            view.reportSelectionRect();
        }
    }
}
