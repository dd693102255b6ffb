/*
 * Reads the package's root relations to find the main document part, then derives that part's
 * folder and its relations part from it; each getter returns null when no officeDocument relation
 * exists.
 */
package com.quaviza.pptx.model;

import com.quaviza.node.PathUtil;

/**
 * The package's root relations (_rels/.rels); they name the presentation part.
 */
public class PresentationInfo extends RelationTable {
	/**
	 * The presentation part, e.g. "ppt/presentation.xml".
	 */
	public String getTablesPath() {
		return getTargetOfType(TYPES + "officeDocument");
	}

	/**
	 * The presentation part's folder, e.g. "ppt".
	 */
	public String getBasePath() {
		String path = getTablesPath();
		return path == null ? null : PathUtil.getParentPath(path);
	}

	/**
	 * The presentation part's relations, e.g. "ppt/_rels/presentation.xml.rels".
	 */
	public String getPresentationPath() {
		String path = getTablesPath();
		return path == null ? null : PathUtil.getRelsPath(path);
	}
}
