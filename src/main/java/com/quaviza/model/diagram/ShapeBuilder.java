package com.quaviza.model.diagram;

import com.quaviza.node.ParsedNode;
import com.quaviza.model.drawing.DiagramShapes;

public class ShapeBuilder
{
    PresentationModel presentation = null;
    ParsedNode dataModel = null;

    /**
     * Links the presentation points once at construction; buildShape relies on these links.
     */
    public ShapeBuilder(PresentationModel presentation, ParsedNode dataModel)
    {
        this.presentation = presentation;
        this.dataModel = dataModel;
        presentation.buildConnections();
    }

    /**
     * Returns null when no layout node is found. The found node must be a ShapeNode. Geometry is
     * applied before labels, and both run before the assembler builds the result.
     */
    public DiagramShapes buildShape(ParsedNode parent, ParsedNode first, ParsedNode second)
    {
        DiagramShapes style = null;
        ParsedNode candidate = presentation.findLayout(dataModel);
        if (candidate == null)
        {
            return style;
        }
        ShapeNode shapeView = (ShapeNode) candidate;
        ShapeProps model = ShapeFactory.create(shapeView);
        model.parentRef = ShapeProps.fromParent(parent);
        model.visible = true;
        shapeView.initialized = true;
        ShapeFactory geometry = new ShapeFactory(model);
        geometry.bind(presentation);
        geometry.apply(candidate);
        ShapeText labels = new ShapeText(model);
        labels.bind(presentation);
        labels.apply(candidate);
        ShapeAssembler builder = new ShapeAssembler(first, second);
        builder.apply(model);
        style = builder.build();
        return style;
    }
}
