/*
 * Pairs a parsed slide layout root with its relations; resolveTarget looks ids up only when the
 * relations node is a relation table, and otherwise, as before relations are set, returns null.
 */
package com.quaviza.pptx.model.slide;

import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.model.RelationTable;

/**
 * One parsed slide layout: its p:sldLayout root and its relations.
 */
public class SlideLayoutGroup extends ParsedNode {
	private ParsedNode relations = null;
	private ParsedNode layout = null;

	public void setRelations(ParsedNode relations) {
		this.relations = relations;
	}

	public ParsedNode getRelations() {
		return relations;
	}

	public void setLayout(ParsedNode layout) {
		this.layout = layout;
	}

	public ParsedNode getLayout() {
		return layout;
	}

	public String resolveTarget(String id) {
		return relations instanceof RelationTable ? ((RelationTable) relations).getTarget(id) : null;
	}
}
