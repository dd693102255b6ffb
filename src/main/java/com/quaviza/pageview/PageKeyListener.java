/*
 * Handles only key-down events, so each press acts once and key-up passes through unhandled.
 */
package com.quaviza.pageview;

import android.view.KeyEvent;
import android.view.View;

/**
 * Hardware keys while editing: delete removes, a key with a character types it.
 */
class PageKeyListener implements View.OnKeyListener {
    final PageView view;

    PageKeyListener(PageView view) {
        this.view = view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            view.onInputCleared();
            return true;
        }
        // getUnicodeChar gives 0 for keys with no character, such as arrows; those return false
        // and go to other handlers.
        int c = event.getUnicodeChar();
        if (c != 0) {
            view.setInputText(String.valueOf((char) c));
            return true;
        }
        return false;
    }
}
