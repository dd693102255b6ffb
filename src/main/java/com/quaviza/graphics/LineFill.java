/*
 * A plain holder with public fields; an unset color stays 0, which as ARGB is fully transparent.
 */
package com.quaviza.graphics;

/**
 * The paint of a line: noFill, or an ARGB colour.
 */
public class LineFill
{
	public boolean noFill;
	public int color;
}
