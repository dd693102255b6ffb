/*
 * Typed holder for a manual layout block; all reading goes through ParsedNode's inherited lookups.
 */
package com.quaviza.chart.series;

import com.quaviza.node.ParsedNode;

/**
 * A c:manualLayout; its x, y, w and h are read as attributes.
 */
public class ManualLayoutNode extends ParsedNode
{
	public ManualLayoutNode(){
	}
}
