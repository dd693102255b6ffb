/*
 * Declares an empty interface; PPTDocument implements it without gaining any methods.
 */
package com.LorriLor;

public interface DocumentCodec {
}
