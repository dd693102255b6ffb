package com.quaviza.pptx.entry;

/**
 * Rewrites the text of one package entry.
 */
public interface EntryHandler {
	/**
	 * The new text of the entry, or null to leave it as it is.
	 */
	String handle(String xml, int rootTextIndex);
}
