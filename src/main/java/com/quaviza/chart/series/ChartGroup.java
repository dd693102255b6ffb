/*
 * Wraps a parsed chart group node and exposes two of its children: "chart", turned into a
 * ChartModel through the given style context, and "spPr" as shape properties; each getter returns
 * null when its child is absent.
 */
package com.quaviza.chart.series;

import com.quaviza.node.ParsedNode;
import com.quaviza.chart.drawing.ShapeProperties;
import com.quaviza.model.chart.ChartModel;

public class ChartGroup extends ParsedNode
{
	public ChartGroup(){
	}

	public ChartModel getChartModel(ChartStyleContext chartStyleContext){
		ChartModel model = null;
		ParsedNode node = getChild("chart");
		if(node!=null){
			// The "chart" child must be a ChartNode, otherwise this cast throws
			// ClassCastException.
			model = ((ChartNode) node).getChartModel(chartStyleContext);
		}

		return model;
	}

	public ShapeProperties getShapeProperties(){
		ShapeProperties shapeProps = null;
		ParsedNode node = getChild("spPr");
		if(node != null){
			shapeProps = (ShapeProperties) node;
		}

		return shapeProps;
	}
}
