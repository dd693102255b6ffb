/*
 * Reads the sz attribute and the solidFill child of this node itself, with no lookup elsewhere.
 */
package com.quaviza.chart.drawing;

import com.quaviza.node.ParsedNode;

/**
 * An a:rPr or a:defRPr.
 */
public class RunProperties extends ParsedNode
{
	public RunProperties(){
	}

	/**
	 * The font size (hundredths of a point), or null.
	 */
	public String getFontValue(){
		return getAttribute("sz");
	}

	public ParsedNode getSolidFill(){
		return getChild("solidFill");
	}
}
