/*
 * A mutable outline whose fields are set directly; a fresh instance is a one-point solid line with
 * no fill.
 */
package com.quaviza.graphics;

/**
 * A resolved outline. width is in points (1.0 when the a:ln gives none); lineFill is null when the
 * a:ln names no fill; dash is the a:prstDash value or null (solid).
 */
public class LineStyle
{
	public float width = 1.0f;
	public LineFill lineFill;
	public String dash;
}
