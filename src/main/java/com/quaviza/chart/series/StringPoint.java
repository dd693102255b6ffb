/*
 * Reads one child of a string cache; getValue serves both real points and non-point children,
 * returning null for the latter.
 */
package com.quaviza.chart.series;

import com.quaviza.node.ParsedNode;

/**
 * A child of c:strCache; a c:pt holds its text in c:v.
 */
public class StringPoint extends ParsedNode
{
	public StringPoint(){
	}

	/**
	 * The c:v text, or null (as for c:ptCount).
	 */
	public String getValue(){
		ParsedNode v = getChild("v");
		return v == null ? null : v.text;
	}
}
