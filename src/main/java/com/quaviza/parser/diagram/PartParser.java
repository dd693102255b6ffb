/*
 * Types nodes by position and name: the root is always a PresentationModel, a pt becomes a
 * PresentationPoint only directly inside a ptLst, and a prSet anywhere becomes a PropertySet;
 * every other element stays a plain ParsedNode.
 */
package com.quaviza.parser.diagram;

import com.quaviza.model.diagram.PropertySet;
import com.quaviza.model.diagram.PresentationModel;
import com.quaviza.model.diagram.PresentationPoint;
import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.xml.reader.TreeHandler;

/**
 * Parses a SmartArt data model (dgm:dataModel) into a PresentationModel: dgm:pt gives a
 * PresentationPoint and dgm:prSet a PropertySet.
 */
public class PartParser extends TreeHandler
{
    protected ParseContext context;

    public PartParser(ParseContext context)
    {
        this.context = context;
    }

    @Override
    protected ParsedNode createNode(String name, ParsedNode parent)
    {
        if (parent == null)
        {
            return new PresentationModel();
        }
        // A pt under any other parent stays a plain ParsedNode.
        if (name.equals("pt") && "ptLst".equals(parent.name))
        {
            return new PresentationPoint();
        }
        return name.equals("prSet") ? new PropertySet() : new ParsedNode();
    }
}
