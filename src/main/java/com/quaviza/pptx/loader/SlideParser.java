/*
 * Builds slide trees with PictureTreeHandler's behaviour unchanged; no node types are chosen here.
 */
package com.quaviza.pptx.loader;

import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.pptx.parse.PictureTreeHandler;

/**
 * A slide part (p:sld).
 */
public class SlideParser extends PictureTreeHandler {
	public SlideParser(ParseContext context) {
		super(context);
	}
}
