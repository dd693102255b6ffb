package com.quaviza.editor.input;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Connects a target view to the input method while it edits, and hands the input method's editor
 * actions (e.g. "done") to its callback.
 */
public class InputHelper {
    private static final Map<View, InputHelper> active = new WeakHashMap<View, InputHelper>();
    private final InputTarget target;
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
        View view = target.getView();
        synchronized (active) {
            active.put(view, this);
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.restartInput(view);
        }
    }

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
            return active.get(view);
        }
    }

    void onEditorAction(int actionCode) {
        if (callback != null) {
            callback.onEditorAction(actionCode);
        }
    }
}
