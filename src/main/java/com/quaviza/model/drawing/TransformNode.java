/*
 * A ParsedNode preset with the element name "xfrm"; nothing more is added.
 */
package com.quaviza.model.drawing;

import com.quaviza.node.ParsedNode;

/**
 * An a:xfrm: off (x, y) and ext (cx, cy) links, flipV and flipH attributes.
 */
public class TransformNode extends ParsedNode
{
    public TransformNode()
    {
        name = "xfrm";
    }
}
