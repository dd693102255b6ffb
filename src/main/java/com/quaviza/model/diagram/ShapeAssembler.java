/*
 * Builds slide-style sp nodes from a tree of laid-out ShapeProps, in two passes that share state.
 * apply first runs fitText over the whole tree, recording in fontSizes one size per layout node
 * name, then assemble walks the tree again and makeShape turns each visible instance into an sp
 * added to shapes. build collects every sp made so far into one DiagramShapes, so it belongs after
 * all apply calls. Style labels are looked up in the quick-style and colour parts given to the
 * constructor, and the point's own spPr is applied last so it overrides the built geometry, fill
 * and line.
 */
package com.quaviza.model.diagram;

import com.quaviza.model.drawing.DiagramShapes;
import com.quaviza.node.ParsedNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the laid-out instances into slide-form shapes (sp: spPr, style, txBody). The style label
 * of each presentation point (presStyleLbl) picks the quick style's style refs and the colours'
 * fill, line and text colours; its presStyleIdx of presStyleCnt picks the colour of a list. A
 * missing colour or a style ref of index 0 gives no fill or no line (lnRef n is n * 6350 EMU). The
 * point's own spPr (a user's changes) wins over these. Text of one layout node takes one size,
 * the largest up to primFontSz that fits every instance.
 */
public class ShapeAssembler
{
    /**
     * The element names isFill treats as fills, so that hasFill and customize treat one fill kind
     * as replacing any other.
     */
    static final String[] FILLS = { "noFill", "solidFill", "gradFill", "blipFill", "pattFill", "grpFill" };
    /**
     * 12700 EMU per point converts point sizes into the EMU units of cx and cy.
     */
    static final double EMU_PER_POINT = 12700.0;

    ParsedNode quickStyle = null;
    ParsedNode colors = null;
    /**
     * Built sp nodes in the order assemble reaches them; its size also numbers each new cNvPr id.
     */
    List shapes = new ArrayList();
    /**
     * Layout node name to the smallest fitted size in points among that node's instances, filled
     * by fitText and read by makeShape.
     */
    Map fontSizes = new HashMap();

    public ShapeAssembler(ParsedNode quickStyle, ParsedNode colors)
    {
        this.quickStyle = quickStyle;
        this.colors = colors;
    }

    public void apply(ShapeProps model)
    {
        // The order matters: every instance must narrow its node's shared size before any shape's
        // runs read it.
        fitText(model);
        assemble(model);
    }

    public DiagramShapes build()
    {
        DiagramShapes result = new DiagramShapes();
        for (Object shape : shapes)
        {
            result.addChild((ParsedNode) shape);
            // Only the first shape is linked under "sp", so getChild("sp") gives the first shape
            // while children holds all of them.
            if (result.getChild("sp") == null)
            {
                result.setChild("sp", (ParsedNode) shape);
            }
        }
        return result;
    }

    /**
     * Adds a child named name to parent (when not null), linked under its name if it is the first.
     */
    static ParsedNode add(ParsedNode parent, String name)
    {
        ParsedNode node = new ParsedNode();
        node.name = name;
        if (parent != null)
        {
            parent.addChild(node);
            // A later sibling with the same name joins children but is not linked, so getChild
            // keeps returning the first one.
            if (parent.getChild(name) == null)
            {
                parent.setChild(name, node);
            }
        }
        return node;
    }

    /**
     * The same linking rule as add, for a node that already exists.
     */
    static void put(ParsedNode parent, ParsedNode node)
    {
        parent.addChild(node);
        if (parent.getChild(node.name) == null)
        {
            parent.setChild(node.name, node);
        }
    }

    void fitText(ShapeProps props)
    {
        // Only visible instances with a text body add a size; the recursion below still visits
        // every child.
        if (props.txBody != null && props.visible)
        {
            int lines = 0;
            int longest = 1;
            for (ParsedNode p : props.txBody.children)
            {
                if ("p".equals(p.name))
                {
                    lines++;
                    // longest starts at 1, so a body of empty paragraphs never divides by zero.
                    longest = Math.max(longest, text(p).length());
                }
            }
            // A size s fits the width when longest * 0.55 * s points stay within 80% of cx, and
            // fits the height when lines * 1.2 * s points stay within 80% of cy; without a
            // primFontSz the cap is 65.
            double max = props.fontSize > 0.0 ? props.fontSize : 65.0;
            double byWidth = props.cx * 0.8 / (longest * 0.55 * EMU_PER_POINT);
            double byHeight = props.cy * 0.8 / (Math.max(lines, 1) * 1.2 * EMU_PER_POINT);
            // Example: cx 1270000 and cy 635000 EMU with one 10-character paragraph give byWidth
            // 1016000 / 69850 = 14.5 and byHeight 508000 / 15240 = 33.3, so the size is
            // floor(14.5) = 14; the result is never below 5, even when the box is smaller.
            double size = Math.max(5.0, Math.floor(Math.min(max, Math.min(byWidth, byHeight))));
            Double known = (Double) fontSizes.get(props.getName());
            // Taking the minimum lets every instance of one layout node share a size that fits the
            // longest text among them.
            fontSizes.put(props.getName(), known != null ? Math.min(known, size) : size);
        }
        for (Object child : props.children)
        {
            fitText((ShapeProps) child);
        }
    }

