/*
 * Resolves a relation id against the master's relations, held as its Relationship child; the
 * result is null when that child is missing or is not a relation table.
 */
package com.quaviza.pptx.model.rels;

import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.model.RelationTable;

/**
 * One slide master: attribute "sldMaster" = its part, link "Relationship" = its relations and,
 * once parsed, link "sldMaster" = its p:sldMaster root.
 */
public class RelationStore extends ParsedNode {
	public String resolveTarget(String id) {
		ParsedNode rels = getChild("Relationship");
		return rels instanceof RelationTable ? ((RelationTable) rels).getTarget(id) : null;
	}
}
