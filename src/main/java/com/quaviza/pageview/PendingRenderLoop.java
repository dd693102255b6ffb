/*
 * Reuses the priority loop's take, render and recycle cycle unchanged and swaps only the queue it
 * blocks on, through source().
 */
package com.quaviza.pageview;

import java.util.concurrent.BlockingQueue;

/**
 * Second render thread: serves the FIFO pending queue of visible pages.
 */
class PendingRenderLoop extends PriorityRenderLoop {
    PendingRenderLoop(PageRenderQueue queue) {
        super(queue);
    }

    @Override
    BlockingQueue source() {
        return queue.pendingQueue;
    }
}
