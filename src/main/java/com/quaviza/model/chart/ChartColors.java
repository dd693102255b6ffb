/*
 * A fixed six-colour series palette indexed with wrap-around, so any int, negative or past the
 * end, picks a colour; for example, index 7 gives entry 1.
 */
package com.quaviza.model.chart;

/**
 * The default series palette (the Office accent colours), as ARGB ints.
 */
public class ChartColors
{
	private static final int[] COLORS = {0xFF4472C4, 0xFFED7D31, 0xFFA5A5A5, 0xFFFFC000, 0xFF5B9BD5, 0xFF70AD47};

	public static int getColorCount(){
		return COLORS.length;
	}

	/**
	 * Any index wraps around the palette; -1 (no series order) gives the last colour.
	 */
	public static int getColor(int index){
		return COLORS[Math.floorMod(index, COLORS.length)];
	}
}
