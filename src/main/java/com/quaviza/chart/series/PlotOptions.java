/*
 * A ParsedNode subtype that declares only an empty constructor.
 */
package com.quaviza.chart.series;

import com.quaviza.node.ParsedNode;

public class PlotOptions extends ParsedNode
{
	public PlotOptions(){
	}
}
