/*
 * Saves the picture behind each a:blip's embed attribute as soon as its node starts, and records
 * the saved file's path on the node as imagePath.
 */
package com.quaviza.pptx.parse;

import com.quaviza.node.ParsedNode;
import com.quaviza.xml.reader.TreeHandler;

/**
 * The tree builder of a part that may show pictures: each a:blip r:embed is saved through the
 * context (against the relations live in the loader) and the file kept as "imagePath".
 */
public class PictureTreeHandler extends TreeHandler {
	protected ParseContext context;

	public PictureTreeHandler(ParseContext context) {
		this.context = context;
	}

	@Override
	protected void nodeStarted(ParsedNode node, ParsedNode parent) {
		String embed = node.getAttribute("embed");
		// Nothing is saved when no context was given or the node is not a blip.
		if (context != null && embed != null && "blip".equals(node.name)) {
			node.setAttribute("imagePath", context.saveImage(embed));
		}
	}
}
