/*
 * A picture fill holder: the constructor sets only the image path, so tileInfo and stackRect stay
 * null, neither tiled nor stacked, until assigned directly.
 */
package com.quaviza.graphics;

import android.graphics.RectF;

/**
 * A picture (a:blipFill). imagePath is the saved image file (null when saving failed); tileInfo is
 * set when the picture repeats or is scaled, stackRect when it is stacked (one copy per unit).
 */
public class PictureFill extends Fill
{
	public String imagePath;
	public TileInfo tileInfo;
	public RectF stackRect;

	public PictureFill(String imagePath){
		this.imagePath = imagePath;
	}
}
