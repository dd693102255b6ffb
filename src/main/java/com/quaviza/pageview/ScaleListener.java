/*
 * Works on the PageView's fields directly: begin pauses layout and reports the starting zoom, each
 * step clamps and applies the new zoom, and end resumes layout and clamps the scroll before it
 * reports the final zoom.
 */
package com.quaviza.pageview;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom: zoom stays within minZoom..maxZoom and the point under the fingers stays put. Page
 * rendering waits (layoutPaused) until the pinch ends; the host hears the zoom at both ends.
 */
class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final PageView view;

    ScaleListener(PageView view) {
        this.view = view;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        view.layoutPaused = true;
        if (view.listener != null) {
            view.listener.onScaleBegin(view.zoom);
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float old = view.zoom;
        float zoom = Math.max(view.minZoom, Math.min(old * detector.getScaleFactor(), view.maxZoom));
        if (zoom != old) {
            float f = zoom / old;
            view.zoom = zoom;
            float fx = detector.getFocusX();
            float fy = detector.getFocusY();
            // The content point under the focus, scroll + focus, moves to (scroll + focus) * f, so
            // subtracting the focus keeps it under the fingers: scroll 100, focus 50 and f 2 give
            // a new scroll of 250.
            view.scrollTo((int) ((view.getScrollX() + fx) * f - fx), (int) ((view.getScrollY() + fy) * f - fy));
            view.invalidate();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        view.layoutPaused = false;
        view.scrollClamped(0.0f, 0.0f, false);
        if (view.listener != null) {
            view.listener.onScaleEnd(view.zoom);
        }
    }
}
