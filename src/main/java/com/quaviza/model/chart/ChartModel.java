/*
 * A mutable data model of one chart. Its two lists are final and start empty, so they are filled
 * in place, while title, legend position and both fills stay null until assigned. Plot and Axis
 * are nested field holders whose defaults stand for "not given": gapWidth starts at 150 and the
 * axis limits at NaN. getPaletteColor forwards to ChartColors, so every caller shares the same
 * wrap-around palette.
 */
package com.quaviza.model.chart;

import com.quaviza.graphics.Fill;

import java.util.ArrayList;

/**
 * What a chart part holds, for drawing. plots lists the plot area's charts in document order; each
 * Plot gives its kind ("bar", "line", "pie", "doughnut", "area", "scatter", "bubble", "radar",
 * "ofPie", "stock", "surface"), threeD, barDirection ("col" or "bar"), grouping ("clustered",
 * "stacked", "percentStacked", "standard"), varyColors (1 = a palette colour per point, already
 * applied to the points), the pie/doughnut angles and hole, gapWidth (bar) and its series.
 * axes lists the axes with their visible range. title is the c:title text, null when there is
 * none or it has no text of its own; legendPosition ("r", "l", "t", "b", "tr") is null without a
 * legend. background and plotAreaFill are null when the part gives none. getPaletteColor gives
 * the default colour for any index.
 */
public class ChartModel
{
	public final ArrayList<Plot> plots = new ArrayList<Plot>();
	public final ArrayList<Axis> axes = new ArrayList<Axis>();
	public String title;
	public String legendPosition;
	public Fill background;
	public Fill plotAreaFill;

	public static class Plot
	{
		public String kind;
		public boolean threeD;
		public String barDirection;
		public String grouping;
		public int varyColors;
		public int firstSliceAngle;
		public int holeSize;
		/**
		 * 150 is the value kept when the plot gives no gap width of its own.
		 */
		public int gapWidth = 150;
		public String scatterStyle;
		public final ArrayList<SeriesModel> series = new ArrayList<SeriesModel>();
	}

	/**
	 * One axis: kind is "catAx", "valAx", "dateAx" or "serAx"; min and max are NaN when automatic;
	 * formatCode is the number format or null.
	 */
	public static class Axis
	{
		public String kind;
		/**
		 * NaN marks an automatic limit; test with Double.isNaN, since NaN never equals itself, not
		 * even NaN.
		 */
		public double min = Double.NaN;
		public double max = Double.NaN;
		public String formatCode;
		public boolean majorGridlines;
	}

	public int getPaletteColor(int index){
		return ChartColors.getColor(index);
	}
}
