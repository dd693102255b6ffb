package com.quaviza.graphics;

/**
 * An explicit a:noFill: nothing is painted.
 */
public class NoFill extends Fill
{
}
