package com.quaviza.graphics;

/**
 * A resolved area fill: SolidFill, PictureFill or NoFill.
 */
public abstract class Fill
{
}
