/*
 * Bridges the input method's editor actions to PageView. Every action other than done is ignored.
 */
package com.quaviza.pageview;

import android.view.inputmethod.EditorInfo;

import com.quaviza.editor.input.InputHelper;

/**
 * The input method's "done" ends editing, like action 10006.
 */
class InputCallback implements InputHelper.Callback {
    final PageView view;

    InputCallback(PageView view) {
        this.view = view;
    }

    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            view.cancelEditing();
        }
    }
}
