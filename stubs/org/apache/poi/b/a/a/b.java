/*
 * Stand-in for the .ppt reader's page size: the deck's slide size from Apache POI HSLF, in points
 * (1/72 inch), the unit the slides draw in.
 */
package org.apache.poi.b.a.a;

import java.awt.Dimension;

public class b {
    private final Dimension size;

    public b(Dimension size) {
        this.size = size;
    }

    /** Width in points. */
    public double cH() {
        return size.getWidth();
    }

    /** Height in points. */
    public double cI() {
        return size.getHeight();
    }
}
