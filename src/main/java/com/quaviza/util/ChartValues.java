/*
 * Maps chart option strings to the int codes and layout numbers the chart model stores. Names are
 * looked up by their position in fixed tables. Manual layout attributes are parsed into floats,
 * with NaN or a caller-given default standing for a value that is missing or not a number.
 */
package com.quaviza.util;

import com.quaviza.chart.series.ManualLayoutNode;
import com.quaviza.model.chart.LayoutModel;

/**
 * Turns chart option values into model values.
 */
public class ChartValues
{
	/** Marker symbols, by the index of their name in SYMBOLS; SYMBOL_AUTO when none is given. */
	public static final int SYMBOL_AUTO = -1;
	public static final int SYMBOL_NONE = 0;
	public static final int SYMBOL_DIAMOND = 3;
	public static final int SYMBOL_SQUARE = 7;
	public static final int SYMBOL_TRIANGLE = 9;
	private static final String[] SYMBOLS = {"none", "circle", "dash", "diamond", "dot", "picture", "plus", "square", "star", "triangle", "x"};

	/** Label positions, by the index of their name in POSITIONS; LABEL_DEFAULT when none is given. */
	public static final int LABEL_DEFAULT = -1;
	private static final String[] POSITIONS = {"bestFit", "b", "ctr", "inBase", "inEnd", "l", "outEnd", "r", "t"};

	public static int parseSymbol(String name){
		return indexOf(SYMBOLS, name, SYMBOL_AUTO);
	}

	public static int parseLabelPosition(String name){
		return indexOf(POSITIONS, name, LABEL_DEFAULT);
	}

	/**
	 * Null for a null node; values that are absent or not numbers stay NaN.
	 */
	public static LayoutModel toLayout(ManualLayoutNode node){
		if(node == null){
			return null;
		}
		LayoutModel layout = new LayoutModel();
		// Each of x, y, w and h is read on its own, so a layout may be partly NaN.
		layout.x = number(node.getAttribute("x"));
		layout.y = number(node.getAttribute("y"));
		layout.w = number(node.getAttribute("w"));
		layout.h = number(node.getAttribute("h"));
		return layout;
	}

	/**
	 * The search is linear and case-sensitive: parseSymbol("diamond") gives 3 and
	 * parseLabelPosition("outEnd") gives 6. "Diamond" or a null name matches nothing and yields
	 * absent.
	 */
	private static int indexOf(String[] names, String name, int absent){
		for(int i = 0; i < names.length; i++){
			if(names[i].equals(name)){
				return i;
			}
		}
		return absent;
	}

	private static float number(String value){
		return number(value, Float.NaN);
	}

	/** The number in value, or absent when there is none. */
	public static float number(String value, float absent){
		// A null value and text such as "12pt" both give absent, while "0.25" gives 0.25f.
		try{
			return value == null ? absent : Float.parseFloat(value);
		}catch(NumberFormatException ex){
			return absent;
		}
	}
}
