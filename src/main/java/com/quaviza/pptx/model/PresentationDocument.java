/*
 * A holder the loader fills and later stages read. Single parts live in fields and repeated ones
 * in maps keyed by part path or relation id. Setters and puts replace without checks, and getters
 * return null for anything not set or not found.
 */
package com.quaviza.pptx.model;

import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.loader.PptxDocumentLoader;
import com.quaviza.pptx.model.rels.RelationStore;

import java.util.HashMap;

/**
 * Everything the loader has read of one package, and its caches: themes by part, masters by
 * relation id, layouts by part and saved pictures by archive path.
 */
public class PresentationDocument {
	private ParsedNode rootRelations = null;
	private ParsedNode presentationRelations = null;
	private ParsedNode slideCollection = null;
	/**
	 * The deck's main theme; themes of other parts are kept in themes by path.
	 */
	private ParsedNode theme = null;
	private ParsedNode defaultTableStyles = null;
	private ParsedNode deckTableStyles = null;
	private HashMap<String, ParsedNode> themes = new HashMap<String, ParsedNode>();
	/**
	 * Keyed by relation id, unlike the other maps, so a lookup by part path has to scan the
	 * values.
	 */
	private HashMap<String, RelationStore> masters = new HashMap<String, RelationStore>();
	private HashMap<String, ParsedNode> layouts = new HashMap<String, ParsedNode>();
	private HashMap<String, String> savedImages = new HashMap<String, String>();

	/**
	 * The loader passes itself; the document does not keep it.
	 */
	public PresentationDocument(PptxDocumentLoader loader) {
	}

	public void setRootRelations(ParsedNode node) {
		rootRelations = node;
	}

	/**
	 * The root relations (a PresentationInfo), or null.
	 */
	public ParsedNode getPresentationInfo() {
		return rootRelations;
	}

	public void setPresentation(ParsedNode node) {
		presentationRelations = node;
	}

	/**
	 * The presentation part's relations (a PresentationRelations), or null.
	 */
	public ParsedNode getPresentationRelations() {
		return presentationRelations;
	}

	public void setTables(ParsedNode node) {
		slideCollection = node;
	}

	/**
	 * Throws ClassCastException if setTables was given a node that is not a SlideCollection; null
	 * comes back as null.
	 */
	public SlideCollection getSlideCollection() {
		return (SlideCollection) slideCollection;
	}

	public void setTheme(ParsedNode node) {
		theme = node;
	}

	public ParsedNode getTheme() {
		return theme;
	}

	public void putTheme(String path, ParsedNode node) {
		themes.put(path, node);
	}

	public ParsedNode getTheme(String path) {
		return themes.get(path);
	}

	public void setDefaultTableStyles(ParsedNode node) {
		defaultTableStyles = node;
	}

	public ParsedNode getDefaultTableStyles() {
		return defaultTableStyles;
	}

	public void setDeckTableStyles(ParsedNode node) {
		deckTableStyles = node;
	}

	public ParsedNode getDeckTableStyles() {
		return deckTableStyles;
	}

	public void putMasterRelations(String id, RelationStore relations) {
		masters.put(id, relations);
	}

	/**
	 * The master whose part is path, or null.
	 */
	public RelationStore findMasterRelations(String path) {
		// Compares each store's sldMaster attribute with path; when two stores match, HashMap
		// iteration order decides which one is returned. path is dereferenced only when at least
		// one master is stored.
		for (RelationStore store : masters.values()) {
			if (path.equals(store.getAttribute("sldMaster")))
				return store;
		}
		return null;
	}

	public void putSlideLayout(String path, ParsedNode layout) {
		layouts.put(path, layout);
	}

	public ParsedNode getSlideLayout(String path) {
		return layouts.get(path);
	}

	/**
	 * Clears only the layouts; themes, masters and saved pictures stay cached.
	 */
	public void clearSlideLayouts() {
		layouts.clear();
	}

	/**
	 * Putting the same archive path again replaces the earlier saved file name.
	 */
	public void putSavedImage(String path, String file) {
		savedImages.put(path, file);
	}

	public String getSavedImage(String path) {
		return savedImages.get(path);
	}
}
