/*
 * Test each field with Float.isNaN, as NaN compares unequal even to itself.
 */
package com.quaviza.model.chart;

/**
 * A c:manualLayout: x, y, w and h are fractions of the chart; NaN when not given.
 */
public class LayoutModel
{
	public float x = Float.NaN;
	public float y = Float.NaN;
	public float w = Float.NaN;
	public float h = Float.NaN;
}
