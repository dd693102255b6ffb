/*
 * Wraps a parsed constraint element and reads its name, type, reference and numeric attributes.
 * val falls back to 0 and fact to 1 when missing or unparsable. ConstraintSolver sets scaleFactor
 * while it follows a reference. buildXfrm is a separate helper that assembles a transform node
 * from offset, extent and flip flags.
 */
package com.quaviza.model.diagram;

import android.text.TextUtils;

import com.quaviza.node.ParsedNode;
import com.quaviza.model.drawing.TransformNode;

public class ConstraintItem extends ParsedNode
{
    public ParsedNode element = null;
    /**
     * Extra multiplier used by ConstraintSolver.resolveSize; it is set to a referrer's factor only
     * for one lookup and then put back to 1.
     */
    public float scaleFactor = 1.0F;

    public ConstraintItem(ParsedNode node)
    {
        element = node;
    }

    /**
     * True for a missing or empty type and for none in any letter case.
     */
    public static boolean isEmptyType(ParsedNode constr)
    {
        String attr = constr.getAttr("type");
        return TextUtils.isEmpty(attr) || attr != null && attr.equalsIgnoreCase("none");
    }

    public String getForName()
    {
        return element.getAttr("forName");
    }

    public String getType()
    {
        return element.getAttr("type");
    }

    public String getRefType()
    {
        return element.getAttr("refType");
    }

    public String getRefForName()
    {
        return element.getAttr("refForName");
    }

    public float getNumValue()
    {
        String s = element.getAttr("val");
        float f = 0.0F;
        try
        {
            f = Float.parseFloat(s);
        }
        catch (Exception ex)
        {
        }
        return f;
    }

    public float getFactor()
    {
        String s = element.getAttr("fact");
        float f = 1.0F;
        try
        {
            f = Float.parseFloat(s);
        }
        catch (Exception ex)
        {
        }
        return f;
    }

    /**
     * Coordinates are stored as their String.valueOf text; the flip attributes are written only
     * when true, never as false.
     */
    public static TransformNode buildXfrm(double x, double y, double cx, double cy, boolean flipV, boolean flipH)
    {
        TransformNode xfrm = new TransformNode();
        ParsedNode off = new ParsedNode();
        off.setAttr("x", String.valueOf(x));
        off.setAttr("y", String.valueOf(y));
        xfrm.setChild("off", off);
        ParsedNode ext = new ParsedNode();
        ext.setAttr("cx", String.valueOf(cx));
        ext.setAttr("cy", String.valueOf(cy));
        xfrm.setChild("ext", ext);
        if (flipV) xfrm.setAttr("flipV", "true");
        if (flipH) xfrm.setAttr("flipH", "true");
        return xfrm;
    }
}
