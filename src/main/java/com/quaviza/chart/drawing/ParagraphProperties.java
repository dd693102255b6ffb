/*
 * Exposes defaults stored one level down, in the a:defRPr child; each getter goes through that
 * child and returns null when it is absent.
 */
package com.quaviza.chart.drawing;

import com.quaviza.node.ParsedNode;

/**
 * An a:pPr; the font and colour come from its a:defRPr.
 */
public class ParagraphProperties extends ParsedNode
{
	public ParagraphProperties(){
	}

	/**
	 * The a:defRPr font size (hundredths of a point), or null.
	 */
	public String getFontValue(){
		ParsedNode defRPr = getChild("defRPr");
		return defRPr == null ? null : defRPr.getAttribute("sz");
	}

	/**
	 * The a:defRPr solidFill (a colour holder), or null.
	 */
	public ParsedNode getColorNode(){
		ParsedNode defRPr = getChild("defRPr");
		return defRPr == null ? null : defRPr.getChild("solidFill");
	}
}
