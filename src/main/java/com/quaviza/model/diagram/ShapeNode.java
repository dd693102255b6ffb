/*
 * An unconditional ConditionalRule, built with super(true), plus a public initialized flag that
 * starts false.
 */
package com.quaviza.model.diagram;

/**
 * A layoutNode of a layout definition. It is an unconditional rule, so selectAlgorithm gives its
 * own alg child and collectNodes its own constraints. initialized is set once it is laid out.
 */
public class ShapeNode extends ConditionalRule
{
    public boolean initialized = false;

    public ShapeNode()
    {
        super(true);
    }
}
