/*
 * Gives the presentation root's slide id list and master id list as child nodes, null when the
 * part lacks them.
 */
package com.quaviza.pptx.model;

import com.quaviza.node.ParsedNode;

/**
 * The p:presentation root: its slide list, master list and slide size (p:sldSz, EMU).
 */
public class SlideCollection extends ParsedNode {
	public ParsedNode getSlides() {
		return getChild("sldIdLst");
	}

	public ParsedNode getSlideMasters() {
		return getChild("sldMasterIdLst");
	}
}
