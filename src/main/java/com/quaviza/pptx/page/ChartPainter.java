/*
 * Renders a parsed chart with Android canvas calls, one painter per draw call. The static entry
 * sizes a font from the frame; draw then paints the background and title, builds the legend
 * entries, shrinks the plot area for title and legend, and hands each plot to pie, scatter or
 * categories. Those methods share the plot rectangle, which the axis code narrows as it places
 * labels, and the min/max (and xMin/xMax) fields that pos and the scatter x mapping read, so a
 * range must be set before any point is placed. The one Paint is reset before each use.
 */
package com.quaviza.pptx.page;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaviza.graphics.Fill;
import com.quaviza.graphics.LineStyle;
import com.quaviza.graphics.SolidFill;
import com.quaviza.model.chart.ChartModel;
import com.quaviza.model.chart.DataPoint;
import com.quaviza.model.chart.SeriesModel;
import com.quaviza.model.chart.Trendline;
import com.quaviza.util.ChartValues;

import java.util.ArrayList;

/**
 * Draws a chart model into its frame (page units): title, legend, then each plot of the plot
 * area. Bars, lines and areas share a category axis and a value axis; pies and doughnuts fill the
 * plot area; scatter and bubble plots use two value axes. Series without a colour of their own
 * take the palette colour of their order.
 */
class ChartPainter {
	private final Canvas canvas;
	private final ChartModel chart;
	private final Paint paint;
	private final float font;
	/**
	 * Starts as the area left after title and legend; valueAxis and categories shrink it further.
	 */
	private RectF plot;
	/**
	 * Value range of the plot being drawn, set by categories or scatter before pos is used; xMin
	 * and xMax serve scatter x positions only.
	 */
	private double min, max, xMin, xMax;

	private ChartPainter(Canvas canvas, ChartModel chart, Paint paint, RectF box) {
		this.canvas = canvas;
		this.chart = chart;
		this.paint = paint;
		// Base text size is one twenty-eighth of the frame's shorter side, never below 6: a 560 x
		// 420 frame gives 15. Margins, gaps and stroke widths all scale from it.
		font = Math.max(6, Math.min(box.width(), box.height()) / 28);
	}

	static void draw(Canvas canvas, ChartModel chart, RectF box, Paint paint) {
		new ChartPainter(canvas, chart, paint, box).draw(box);
	}

	private void draw(RectF box) {
		fillRect(box, chart.background);
		RectF area = new RectF(box.left + font, box.top + font, box.right - font, box.bottom - font);
		// A title takes 2.2 font heights off the top of the area; its baseline sits 1.4 font below
		// the area's top.
		if (chart.title != null && chart.title.length() > 0) {
			text(chart.title, box.centerX(), area.top + font * 1.4f, font * 1.4f, 0xFF404040, Paint.Align.CENTER);
			area.top += font * 2.2f;
		}
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Integer> colors = new ArrayList<Integer>();
		for (ChartModel.Plot p : chart.plots) {
			// Pies, doughnuts and vary-colors plots get one legend entry per category of their
			// first series, coloured by point; other plots get one entry per series.
			boolean byPoint = p.varyColors == 1 || p.kind.equals("pie") || p.kind.equals("doughnut");
			for (SeriesModel s : p.series) {
				int n = byPoint ? s.getPointCount() : 1;
				for (int i = 0; i < n; i++) {
					names.add(byPoint ? String.valueOf(s.getCategory(i)) : String.valueOf(s.name));
					// Line and scatter series are shown by their line colour, the rest by fill
					// colour.
					colors.add(byPoint ? color(s, i, true) : color(s, -1, !p.kind.equals("line") && !p.kind.equals("scatter")));
				}
				// Only the first series supplies per-point entries, so later series would only
				// repeat the same categories.
				if (byPoint) {
					break;
				}
			}
		}
		// No legend position means no legend; an empty entry list also skips it, leaving the area
		// whole.
		if (chart.legendPosition != null && !names.isEmpty()) {
			legend(area, names, colors);
		}
		plot = area;
		fillRect(plot, chart.plotAreaFill);
		for (ChartModel.Plot p : chart.plots) {
			// ofPie plots are drawn as plain pies; every kind not matched here, such as bar, line
			// or area, goes through the category axis code.
			if (p.kind.equals("pie") || p.kind.equals("doughnut") || p.kind.equals("ofPie")) {
				pie(p);
			} else if (p.kind.equals("scatter") || p.kind.equals("bubble")) {
				scatter(p);
			} else {
				categories(p);
			}
		}
	}

