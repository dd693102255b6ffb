/*
 * Chooses node types only when flag equals LAYOUT; with any other flag every element, the root
 * included, is a plain ParsedNode. In a layout the root becomes a LayoutNode, every layoutNode a
 * ShapeNode, and if and else become ConditionalRules, with the boolean telling which of the two
 * each one is.
 */
package com.quaviza.parser.diagram;

import com.quaviza.model.diagram.ConditionalRule;
import com.quaviza.model.diagram.LayoutNode;
import com.quaviza.model.diagram.ShapeNode;
import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.xml.reader.TreeHandler;

/**
 * Parses a SmartArt definition part. flag 2 is a layout definition: layoutNode gives a ShapeNode,
 * if a ConditionalRule and else an unconditional one; constr elements stay plain nodes that
 * ConstraintItem reads. 3 (quick style, dgm:styleDef) and 4 (colours, dgm:colorsDef) are plain
 * trees of styleLbl elements.
 */
public class SlidePartParser extends TreeHandler
{
    public static final int LAYOUT = 2;

    protected ParseContext context;
    protected int flag;

    public SlidePartParser(ParseContext context, int flag)
    {
        this.context = context;
        this.flag = flag;
    }

    @Override
    protected ParsedNode createNode(String name, ParsedNode parent)
    {
        if (flag == LAYOUT)
        {
            if (parent == null)
            {
                return new LayoutNode();
            }
            if (name.equals("layoutNode"))
            {
                return new ShapeNode();
            }
            if (name.equals("if") || name.equals("else"))
            {
                // true marks an else, false an if.
                return new ConditionalRule(name.equals("else"));
            }
        }
        return new ParsedNode();
    }
}
