/*
 * A ParsedNode subtype that declares only an empty no-argument constructor.
 */
package com.quaviza.chart.series;

import com.quaviza.node.ParsedNode;

public class ChartLabelOptions extends ParsedNode
{
	public ChartLabelOptions(){

	}
}
