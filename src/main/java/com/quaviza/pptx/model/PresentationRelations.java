/*
 * Looks up parts named by the presentation's relations: the first theme and table styles relations
 * by type, and a master by relation id, from whose path the master's relations part and folder are
 * derived. Paths were resolved when the relations were added, and a missing id or type gives null
 * throughout.
 */
package com.quaviza.pptx.model;

import com.quaviza.node.PathUtil;

/**
 * The presentation part's relations (targets already resolved against its folder); a theme's
 * relations have the same form.
 */
public class PresentationRelations extends RelationTable {
	public String getThemePath() {
		return getTargetOfType(TYPES + "theme");
	}

	/**
	 * The deck's table styles part, read with the table style parser.
	 */
	public String getTableStylesPath() {
		return getTargetOfType(TYPES + "tableStyles");
	}

	/**
	 * The master part of relation id; basePath is the presentation's folder that the targets
	 * were resolved against.
	 */
	public String getMasterPath(String id, String basePath) {
		return getTarget(id);
	}

	public String getMasterRelsPath(String id, String basePath) {
		String path = getMasterPath(id, basePath);
		return path == null ? null : PathUtil.getRelsPath(path);
	}

	public String getMasterBasePath(String id, String basePath) {
		String path = getMasterPath(id, basePath);
		return path == null ? null : PathUtil.getParentPath(path);
	}
}
