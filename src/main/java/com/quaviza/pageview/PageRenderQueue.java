/*
 * Queues page render requests for two background threads. Requests flagged cacheHigh, and
 * submitted tasks, go to a priority queue ordered by RenderRequest priority; all other requests go
 * to a bounded FIFO pending queue. RenderRequest objects are reused through a pool of 20, and
 * cancelled requests are returned to it. start creates a PriorityRenderLoop and a
 * PendingRenderLoop, each given this queue, and runs them on their own threads. stop cancels
 * pending work, wakes both threads with stopper requests, joins them and drops the listener.
 */
package com.quaviza.pageview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class PageRenderQueue {
    /**
     * Prefilled with 20 reusable requests by the constructor. Offering a request to a full pool
     * drops that request.
     */
    final ArrayBlockingQueue requestPool = new ArrayBlockingQueue(20);
    final AtomicBoolean running;
    /**
     * Holds at most 20 requests. When it is full, offer returns false, and the new request is lost
     * without an onRenderCancelled callback.
     */
    final ArrayBlockingQueue pendingQueue;
    /**
     * Unbounded, even though its initial capacity is 10. Its head is the request with the smallest
     * priority value.
     */
    final PriorityBlockingQueue priorityQueue;
    Thread priorityThread;
    Thread pendingThread;
    Runnable priorityLoop;
    Runnable pendingLoop;
    public boolean paused;
    PageProvider listener = null;
    String libsPath = null;
    ReentrantLock lock = new ReentrantLock();

    public PageRenderQueue(PageProvider listener, String libsPath) {
        this.libsPath = libsPath;
        this.running = new AtomicBoolean(true);
        this.priorityLoop = null;
        this.pendingLoop = null;
        this.paused = false;
        this.pendingQueue = new ArrayBlockingQueue(20);
        this.priorityQueue = new PriorityBlockingQueue(10);

        for (int i = 0; i < 20; ++i) {
            this.requestPool.offer(new RenderRequest());
        }

        this.listener = listener;
    }

    /**
     * Resets running, so the queue can be started again after stop. Each loop is created before
     * the thread that runs it.
     */
    public void start() {
        this.running.set(true);
        this.createPriorityLoop();
        this.priorityThread = new Thread(this.priorityLoop, "PPTXPriorityRender");
        // Rendering yields to the UI thread.
        this.priorityThread.setPriority(Thread.MIN_PRIORITY);
        this.priorityThread.start();
        this.createPendingLoop();
        this.pendingThread = new Thread(this.pendingLoop, "PPTXPendingRender");
        this.pendingThread.setPriority(Thread.MIN_PRIORITY);
        this.pendingThread.start();
        this.paused = false;
    }

    void createPriorityLoop() {
        // Renames the calling thread, not the render thread, by appending the caller's id to its
        // name. The render thread later gets its own fixed name.
        Thread current = Thread.currentThread();
        current.setName(current.getName() + current.getId());
        this.priorityLoop = new PriorityRenderLoop(this);
    }

    void createPendingLoop() {
        Thread current = Thread.currentThread();
        current.setName(current.getName() + current.getId());
        this.pendingLoop = new PendingRenderLoop(this);
    }

    /**
     * cacheHigh chooses the queue: true sends the request to the priority queue and false to the
     * FIFO pending queue. The callback is stored in payload.
     */
    public void submitRender(int pageIndex, int width, int height, int priority, boolean cacheHigh, Object callback) {
        RenderRequest req = null;
        if (this.requestPool.size() > 0) {
            req = (RenderRequest) this.requestPool.poll();
        }

        // A new request is built when the pool is empty, or when another thread emptied it between
        // the size check and poll.
        if (req == null) {
            req = new RenderRequest();
        }

        req.index = pageIndex;
        req.width = width;
        req.height = height;
        req.priority = priority;
        req.payload = callback;
        if (!cacheHigh) {
            this.pendingQueue.offer(req);
        } else {
            this.priorityQueue.offer(req);
        }

    }

    /**
     * Filters only the pending queue and keeps indices in the inclusive range start..end. For
     * example, with range 3..5 and pending pages 1, 4 and 7, pages 1 and 7 are reported as
     * cancelled and pooled, and 4 is queued again. Requests in the priority queue are untouched.
     */
    public void cancelOutsideRange(int start, int end) {
        ArrayList keep = new ArrayList();
        ArrayList snapshot = new ArrayList();
        this.pendingQueue.drainTo(snapshot);
        Iterator it = snapshot.iterator();

        while (true) {
            while (it.hasNext()) {
                RenderRequest req = (RenderRequest) it.next();
                if (req.index >= start && req.index <= end) {
                    keep.add(req);
                } else {
                    if (this.listener != null) {
                        this.listener.onRenderCancelled(req.index);
                    }

                    this.requestPool.offer(req);
                }
            }

            // Kept requests are offered back in their original order, behind any that other
            // threads added in the meantime.
            it = keep.iterator();

            while (it.hasNext()) {
                RenderRequest req = (RenderRequest) it.next();
                this.pendingQueue.offer(req);
            }

            return;
        }
    }

    /**
     * Wraps a job in a new request that is not taken from the pool. It has index -1 and priority
     * 1, so it is taken ahead of default requests at priority 2.
     */
    public void submitTask(Runnable task) {
        RenderRequest req = new RenderRequest();
        req.index = -1;
        req.priority = 1;
        req.task = task;
        this.priorityQueue.offer(req);
    }

    /**
     * Empties the pending queue, reports each dropped page index to the listener and returns each
     * request to the pool. The priority queue keeps its contents.
     */
    public void cancelPending() {
        ArrayList snapshot = new ArrayList();
        this.pendingQueue.drainTo(snapshot);

        for (Object aSnapshot : snapshot) {
            RenderRequest req = (RenderRequest) aSnapshot;

            if (this.listener != null) {
                this.listener.onRenderCancelled(req.index);
            }

            this.requestPool.offer(req);
        }

    }

    /**
     * Order matters: pending work is cancelled while the listener is still set, so each dropped
     * page is reported. Then the threads are woken and joined, and only after that is the listener
     * cleared. The same stopper is offered twice to the pending queue, and its priority -1 puts it
     * ahead of every queued request in the priority queue. The joins block the caller until both
     * threads end.
     */
    public void stop() {
        this.running.set(false);
        this.cancelPending();
        // Sentinel request that wakes the render threads so they can exit
        RenderRequest stopper = new RenderRequest();
        stopper.index = -1;
        stopper.priority = -1;
        this.pendingQueue.offer(stopper);
        this.pendingQueue.offer(stopper);
        this.priorityQueue.offer(stopper);

        try {
            if (this.priorityThread != null) {
                this.priorityThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.priorityThread = null;
        try {
            if (this.pendingThread != null) {
                this.pendingThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.pendingThread = null;
        // Removes whatever is still queued, such as a stopper that was not consumed.
        this.pendingQueue.clear();
        // From here on cancellations are not reported, even after a later start, because start
        // does not restore the listener.
        this.listener = null;
    }
}
