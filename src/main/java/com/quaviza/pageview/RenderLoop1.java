package com.quaviza.pageview;

import java.util.concurrent.BlockingQueue;

/**
 * Second render thread: serves the FIFO pending queue of visible pages.
 */
class RenderLoop1 extends RenderLoop0 {
    RenderLoop1(PageRenderQueue queue) {
        super(queue);
    }

    @Override
    BlockingQueue source() {
        return queue.pendingQueue;
    }
}
