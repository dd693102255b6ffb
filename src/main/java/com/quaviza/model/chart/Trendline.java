/*
 * Trendline settings with public fields that start unknown (type -1) or 0. parseType maps a name
 * to its position in TYPES by exact, case-sensitive match: "linear" gives LINEAR (0), "poly" gives
 * 4, and null, "Linear" or any other name gives -1. The label fields are set together through
 * setLabel.
 */
package com.quaviza.model.chart;

import com.quaviza.graphics.Fill;
import com.quaviza.graphics.LineStyle;

/**
 * A c:trendline. type is the index of its name in TYPES, LINEAR for "linear" (-1 when unknown);
 * order is the polynomial order; displayRSquared and displayEquation are 1 when shown. The label's
 * text and layout come from c:trendlineLbl.
 */
public class Trendline
{
	public static final int LINEAR = 0;
	private static final String[] TYPES = {"linear", "exp", "log", "movingAvg", "poly", "power"};

	public int type = -1;
	public Fill fill;
	public LineStyle line;
	public int order;
	public int displayRSquared;
	public int displayEquation;
	public String labelText;
	public LayoutModel labelLayout;

	public static int parseType(String value){
		for(int i = 0; i < TYPES.length; i++){
			if(TYPES[i].equals(value)){
				return i;
			}
		}
		return -1;
	}

	public void setLabel(String text, Fill fill, LineStyle line, LayoutModel layout){
		labelText = text;
		labelLayout = layout;
	}
}
