/*
 * Per-instance layout state for one diagram node, built as a tree through parentRef and children.
 * fromParent makes the root from a graphic frame's xfrm ext, and child instances record their
 * layout node, point, box and chosen alg and shape. Later steps such as ShapeText walk children
 * and fill txBody. getVar reads layout variables from the point's prSet and falls back up the
 * parentRef chain, so a child inherits any variable it does not set itself.
 */
package com.quaviza.model.diagram;

import com.quaviza.node.ParsedNode;

import java.util.ArrayList;
import java.util.List;

/**
 * One laid-out instance of a layout node: the presentation point it shows, its box in EMU
 * relative to the graphic frame, the algorithm and shape chosen for it, and its text.
 */
public class ShapeProps
{
    public ShapeNode layout = null;
    public PresentationPoint point = null;
    /**
     * Null only at the root; getVar stops its upward search here.
     */
    public ShapeProps parentRef = null;
    public boolean visible = false;
    /**
     * Raw list of ShapeProps; ShapeText casts each element, so only ShapeProps may be added.
     */
    public List children = new ArrayList();
    public double x = 0.0;
    public double y = 0.0;
    public double cx = 0.0;
    public double cy = 0.0;
    public ParsedNode alg = null;
    public ParsedNode shape = null;
    // the preset an arrow (shape type conn) takes from its parent's direction
    public String arrow = null;
    // primFontSz in points, 0 when the layout gives none
    public double fontSize = 0.0;
    public ParsedNode txBody = null;
    public ParsedNode xfrm = null;

    /**
     * The box of a graphic frame, at 0, 0 with the size of its xfrm ext.
     */
    public static ShapeProps fromParent(ParsedNode frame)
    {
        ShapeProps props = new ShapeProps();
        // A null frame or a missing xfrm or ext leaves the size 0 x 0, but the root is still
        // marked visible.
        ParsedNode xfrm = frame != null ? frame.getChild("xfrm") : null;
        ParsedNode ext = xfrm != null ? xfrm.getChild("ext") : null;
        if (ext != null)
        {
            props.cx = parse(ext.getAttr("cx"));
            props.cy = parse(ext.getAttr("cy"));
        }
        props.visible = true;
        return props;
    }

    public String getName()
    {
        return layout != null ? layout.getAttr("name") : null;
    }

    /**
     * A layout variable (presLayoutVars) of this point or the nearest ancestor that sets it.
     */
    public String getVar(String name)
    {
        PropertySet prSet = point != null ? point.getPrSet() : null;
        ParsedNode vars = prSet != null ? prSet.getChild("presLayoutVars") : null;
        String value = vars != null ? vars.getAttr(name) : null;
        // Returns the first value found walking up, or null once the root is reached without one.
        return value != null || parentRef == null ? value : parentRef.getVar(name);
    }

    /**
     * A null or non-numeric string gives 0, because the NullPointerException or
     * NumberFormatException is caught as Exception.
     */
    static double parse(String s)
    {
        try
        {
            return Double.parseDouble(s);
        }
        catch (Exception ex)
        {
            return 0.0;
        }
    }
}
