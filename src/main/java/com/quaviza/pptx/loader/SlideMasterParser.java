/*
 * Keeps the plain RelationTable root and overrides nothing.
 */
package com.quaviza.pptx.loader;

import com.quaviza.pptx.parse.ParseContext;

/**
 * The relations of a slide master.
 */
public class SlideMasterParser extends RelationsParser {
	public SlideMasterParser(ParseContext context) {
		super(context);
	}
}
