/*
 * A mutable label text style; copyFrom copies both fields, a null color and a zero size included,
 * so it overwrites rather than merges.
 */
package com.quaviza.model.chart;

/**
 * Label text style: color is an ARGB int or null (not given), fontValue the size in points or 0
 * (not given).
 */
public class TextProps
{
	public Integer color;
	public float fontValue;

	/**
	 * Copies every field of other; a null other leaves this as it is.
	 */
	public void copyFrom(TextProps other){
		if(other != null){
			color = other.color;
			fontValue = other.fontValue;
		}
	}
}
