/*
 * The contract PageInputConnection drives: every edit arrives as a one-character deletion or a
 * text insertion at the caret.
 */
package com.quaviza.editor.input;

import android.view.View;

/**
 * A view that takes text from the input method.
 */
public interface InputTarget {
    /**
     * Deletes one character before the caret.
     */
    void onInputCleared();

    /**
     * The view owns the input connection and is the key under which InputHelper finds the active
     * helper.
     */
    View getView();

    /**
     * Inserts typed text at the caret; empty text deletes like onInputCleared.
     */
    void setInputText(String text);
}
