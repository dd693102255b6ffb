/*
 * Parses a legacy VML drawing into a node tree through the tree handler, keeping the parse context
 * it is built with.
 */
package com.quaviza.pptx.model;

import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.xml.reader.TreeHandler;

/**
 * A legacy VML drawing: the root's children are its shapes (o:spid, id) with their v:imagedata
 * (o:relid). Its pictures resolve against the drawing's own relations, which the loader reads
 * after this parse, so they are not saved here.
 */
public class VmlDrawingParser extends TreeHandler {
	protected ParseContext context;

	public VmlDrawingParser(ParseContext context) {
		this.context = context;
	}
}
