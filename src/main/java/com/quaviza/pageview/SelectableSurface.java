package com.quaviza.pageview;

/**
 * A view showing the provider's pages; told on the UI thread when a page has been rendered.
 */
public interface SelectableSurface {
    /**
     * state is the object handed to the provider with the render request (null for a plain
     * render).
     */
    void onPageChanged(int pageNumber, Object state);
}
