/*
 * One parser serves both lists; PresentationDocument keeps their results apart as the default and
 * the deck table styles.
 */
package com.quaviza.pptx.loader;

import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.pptx.parse.PictureTreeHandler;

/**
 * A table style list (a:tblStyleLst), the deck's or the shipped default.
 */
public class TableStyleParser extends PictureTreeHandler {
	public TableStyleParser(ParseContext context) {
		super(context);
	}
}
