/*
 * Typed holder for a series marker; getSymbol returns the raw symbol name, or null when none is
 * given.
 */
package com.quaviza.chart.series;

import com.quaviza.node.ParsedNode;

/**
 * A c:marker; its c:symbol and c:size are read as attributes.
 */
public class MarkerNode extends ParsedNode
{
	public MarkerNode(){
	}

	public String getSymbol(){
		return getAttribute("symbol");
	}
}
