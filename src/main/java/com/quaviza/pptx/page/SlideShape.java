/*
 * Holds one resolved slide element and paints it onto a Canvas. draw() rotates about the box
 * centre, flips in a nested save, fills and strokes the path from path(), then restores the flip
 * before drawing the chart and text, so those are rotated but never mirrored. Pictures are decoded
 * lazily into the page's bitmap cache that the caller passes in, and the caller's Paint is reset
 * before each use.
 */
package com.quaviza.pptx.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.quaviza.graphics.Fill;
import com.quaviza.graphics.LineStyle;
import com.quaviza.graphics.PictureFill;
import com.quaviza.graphics.SolidFill;
import com.quaviza.model.chart.ChartModel;
import com.quaviza.text.PageTextSelection;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * One drawable element of a slide, resolved when the page is built: its box in page units,
 * rotation and flips, preset geometry, fill, outline, picture, text block or chart.
 */
class SlideShape {
	final RectF rect = new RectF();
	float rotation;
	boolean flipH, flipV;
	String geometry = "rect";
	/** The preset's first adjust value (a:gd "adj"/"adj1"), or null. */
	String adjust;
	Fill fill;
	LineStyle line;
	/** A picture drawn into the box (p:pic), with its crop as fractions l, t, r, b. */
	PictureFill picture;
	float[] crop;
	PageTextSelection text;
	ChartModel chart;

