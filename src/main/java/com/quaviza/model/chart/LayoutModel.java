package com.quaviza.model.chart;

/**
 * A c:manualLayout: x, y, w and h are fractions of the chart; xMode and yMode are "edge"
 * (from the chart's edge) or "factor" (offset from the default place); NaN or null when not given.
 */
public class LayoutModel
{
	public float x = Float.NaN;
	public float y = Float.NaN;
	public float w = Float.NaN;
	public float h = Float.NaN;
	public String xMode;
	public String yMode;
	public String layoutTarget;
}
