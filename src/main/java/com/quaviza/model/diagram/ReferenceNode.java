/*
 * Returns the path of the named child, which must be a PathNode, or null when that child is
 * absent.
 */
package com.quaviza.model.diagram;

import com.quaviza.node.ParsedNode;
import com.quaviza.model.PathNode;

public class ReferenceNode extends ParsedNode
{
    public String getPath(String name)
    {
        ParsedNode node = getChild(name);
        return node != null ? ((PathNode) node).getPath() : null;
    }
}
