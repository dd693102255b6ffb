/*
 * A ParsedNode named "drawing" that holds a frame's shape nodes; it adds no state or behaviour of
 * its own.
 */
package com.quaviza.model.drawing;

import com.quaviza.node.ParsedNode;

/**
 * The shapes of one SmartArt graphic frame. Its children are shape nodes in the form of slide
 * p:sp nodes (spPr with xfrm in EMU, style, txBody), placed relative to the frame's top-left.
 * children stays null when there is no shape.
 */
public class DiagramShapes extends ParsedNode
{
    public DiagramShapes()
    {
        name = "drawing";
    }
}
