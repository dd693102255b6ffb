/*
 * Blocks on its queue and handles one request at a time: a request with a task just runs it, and
 * any other is rendered by the queue's current listener (skipped when that is null), then cleared
 * and pooled for reuse. A throw is printed and the loop goes on. The loop ends on interrupt or on
 * the stop sentinel; running is checked only before each take.
 */
package com.quaviza.pageview;

import java.util.concurrent.BlockingQueue;

/**
 * First render thread: serves the priority queue (tasks and refreshes). Each request is rendered
 * through the provider and goes back to the pool; the stop sentinel (priority -1) ends the loop.
 */
class PriorityRenderLoop implements Runnable {
    final PageRenderQueue queue;

    PriorityRenderLoop(PageRenderQueue queue) {
        this.queue = queue;
    }

    /**
     * The one hook the pending loop overrides.
     */
    BlockingQueue source() {
        return queue.priorityQueue;
    }

    @Override
    public void run() {
        while (queue.running.get()) {
            RenderRequest req;
            try {
                req = (RenderRequest) source().take();
            } catch (InterruptedException e) {
                return;
            }
            if (req.priority == -1) {
                return;
            }
            try {
                if (req.task != null) {
                    req.task.run();
                } else {
                    PageProvider provider = queue.listener;
                    if (provider != null) {
                        provider.renderRequest(req);
                    }
                    req.payload = null;
                    queue.requestPool.offer(req);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
