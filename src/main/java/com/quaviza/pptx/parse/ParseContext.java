/*
 * Gives the parsers and pages of one deck shared access to the loader and engine. It finds a
 * slide's layout, master and theme by following relations: the slide's layout key leads to its
 * layout group, the group's relations to the master's relation store, and that store's relations
 * to the theme. Masters, themes and the default table styles are loaded through the loader the
 * first time they are asked for, then read from the presentation's caches. Lookups return null
 * rather than failing when the presentation, key or relation is absent.
 */
package com.quaviza.pptx.parse;

import com.quaviza.chart.style.ThemeData;
import com.quaviza.common.ReaderEngine;
import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.loader.PptxDocumentLoader;
import com.quaviza.pptx.model.PresentationDocument;
import com.quaviza.pptx.model.RelationTable;
import com.quaviza.pptx.model.rels.RelationStore;
import com.quaviza.pptx.model.slide.SlideContext;
import com.quaviza.pptx.model.slide.SlideLayoutGroup;
import com.quaviza.pptx.page.PageData;

/**
 * What every parser and page of one document shares: the loader and the engine. The layout,
 * master and theme of a slide are found through the loader's presentation and its caches.
 */
public class ParseContext {
	private PptxDocumentLoader loader;
	private ReaderEngine engine;

	public ParseContext(PptxDocumentLoader loader, ReaderEngine engine) {
		this.loader = loader;
		this.engine = engine;
	}

	public PptxDocumentLoader getLoader() {
		return loader;
	}

	public ReaderEngine getEngine() {
		return engine;
	}

	/**
	 * The saved file of a picture relation, resolved through the relations live in the loader.
	 */
	public String saveImage(String key) {
		return loader.saveImage(key, false);
	}

	public PageData createPage(int index, SlideContext slide) {
		return new PageData(this, index, slide);
	}

	private SlideLayoutGroup getLayoutGroup(SlideContext slide) {
		// The slide's Key_SlideLayout attribute is the key into the presentation's layouts; no
		// slide, key or presentation gives null.
		String key = slide == null ? null : slide.getAttribute("Key_SlideLayout");
		if (key == null || loader.presentation == null)
			return null;
		return (SlideLayoutGroup) loader.presentation.getSlideLayout(key);
	}

	/**
	 * The slide's p:sldLayout root; its link "Relationship" holds the layout's relations.
	 */
	public ParsedNode getLayout(SlideContext slide) {
		SlideLayoutGroup group = getLayoutGroup(slide);
		return group == null ? null : group.getLayout();
	}

	private RelationStore getMasterStore(SlideContext slide) {
		SlideLayoutGroup group = getLayoutGroup(slide);
		// Only a RelationTable can be searched by relation type, so any other relation holder
		// yields no master.
		if (group == null || !(group.getRelations() instanceof RelationTable))
			return null;
		String path = ((RelationTable) group.getRelations()).getTargetOfType(RelationTable.TYPES + "slideMaster");
		return path == null ? null : loader.presentation.findMasterRelations(path);
	}

	/**
	 * The slide's p:sldMaster root, parsed on first use.
	 */
	public ParsedNode getMaster(SlideContext slide) {
		RelationStore store = getMasterStore(slide);
		if (store == null)
			return null;
		// A master already parsed into the store is reused; otherwise the loader parses it now.
		ParsedNode master = store.getChild("sldMaster");
		return master != null ? master : loader.loadSlideMaster(store);
	}

	/**
	 * The theme of the slide's master, loaded on first use; else the presentation's theme.
	 */
	public ThemeData getTheme(SlideContext slide) {
		PresentationDocument presentation = loader.presentation;
		if (presentation == null)
			return null;
		RelationStore store = getMasterStore(slide);
		// The master's relations are the store's Relationship child, which is searched for a theme
		// target.
		ParsedNode rels = store == null ? null : store.getChild("Relationship");
		String path = rels instanceof RelationTable ? ((RelationTable) rels).getTargetOfType(RelationTable.TYPES + "theme") : null;
		if (path != null) {
			// The theme is loaded only when not yet cached; a path that still has no theme after
			// loading falls back to the presentation's theme.
			if (presentation.getTheme(path) == null)
				loader.loadTheme(path);
			if (presentation.getTheme(path) != null)
				return (ThemeData) presentation.getTheme(path);
		}
		return (ThemeData) presentation.getTheme();
	}

	public long getSlideWidth() {
		// The defaults are the 4:3 slide size, 9144000 by 6858000 EMU.
		return getSlideSize("cx", 9144000L);
	}

	public long getSlideHeight() {
		return getSlideSize("cy", 6858000L);
	}

	private long getSlideSize(String name, long absent) {
		ParsedNode slides = loader.presentation == null ? null : loader.presentation.getSlideCollection();
		ParsedNode size = slides == null ? null : slides.getChild("sldSz");
		// A missing sldSz or attribute throws a NullPointerException, and a bad number a
		// NumberFormatException; both are RuntimeExceptions, so any unreadable size gives the
		// default.
		try {
			return Long.parseLong(size.getAttribute(name));
		} catch (RuntimeException e) {
			return absent;
		}
	}

	/**
	 * The deck's a:tblStyleLst when it holds a style, else the shipped default.
	 */
	public ParsedNode getTableStyles() {
		PresentationDocument presentation = loader.presentation;
		if (presentation == null)
			return null;
		ParsedNode deck = presentation.getDeckTableStyles();
		// A deck list counts only when its children list is not null; otherwise the shipped list
		// is returned.
		if (deck != null && deck.children != null)
			return deck;
		return getDefaultTableStyles();
	}

	/**
	 * The shipped default a:tblStyleLst, read from the assets on first use.
	 */
	public ParsedNode getDefaultTableStyles() {
		PresentationDocument presentation = loader.presentation;
		if (presentation == null)
			return null;
		// Loaded once; later calls read the cached list from the presentation.
		if (presentation.getDefaultTableStyles() == null)
			loader.loadDefaultTableStyles();
		return presentation.getDefaultTableStyles();
	}
}
