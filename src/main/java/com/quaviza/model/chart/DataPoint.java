/*
 * The look of one chart point, tied to the final series it was built for; fill, line, index and
 * explosion are set directly and start null or 0.
 */
package com.quaviza.model.chart;

import com.quaviza.graphics.Fill;
import com.quaviza.graphics.LineStyle;

/**
 * One point's look: fill and line (the series' unless a c:dPt overrides them), explosion as a
 * fraction of the radius (pie), and index, the c:dPt idx when it has one.
 */
public class DataPoint
{
	public final SeriesModel series;
	public Fill fill;
	public LineStyle line;
	public String index;
	public float explosion;

	public DataPoint(SeriesModel series){
		this.series = series;
	}
}
