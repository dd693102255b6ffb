/*
 * Gives a master reference's relation id, read from its id attribute.
 */
package com.quaviza.pptx.model.ref;

import com.quaviza.node.ParsedNode;

/**
 * A p:sldMasterId of the presentation; its r:id names the master in the presentation's relations.
 */
public class SlideMasterRef extends ParsedNode {
	public String getRelId() {
		return getAttribute("id");
	}
}
