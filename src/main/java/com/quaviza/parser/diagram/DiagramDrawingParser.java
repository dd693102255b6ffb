/*
 * Fills a ReferenceNode keyed by relationship Id as each Relationship starts, so lookups by Id
 * work on the finished result. Internal targets are resolved against path before filing; a
 * Relationship without an Id is still built but never filed.
 */
package com.quaviza.parser.diagram;

import com.quaviza.model.PathNode;
import com.quaviza.model.diagram.ReferenceNode;
import com.quaviza.node.ParsedNode;
import com.quaviza.node.PathUtil;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.xml.reader.TreeHandler;

/**
 * Parses the rels of a diagram drawing part into a ReferenceNode that links each relationship
 * Id to a PathNode holding its target resolved against path (the drawing's folder); an external
 * target has no path.
 */
public class DiagramDrawingParser extends TreeHandler
{
    protected ParseContext context;

    public DiagramDrawingParser(ParseContext context)
    {
        this.context = context;
    }

    @Override
    protected ParsedNode createNode(String name, ParsedNode parent)
    {
        if (parent == null)
        {
            return new ReferenceNode();
        }
        return name.equals("Relationship") ? new PathNode() : new ParsedNode();
    }

    @Override
    protected void nodeStarted(ParsedNode node, ParsedNode parent)
    {
        if (node instanceof PathNode && node.getAttr("Id") != null)
        {
            // Only the exact TargetMode External skips resolving; a missing TargetMode counts as
            // internal.
            if (!"External".equals(node.getAttr("TargetMode")))
            {
                ((PathNode) node).setPath(PathUtil.resolve(path, node.getAttr("Target")));
            }
            getResult().setChild(node.getAttr("Id"), node);
        }
    }
}
