/*
 * Holds one series' cached data as string maps keyed by point index and turns entries into numbers
 * only when asked. The setters store the given maps and arrays themselves, so the model shares the
 * caller's objects and later changes to them show here. getPointCount scans every key of all four
 * maps, so a point that has only a category or only a bubble size still counts. getValue,
 * getXValue and getBubbleSize all go through number, which yields NaN for a missing or non-numeric
 * entry, so a drawing loop up to getPointCount never throws on gaps.
 */
package com.quaviza.model.chart;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One series as a chart draws it. The maps key each point's index ("0", "1", ...) to its text as
 * cached in the part: categories (formatted for display), xValues and yValues (scatter, bubble;
 * yValues also holds c:val of the other kinds) and bubbleSizes. For drawing, use getPointCount
 * and the per-point getters (getCategory, getValue, getXValue, getBubbleSize, getDataPoint).
 * order and smooth are -1 when not given; markerSymbol is the index of its name in ChartValues'
 * SYMBOLS.
 */
public class SeriesModel
{
	public String name;
	public HashMap categories = new HashMap();
	public HashMap xValues = new HashMap();
	public HashMap yValues = new HashMap();
	public HashMap bubbleSizes = new HashMap();
	public String valueFormatCode;
	public String categoryFormatCode;
	public int order = -1;
	public int smooth = -1;
	/** Trendline objects; null when the c:ser had no children. */
	public ArrayList trendlines;
	public Marker marker;
	public int markerSymbol;
	public DataPoint[] dataPoints = new DataPoint[0];
	public DataLabels dataLabels;

	public void setName(String name){
		this.name = name;
	}

	public void setCategories(HashMap categories){
		this.categories = categories;
	}

	public void setXValues(HashMap xValues){
		this.xValues = xValues;
	}

	public void setYValues(HashMap yValues){
		this.yValues = yValues;
	}

	public void setBubbleSizes(HashMap bubbleSizes){
		this.bubbleSizes = bubbleSizes;
	}

	public void setOrder(int order){
		this.order = order;
	}

	public void setSmooth(int smooth){
		this.smooth = smooth;
	}

	public void setTrendlines(ArrayList trendlines){
		this.trendlines = trendlines;
	}

	public void setMarker(Marker marker){
		this.marker = marker;
	}

	public void setMarkerSymbol(int markerSymbol){
		this.markerSymbol = markerSymbol;
	}

	public void setDataPoints(DataPoint[] dataPoints){
		this.dataPoints = dataPoints;
	}

	public void setDataLabels(DataLabels dataLabels){
		this.dataLabels = dataLabels;
	}

	/**
	 * The values map (index to text).
	 */
	public HashMap getValues(){
		return yValues;
	}

	/**
	 * One more than the highest point index in any map.
	 */
	public int getPointCount(){
		int count = 0;
		// Keys that are not decimal integers are skipped; for example, keys "0" and "4" in yValues
		// give 5, and points 1 to 3 read back as NaN values and null categories.
		for(HashMap map : new HashMap[]{categories, xValues, yValues, bubbleSizes}){
			for(Object key : map.keySet()){
				try{
					count = Math.max(count, Integer.parseInt((String) key) + 1);
				}catch(NumberFormatException ex){
				}
			}
		}
		return count;
	}

	public String getCategory(int i){
		return (String) categories.get(String.valueOf(i));
	}

	/**
	 * The value of point i, NaN when it has none.
	 */
	public double getValue(int i){
		return number(yValues, i);
	}

	public double getXValue(int i){
		return number(xValues, i);
	}

	public double getBubbleSize(int i){
		return number(bubbleSizes, i);
	}

	/**
	 * The look of point i, or null past the built points.
	 */
	public DataPoint getDataPoint(int i){
		// Negative indices and indices past dataPoints give null instead of throwing; the array
		// may be shorter than getPointCount.
		return i >= 0 && i < dataPoints.length ? dataPoints[i] : null;
	}

	private static double number(HashMap map, int i){
		Object value = map.get(String.valueOf(i));
		try{
			// Any text Double.parseDouble accepts works, such as "1.5E3" giving 1500.0; anything
			// else, including an empty string, gives NaN.
			return value == null ? Double.NaN : Double.parseDouble((String) value);
		}catch(NumberFormatException ex){
			return Double.NaN;
		}
	}
}