	private void legend(RectF area, ArrayList<String> names, ArrayList<Integer> colors) {
		// Any position other than top or bottom stacks entries in a column, on the left only for l
		// and otherwise on the right.
		boolean side = !chart.legendPosition.equals("t") && !chart.legendPosition.equals("b");
		paint.reset();
		paint.setTextSize(font);
		float width = 0;
		for (String name : names) {
			// Every entry gets the width of the widest name plus two font heights for the swatch
			// and gap.
			width = Math.max(width, paint.measureText(name) + font * 2);
		}
		float x, y, step = font * 1.5f;
		if (side) {
			x = chart.legendPosition.equals("l") ? area.left : area.right - width;
			y = area.centerY() - names.size() * step / 2;
			if (chart.legendPosition.equals("l")) {
				// The area loses the legend's width plus a font-height gap on the side the legend
				// occupies.
				area.left += width + font;
			} else {
				area.right -= width + font;
			}
		} else {
			// Top and bottom legends lay entries in one row of equal-width cells centred on the
			// area: five entries of width 60 start 150 left of centre.
			x = area.centerX() - names.size() * width / 2;
			y = chart.legendPosition.equals("t") ? area.top : area.bottom - step;
			if (chart.legendPosition.equals("t")) {
				area.top += step + font;
			} else {
				area.bottom -= step + font;
			}
		}
		for (int i = 0; i < names.size(); i++) {
			float lx = side ? x : x + i * width, ly = side ? y + i * step : y;
			// The swatch is a square 0.8 font wide, placed on the entry's text row.
			fillRect(new RectF(lx, ly + font * 0.2f, lx + font * 0.8f, ly + font), new SolidFill(colors.get(i)));
			text(names.get(i), lx + font * 1.2f, ly + font, font, 0xFF404040, Paint.Align.LEFT);
		}
	}

	/** The colour of a series (point -1) or of one of its points: its own fill or line, else the palette's. */
	private int color(SeriesModel s, int point, boolean fill) {
		DataPoint dp = s.getDataPoint(Math.max(point, 0));
		Fill f = dp == null ? null : dp.fill;
		LineStyle line = dp == null ? null : dp.line;
		// When a fill is wanted a solid point fill wins, when a line is wanted a visible line
		// colour wins; either falls back to a solid fill, and last to the palette colour of the
		// point index or, for a series, of its order.
		if (fill && f instanceof SolidFill) {
			return ((SolidFill) f).color;
		}
		if (!fill && line != null && line.lineFill != null && !line.lineFill.noFill) {
			return line.lineFill.color;
		}
		if (f instanceof SolidFill) {
			return ((SolidFill) f).color;
		}
		return chart.getPaletteColor(point >= 0 ? point : s.order);
	}

	private void fillRect(RectF r, Fill fill) {
		// Only solid fills are painted; other fills and null leave the rectangle untouched.
		if (fill instanceof SolidFill) {
			paint.reset();
			paint.setColor(((SolidFill) fill).color);
			canvas.drawRect(r, paint);
		}
	}

