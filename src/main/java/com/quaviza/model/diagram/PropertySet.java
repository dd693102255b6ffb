/*
 * Reads a presentation point's property-set attributes as strings, flags and integers. The flag
 * readers compare exact text: isHidden needs presStyleCnt to be exactly "0", and hasPlaceholder
 * accepts "1" or "true" in any letter case.
 */
package com.quaviza.model.diagram;

import android.text.TextUtils;

import com.quaviza.node.ParsedNode;

/**
 * A dgm:prSet: the layout node a point is presented by (presName), its style label and index,
 * and its placeholder flags.
 */
public class PropertySet extends ParsedNode
{
    public String getPresName()
    {
        return getAttr("presName");
    }

    public String getStyleLabel()
    {
        return getAttr("presStyleLbl");
    }

    /**
     * True when no style counts the point (presStyleCnt 0); such a point has no body text.
     */
    public boolean isHidden()
    {
        return "0".equals(getAttr("presStyleCnt"));
    }

    /**
     * The point has a prompt text (phldrT).
     */
    public boolean hasText()
    {
        return !TextUtils.isEmpty(getAttr("phldrT"));
    }

    public boolean hasPlaceholder()
    {
        String phldr = getAttr("phldr");
        return "1".equals(phldr) || "true".equalsIgnoreCase(phldr);
    }

    /**
     * null or non-numeric gives def.
     */
    public int getInt(String key, int def)
    {
        try
        {
            // Catching Exception covers the NumberFormatException from a missing or non-numeric
            // value: "3" and "+3" give 3, while " 3" with a space gives def.
            return Integer.parseInt(getAttr(key));
        }
        catch (Exception ex)
        {
            return def;
        }
    }
}
