/*
 * Mutable tiling settings; a fresh instance repeats the picture at its own size in both
 * directions.
 */
package com.quaviza.graphics;

import android.graphics.Shader;

/**
 * How a picture fill is laid out: the tile mode and the picture's scale (1 = its own size).
 */
public class TileInfo
{
	public Shader.TileMode tileMode = Shader.TileMode.REPEAT;
	public float scaleX = 1;
	public float scaleY = 1;
}
