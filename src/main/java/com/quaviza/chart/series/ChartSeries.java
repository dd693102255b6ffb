/*
 * Turns a parsed chart series node into a SeriesModel, with toChartSeries as the entry point that
 * reads labels, name, category, x, y and bubble-size maps, order, smoothing, trendlines, marker,
 * fill, line and per-point styling from named children. Value maps are keyed by the point index
 * string taken from numeric or string caches. Fills and lines are resolved through the
 * ChartStyleContext, and where nothing resolves, a palette colour picked by the series order is
 * used instead. getCategories and getYValues also write format codes into the SeriesModel they
 * receive, so they must be given the model being built.
 */
package com.quaviza.chart.series;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Shader;

import com.quaviza.node.ParsedNode;
import com.quaviza.chart.drawing.ParagraphProperties;
import com.quaviza.chart.drawing.RunProperties;
import com.quaviza.chart.drawing.ShapeProperties;
import com.quaviza.chart.drawing.TextBody;
import com.quaviza.graphics.Fill;
import com.quaviza.graphics.LineFill;
import com.quaviza.graphics.LineStyle;
import com.quaviza.graphics.PictureFill;
import com.quaviza.graphics.SolidFill;
import com.quaviza.graphics.TileInfo;
import com.quaviza.model.chart.ChartColors;
import com.quaviza.model.chart.DataLabels;
import com.quaviza.model.chart.DataPoint;
import com.quaviza.model.chart.LayoutModel;
import com.quaviza.model.chart.Marker;
import com.quaviza.model.chart.SeriesModel;
import com.quaviza.model.chart.TextProps;
import com.quaviza.model.chart.Trendline;
import com.quaviza.util.ChartValues;

import java.util.ArrayList;
import java.util.HashMap;

public class ChartSeries extends ParsedNode
{
	public ChartSeries(){
	}

	/**
	 * Walks yVal, then numRef, then numCache and maps each cached point's index to its value.
	 * Points without an index are skipped, and a repeated index keeps the last value. The cache's
	 * format code is stored on the passed model as valueFormatCode, so the model must be non-null
	 * whenever a cache exists. An empty map is returned when any node on the path is missing.
	 */
	public HashMap getYValues(SeriesModel chartSeriesNode){

		HashMap valuesMap = new HashMap();
		ParsedNode sValNode = getChild("yVal");
		if(sValNode != null) {
			ParsedNode numRef = sValNode.getChild("numRef");
			if (numRef != null) {
				// The numCache child must be a NumberCache; any other node type makes this cast
				// throw.
				NumberCache cache = (NumberCache) numRef.getChild("numCache");
				if(cache!=null && cache.children!=null){
					chartSeriesNode.valueFormatCode = cache.getFormatCode();
					for (int i = 0; i < cache.children.size(); i++) {
						String k = cache.getPointIndex(i);
						// The second argument is false here, as in getXValues and getBubbleSizes,
						// while getCategories passes true.
						String v = cache.getPointValue(i,false);
						if (k != null){
							valuesMap.put(k, v);
						}
					}
				}
			}
		}
		return valuesMap;
	}


	/**
	 * Same walk as getYValues but under xVal, and no format code is recorded anywhere.
	 */
	public HashMap getXValues(){
		HashMap valuesMap = new HashMap();
		ParsedNode sValNode = getChild("xVal");
		if(sValNode != null) {
			ParsedNode numRef = sValNode.getChild("numRef");
			if (numRef != null) {
				NumberCache cache = (NumberCache) numRef.getChild("numCache");
				if(cache!=null && cache.children!=null){
					for (int i = 0; i < cache.children.size(); i++) {
						String k = cache.getPointIndex(i);
						String v = cache.getPointValue(i,false);
						if (k != null){
							valuesMap.put(k, v);
						}
					}
				}
			}
		}
		return valuesMap;
	}

	/**
	 * Same walk under bubbleSize; an empty map is returned when the series has no bubble sizes.
	 */
	public HashMap getBubbleSizes(){
		HashMap valuesMap = new HashMap();
		ParsedNode sValNode = getChild("bubbleSize");
		if(sValNode != null) {
			ParsedNode numRef = sValNode.getChild("numRef");
			if (numRef != null) {
				NumberCache cache = (NumberCache) numRef.getChild("numCache");
				if(cache!=null && cache.children!=null){
					for (int i = 0; i < cache.children.size(); i++) {
						String k = cache.getPointIndex(i);
						String v = cache.getPointValue(i,false);
						if (k != null){
							valuesMap.put(k, v);
						}
					}
				}
			}
		}
		return valuesMap;
	}


