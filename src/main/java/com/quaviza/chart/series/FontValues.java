/*
 * Converts font sizes stored in hundredths of a point into the point sizes used for drawing.
 */
package com.quaviza.chart.series;

/**
 * Reads DrawingML font sizes.
 */
public class FontValues
{
	/**
	 * A size in hundredths of a point ("1200") as points (12); 0 when it is not a number.
	 */
	public static float parse(String value){
		// A null value also lands in the catch, as a NullPointerException, so callers get 0
		// instead of an exception.
		try{
			return Float.parseFloat(value) / 100;
		}catch(Exception ex){
			return 0;
		}
	}
}
