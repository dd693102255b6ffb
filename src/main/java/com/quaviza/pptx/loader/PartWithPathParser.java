/*
 * Parses Relationships exactly as RelationsParser does; only the root differs, which is a
 * PresentationRelations so callers can read it as that type.
 */
package com.quaviza.pptx.loader;

import com.quaviza.pptx.model.PresentationRelations;
import com.quaviza.pptx.model.RelationTable;
import com.quaviza.pptx.parse.ParseContext;

/**
 * The presentation part's or a theme's relations.
 */
public class PartWithPathParser extends RelationsParser {
	public PartWithPathParser(ParseContext context) {
		super(context);
	}

	@Override
	protected RelationTable createTable() {
		return new PresentationRelations();
	}
}