	// Categories come either from a numeric reference or from a string reference.
	public HashMap getCategories(SeriesModel chartSeriesNode){
		// Keys are point index strings and values are point values, both as strings.
		HashMap valuesMap = new HashMap();

		ParsedNode sValNode = getChild("cat");
		if(sValNode != null) {
			ParsedNode numRef = sValNode.getChild("numRef");
			ParsedNode strRef = sValNode.getChild("strRef");
			// numRef wins when both references are present; strRef is read only when numRef is
			// absent.
			if (numRef != null) {
				NumberCache cache = (NumberCache) numRef.getChild("numCache");
				if(cache!=null && cache.children!=null){
					// Only the numeric branch records categoryFormatCode on the model.
					chartSeriesNode.categoryFormatCode = cache.getFormatCode();
					for (int i = 0; i < cache.children.size(); i++) {
						String k = cache.getPointIndex(i);
						String v = cache.getPointValue(i,true);
						if (k != null){
							valuesMap.put(k, v);
						}
					}
				}
			}else if(strRef!=null){
				ParsedNode cache = strRef.getChild("strCache");
				if(cache!=null && cache.children!=null){
					for (int i = 0; i < cache.children.size(); i++) {
						ParsedNode o = cache.getChildAt(i);
						if(o!=null){
							// Each non-null child of strCache is cast to StringPoint, so any other
							// child type there throws.
							StringPoint pt =(StringPoint) o;
							// The key comes from the idx attribute, as with the numeric cache: a
							// point with idx "2" and value "Q3" gives the entry 2 -> Q3.
							String k = o.getAttribute("idx");
							String v = pt.getValue();
							if (k != null){
								valuesMap.put(k, v);
							}
						}
					}
				}
			}
		}
		return valuesMap;
	}



	/**
	 * Delegates to the marker child, which must be a MarkerNode; returns null when there is no
	 * marker.
	 */
	public String getSymbol(){
		String result = null;
		ParsedNode marker = getChild("marker");
		if(marker!=null){
			result = ((MarkerNode)marker).getSymbol();
		}
		return result;
	}

	/**
	 * Delegates to the dLbls child, which must be a DataLabelsNode; returns null when there is no
	 * dLbls.
	 */
	public String getDataLabelPosition(){
		String pos = null;
		ParsedNode dLbls = getChild("dLbls");
		if(dLbls!=null) {
			pos = ((DataLabelsNode) dLbls).getPosition();
		}
		return pos;
	}

	/**
	 * Parses the order attribute; a missing or non-integer value yields -1. That result is what
	 * selects the fallback palette colour elsewhere in this class, so -1 is passed to
	 * ChartColors.getColor in that case.
	 */
	public int getOrder(){
		int result = -1;
		String orderVal = getAttribute("order");
		if(orderVal!=null){
			try{
				result = Integer.parseInt(orderVal);
			}catch(Exception ex){

			}
		}
		return result;
	}

	/**
	 * Same parsing as getOrder: smooth="1" gives 1, while an absent value or "abc" gives -1.
	 */
	public int getSmooth(){
		int result = -1;
		String smoothVal = getAttribute("smooth");
		if(smoothVal!=null){
			try{
				result = Integer.parseInt(smoothVal);
			}catch(Exception ex){

			}
		}
		return result;
	}

	/**
	 * Resolves the series-level spPr fill; when there is no spPr or it resolves to null, this
	 * falls back to the palette colour at getOrder().
	 */
	private Fill getSeriesFill(ChartStyleContext csc){
		Fill fill = null;

		ParsedNode spPr = getChild("spPr");
		if (spPr != null) {
			fill = csc.resolveFill(((ShapeProperties) spPr).getFill(), csc.getStyleRoot(), null, csc.getThemeData());

		}

		if (fill==null) {
			// The order goes to ChartColors.getColor unchanged; wrapping to the palette size
			// happens only in createDefaultFill.
			fill = new SolidFill(ChartColors.getColor(getOrder()));
		}
		return fill;
	}

