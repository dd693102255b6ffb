/*
 * Polled by a render; PageController answers true once it is stopped.
 */
package com.LorriLor;

/**
 * Watches a page render; a cancelled render leaves the page's bitmap as it was.
 */
public interface RenderObserver {
    boolean isCancelled();
}
