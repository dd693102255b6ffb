/*
 * The base of steps run over a diagram: bind must come before apply, because subclasses read
 * presentation, which is null until bound.
 */
package com.quaviza.model.diagram;

import com.quaviza.node.ParsedNode;

/**
 * The base of the diagram steps: bind gives the step the presentation model, apply runs it
 * over a layout node.
 */
public abstract class DiagramStep
{
    protected PresentationModel presentation = null;

    public void bind(PresentationModel presentation)
    {
        this.presentation = presentation;
    }

    public abstract void apply(ParsedNode node);
}
