/*
 * Three touch modes in declaration order, so their ordinals run from 0 to 2.
 */
package com.quaviza.pageview;

/**
 * What a touch on the page view does: scroll only, adjust a text selection, or edit the text.
 */
enum ViewMode {
    Viewing,
    Selecting,
    editing
}
