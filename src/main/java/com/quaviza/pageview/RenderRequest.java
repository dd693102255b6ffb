/*
 * A render job, reused through a pool, ordered by priority with the smaller number first; for
 * example, a task at 1 precedes a default request at 2.
 */
package com.quaviza.pageview;

public class RenderRequest implements Comparable {
    public int index;
    public int width;
    public int height;
    public int priority = 2;
    public Object payload = null;
    Runnable task = null;

    @Override
    public int compareTo(Object another) {
        return comparePriority((RenderRequest) another);
    }

    public int comparePriority(RenderRequest another) {
        return this.priority > another.priority ? 1 : (this.priority < another.priority ? -1 : 0);
    }
}
