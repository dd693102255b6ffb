/*
 * A fill of a single ARGB colour, given at construction but publicly writable.
 */
package com.quaviza.graphics;

/**
 * One colour, as an ARGB int.
 */
public class SolidFill extends Fill
{
	public int color;

	public SolidFill(int color){
		this.color = color;
	}
}
