/*
 * A marker holder with public fields; fill and line start null and size starts at 5.
 */
package com.quaviza.model.chart;

import com.quaviza.graphics.Fill;
import com.quaviza.graphics.LineStyle;

/**
 * A series marker: symbol name (circle, square, ...; null when not given), size in points.
 */
public class Marker
{
	public Fill fill;
	public LineStyle line;
	public String symbol;
	public int size = 5;
}