	/**
	 * Two saves: the inner one scopes the flip to geometry, fill and outline, and the outer one
	 * the rotation to everything.
	 */
	void draw(Canvas canvas, HashMap<String, Bitmap> bitmaps, Paint paint) {
		canvas.save();
		if (rotation != 0) {
			canvas.rotate(rotation, rect.centerX(), rect.centerY());
		}
		canvas.save();
		if (flipH || flipV) {
			canvas.scale(flipH ? -1 : 1, flipV ? -1 : 1, rect.centerX(), rect.centerY());
		}
		Path path = path();
		boolean open = isLine();
		// Lines and connectors are open paths and get neither fill nor picture.
		if (!open) {
			paintFill(canvas, path, fill, bitmaps, paint, null);
			paintFill(canvas, path, picture, bitmaps, paint, crop);
		}
		if (line != null && line.lineFill != null && !line.lineFill.noFill) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(line.lineFill.color);
			// The width is scaled by 4/3 with a floor of 0.5; a width of 0.75 gives 1.0.
			float width = Math.max(0.5f, line.width * 4 / 3);
			paint.setStrokeWidth(width);
			float[] dash = dash(line.dash, width);
			if (dash != null) {
				paint.setPathEffect(new DashPathEffect(dash, 0));
			}
			canvas.drawPath(path, paint);
		}
		canvas.restore();
		if (chart != null) {
			ChartPainter.draw(canvas, chart, rect, paint);
		}
		if (text != null) {
			text.draw(canvas);
		}
		canvas.restore();
	}

	boolean isLine() {
		return geometry.equals("line") || geometry.contains("Connector");
	}

	Path path() {
		Path p = new Path();
		RectF r = rect;
		float w = r.width(), h = r.height();
		float adj = 0;
		try {
			// Adjust as a fraction of the box; -1 marks a missing or unparsable value so each
			// preset falls back to its own default.
			adj = adjust == null ? -1 : Float.parseFloat(adjust) / 100000f;
		} catch (NumberFormatException e) {
			adj = -1;
		}
		if (isLine()) {
			p.moveTo(r.left, r.top);
			p.lineTo(r.right, r.bottom);
		} else if (geometry.equals("ellipse")) {
			p.addOval(r, Path.Direction.CW);
		} else if (geometry.equals("roundRect")) {
			// The radius defaults to a sixth of the shorter side; a 100×60 box gives 10.
			float radius = Math.min(w, h) * (adj < 0 ? 0.16667f : adj);
			p.addRoundRect(r, radius, radius, Path.Direction.CW);
		} else if (geometry.equals("triangle")) {
			// The apex sits at the adjust fraction across the width, the centre by default.
			polygon(p, r.left + w * (adj < 0 ? 0.5f : adj), r.top, r.right, r.bottom, r.left, r.bottom);
		} else if (geometry.equals("rtTriangle")) {
			polygon(p, r.left, r.top, r.right, r.bottom, r.left, r.bottom);
		} else if (geometry.equals("diamond")) {
			polygon(p, r.centerX(), r.top, r.right, r.centerY(), r.centerX(), r.bottom, r.left, r.centerY());
		} else if (geometry.matches("(right|left|up|down)Arrow")) {
			// The preset's first letter, r, l, u or d, gives the direction.
			arrow(p, r, geometry.charAt(0));
		} else {
			p.addRect(r, Path.Direction.CW);
		}
		return p;
	}

	/** A block arrow pointing to 'r', 'l', 'u' or 'd': a shaft half the cross size, a triangular head. */
	private static void arrow(Path p, RectF r, char to) {
		boolean across = to == 'r' || to == 'l';
		float length = across ? r.width() : r.height(), cross = across ? r.height() : r.width();
		// The head is half the shorter of length and cross; a 200×100 right arrow puts the neck at
		// 150.
		float neck = length - Math.min(length, cross) / 2;
		// Seven vertices in local along/side terms; the shaft runs between a quarter and three
		// quarters of the cross size.
		float[] along = {0, neck, neck, length, neck, neck, 0};
		float[] side = {cross / 4, cross / 4, 0, cross / 2, cross, cross * 3 / 4, cross * 3 / 4};
		float[] xy = new float[14];
		for (int i = 0; i < 7; i++) {
			// Left and up arrows mirror the along coordinate.
			float a = to == 'r' || to == 'd' ? along[i] : length - along[i];
			xy[2 * i] = across ? r.left + a : r.left + side[i];
			xy[2 * i + 1] = across ? r.top + side[i] : r.top + a;
		}
		polygon(p, xy);
	}

	private static void polygon(Path p, float... xy) {
		p.moveTo(xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			p.lineTo(xy[i], xy[i + 1]);
		}
		p.close();
	}

	/**
	 * Patterns are multiples of the stroke width: sysDot is width on and width off, dot leaves a
	 * 3× gap, DashDot names give 8·3·1·3, and other dashes are 8, 3 or 4 widths on (lg, sys,
	 * other) with 3 off.
	 */
	private static float[] dash(String name, float w) {
		if (name == null || name.equals("solid")) {
			return null;
		}
		if (name.equals("sysDot") || name.equals("dot")) {
			return new float[]{w, w * (name.equals("dot") ? 3 : 1)};
		}
		if (name.contains("DashDot")) {
			return new float[]{w * 8, w * 3, w, w * 3};
		}
		return new float[]{w * (name.startsWith("lg") ? 8 : name.startsWith("sys") ? 3 : 4), w * 3};
	}

	/** Fills a path with a colour, or a picture stretched over the box (crop: l, t, r, b fractions). */
	void paintFill(Canvas canvas, Path path, Fill fill, HashMap<String, Bitmap> bitmaps, Paint paint, float[] crop) {
		paint.reset();
		paint.setAntiAlias(true);
		if (fill instanceof SolidFill) {
			paint.setColor(((SolidFill) fill).color);
			canvas.drawPath(path, paint);
		} else if (fill instanceof PictureFill) {
			Bitmap bitmap = bitmap(((PictureFill) fill).imagePath, bitmaps);
			if (bitmap == null) {
				return;
			}
			int bw = bitmap.getWidth(), bh = bitmap.getHeight();
			Rect src = new Rect(0, 0, bw, bh);
			if (crop != null) {
				// For a 1000-pixel-wide bitmap, l=0.1 and r=0.2 keep source columns 100 to 800.
				src.set(Math.round(bw * crop[0]), Math.round(bh * crop[1]), Math.round(bw * (1 - crop[2])), Math.round(bh * (1 - crop[3])));
			}
			paint.setFilterBitmap(true);
			canvas.save();
			canvas.clipPath(path);
			canvas.drawBitmap(bitmap, src, bounds(path), paint);
			canvas.restore();
		}
	}

	private static RectF bounds(Path path) {
		RectF r = new RectF();
		path.computeBounds(r, true);
		return r;
	}

	/** Decodes a saved picture once per page; the path may be "file://..." or a bare file name. */
	static Bitmap bitmap(String path, HashMap<String, Bitmap> bitmaps) {
		if (path == null) {
			return null;
		}
		// containsKey lets a failed decode be cached as null, so it is not retried on the same
		// page.
		if (!bitmaps.containsKey(path)) {
			String file = path.startsWith("file://") ? path.substring(7) : path;
			Bitmap bitmap = null;
			try (FileInputStream in = new FileInputStream(file)) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException | RuntimeException e) {
				bitmap = null;
			}
			bitmaps.put(path, bitmap);
		}
		return bitmaps.get(path);
	}
}
