/*
 * Scales millimetres to EMU by one factor: 2.5 mm gives 2.5 × 36000 = 90000 EMU.
 */
package com.quaviza.util;

/**
 * Diagram layouts give literal lengths in millimetres; shapes are placed in EMU.
 */
public class UnitConverter
{
    private static final double EMU_PER_MM = 36000.0;

    public static double convert(double mm)
    {
        return mm * EMU_PER_MM;
    }
}
