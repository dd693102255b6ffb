/*
 * Links an editing view to the Android input method: start records the helper under its view in a
 * static map and restarts input, and PageInputConnection later finds the helper by view to pass
 * editor actions to the callback. Both views and helpers are held weakly, so the map keeps neither
 * alive; a helper nothing else references stops getting actions.
 */
package com.quaviza.editor.input;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Connects a target view to the input method while it edits, and hands the input method's editor
 * actions (e.g. "done") to its callback.
 */
public class InputHelper {
    /** Values are weak too: a helper holds its view, and a strong value would keep the key alive. */
    private static final Map<View, WeakReference<InputHelper>> active = new WeakHashMap<View, WeakReference<InputHelper>>();
    /**
     * Supplies the view that start registers and restarts input for.
     */
    private final InputTarget target;
    /**
     * Null until setCallback; editor actions are dropped meanwhile.
     */
    private Callback callback = null;

    public interface Callback {
        void onEditorAction(int actionCode);
    }

    public InputHelper(InputTarget target) {
        this.target = target;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The input method is restarted so that it asks the view for a new connection.
     */
    public void start() {
        // The helper is recorded before restartInput, so the connection the input method asks for
        // next can already find it. A later start for the same view replaces this helper.
        View view = target.getView();
        synchronized (active) {
            active.put(view, new WeakReference<InputHelper>(this));
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.restartInput(view);
        }
    }

    /**
     * Removes whatever helper is registered for the target's view, even one started by another
     * helper.
     */
    public void detach(InputTarget target) {
        synchronized (active) {
            active.remove(target.getView());
        }
    }

    /**
     * The helper started for this view, or null.
     */
    static InputHelper forView(View view) {
        synchronized (active) {
            WeakReference<InputHelper> ref = active.get(view);
            // The weak reference may be cleared already, which also gives null.
            return ref == null ? null : ref.get();
        }
    }

    void onEditorAction(int actionCode) {
        if (callback != null) {
            callback.onEditorAction(actionCode);
        }
    }
}
