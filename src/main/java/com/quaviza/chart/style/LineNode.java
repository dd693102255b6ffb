/*
 * Typed holder for a DrawingML line; the overload of resolveLine that takes it reads its width,
 * dash and fill.
 */
package com.quaviza.chart.style;

import com.quaviza.node.ParsedNode;

/**
 * An a:ln in a chart part; ChartStyleContext.resolveLine reads its width, fill and dash.
 */
public class LineNode extends ParsedNode
{
	public LineNode(){
	}
}
