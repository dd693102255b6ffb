/*
 * Enumerates three render states; renderPage sets each fresh surface to NONE.
 */
package com.LorriLor;

public enum RenderState {
    NONE,
    INQUEUE,
    RENDERED
}
