/*
 * Inherits all tree building and picture handling from PictureTreeHandler, adding only a type for
 * layouts.
 */
package com.quaviza.pptx.loader;

import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.pptx.parse.PictureTreeHandler;

/**
 * A slide layout part (p:sldLayout).
 */
public class SlideLoader extends PictureTreeHandler {
	public SlideLoader(ParseContext context) {
		super(context);
	}
}
