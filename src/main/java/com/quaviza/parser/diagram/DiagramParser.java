/*
 * Flattens the drawing: once an spTree directly under the DiagramShapes root closes, the root's
 * children become that tree's shapes, without the group's non-visual properties, group shape
 * properties and extension list. An spTree anywhere else is left as built.
 */
package com.quaviza.parser.diagram;

import com.quaviza.model.drawing.DiagramShapes;
import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.pptx.parse.PictureTreeHandler;

import java.util.ArrayList;

/**
 * Parses a diagram drawing part (dsp:drawing) into DiagramShapes whose children are the shapes of
 * its shape tree, in the same node form as slide shapes. Pictures are saved through the context
 * while the drawing's rels are live in the loader.
 */
public class DiagramParser extends PictureTreeHandler
{
    public DiagramParser(ParseContext context)
    {
        super(context);
    }

    @Override
    protected ParsedNode createNode(String name, ParsedNode parent)
    {
        return parent == null ? new DiagramShapes() : new ParsedNode();
    }

    @Override
    protected void nodeEnded(ParsedNode node, ParsedNode parent)
    {
        if (parent instanceof DiagramShapes && "spTree".equals(node.name))
        {
            ArrayList<ParsedNode> shapes = new ArrayList<ParsedNode>();
            for (int i = 0; node.children != null && i < node.children.size(); i++)
            {
                ParsedNode shape = node.children.get(i);
                // nvGrpSpPr is matched as a prefix, so any name that begins with it is dropped;
                // grpSpPr and extLst need an exact match.
                if (!shape.name.startsWith("nvGrpSpPr") && !shape.name.equals("grpSpPr") && !shape.name.equals("extLst"))
                {
                    shapes.add(shape);
                }
            }
            // This replaces the root's children, the spTree included; a tree with no shapes leaves
            // them null rather than an empty list.
            parent.children = shapes.isEmpty() ? null : shapes;
        }
    }
}
