/*
 * Stand-in for the host app's callback interface: a reader reports results, taps, scrolling and
 * scaling back to the host through it. Only the members that the two readers call are here.
 */
package com.tencent.mtt.external.reader;

public interface IReaderCallbackListener {
    void callbackAction(int actionId, Object obj, Object out);

    void onSingleTap(int x, int y);

    void onScrollBegin(float position);

    void onScroll(float position);

    void onScrollEnd(float position);

    void onScaleBegin(float scale);

    void onScaleEnd(float scale);
}
