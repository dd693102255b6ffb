/*
 * request marks a surface INQUEUE and appends it under the queue lock, starting the single
 * PPTPageRender worker the first time. run waits on that lock, takes surfaces in order and has the
 * host's document draw each one, passing itself as the observer. updateView returns every queued
 * surface to NONE and invalidates the view, so its onDraw queues the visible ones again. stop
 * marks the controller stopped, empties the queue and wakes the worker so its loop ends.
 */
package com.LorriLor;

import android.view.View;

import java.util.ArrayDeque;

/**
 * Renders pages for the active view on one worker thread, in the order the view asks for them.
 * Switching views or updating drops what is still queued; the view asks again when it redraws.
 */
class PageController implements Runnable, RenderObserver {
    private final LorriLor host;
    private final ArrayDeque<PageSurface> queue = new ArrayDeque<>();
    private View activeView = null;
    private Thread worker = null;
    private volatile boolean stopped = false;

    PageController(LorriLor host) {
        this.host = host;
    }

    void setActiveView(View view) {
        activeView = view;
        updateView();
    }

    void updateView() {
        synchronized (queue) {
            for (PageSurface page : queue) {
                page.setState(RenderState.NONE);
            }
            queue.clear();
        }
        if (activeView != null) {
            activeView.invalidate();
        }
    }

    /** Queues a page of the active view; the worker starts on the first request. */
    void request(PageSurface page) {
        synchronized (queue) {
            // After stop nothing more is queued and no new worker is started.
            if (stopped) {
                return;
            }
            page.setState(RenderState.INQUEUE);
            queue.add(page);
            if (worker == null) {
                worker = new Thread(this, "PPTPageRender");
                worker.start();
            }
            // Wakes the worker if it is waiting on an empty queue.
            queue.notifyAll();
        }
    }

    void stop() {
        stopped = true;
        activeView = null;
        synchronized (queue) {
            queue.clear();
            queue.notifyAll();
        }
    }

    @Override
    public boolean isCancelled() {
        return stopped;
    }

    @Override
    public void run() {
        while (!stopped) {
            PageSurface page;
            synchronized (queue) {
                // The stopped check lets stop's notifyAll end the wait; poll then returns null and
                // the outer loop exits.
                while (queue.isEmpty() && !stopped) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                page = queue.poll();
            }
            PPTDocument document = host.getDocument();
            // A surface taken while there is no document is dropped without a draw.
            if (page == null || document == null) {
                continue;
            }
            // A release waits for the draw; a page released before it is NONE and skipped.
            synchronized (page) {
                if (page.getState() == RenderState.INQUEUE && page.isUsable()) {
                    document.drawRenderable(page, this);
                }
            }
        }
    }
}
