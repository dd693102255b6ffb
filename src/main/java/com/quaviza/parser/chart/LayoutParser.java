/*
 * Maps chart element names onto typed chart nodes as the tree is built, then links the tree so
 * ChartNode and ChartSeries find what they read. The chart node gets its parent filed as
 * chartSpace, a series' c:val is also filed as yVal, and each data point is filed under its idx.
 * Two context rules run before the name switch, so a string cache's children and a txPr's p get
 * their types whatever the name would give.
 */
package com.quaviza.parser.chart;

import com.quaviza.chart.drawing.ParagraphProperties;
import com.quaviza.chart.drawing.RunProperties;
import com.quaviza.chart.drawing.ShapeProperties;
import com.quaviza.chart.drawing.TextBody;
import com.quaviza.chart.series.ChartGroup;
import com.quaviza.chart.series.ChartLabelOptions;
import com.quaviza.chart.series.ChartNode;
import com.quaviza.chart.series.ChartSeries;
import com.quaviza.chart.series.ChartStyleOptions;
import com.quaviza.chart.series.DataLabelsNode;
import com.quaviza.chart.series.NumberCache;
import com.quaviza.chart.series.ManualLayoutNode;
import com.quaviza.chart.series.MarkerNode;
import com.quaviza.chart.series.ChartText;
import com.quaviza.chart.series.PlotOptions;
import com.quaviza.chart.series.StringPoint;
import com.quaviza.chart.style.LineNode;
import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.pptx.parse.PictureTreeHandler;

/**
 * Parses a chart part (c:chartSpace) into a ChartGroup. Pictures (a:blip) are saved through the
 * context while the chart's relations are live in the loader.
 */
public class LayoutParser extends PictureTreeHandler
{
	public LayoutParser(ParseContext context){
		super(context);
	}

	@Override
	protected ParsedNode createNode(String name, ParsedNode parent){
		if(parent != null && "strCache".equals(parent.name)){
			// ChartSeries casts every child of a string cache, c:ptCount included.
			return new StringPoint();
		}
		if(parent != null && name.equals("p") && "txPr".equals(parent.name)){
			// ChartSeries looks for the TextBody among the children of c:txPr.
			return new TextBody();
		}
		// Names carry no prefix and no parent check applies here, so spPr, for instance, becomes
		// ShapeProperties under a series and under the plot area alike.
		switch(name){
			case "chartSpace": return new ChartGroup();
			case "chart": return new ChartNode();
			case "plotArea": return new PlotOptions();
			case "legend":
			case "title": return new ChartLabelOptions();
			case "style":
			case "clrMapOvr": return new ChartStyleOptions();
			case "ser": return new ChartSeries();
			case "numCache": return new NumberCache();
			case "marker": return new MarkerNode();
			case "dLbls": return new DataLabelsNode();
			case "tx": return new ChartText();
			case "manualLayout": return new ManualLayoutNode();
			case "spPr": return new ShapeProperties();
			case "ln": return new LineNode();
			case "pPr": return new ParagraphProperties();
			case "defRPr":
			case "rPr": return new RunProperties();
			default: return new ParsedNode();
		}
	}

	@Override
	protected void nodeStarted(ParsedNode node, ParsedNode parent){
		// Keeps the base class's start handling before the links below are added.
		super.nodeStarted(node, parent);
		if(node instanceof ChartNode){
			// Files the parent, normally the ChartGroup root, under the child name chartSpace.
			node.setChild("chartSpace", parent);
		}else if(parent instanceof ChartSeries && "val".equals(node.name) && parent.getChild("yVal") == null){
			// ChartSeries reads values under yVal; bar, line, pie and area series hold them in c:val.
			parent.setChild("yVal", node);
		}
	}

	@Override
	protected void nodeEnded(ParsedNode node, ParsedNode parent){
		String idx = node.getAttribute("idx");
		// Only data points that have an idx are filed: idx "3" becomes the series child named "3".
		if(parent instanceof ChartSeries && "dPt".equals(node.name) && idx != null){
			parent.setChild(idx, node);
		}
	}
}
