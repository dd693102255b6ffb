package com.LorriLor;

/**
 * An extension the host may attach to the reader; toFinish deactivates it.
 */
public class ReaderExtension {
    private boolean active = true;

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
