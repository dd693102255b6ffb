/*
 * Inherits all parsing from PictureTreeHandler and adds only a type of its own for master parts.
 */
package com.quaviza.pptx.loader;

import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.pptx.parse.PictureTreeHandler;

/**
 * A slide master part (p:sldMaster).
 */
public class MasterParser extends PictureTreeHandler {
	public MasterParser(ParseContext context) {
		super(context);
	}
}
