/*
 * Builds the root through createTable, which subclasses override to pick the table type. As each
 * Relationship element starts, it hands that element and the source folder to the table's
 * addRelation. The root itself is never passed, whatever its name.
 */
package com.quaviza.pptx.loader;

import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.model.RelationTable;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.xml.reader.TreeHandler;

/**
 * Reads a Relationships part; each target resolves against path, the source part's folder.
 */
public class RelationsParser extends TreeHandler {
	protected ParseContext context;

	public RelationsParser(ParseContext context) {
		this.context = context;
	}

	protected RelationTable createTable() {
		return new RelationTable();
	}

	@Override
	protected ParsedNode createNode(String name, ParsedNode parent) {
		return parent == null ? createTable() : new ParsedNode();
	}

	@Override
	protected void nodeStarted(ParsedNode node, ParsedNode parent) {
		if (parent != null && "Relationship".equals(node.name))
			((RelationTable) getResult()).addRelation(node, path);
	}
}
