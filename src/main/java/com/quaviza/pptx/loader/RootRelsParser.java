/*
 * Uses RelationsParser's reading unchanged and makes the root a PresentationInfo, the type
 * PresentationDocument returns from getPresentationInfo.
 */
package com.quaviza.pptx.loader;

import com.quaviza.pptx.model.PresentationInfo;
import com.quaviza.pptx.model.RelationTable;
import com.quaviza.pptx.parse.ParseContext;

/**
 * The package's root relations (_rels/.rels).
 */
public class RootRelsParser extends RelationsParser {
	public RootRelsParser(ParseContext context) {
		super(context);
	}

	@Override
	protected RelationTable createTable() {
		return new PresentationInfo();
	}
}
