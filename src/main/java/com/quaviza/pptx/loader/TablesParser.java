/*
 * Types three kinds of node: the root is a SlideCollection, each sldId a SlideRef and each
 * sldMasterId a SlideMasterRef, wherever they appear. The slide size and everything else stay
 * plain ParsedNodes. The result is what PresentationDocument.setTables stores and
 * getSlideCollection casts back.
 */
package com.quaviza.pptx.loader;

import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.model.SlideCollection;
import com.quaviza.pptx.model.ref.SlideMasterRef;
import com.quaviza.pptx.model.ref.SlideRef;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.xml.reader.TreeHandler;

/**
 * The presentation part: its slides (p:sldId), masters (p:sldMasterId) and slide size.
 */
public class TablesParser extends TreeHandler {
	protected ParseContext context;

	public TablesParser(ParseContext context) {
		this.context = context;
	}

	@Override
	protected ParsedNode createNode(String name, ParsedNode parent) {
		if (parent == null)
			return new SlideCollection();
		if (name.equals("sldId"))
			return new SlideRef();
		if (name.equals("sldMasterId"))
			return new SlideMasterRef();
		return new ParsedNode();
	}
}
