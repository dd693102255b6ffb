/*
 * Builds diagram shapes from a presentation model and a layout definition. The constructor wires
 * connections at once, because buildShape's layout lookup reads them. buildShape creates
 * properties from the matched layout node and runs ShapeFactory and then ShapeText over it, both
 * bound to the presentation. ShapeAssembler then builds the result.
 */
package com.quaviza.model.diagram;

import com.quaviza.node.ParsedNode;
import com.quaviza.model.drawing.DiagramShapes;

public class ShapeBuilder
{
    PresentationModel presentation = null;
    ParsedNode layoutDef = null;

    public ShapeBuilder(PresentationModel presentation, ParsedNode layoutDef)
    {
        this.presentation = presentation;
        this.layoutDef = layoutDef;
        presentation.buildConnections();
    }

    public DiagramShapes buildShape(ParsedNode parent, ParsedNode quickStyle, ParsedNode colors)
    {
        DiagramShapes shapes = null;
        ParsedNode candidate = presentation.findLayout(layoutDef);
        // Null when no layout node matches.
        if (candidate == null)
        {
            return shapes;
        }
        // The matched layout node must be a ShapeNode.
        ShapeNode rootNode = (ShapeNode) candidate;
        ShapeProps model = ShapeFactory.create(rootNode);
        model.parentRef = ShapeProps.fromParent(parent);
        model.visible = true;
        rootNode.initialized = true;
        ShapeFactory geometry = new ShapeFactory(model);
        geometry.bind(presentation);
        geometry.apply(candidate);
        ShapeText labels = new ShapeText(model);
        labels.bind(presentation);
        labels.apply(candidate);
        ShapeAssembler builder = new ShapeAssembler(quickStyle, colors);
        builder.apply(model);
        shapes = builder.build();
        return shapes;
    }
}