    /**
     * Joins the text of every node named "t" in the subtree, depth-first; any other nodes add only
     * their children's text.
     */
    static String text(ParsedNode node)
    {
        StringBuilder sb = new StringBuilder();
        if ("t".equals(node.name) && node.text != null)
        {
            sb.append(node.text);
        }
        for (int i = 0; node.children != null && i < node.children.size(); i++)
        {
            sb.append(text(node.children.get(i)));
        }
        return sb.toString();
    }

    /**
     * A label's child of a style part, by the label's name.
     */
    static ParsedNode findLabel(ParsedNode root, String label)
    {
        // A null root, null label or missing children give null, which makeShape reads as no style
        // or no colours for that label.
        for (int i = 0; root != null && label != null && root.children != null && i < root.children.size(); i++)
        {
            ParsedNode node = root.children.get(i);
            if ("styleLbl".equals(node.name) && label.equals(node.getAttr("name")))
            {
                return node;
            }
        }
        return null;
    }

    /**
     * The colour of a colour list for index of count: meth repeat cycles through the list, any
     * other spreads the list over the count.
     */
    static ParsedNode pickColor(ParsedNode list, int index, int count)
    {
        // An empty or absent list gives null, which makeShape turns into no fill, no line or no
        // text colour.
        if (list == null || list.children == null || list.children.isEmpty())
        {
            return null;
        }
        int n = list.children.size();
        // Example with three colours and count 5: without repeat, indices 0 to 4 give index * 3 /
        // 5 = 0, 0, 1, 1, 2; with repeat they give 0, 1, 2, 0, 1.
        int at = "repeat".equals(list.getAttr("meth")) || count <= 1 ? index % n : index * n / count;
        // The clamp keeps an index past count, or a negative remainder, on the first or last
        // entry.
        return list.children.get(Math.max(0, Math.min(n - 1, at)));
    }

    void assemble(ShapeProps props)
    {
        ParsedNode shape = props.shape;
        String type = shape != null ? shape.getAttr("type") : null;
        // There is a geometry when the shape type is non-empty, not "none", and hideGeom is not
        // "1".
        boolean geometry = type != null && !type.isEmpty() && !"none".equals(type) && !"1".equals(shape.getAttr("hideGeom"));
        if (props.visible && (geometry || props.txBody != null))
        {
            // A text-only node still becomes a rect, with no fill or line; a connector takes the
            // arrow direction its parent's layout set, and makeShape uses "rightArrow" when none
            // was set.
            shapes.add(makeShape(props, geometry ? ("conn".equals(type) ? props.arrow : type) : "rect", geometry));
        }
        for (Object child : props.children)
        {
            assemble((ShapeProps) child);
        }
    }

