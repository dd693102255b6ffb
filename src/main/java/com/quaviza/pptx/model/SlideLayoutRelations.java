package com.quaviza.pptx.model;

/**
 * The relations of a slide layout or of a chart part.
 */
public class SlideLayoutRelations extends RelationTable {
}
