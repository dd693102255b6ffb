/*
 * Gives a slide reference's relation id, read from its id attribute.
 */
package com.quaviza.pptx.model.ref;

import com.quaviza.node.ParsedNode;

/**
 * A p:sldId of the presentation; its r:id names the slide in the presentation's relations.
 */
public class SlideRef extends ParsedNode {
	public String getRelId() {
		return getAttribute("id");
	}
}
