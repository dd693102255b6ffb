/*
 * Pairs the index of the edited page with the action that undoes the edit, run once when
 * EditManager.revert pops it.
 */
package com.quaviza.edit;

/**
 * One undoable edit: page, the index of the edited page, is handed to the page view when the edit
 * is reverted, and restore puts the edited text back as it was before the edit.
 */
public class EditSnapshot {
    public int page;
    private final Runnable restore;

    public EditSnapshot(int page, Runnable restore) {
        this.page = page;
        this.restore = restore;
    }

    /**
     * Package-private so that only EditManager, after popping the snapshot, runs it; a null action
     * does nothing.
     */
    void restore() {
        if (restore != null) {
            restore.run();
        }
    }
}
