/*
 * Forwards the input method's edits to an InputTarget: commits become insertions, deletions become
 * repeated single-character clears, and key events are turned into one or the other. Editor
 * actions go through InputHelper, looked up by the target's view. Every method reports success, so
 * the input method never falls back.
 */
package com.quaviza.editor.input;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

/**
 * Hands committed text and deletions from the input method to the target. Composing text is not
 * shown; it reaches the target when the input method commits it (finishing a composition sends it
 * as one ACTION_MULTIPLE key event).
 */
public class PageInputConnection extends BaseInputConnection {
    private final InputTarget target;

    public PageInputConnection(InputTarget target, boolean fullEditor) {
        // fullEditor goes to BaseInputConnection as is; the target supplies the view.
        super(target.getView(), fullEditor);
        this.target = target;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // The base connection's buffer is cleared on each commit so it does not pile up text the
        // target already holds.
        Editable content = getEditable();
        if (content != null) {
            content.clear();
        }
        // Null becomes "", which the target treats as deleting one character.
        target.setInputText(text == null ? "" : text.toString());
        return true;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Each character before the caret costs one call, so beforeLength 3 clears three times;
        // characters after the caret are not deleted.
        for (int i = 0; i < beforeLength; i++) {
            target.onInputCleared();
        }
        return true;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Only key-down and multiple-character events count, so each press is handled once and
        // key-ups are ignored.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                target.onInputCleared();
            } else if (event.getUnicodeChar() != 0) {
                target.setInputText(String.valueOf((char) event.getUnicodeChar()));
            }
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null) {
            target.setInputText(event.getCharacters());
        }
        return true;
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        // With no helper started for the view the action is dropped, but success is still
        // reported.
        InputHelper helper = InputHelper.forView(target.getView());
        if (helper != null) {
            helper.onEditorAction(actionCode);
        }
        return true;
    }
}