	// Picks a palette colour, wrapping around when the index is past the palette size.
	Fill createDefaultFill(int idx){
		// With a palette of 10 colours, index 23 becomes 3 after one pass, because the remainder
		// is always below the count. A negative index skips the loop and reaches getColor
		// unchanged.
		while (idx >= ChartColors.getColorCount()) {
			idx = idx % ChartColors.getColorCount();
		}
		return new SolidFill(ChartColors.getColor(idx));
	}


	/**
	 * Same resolution as getSeriesFill, but for any spPr node passed in; it is used for
	 * trendlines, their labels and markers. A null node gives the order-based palette colour.
	 */
	Fill createFill(ChartStyleContext chartStyleContext, ParsedNode node) {

		Fill fill = null;
		if (node != null) {
			fill = chartStyleContext.resolveFill(((ShapeProperties) node).getFill(), chartStyleContext.getStyleRoot(), null, chartStyleContext.getThemeData());
		}
		if (fill==null) {
			fill = new SolidFill(ChartColors.getColor(getOrder()));
		}

		return fill;
	}

	/**
	 * Builds one DataPoint per value, each starting with the series fill and line, then overridden
	 * by a child named after the point's position ("0", "1", ...). When no such child exists and
	 * plotVaryColor is 1, the point gets a palette colour by position instead of the series fill.
	 */
	private DataPoint[]
	createDataPoints(SeriesModel chartSeries, ChartStyleContext chartStyleContext, int size, Fill seriesFill, LineStyle seriesLine, int plotVaryColor)
	{

		DataPoint[] datapoints = new DataPoint[size];
		for (int i = 0; i < datapoints.length; i++) {
			DataPoint dp = new DataPoint(chartSeries);
			datapoints[i] = dp;

			// Every point without an override is assigned the same Fill and LineStyle objects as
			// the series.
			dp.fill = seriesFill;
			dp.line = seriesLine;

			ParsedNode dPt = getChild(String.valueOf(i));
			if (dPt != null) {
				// idx may be null here; points without a child keep whatever index the DataPoint
				// constructor sets.
				dp.index = dPt.getAttribute("idx");

				ParsedNode spPr = dPt.getChild("spPr");

				if (spPr != null) {
					Fill fill = chartStyleContext.resolveFill(((ShapeProperties) spPr).getFill(), chartStyleContext.getStyleRoot(), null, chartStyleContext.getThemeData());
					if (fill!=null) {
						// Picture options are looked up on the point first, then on the series.
						applyPictureOptions(dPt, fill);
						dp.fill = fill;
					}
					LineStyle line = chartStyleContext.resolveLine(((ShapeProperties) spPr).getLine(), chartStyleContext.getStyleRoot(), null, chartStyleContext.getThemeData());
					if (line!=null) {
						dp.line = line;
					}
				}


				ParsedNode explosionNode = dPt.getChild("explosion");
				if(explosionNode!=null){
					String valAttr = explosionNode.getAttribute("val");
					if(valAttr!=null) {
						try {
							// Explosion is a whole-number percentage scaled to a fraction:
							// val="25" gives 0.25. A non-integer value prints a stack trace and
							// leaves the field unchanged.
							dp.explosion = ((float)Integer.parseInt(valAttr))/ 100;
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}

			} else if (plotVaryColor == 1) {
				dp.fill = createDefaultFill(i);
			}
		}


		return datapoints;
	}


	/**
	 * Resolves the series spPr line. When the resolved style has no line fill and its width is not
	 * exactly 1.0, a solid line fill in the order's palette colour is attached, while a width of
	 * 1.0 keeps a null lineFill. Returns null when there is no spPr or nothing resolves.
	 */
	private LineStyle getLine(ChartStyleContext chartStyleContext) {

		LineStyle line = null;

		ParsedNode spPr = getChild("spPr");
		if(spPr!=null){
			line = chartStyleContext.resolveLine(((ShapeProperties)spPr).getLine(), chartStyleContext.getStyleRoot(), null, chartStyleContext.getThemeData());
		}
		if (line != null) {
			if (line.lineFill == null && line.width != 1.0f) {
				LineFill lineFill = new LineFill();
				line.lineFill = lineFill;
				lineFill.noFill = false;
				lineFill.color = ChartColors.getColor(getOrder());
			}
		}

		return line;
	}

	/**
	 * Like getLine, but any resolved line lacking a fill gets the palette colour regardless of
	 * width.
	 */
	LineStyle
	createLine(ChartStyleContext chartStyleContext, ParsedNode node)
	{
		LineStyle line = null;

		if (node != null) {
			line = chartStyleContext.resolveLine(((ShapeProperties)node).getLine(), chartStyleContext.getStyleRoot(), null, chartStyleContext.getThemeData());
		}
		if (line != null) {
			if (line.lineFill == null) {
				LineFill lineFill = new LineFill();
				line.lineFill = lineFill;
				lineFill.noFill = false;
				lineFill.color = ChartColors.getColor(getOrder());
			}
		}

		return line;
	}

	/**
	 * True only when dLbls reports showVal as exactly "1"; "true", "0" or an absent dLbls child
	 * all give false. The dLbls child must be a DataLabelsNode or the cast throws.
	 */
	public boolean isShowVal(){
		boolean result = false;
		DataLabelsNode dLbls = (DataLabelsNode) getChild("dLbls");
		if(dLbls!=null) {
			String showVal = dLbls.getShowVal();
			if (showVal != null && showVal.equals("1")) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * This flag and the ones below use the same exact "1" test, each on its own DataLabelsNode
	 * getter.
	 */
	public boolean isShowCatName(){
		boolean result = false;
		DataLabelsNode dLbls = (DataLabelsNode) getChild("dLbls");
		if(dLbls!=null) {
			String showVal = dLbls.getShowCatName();
			if (showVal != null && showVal.equals("1")) {
				result = true;
			}
		}
		return result;
	}
	public boolean isShowSerName(){
		boolean result = false;
		DataLabelsNode dLbls = (DataLabelsNode) getChild("dLbls");
		if(dLbls!=null) {
			String showVal = dLbls.getShowSerName();
			if (showVal != null && showVal.equals("1")) {
				result = true;
			}
		}
		return result;
	}
	public boolean isShowLegendKey(){
		boolean result = false;
		DataLabelsNode dLbls = (DataLabelsNode) getChild("dLbls");
		if(dLbls!=null) {
			String showVal = dLbls.getShowLegendKey();
			if (showVal != null && showVal.equals("1")) {
				result = true;
			}
		}
		return result;
	}
	public boolean isShowPercent(){
		boolean result = false;
		DataLabelsNode dLbls = (DataLabelsNode) getChild("dLbls");
		if(dLbls!=null) {
			String showVal = dLbls.getShowPercent();
			if (showVal != null && showVal.equals("1")) {
				result = true;
			}
		}
		return result;
	}
	public boolean isShowBubbleSize(){
		boolean result = false;
		DataLabelsNode dLbls = (DataLabelsNode) getChild("dLbls");
		if(dLbls!=null) {
			String showVal = dLbls.getShowBubbleSize();
			if (showVal != null && showVal.equals("1")) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Casts the tx child to ChartText and uses the first non-null of its literal text, reference
	 * text and value text. Returns null if tx is absent or all three are null.
	 */
	public String getSeriesName(){
		String result = null;

		ParsedNode tx = getChild("tx");

		if(tx != null){
			ChartText chartText = (ChartText) tx;
			result = chartText.getText();
			if(result == null){
				result = chartText.getReferenceText();
			}
			if(result == null){
				result = chartText.getValueText();
			}
		}

		return result;
	}

	/**
	 * Same fallback order as getSeriesName. The node must be a ChartText or null.
	 */
	public String getTextOf(ParsedNode node){
		String result = null;

		if(node != null){
			ChartText chartText = (ChartText) node;
			result = chartText.getText();
			if(result == null){
				result = chartText.getReferenceText();
			}
			if(result == null){
				result = chartText.getValueText();
			}
		}

		return result;
	}


	public SeriesModel
	toChartSeries(ChartStyleContext chartStyleContext, int plotVaryColor){
		SeriesModel series = new SeriesModel();
		// Data labels read only the dLbls child, so they do not depend on the value maps set
		// below.
		series.setDataLabels(createDataLabels(chartStyleContext));
		String name = getSeriesName();
		series.setName(name);
		// getCategories and getYValues write format codes into this series, which is why they take
		// it as an argument.
		series.setCategories(getCategories(series));
		series.setXValues(getXValues());
		series.setYValues(getYValues(series));
		series.setBubbleSizes(getBubbleSizes());
		series.setOrder(getOrder());
		series.setSmooth(getSmooth());
		series.setTrendlines(createTrendlines(chartStyleContext));
		series.setMarker(createMarker(chartStyleContext));

		Fill seriesFill = getSeriesFill(chartStyleContext);

		// Series-level picture options are applied to the series fill before that same object is
		// handed to the data points.
		applyPictureOptions(null, seriesFill);
		LineStyle seriesLine = getLine(chartStyleContext);
		// The point count is series.getValues().size(), read after the value maps are set.
		series.setDataPoints(createDataPoints(series, chartStyleContext, series.getValues().size(), seriesFill, seriesLine, plotVaryColor));

		String symbolName = getSymbol();
		// The marker symbol is also stored in parsed form here, separately from the raw symbol
		// attribute kept by createMarker.
		series.setMarkerSymbol(ChartValues.parseSymbol(symbolName));
		return series;

	}

	// Applies the picture stacking options of the data point, or else of the series, to a picture fill.
	void applyPictureOptions(ParsedNode dPt, Fill fill) {
		ParsedNode pictureOptionsNode = null;
		if(fill instanceof PictureFill) {
			if(dPt!=null) {
				pictureOptionsNode = dPt.getChild("pictureOptions");
			}
			if (pictureOptionsNode == null) {
				pictureOptionsNode = getChild("pictureOptions");
			}

			if (pictureOptionsNode != null) {
				// An empty format matches neither branch below, so pictureOptions without
				// pictureFormat changes nothing. A pictureFormat without val makes format null,
				// which the check below also skips.
				String format = "";
				{
					ParsedNode pictureFormatNode = pictureOptionsNode.getChild("pictureFormat");
					if (pictureFormatNode != null)
						format = pictureFormatNode.getAttribute("val");
				}
				// A missing, unparsable or non-positive stack unit keeps this at 0, which disables
				// the stackScale branch.
				float stackValue = 0;
				{
					ParsedNode stackValueNode = pictureOptionsNode.getChild("pictureStackUnit");
					if (stackValueNode != null) {
						String pictureStackUnit = stackValueNode.getAttribute("val");
						if (pictureStackUnit != null) {
							try {
								stackValue = Float.parseFloat(pictureStackUnit);
							}catch(Exception ex){}
						}
					}
				}

				if (format != null) {
					// With stackScale and a unit of 2.5, the fill gets a CLAMP tile scaled 2.5 on
					// both axes; plain stack instead gives an empty RectF stack rectangle.
					if (format.equalsIgnoreCase("stackScale") && stackValue > 0) {
						TileInfo scale = new TileInfo();
						scale.tileMode = Shader.TileMode.CLAMP;
						scale.scaleX = stackValue;
						scale.scaleY = stackValue;
						((PictureFill) fill).tileInfo = scale;
					} else if (format.equalsIgnoreCase("stack")) {
						((PictureFill) fill).stackRect = new RectF();
					}
				}
			}
		}

	}

	/**
	 * Fills the show flags and position from dLbls and builds the default text props.
	 * applyDataLabels then adds per-label overrides that copy from those defaults, so textProps
	 * must be set before it runs.
	 */
	public DataLabels createDataLabels(ChartStyleContext cs){
		DataLabels dataLabels = new DataLabels();
		dataLabels.showVal = isShowVal();
		dataLabels.showCatName = isShowCatName();
		dataLabels.showSerName = isShowSerName();
		dataLabels.showLegendKey = isShowLegendKey();
		dataLabels.showPercent = isShowPercent();
		dataLabels.showBubbleSize = isShowBubbleSize();


		dataLabels.position = ChartValues.parseLabelPosition(getDataLabelPosition());
		dataLabels.textProps = createLabelTextProps(cs, getChild("dLbls"));

		applyDataLabels(dataLabels, cs);
		return dataLabels;
	}

	/**
	 * Uses the first TextBody child of txPr and that body's default paragraph properties. Returns
	 * null when dLbls, txPr, a TextBody or the default paragraph properties are missing.
	 */
	TextProps createLabelTextProps(ChartStyleContext chartStyleContext, ParsedNode dLbls)
	{
		TextProps props = null;
		if (dLbls != null) {


			ParsedNode txPr = dLbls.getChild("txPr");
			TextBody body = null;
			if (txPr != null) {
				if(txPr!=null && txPr.children!=null){
					for (int i = 0; i < txPr.children.size(); i++) {
						ParsedNode n = txPr.children.get(i);
						if (n instanceof TextBody) {
							body = (TextBody) n;
							break;
						}
					}
				}
			}
			if (body != null) {
				ParagraphProperties defPr = body.getDefaultParagraphProperties();
				props = new TextProps();
				if (defPr != null) {
					String ea = defPr.getFontValue();
					// Font and colour are each set only when present, leaving the TextProps
					// defaults otherwise. Color.parseColor throws IllegalArgumentException for
					// strings it cannot read.
					String color = chartStyleContext.resolveColor(body.getDefaultParagraphProperties().getColorNode(), chartStyleContext.getStyleRoot(), null, chartStyleContext.getThemeData());
					if (color != null) {
						props.color = Color.parseColor(color);
					}
					if (ea != null) {
						props.fontValue = FontValues.parse(ea);
					}
				} else {
					props = null;
				}
			}

		}

		return props;
	}

	/**
	 * Reserves one label slot per child of dLbls and passes each child, with its position as the
	 * slot, to applyDataLabel. Children later skipped for lacking idx still count toward the slot
	 * total.
	 */
	void applyDataLabels(DataLabels dataLabels, ChartStyleContext chartStyleContext){
		ParsedNode node = getChild("dLbls");


		if(node!=null && node.children!=null && node.children.size()>0){
			dataLabels.setLabelCount(node.children.size());

			for(int j=0; j< node.children.size(); j++){
				ParsedNode dLbl = node.getChildAt(j);
				applyDataLabel(dLbl, dataLabels, j, chartStyleContext);
			}
		}
	}

	// Only labels carrying an "idx" attribute are applied.
	public void applyDataLabel(ParsedNode dLbl, DataLabels dataLabels, int slot, ChartStyleContext chartStyleContext){
		if(dLbl!=null){
			// An unparsable idx prints a stack trace and leaves idx at -1, but the label is still
			// stored.
			int idx = -1;
			String idxVal = dLbl.getAttribute("idx");
			if(idxVal!=null){
				try{
					idx = Integer.parseInt(idxVal);
				}catch(Exception ex){
					ex.printStackTrace();
				}

				// Text follows the same fallback as getSeriesName; with no tx it stays the empty
				// string.
				String text = "";
				TextProps props = null;
				ParsedNode tx = dLbl.getChild("tx");
				if (tx != null) {
					ChartText chartText = (ChartText) tx;
					text = chartText.getText();
					if (text == null) {
						text = chartText.getReferenceText();
					}
					if (text == null) {
						text = chartText.getValueText();
					}

					RunProperties rPrNode = null;
					// Run properties come from the first run's rPr, or else from the text's
					// default run properties.
					ParsedNode tmp = chartText.getFirstRun();
					if (tmp != null && tmp.getChild("rPr") != null) {
						rPrNode = (RunProperties) tmp.getChild("rPr");
					}
					if (rPrNode == null) {
						rPrNode = (RunProperties) chartText.getDefaultRunProperties();
					}
					if (rPrNode != null) {
						props = new TextProps();
						// Overrides start from a copy of the dLbls-level text props.
						props.copyFrom(dataLabels.textProps);


						if (rPrNode.getFontValue() != null) {
							props.fontValue = FontValues.parse(rPrNode.getFontValue());
						} else if (dataLabels.textProps != null) {
							props.fontValue = dataLabels.textProps.fontValue;
						}

						// Colour comes from the run's solid fill, or else from the default run
						// properties' solid fill; if neither resolves, the copied colour is kept.
						tmp = rPrNode.getSolidFill();
						if (tmp == null) {
							RunProperties defaultRunProps = (RunProperties) chartText.getDefaultRunProperties();
							if (defaultRunProps != null) {
								tmp = defaultRunProps.getSolidFill();
							}
						}
						String color = chartStyleContext.resolveColor(tmp, chartStyleContext.getStyleRoot(), null, chartStyleContext.getThemeData());
						if (color != null) {
							props.color = Color.parseColor(color);
						}

					}
				}else {
					// Without tx, text props come from the label's own txPr, built the same way as
					// the dLbls-level props.
					props = createLabelTextProps(chartStyleContext, dLbl);
				}


				LayoutModel labelLayout = null;
				ParsedNode layout = dLbl.getChild("layout");
				if(layout!=null){
					labelLayout = ChartValues.toLayout((ManualLayoutNode)layout.getChild("manualLayout"));
				}

				// delete="1" (any case) marks the label for removal; any other value keeps it.
				String delete = dLbl.getAttribute("delete");
				boolean remove = false;
				if(delete!=null && delete.equalsIgnoreCase("1")){
					remove = true;
				}

				String showVal  = dLbl.getAttribute("showVal");
				boolean show = false;
				// Any showVal other than "0" turns the label on, so "1" and "true" both show it,
				// while an absent attribute leaves it off.
				if(showVal!=null && !"0".equals(showVal)){
					show = true;
				}

				dataLabels.setLabel(slot, idx, text, show, labelLayout, remove, props);
			}
		}
	}

	ArrayList
	createTrendlines(ChartStyleContext chartStyleContext)
	{

		// Stays null only when this node has no children list; it becomes an empty list when no
		// child is a trendline.
		ArrayList result = null;

		if (children != null) {
			result = new ArrayList();
			for (int j = 0; j < children.size(); j++) {
				ParsedNode node = getChildAt(j);
				// Trendlines are gathered in child order, matched by node name.
				if (node.name != null && node.name.equals("trendline")) {
					ParsedNode trendline = node;
					if (trendline != null) {
						Trendline l = new Trendline();

						l.type = Trendline.parseType(trendline.getAttribute("trendlineType"));
						ParsedNode spPr = trendline.getChild("spPr");
						l.fill = createFill(chartStyleContext, spPr);
						l.line = createLine(chartStyleContext, spPr);

						try {
							String order = trendline.getAttribute("order");
							if(order == null) {
								// A missing order means 0; a non-integer order prints a stack
								// trace and keeps the Trendline default.
								l.order = 0;
							}else{
								l.order = Integer.parseInt(order);
							}
						} catch (NumberFormatException ex) {
							ex.printStackTrace();
						}

						try {
							// Integer.parseInt(null) throws NumberFormatException, so an absent
							// dispRSqr or dispEq is caught here and the field keeps its default.
							l.displayRSquared = Integer.parseInt(trendline.getAttribute("dispRSqr"));
						} catch (NumberFormatException ex) {
							ex.printStackTrace();
						}

						try {
							l.displayEquation = Integer.parseInt(trendline.getAttribute("dispEq"));
						} catch (NumberFormatException ex) {
							ex.printStackTrace();
						}

						// The label gets its own fill, line, manual layout and text, with the text
						// resolved by getTextOf.
						ParsedNode trendlineLbl = trendline.getChild("trendlineLbl");
						if (trendlineLbl != null) {
							ParsedNode spPrLbl = trendlineLbl.getChild("spPr");
							Fill trendlineLblFill = createFill(chartStyleContext, spPrLbl);
							LineStyle trendlineLblLine = createLine(chartStyleContext, spPrLbl);
							LayoutModel trendlineLblLayout = null;
							ParsedNode tlayout = trendlineLbl.getChild("layout");
							if(tlayout!=null){
								trendlineLblLayout = ChartValues.toLayout((ManualLayoutNode)tlayout.getChild("manualLayout"));
							}

							l.setLabel(getTextOf(trendlineLbl.getChild("tx")), trendlineLblFill, trendlineLblLine, trendlineLblLayout);

						}

						result.add(l);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns null without a marker child. Otherwise fill and line come from the marker's spPr
	 * with palette fallbacks, the symbol is the raw attribute, and the size is set only when it
	 * parses as an integer.
	 */
	private Marker createMarker(ChartStyleContext cs)
	{
		Marker result = null;
		ParsedNode marker = getChild("marker");
		if (marker != null) {
			result = new Marker();

			ParsedNode spPr = marker.getChild("spPr");
			result.fill = createFill(cs, spPr);
			result.line = createLine(cs, spPr);
			result.symbol = (marker.getAttribute("symbol"));
			try {
				String size = marker.getAttribute("size");
				if(size!=null) {
					result.size = (Integer.parseInt(size));
				}
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
}
