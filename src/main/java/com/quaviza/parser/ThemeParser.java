/*
 * Builds a theme tree in which only the root element becomes a ThemeData and every other element a
 * plain ParsedNode; all other handling comes from PictureTreeHandler unchanged.
 */
package com.quaviza.parser;

import com.quaviza.chart.style.ThemeData;
import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.pptx.parse.PictureTreeHandler;

/**
 * A theme part: its root a:theme becomes a ThemeData; pictures of its fills are saved through the
 * theme's relations.
 */
public class ThemeParser extends PictureTreeHandler {
    public ThemeParser(ParseContext context) {
        super(context);
    }

    @Override
    protected ParsedNode createNode(String name, ParsedNode parent) {
        return parent == null ? new ThemeData() : new ParsedNode();
    }
}
