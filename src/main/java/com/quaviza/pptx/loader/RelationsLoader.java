/*
 * Parses exactly like RelationsParser, but the table it fills is a SlideLayoutRelations, so
 * callers get that subtype as the result.
 */
package com.quaviza.pptx.loader;

import com.quaviza.pptx.model.SlideLayoutRelations;
import com.quaviza.pptx.model.RelationTable;
import com.quaviza.pptx.parse.ParseContext;

/**
 * The relations of a slide layout or a chart part.
 */
public class RelationsLoader extends RelationsParser {
	public RelationsLoader(ParseContext context) {
		super(context);
	}

	@Override
	protected RelationTable createTable() {
		return new SlideLayoutRelations();
	}
}