    ParsedNode makeShape(ShapeProps props, String prst, boolean geometry)
    {
        // Without a point or its property set, the label is null, index 0 and count 1, so no
        // colours are found.
        PropertySet prSet = props.point != null ? props.point.getPrSet() : null;
        String label = prSet != null ? prSet.getStyleLabel() : null;
        int index = prSet != null ? prSet.getInt("presStyleIdx", 0) : 0;
        int count = prSet != null ? prSet.getInt("presStyleCnt", 1) : 1;
        ParsedNode style = findLabel(quickStyle, label);
        style = style != null ? style.getChild("style") : null;
        ParsedNode colorLbl = findLabel(colors, label);

        ParsedNode sp = add(null, "sp");
        sp.setAttr("modelId", props.point != null ? props.point.getModelId() : null);
        ParsedNode nv = add(sp, "nvSpPr");
        ParsedNode cNvPr = add(nv, "cNvPr");
        // shapes.size() is read before this shape is added, so ids start at 1 and follow the order
        // of assembly.
        cNvPr.setAttr("id", String.valueOf(shapes.size() + 1));
        cNvPr.setAttr("name", props.getName() != null ? props.getName() : "");
        add(nv, "cNvSpPr");
        ParsedNode spPr = add(sp, "spPr");
        // The xfrm that ShapeFactory built for this box becomes the shape's first spPr child.
        put(spPr, props.xfrm);
        ParsedNode geom = add(spPr, "prstGeom");
        geom.setAttr("prst", prst != null ? prst : "rightArrow");
        add(geom, "avLst");
        ParsedNode fill = pickColor(colorLbl != null ? colorLbl.getChild("fillClrLst") : null, index, count);
        // A missing fillRef (-1) still fills; only an explicit idx of 0 turns the fill off.
        if (!geometry || fill == null || refIndex(style, "fillRef") == 0)
        {
            add(spPr, "noFill");
        }
        else
        {
            put(add(spPr, "solidFill"), fill);
        }
        ParsedNode line = pickColor(colorLbl != null ? colorLbl.getChild("linClrLst") : null, index, count);
        int lineIndex = refIndex(style, "lnRef");
        ParsedNode ln = add(spPr, "ln");
        if (!geometry || line == null || lineIndex == 0)
        {
            add(ln, "noFill");
        }
        else
        {
            // The width is 6350 EMU per lnRef unit, and a missing or unreadable lnRef counts as 1:
            // idx 2 gives 12700 EMU (one point), idx -1 gives 6350.
            ln.setAttr("w", String.valueOf(6350 * Math.max(lineIndex, 1)));
            put(add(ln, "solidFill"), line);
        }
        // Applied after the built fill and line, so the point's own choices replace them.
        customize(spPr, props.point != null ? props.point.getSpPr() : null);
        if (style != null)
        {
            // The style node follows spPr, as in a slide shape.
            put(sp, style);
        }
        if (props.txBody != null)
        {
            ParsedNode txColor = pickColor(colorLbl != null ? colorLbl.getChild("txFillClrLst") : null, index, count);
            Double size = (Double) fontSizes.get(props.getName());
            for (ParsedNode p : props.txBody.children)
            {
                for (int i = 0; "p".equals(p.name) && p.children != null && i < p.children.size(); i++)
                {
                    ParsedNode r = p.children.get(i);
                    if ("r".equals(r.name) || "endParaRPr".equals(r.name))
                    {
                        // endParaRPr serves as its own run properties; a run's properties are its
                        // rPr child.
                        ParsedNode rPr = "r".equals(r.name) ? r.getChild("rPr") : r;
                        if (rPr == null)
                        {
                            // A missing rPr is created and inserted as the run's first child,
                            // since run properties come before the run's text.
                            rPr = add(null, "rPr");
                            r.setChild("rPr", rPr);
                            r.children.add(0, rPr);
                        }
                        // An existing sz is kept; sz is in hundredths of a point, so 14.0 becomes
                        // "1400".
                        if (size != null && rPr.getAttr("sz") == null)
                        {
                            rPr.setAttr("sz", String.valueOf(Math.round(size * 100)));
                        }
                        // A run that already names any fill keeps it; the label's text colour only
                        // fills the gaps.
                        if (txColor != null && !hasFill(rPr))
                        {
                            put(add(rPr, "solidFill"), txColor);
                        }
                    }
                }
            }
            // The text body is attached after spPr and style.
            put(sp, props.txBody);
        }
        return sp;
    }

    /**
     * The idx of a style ref; -1 without one.
     */
    static int refIndex(ParsedNode style, String name)
    {
        ParsedNode ref = style != null ? style.getChild(name) : null;
        if (ref == null)
        {
            return -1;
        }
        try
        {
            // A missing or non-integer idx also gives -1, which makeShape treats like a missing
            // ref: the fill stays and the line is one unit wide.
            return Integer.parseInt(ref.getAttr("idx"));
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    static boolean isFill(String name)
    {
        return Arrays.asList(FILLS).contains(name);
    }

    static boolean hasFill(ParsedNode node)
    {
        for (int i = 0; node.children != null && i < node.children.size(); i++)
        {
            if (isFill(node.children.get(i).name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The point's own geometry, fill and line replace the built ones.
     */
    static void customize(ParsedNode spPr, ParsedNode own)
    {
        if (own == null || own.children == null)
        {
            return;
        }
        for (ParsedNode node : own.children)
        {
            // The walk runs backwards so removing an entry does not shift the ones still to be
            // checked; for example, an own gradFill removes the built noFill or solidFill, and an
            // own prstGeom removes the built one.
            for (int i = spPr.children.size() - 1; i >= 0; i--)
            {
                ParsedNode old = spPr.children.get(i);
                if (old.name.equals(node.name) || isFill(node.name) && isFill(old.name))
                {
                    spPr.children.remove(i);
                    // Unlinking the old name lets put link the replacement under its own name.
                    spPr.setChild(old.name, null);
                }
            }
            // The replacement goes to the end of spPr, after the built children that remain.
            put(spPr, node);
        }
    }
}
