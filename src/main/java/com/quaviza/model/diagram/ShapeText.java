/*
 * Walks the ShapeProps tree depth-first from the model given at construction. For each instance
 * whose layout node has a presOf with an axis, it follows the instance point's connections, looks
 * up each source point, and appends that point's paragraphs. The text body is created on the first
 * paragraph found and then reused, so several source points end up as paragraphs of one body.
 * apply(ParsedNode) ignores its argument and always starts at the model root.
 */
package com.quaviza.model.diagram;

import com.quaviza.node.ParsedNode;

/**
 * Gives each laid-out instance whose layout node presents text (a presOf with an axis) a
 * txBody: the paragraphs of the data points it presents, in presOf order, centred.
 */
public class ShapeText extends DiagramStep
{
    ShapeProps model = null;

    public ShapeText(ShapeProps model)
    {
        this.model = model;
    }

    @Override
    public void apply(ParsedNode node)
    {
        apply(model);
    }

    void apply(ShapeProps props)
    {
        ParsedNode presOf = props.layout != null ? props.layout.getChild("presOf") : null;
        // Nodes without presOf, presOf without an axis, or instances without a point get no text,
        // but their children are still visited below.
        if (presOf != null && presOf.getAttr("axis") != null && props.point != null)
        {
            for (int i = 0; i < props.point.getConnectionCount(); i++)
            {
                // Connection sources that resolve to no point, or to a point without body text or
                // without paragraphs, are skipped.
                PresentationPoint pt = (PresentationPoint) presentation.findPointById(props.point.getConnectionSrc(i));
                if (pt != null && pt.hasBodyText() && pt.getTextBody() != null && pt.getTextBody().children != null)
                {
                    addParagraphs(props, pt.getTextBody());
                }
            }
        }
        for (Object child : props.children)
        {
            apply((ShapeProps) child);
        }
    }

    void addParagraphs(ShapeProps props, ParsedNode t)
    {
        // Built once per instance: the bodyPr, with centre anchor and square wrap, and an empty
        // lstStyle come before any paragraph.
        if (props.txBody == null)
        {
            props.txBody = ShapeAssembler.add(null, "txBody");
            ParsedNode bodyPr = ShapeAssembler.add(props.txBody, "bodyPr");
            bodyPr.setAttr("anchor", "ctr");
            bodyPr.setAttr("wrap", "square");
            ShapeAssembler.add(props.txBody, "lstStyle");
        }
        for (ParsedNode p : t.children)
        {
            if ("p".equals(p.name))
            {
                ParsedNode pPr = p.getChild("pPr");
                // A new pPr is appended and then moved to index 0, so it precedes the runs. Both
                // the link and the child list are set, because getChild reads only the links.
                if (pPr == null)
                {
                    pPr = new ParsedNode();
                    pPr.name = "pPr";
                    p.setChild("pPr", pPr);
                    p.addChild(pPr);
                    p.children.add(0, p.children.remove(p.children.size() - 1));
                }
                // An alignment the paragraph already has is kept; only a missing one becomes
                // centred.
                if (pPr.getAttr("algn") == null)
                {
                    pPr.setAttr("algn", "ctr");
                }
                // The same paragraph node is added, not a copy, so the pPr change above also shows
                // in the source point's text body.
                props.txBody.addChild(p);
                // The "p" link names only the first paragraph added; later ones are reachable
                // through children.
                if (props.txBody.getChild("p") == null)
                {
                    props.txBody.setChild("p", p);
                }
            }
        }
    }
}
