/*
 * Carries one slide through loading: the loader sets its index, relations and parsed root, and
 * shape builders then resolve relation ids to archive paths through it. Both resolve methods
 * return null until relations are set.
 */
package com.quaviza.pptx.model.slide;

import com.quaviza.common.ReaderEngine;
import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.model.RelationTable;

/**
 * One slide while it is built: its p:sld root (attribute "slideName" = the slide part), its index
 * and its relations. Attribute "Key_SlideLayout" names its layout part.
 */
public class SlideContext extends ParsedNode {
	/**
	 * Stays -1 until the loader sets the slide's position.
	 */
	private int index = -1;
	private RelationTable relations = null;
	private ParsedNode slide = null;

	/**
	 * The loader passes its engine; a slide does not keep it.
	 */
	public SlideContext(ReaderEngine engine) {
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setRelations(RelationTable relations) {
		this.relations = relations;
	}

	public RelationTable getRelations() {
		return relations;
	}

	public void setSlide(ParsedNode slide) {
		this.slide = slide;
	}

	public ParsedNode getSlide() {
		return slide;
	}

	/**
	 * The archive path of the slide's relation id, or null.
	 */
	public String resolveTarget(String id) {
		return relations == null ? null : relations.getTarget(id);
	}

	/**
	 * As resolveTarget, but only when the relation has exactly that type.
	 */
	public String resolveTargetOfType(String id, String type) {
		return relations == null ? null : relations.getTargetOfType(id, type);
	}
}
