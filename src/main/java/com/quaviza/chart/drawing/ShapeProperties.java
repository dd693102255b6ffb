/*
 * Gives chart code the first fill child and the a:ln child, each checked by element name and node
 * type.
 */
package com.quaviza.chart.drawing;

import com.quaviza.chart.style.LineNode;
import com.quaviza.node.ParsedNode;

/**
 * A c:spPr: the fill and outline of a chart element.
 */
public class ShapeProperties extends ParsedNode
{
	public ShapeProperties(){
	}

	/**
	 * The first fill child (solidFill, noFill, gradFill, blipFill, pattFill), or null.
	 */
	public ParsedNode getFill(){
		if(children != null){
			for(ParsedNode child : children){
				String n = child.name;
				// Children are scanned in order and the first fill name wins; ln and all other
				// children are passed over.
				if("solidFill".equals(n) || "noFill".equals(n) || "gradFill".equals(n) || "blipFill".equals(n) || "pattFill".equals(n)){
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * The a:ln child, or null.
	 */
	public LineNode getLine(){
		ParsedNode ln = getChild("ln");
		return ln instanceof LineNode ? (LineNode) ln : null;
	}
}
