package com.quaviza.edit;

/**
 * One undoable edit: content is handed to the page view when the edit is reverted, and restore
 * puts the edited text back as it was before the edit.
 */
public class EditSnapshot {
    public int content;
    private final Runnable restore;

    public EditSnapshot(int content, Runnable restore) {
        this.content = content;
        this.restore = restore;
    }

    void restore() {
        if (restore != null) {
            restore.run();
        }
    }
}
