/*
 * Gives the host one hook, setActive, whose body is empty.
 */
package com.LorriLor;

/**
 * An extension the host may attach to the reader. toFinish calls setActive(false), which changes
 * nothing: the extension keeps no state.
 */
public class ReaderExtension {
    public void setActive(boolean active) {
    }
}
