/*
 * Two direction codes, norm as 0 and rev as 1.
 */
package com.quaviza.model.diagram;

enum Direction
{
    norm(0),
    rev(1);

    int code = 0;

    Direction(int code)
    {
        this.code = code;
    }

    public static int parse(String direction)
    {
        // Only rev, in any case, gives 1; null and anything else give 0.
        return !"norm".equalsIgnoreCase(direction) && "rev".equalsIgnoreCase(direction) ? 1 : 0;
    }
}
