/*
 * Holds one Relationships part as an ordered map from Id to relation node, filled by addRelation,
 * which also stores each internal target's resolved archive path. Lookups go either by Id
 * (getTarget, or getTargetOfType with an exact type check) or by scanning for the first relation
 * of a type. All of them return null when the table is empty or nothing matches.
 */
package com.quaviza.pptx.model;

import com.quaviza.node.ParsedNode;
import com.quaviza.node.PathUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Relationships part: entries maps each Id to its Relationship node (Type, Target and the
 * archive path "path" that the target resolves to; external targets have none).
 */
public class RelationTable extends ParsedNode {
	public static final String TYPES = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

	public HashMap<String, ParsedNode> entries = null;

	public void addRelation(ParsedNode relation, String folder) {
		String id = relation.getAttribute("Id");
		if (id == null)
			return;
		// External targets are not archive parts, so they get no path and every lookup for them
		// returns null.
		if (!"External".equals(relation.getAttribute("TargetMode")))
			relation.setAttribute("path", PathUtil.resolve(folder, relation.getAttribute("Target")));
		// Created lazily and insertion-ordered, so a type scan finds relations in the order they
		// were added; a repeated Id replaces the earlier node but keeps its place.
		if (entries == null)
			entries = new LinkedHashMap<String, ParsedNode>();
		entries.put(id, relation);
	}

	/**
	 * The archive path of relation id, or null.
	 */
	public String getTarget(String id) {
		ParsedNode relation = entries == null || id == null ? null : entries.get(id);
		return relation == null ? null : relation.getAttribute("path");
	}

	/**
	 * As getTarget, but only when the relation has exactly that type.
	 */
	public String getTargetOfType(String id, String type) {
		ParsedNode relation = entries == null || id == null ? null : entries.get(id);
		return relation == null || !type.equals(relation.getAttribute("Type")) ? null : relation.getAttribute("path");
	}

	/**
	 * The archive path of the first relation of that type, or null.
	 */
	public String getTargetOfType(String type) {
		if (entries != null) {
			for (Map.Entry<String, ParsedNode> entry : entries.entrySet()) {
				if (type.equals(entry.getValue().getAttribute("Type")))
					return entry.getValue().getAttribute("path");
			}
		}
		return null;
	}

	public String getLayoutPath() {
		return getTargetOfType(TYPES + "slideLayout");
	}
}