	private void text(String s, float x, float y, float size, int color, Paint.Align align) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		paint.setColor(color);
		paint.setTextAlign(align);
		canvas.drawText(s, x, y, paint);
	}

	private static String format(double v, String code) {
		// A format code with a percent sign shows the value times 100, rounded: 0.256 gives 26%.
		if (code != null && code.contains("%")) {
			return Math.round(v * 100) + "%";
		}
		// Whole numbers print without a decimal point (3.0 gives 3), the 1e15 limit keeping the
		// long cast in range; others round to two decimals, so 1.234 gives 1.23.
		if (v == Math.rint(v) && Math.abs(v) < 1e15) {
			return String.valueOf((long) v);
		}
		return String.valueOf(Math.round(v * 100) / 100.0);
	}

	private ChartModel.Axis axis(String kind, int nth) {
		for (ChartModel.Axis a : chart.axes) {
			// Returns the nth axis of that kind in document order, counting from 0, or null if
			// there are fewer.
			if (a.kind.equals(kind) && nth-- == 0) {
				return a;
			}
		}
		return null;
	}

	/** A rounded range holding lo..hi, with the axis' own bounds where it gives them: {min, max, step}. */
	private static double[] range(double lo, double hi, ChartModel.Axis axis) {
		// The range always includes zero, and an empty or inverted span widens to one unit above
		// lo.
		lo = Math.min(lo, 0);
		if (hi <= lo) {
			hi = lo + 1;
		}
		// Aims for about five steps: the raw step is rounded up to 1, 2, 5 or 10 times its power
		// of ten, and the ends snap outward to whole steps. For 0..37 the raw step is 7.4, so the
		// step is 10 and the range 0..40; for -3..12 it is 3, giving step 5 and -5..15.
		double raw = (hi - lo) / 5, mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double step = raw / mag > 5 ? 10 * mag : raw / mag > 2 ? 5 * mag : raw / mag > 1 ? 2 * mag : mag;
		double a = Math.floor(lo / step) * step, b = Math.ceil(hi / step) * step;
		// Fixed axis bounds override the snapped ends but not the step.
		if (axis != null && !Double.isNaN(axis.min)) {
			a = axis.min;
		}
		if (axis != null && !Double.isNaN(axis.max)) {
			b = axis.max;
		}
		return new double[]{a, b, step};
	}

	/** Draws the value labels (and gridlines, when the axis asks) along one side, moving the plot inward. */
	private void valueAxis(double[] r, boolean vertical, ChartModel.Axis axis) {
		String code = axis == null ? null : axis.formatCode;
		paint.setTextSize(font);
		// Label room is sized from the formatted maximum only; a vertical axis moves the plot's
		// left edge right by it, and every call takes 1.6 font heights off the bottom for category
		// or x labels.
		float labelWidth = paint.measureText(format(r[1], code)) + font / 2;
		if (vertical) {
			plot.left += labelWidth;
		}
		plot.bottom -= font * 1.6f;
		// The small tolerance keeps the top tick despite rounding in the repeated additions: 0..40
		// with step 10 gives ticks at 0, 10, 20, 30 and 40.
		for (double v = r[0]; v <= r[1] + r[2] / 1000; v += r[2]) {
			// Fraction of the range, 0 at the plot's bottom or left edge.
			float at = (float) ((v - r[0]) / (r[1] - r[0]));
			paint.reset();
			paint.setColor(0xFFD9D9D9);
			paint.setStrokeWidth(Math.max(0.5f, font / 14));
			// Gridlines are drawn when there is no axis or the axis asks for major gridlines.
			boolean grid = axis == null || axis.majorGridlines;
			if (vertical) {
				float y = plot.bottom - at * plot.height();
				if (grid) {
					canvas.drawLine(plot.left, y, plot.right, y, paint);
				}
				text(format(v, code), plot.left - font / 3, y + font / 3, font, 0xFF595959, Paint.Align.RIGHT);
			} else {
				float x = plot.left + at * plot.width();
				if (grid) {
					canvas.drawLine(x, plot.top, x, plot.bottom, paint);
				}
				text(format(v, code), x, plot.bottom + font * 1.2f, font, 0xFF595959, Paint.Align.CENTER);
			}
		}
	}

	private void categories(ChartModel.Plot p) {
		// Both stacked and percentStacked count as stacked; percent further scales each category's
		// values to its totals.
		boolean stacked = p.grouping != null && p.grouping.contains("tacked"), percent = "percentStacked".equals(p.grouping);
		boolean bars = p.kind.equals("bar"), horizontal = bars && "bar".equals(p.barDirection);
		// n is the point count of the longest series and sets the number of category slots.
		int n = 0;
		for (SeriesModel s : p.series) {
			n = Math.max(n, s.getPointCount());
		}
		double lo = 0, hi = 0;
		// Stacked positives and negatives are summed apart per category, so the range covers the
		// tallest stack up and the deepest down: values 3, 4 and -2 give a sum of 7 and a negative
		// sum of -2. Missing values count as 0.
		double[] sums = new double[n], negs = new double[n];
		for (SeriesModel s : p.series) {
			for (int i = 0; i < n; i++) {
				double v = value(s, i);
				if (stacked) {
					sums[i] += Math.max(v, 0);
					negs[i] += Math.min(v, 0);
					hi = Math.max(hi, sums[i]);
					lo = Math.min(lo, negs[i]);
				} else {
					hi = Math.max(hi, v);
					lo = Math.min(lo, v);
				}
			}
		}
		// Percent charts span 0..1, or -1..1 when any value is negative, with ticks every 0.2.
		if (percent) {
			lo = lo < 0 ? -1 : 0;
			hi = 1;
		}
		double[] r = range(lo, hi, axis("valAx", 0));
		if (percent) {
			r[2] = 0.2;
		}
		min = r[0];
		max = r[1];
		// Horizontal bars put category names on the left, so the plot gives up the width of the
		// widest first-series category name plus half a font.
		if (horizontal) {
			paint.setTextSize(font);
			float width = 0;
			for (int i = 0; i < n && !p.series.isEmpty(); i++) {
				width = Math.max(width, paint.measureText(String.valueOf(p.series.get(0).getCategory(i))));
			}
			plot.left += width + font / 2;
		}
		// The value axis runs up the left side for columns, lines and areas, and along the bottom
		// for horizontal bars.
		valueAxis(r, !horizontal, axis("valAx", 0));
		// Each category gets an equal slot along the category direction; with zero categories the
		// length is divided by 1.
		float slot = (horizontal ? plot.height() : plot.width()) / Math.max(n, 1);
		for (int i = 0; i < n; i++) {
			String label = p.series.isEmpty() ? null : p.series.get(0).getCategory(i);
			// Categories without a name are labelled by their 1-based number.
			label = label == null ? String.valueOf(i + 1) : label;
			if (horizontal) {
				// Horizontal categories count up from the bottom, matching the bar placement
				// below.
				text(label, plot.left - font / 3, plot.bottom - (i + 0.5f) * slot + font / 3, font, 0xFF595959, Paint.Align.RIGHT);
			} else {
				text(label, plot.left + (i + 0.5f) * slot, plot.bottom + font * 1.2f, font, 0xFF595959, Paint.Align.CENTER);
			}
		}
		// Running stack tops above and below zero per category, advanced as each series is drawn
		// so the next series starts where the last one ended.
		double[] up = new double[n], down = new double[n];
		// The gap width is a percentage of the bar group's width: a 100-pixel slot with gap 150
		// gives a 40-pixel group.
		float group = slot / (1 + p.gapWidth / 100f);
		int count = p.series.size();
		for (int k = 0; k < count; k++) {
			SeriesModel s = p.series.get(k);
			Path line = new Path();
			Path area = new Path();
			float[][] pts = new float[n][];
			for (int i = 0; i < n; i++) {
				double v = s.getValue(i);
				// A missing value draws nothing and leaves a null point, which can break the line
				// there.
				if (Double.isNaN(v)) {
					continue;
				}
				// A value becomes its share of its category's positive or negative total: 3 out of
				// a positive total of 7 becomes about 0.43, and negatives stay negative.
				if (percent && sums[i] - negs[i] != 0) {
					v /= v >= 0 ? sums[i] : -negs[i];
				}
				// Stacked values start from the current stack top on their side of zero; unstacked
				// values start at 0.
				double base = stacked ? (v >= 0 ? up[i] : down[i]) : 0;
				if (stacked) {
					if (v >= 0) {
						up[i] += v;
					} else {
						down[i] += v;
					}
				}
				// a and b are the base and the value end as fractions of the value range.
				float a = pos(base), b = pos(base + v);
				if (bars) {
					// Stacked bars take the full group width; clustered bars split it, series k
					// sitting k bar-widths into the centred group.
					float w = stacked ? group : group / count;
					float c0 = i * slot + (slot - group) / 2 + (stacked ? 0 : k * w);
					RectF bar = horizontal ? new RectF(plot.left + Math.min(a, b) * plot.width(), plot.bottom - c0 - w,
							plot.left + Math.max(a, b) * plot.width(), plot.bottom - c0)
							: new RectF(plot.left + c0, plot.bottom - Math.max(a, b) * plot.height(), plot.left + c0 + w, plot.bottom - Math.min(a, b) * plot.height());
					// Vary-colors plots colour each bar by its category index.
					fillRect(bar, new SolidFill(color(s, p.varyColors == 1 ? i : -1, true)));
					// Horizontal bars are labelled just past their right end, left-aligned;
					// columns just above their top.
					label(s, i, v, horizontal ? bar.right + font / 4 : bar.centerX(), horizontal ? bar.centerY() + font / 3 : bar.top - font / 4, horizontal);
				} else {
					float x = plot.left + (i + 0.5f) * slot, y = plot.bottom - b * plot.height();
					// Each point keeps its x, top y and base y; the base lets an area close back
					// along the stack below it.
					pts[i] = new float[]{x, y, plot.bottom - a * plot.height()};
					// A new subpath starts at the first point and, for lines only, after a missing
					// point; areas join straight across gaps.
					if (line.isEmpty() || pts[i - 1] == null && !p.kind.equals("area")) {
						line.moveTo(x, y);
					} else {
						line.lineTo(x, y);
					}
				}
			}
			if (!bars) {
				series(s, p.kind.equals("area"), line, pts);
			}
		}
	}

	/**
	 * Missing values read as 0 for ranges, stacks, pies and labels.
	 */
	private static double value(SeriesModel s, int i) {
		double v = s.getValue(i);
		return Double.isNaN(v) ? 0 : v;
	}

	/**
	 * Maps a value to its fraction of min..max: with 0..40, 10 gives 0.25.
	 */
	private float pos(double v) {
		return (float) ((v - min) / (max - min));
	}

	/** A line or area series through pts ({x, y, base y}), with markers, labels and trendlines. */
	private void series(SeriesModel s, boolean area, Path line, float[][] pts) {
		int color = color(s, -1, area);
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(color);
		if (area) {
			// The area outline follows the top line, then walks the base points back from last to
			// first and closes, so a stacked area fills only its own band.
			Path fill = new Path(line);
			for (int i = pts.length - 1; i >= 0; i--) {
				if (pts[i] != null) {
					fill.lineTo(pts[i][0], pts[i][2]);
				}
			}
			fill.close();
			canvas.drawPath(fill, paint);
		} else {
			stroke(line, color);
		}
		ArrayList<float[]> xy = new ArrayList<float[]>();
		for (int i = 0; i < pts.length; i++) {
			if (pts[i] != null) {
				// Only line series get markers.
				if (!area) {
					marker(s, pts[i][0], pts[i][1], color);
				}
				// Labels show the stored value, not the percent-scaled one, half a font above the
				// point.
				label(s, i, value(s, i), pts[i][0], pts[i][1] - font / 2, false);
				xy.add(new float[]{pts[i][0], pts[i][1]});
			}
		}
		// Trendlines are fitted to the drawn pixel points, which lie on a linear scale of the
		// values.
		trend(s, xy, color);
	}

	private void stroke(Path path, int color) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(1, font / 6));
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}

	private void marker(SeriesModel s, float x, float y, int color) {
		int symbol = s.markerSymbol;
		// No marker is drawn when the symbol is none, or when it is automatic and the series has
		// no marker settings.
		if (symbol == ChartValues.SYMBOL_NONE || (s.marker == null && symbol == ChartValues.SYMBOL_AUTO)) {
			return;
		}
		// The half-width is two thirds of the marker size, which defaults to 5.
		float r = (s.marker == null ? 5 : s.marker.size) * 2 / 3f;
		Fill fill = s.marker == null ? null : s.marker.fill;
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(fill instanceof SolidFill ? ((SolidFill) fill).color : color);
		if (symbol == ChartValues.SYMBOL_SQUARE) {
			canvas.drawRect(x - r, y - r, x + r, y + r, paint);
		} else if (symbol == ChartValues.SYMBOL_DIAMOND || symbol == ChartValues.SYMBOL_TRIANGLE) {
			Path p = new Path();
			p.moveTo(x, y - r);
			// Triangles point up with their base at y + r; diamonds have their four points at the
			// half-width.
			p.lineTo(x + r, symbol == ChartValues.SYMBOL_TRIANGLE ? y + r : y);
			if (symbol == ChartValues.SYMBOL_DIAMOND) {
				p.lineTo(x, y + r);
			}
			p.lineTo(x - r, symbol == ChartValues.SYMBOL_TRIANGLE ? y + r : y);
			p.close();
			canvas.drawPath(p, paint);
		} else {
			canvas.drawCircle(x, y, r, paint);
		}
	}

	private void label(SeriesModel s, int i, double v, float x, float y, boolean left) {
		com.quaviza.model.chart.DataLabels labels = s.dataLabels;
		com.quaviza.model.chart.DataLabels.Label own = labels == null ? null : labels.getLabel(i);
		// Nothing is drawn without data labels, when this point's label is removed, or when
		// neither values, category names nor the point's own label are shown.
		if (labels == null || (own != null && own.remove) || !(labels.showVal || labels.showCatName || (own != null && own.show))) {
			return;
		}
		// With category names on and a name present the text is the name, followed by ": value"
		// when values are shown too; otherwise it is the formatted value.
		String text = labels.showCatName && s.getCategory(i) != null ? s.getCategory(i) : format(v, s.valueFormatCode);
		if (labels.showCatName && labels.showVal && s.getCategory(i) != null) {
			text += ": " + format(v, s.valueFormatCode);
		}
		Integer color = labels.textProps == null ? null : labels.textProps.color;
		text(text, x, y, font, color == null ? 0xFF404040 : color, left ? Paint.Align.LEFT : Paint.Align.CENTER);
	}

	/** Linear trendlines: the least-squares line through the drawn points, across their x range. */
	private void trend(SeriesModel s, ArrayList<float[]> xy, int color) {
		// A line needs at least two points.
		if (s.trendlines == null || xy.size() < 2) {
			return;
		}
		for (Object o : s.trendlines) {
			Trendline t = (Trendline) o;
			if (t.type != Trendline.LINEAR) {
				continue;
			}
			double sx = 0, sy = 0, sxx = 0, sxy = 0, n = xy.size(), x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE;
			for (float[] p : xy) {
				sx += p[0];
				sy += p[1];
				sxx += p[0] * p[0];
				sxy += p[0] * p[1];
				x0 = Math.min(x0, p[0]);
				x1 = Math.max(x1, p[0]);
			}
			// Least squares: slope k = (n*sxy - sx*sy) / (n*sxx - sx*sx) and intercept c = (sy -
			// k*sx) / n. For points (0,0) and (10,10), d is 100, k is 1 and c is 0; when all x are
			// equal d is 0 and k falls back to 0.
			double d = n * sxx - sx * sx, k = d == 0 ? 0 : (n * sxy - sx * sy) / d, c = (sy - k * sx) / n;
			Path path = new Path();
			path.moveTo((float) x0, (float) (k * x0 + c));
			path.lineTo((float) x1, (float) (k * x1 + c));
			// A trendline's own line fill colour wins over the series colour.
			int lineColor = t.line != null && t.line.lineFill != null ? t.line.lineFill.color : color;
			stroke(path, lineColor);
		}
	}

	private void pie(ChartModel.Plot p) {
		// Only the first series is drawn.
		if (p.series.isEmpty()) {
			return;
		}
		SeriesModel s = p.series.get(0);
		double total = 0;
		for (int i = 0; i < s.getPointCount(); i++) {
			// Slices are sized by absolute values, missing ones as 0; a zero total draws no
			// slices.
			total += Math.abs(value(s, i));
		}
		// The pie's radius is 85% of half the plot's shorter side, centred in the plot.
		float radius = Math.min(plot.width(), plot.height()) / 2 * 0.85f, cx = plot.centerX(), cy = plot.centerY();
		// A doughnut hole is holeSize percent of the radius, 50 when holeSize is 0.
		float hole = p.kind.equals("doughnut") ? radius * (p.holeSize == 0 ? 50 : p.holeSize) / 100f : 0;
		// Canvas angles run clockwise from three o'clock, so subtracting 90 starts the first slice
		// at twelve o'clock turned by firstSliceAngle.
		float angle = p.firstSliceAngle - 90;
		for (int i = 0; i < s.getPointCount() && total > 0; i++) {
			double v = Math.abs(value(s, i));
			// Values 1 and 3 give sweeps of 90 and 270 degrees; mid is the slice's middle angle,
			// used for explosion and label placement.
			float sweep = (float) (v / total * 360), mid = (float) Math.toRadians(angle + sweep / 2);
			DataPoint dp = s.getDataPoint(i);
			// Explosion moves the whole slice out along its middle angle by that fraction of the
			// radius.
			float off = dp == null ? 0 : dp.explosion * radius;
			float x = cx + (float) Math.cos(mid) * off, y = cy + (float) Math.sin(mid) * off;
			Path slice = new Path();
			slice.arcTo(new RectF(x - radius, y - radius, x + radius, y + radius), angle, sweep);
			if (hole > 0) {
				// Doughnut slices return along the inner arc in the reverse direction; pie slices
				// close through the centre.
				slice.arcTo(new RectF(x - hole, y - hole, x + hole, y + hole), angle + sweep, -sweep);
			} else {
				slice.lineTo(x, y);
			}
			slice.close();
			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(color(s, i, true));
			canvas.drawPath(slice, paint);
			// A white outline separates neighbouring slices.
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFFFFFFFF);
			paint.setStrokeWidth(Math.max(0.5f, font / 10));
			canvas.drawPath(slice, paint);
			// Labels sit midway across a doughnut ring, or at 65% of a pie's radius.
			float lr = hole > 0 ? (radius + hole) / 2 : radius * 0.65f;
			com.quaviza.model.chart.DataLabels labels = s.dataLabels;
			// Percent-only labels print the rounded share; anything else goes through the common
			// label rules.
			if (labels != null && labels.showPercent && !labels.showVal) {
				text(Math.round(v / total * 100) + "%", x + (float) Math.cos(mid) * lr, y + (float) Math.sin(mid) * lr + font / 3, font, 0xFF404040, Paint.Align.CENTER);
			} else {
				label(s, i, v, x + (float) Math.cos(mid) * lr, y + (float) Math.sin(mid) * lr + font / 3, false);
			}
			angle += sweep;
		}
	}

	private void scatter(ChartModel.Plot p) {
		// Starting all bounds at 0 keeps zero inside both axes.
		double ylo = 0, yhi = 0, xlo = 0, xhi = 0, smax = 0;
		for (SeriesModel s : p.series) {
			for (int i = 0; i < s.getPointCount(); i++) {
				double x = x(s, i), y = value(s, i);
				xlo = Math.min(xlo, x);
				xhi = Math.max(xhi, x);
				ylo = Math.min(ylo, y);
				yhi = Math.max(yhi, y);
				smax = Math.max(smax, s.getBubbleSize(i));
			}
		}
		// The y range uses the second value axis and the x range the first.
		double[] ry = range(ylo, yhi, axis("valAx", 1)), rx = range(xlo, xhi, axis("valAx", 0));
		min = ry[0];
		max = ry[1];
		xMin = rx[0];
		xMax = rx[1];
		valueAxis(ry, true, axis("valAx", 1));
		// Each valueAxis call takes the bottom band, so restoring it here makes the plot lose it
		// only once, and the y labels placed above still line up.
		plot.bottom += font * 1.6f;
		valueAxis(rx, false, axis("valAx", 0));
		boolean bubble = p.kind.equals("bubble");
		for (SeriesModel s : p.series) {
			int color = color(s, -1, bubble);
			Path line = new Path();
			float[][] pts = new float[s.getPointCount()][];
			for (int i = 0; i < pts.length; i++) {
				// x maps linearly from xMin..xMax across the plot width; y goes through pos.
				float x = plot.left + (float) ((x(s, i) - xMin) / (xMax - xMin)) * plot.width();
				float y = plot.bottom - pos(value(s, i)) * plot.height();
				pts[i] = new float[]{x, y, plot.bottom};
				if (bubble) {
					paint.reset();
					paint.setAntiAlias(true);
					paint.setColor(color);
					double size = s.getBubbleSize(i);
					// The radius grows with the square root of size over the largest size, so a
					// bubble's area follows its size; the largest gets an eighth of the plot's
					// shorter side, and size 4 against a largest of 16 gets half that.
					float r = (float) (Math.sqrt((Double.isNaN(size) ? 0 : size) / (smax > 0 ? smax : 1)) * Math.min(plot.width(), plot.height()) / 8);
					canvas.drawCircle(x, y, r, paint);
					label(s, i, value(s, i), x, y + font / 3, false);
				} else if (line.isEmpty()) {
					line.moveTo(x, y);
				} else {
					line.lineTo(x, y);
				}
			}
			if (!bubble) {
				// The connecting line is drawn unless the scatter style names markers, and smooth
				// series always get it.
				if (p.scatterStyle == null || !p.scatterStyle.contains("arker") || s.smooth == 1) {
					stroke(line, color);
				}
				ArrayList<float[]> xy = new ArrayList<float[]>();
				for (int i = 0; i < pts.length; i++) {
					marker(s, pts[i][0], pts[i][1], color);
					label(s, i, value(s, i), pts[i][0], pts[i][1] - font / 2, false);
					xy.add(pts[i]);
				}
				trend(s, xy, color);
			}
		}
	}

	private static double x(SeriesModel s, int i) {
		double x = s.getXValue(i);
		// A point without an x value is placed at its 1-based index.
		return Double.isNaN(x) ? i + 1 : x;
	}
}
