/*
 * Supplies a style root and theme data, and resolves colour, fill and line nodes against them.
 * ChartSeries passes the results of getStyleRoot and getThemeData back in, with a null parent.
 */
package com.quaviza.chart.series;

import com.quaviza.node.ParsedNode;
import com.quaviza.chart.style.LineNode;
import com.quaviza.chart.style.ThemeData;
import com.quaviza.graphics.Fill;
import com.quaviza.graphics.LineStyle;

public interface ChartStyleContext
{
	ParsedNode getStyleRoot();

	ThemeData getThemeData();

	String resolveColor(ParsedNode colorNode, ParsedNode styleRoot, ParsedNode parent, ThemeData theme);

	Fill resolveFill(ParsedNode fillNode, ParsedNode styleRoot, ParsedNode parent, ThemeData theme);

	LineStyle resolveLine(LineNode lineNode, ParsedNode styleRoot, ParsedNode parent, ThemeData theme);
}
