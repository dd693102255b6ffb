/*
 * getChartModel walks the c:chart tree once and fills a ChartModel with the title, legend position
 * and the background and plot-area fills. It then adds one Plot per *Chart child of plotArea, with
 * its series, and one Axis per *Ax child. Fills are resolved through the ChartStyleContext, and
 * missing or bad numbers fall back to defaults or NaN.
 */
package com.quaviza.chart.series;

import com.quaviza.chart.drawing.ShapeProperties;
import com.quaviza.graphics.Fill;
import com.quaviza.model.chart.ChartModel;
import com.quaviza.node.ParsedNode;

/**
 * A c:chart. Its link "chartSpace" is the part's root, whose spPr is the chart's background.
 */
public class ChartNode extends ParsedNode
{
	public ChartNode(){
	}

	public ChartModel getChartModel(ChartStyleContext csc){
		ChartModel model = new ChartModel();
		ParsedNode title = getChild("title");
		ParsedNode tx = title == null ? null : title.getChild("tx");
		if(tx instanceof ChartText){
			ChartText text = (ChartText) tx;
			// The title prefers literal text, then reference text, then value text.
			model.title = text.getText() != null ? text.getText() : text.getReferenceText() != null ? text.getReferenceText() : text.getValueText();
		}
		ParsedNode legend = getChild("legend");
		if(legend != null){
			String pos = legend.getAttribute("legendPos");
			// A legend with no legendPos gets "r"; without a legend the model's own default stays.
			model.legendPosition = pos == null ? "r" : pos;
		}
		model.background = fillOf(getChild("chartSpace"), csc);
		ParsedNode plotArea = getChild("plotArea");
		// Without a plot area the model holds only the title, legend and background.
		if(plotArea == null || plotArea.children == null){
			return model;
		}
		model.plotAreaFill = fillOf(plotArea, csc);
		for(ParsedNode node : plotArea.children){
			String name = node.name;
			if(name.endsWith("Chart")){
				ChartModel.Plot plot = new ChartModel.Plot();
				plot.threeD = name.endsWith("3DChart");
				// Strips the suffix: "bar3DChart" gives kind "bar" with threeD true, and
				// "pieChart" gives "pie".
				plot.kind = name.substring(0, name.length() - (plot.threeD ? 7 : 5));
				plot.barDirection = node.getAttribute("barDir");
				plot.grouping = node.getAttribute("grouping");
				// Only the text "1" counts as on.
				plot.varyColors = "1".equals(node.getAttribute("varyColors")) ? 1 : 0;
				plot.firstSliceAngle = number(node.getAttribute("firstSliceAng"), 0);
				plot.holeSize = number(node.getAttribute("holeSize"), 0);
				// Absent or unparsable values take the default after the comma, here 150.
				plot.gapWidth = number(node.getAttribute("gapWidth"), 150);
				plot.scatterStyle = node.getAttribute("scatterStyle");
				for(int i = 0; node.children != null && i < node.children.size(); i++){
					if(node.getChildAt(i) instanceof ChartSeries){
						// Only ChartSeries children become series, and each gets the plot's
						// varyColors.
						plot.series.add(((ChartSeries) node.getChildAt(i)).toChartSeries(csc, plot.varyColors));
					}
				}
				model.plots.add(plot);
			}else if(name.endsWith("Ax")){
				ChartModel.Axis axis = new ChartModel.Axis();
				// The element name is kept whole, e.g. "valAx".
				axis.kind = name;
				axis.majorGridlines = node.getChild("majorGridlines") != null;
				ParsedNode scaling = node.getChild("scaling");
				if(scaling != null){
					// NaN marks a bound that was not given.
					axis.min = real(scaling.getAttribute("min"));
					axis.max = real(scaling.getAttribute("max"));
				}
				ParsedNode numFmt = node.getChild("numFmt");
				axis.formatCode = numFmt == null ? null : numFmt.getAttribute("formatCode");
				model.axes.add(axis);
			}
		}
		return model;
	}

	private static Fill fillOf(ParsedNode node, ChartStyleContext csc){
		ParsedNode spPr = node == null ? null : node.getChild("spPr");
		if(!(spPr instanceof ShapeProperties)){
			return null;
		}
		// Only a c:spPr parsed as ShapeProperties counts; its first fill is resolved against the
		// style root and the theme data.
		return csc.resolveFill(((ShapeProperties) spPr).getFill(), csc.getStyleRoot(), null, csc.getThemeData());
	}

	private static int number(String value, int absent){
		try{
			// e.g. "abc" or null gives absent.
			return value == null ? absent : Integer.parseInt(value);
		}catch(NumberFormatException ex){
			return absent;
		}
	}

	private static double real(String value){
		try{
			return value == null ? Double.NaN : Double.parseDouble(value);
		}catch(NumberFormatException ex){
			return Double.NaN;
		}
	}
}
