/*
 * Builds the drawn shapes of a table. Column edges come from the grid widths, and each non-merged
 * cell gets a box. Each cell's text is laid out once to learn how tall its row must be, and only
 * then are row tops fixed and every cell boxed, filled and bordered. add sets tableStyle and tblPr
 * on each call, and parts, flag and text read them, so add must run first. Border lines collect in
 * lines and are appended to the builder's shapes after all cell fills.
 */
package com.quaviza.pptx.page;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.quaviza.node.ParsedNode;
import com.quaviza.text.PageTextSelection;
import com.quaviza.util.ChartValues;

import java.util.ArrayList;

/**
 * Lays an a:tbl out on its grid: each cell becomes a filled box, four edge lines and a text block.
 * What the cell does not say itself comes from the table style (tableStyleId, else the list's
 * default; looked up in the deck's list, then the shipped one) parts that apply to it, the
 * stronger part winning.
 */
class TableBuilder {
	private final SlideBuilder builder;
	/**
	 * The matched style entry, or null when none matches; with a null style every part is null, so
	 * cells take only their own properties.
	 */
	private ParsedNode tableStyle;
	/**
	 * The table's a:tblPr, whose flags choose which style parts apply.
	 */
	private ParsedNode tblPr;
	/**
	 * Edge lines gathered across cells and added to the builder's shapes in one step at the end of
	 * add.
	 */
	private final ArrayList<SlideShape> lines = new ArrayList<SlideShape>();

	TableBuilder(SlideBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Reads an on/off attribute of tblPr, accepting "1" or "true"; a missing tblPr or attribute
	 * counts as off.
	 */
	private boolean flag(String name) {
		return tblPr != null && ("1".equals(tblPr.getAttribute(name)) || "true".equals(tblPr.getAttribute(name)));
	}

	/**
	 * Returns the first child whose styleId equals id, or null for a null list, a list without
	 * children or a null id.
	 */
	private static ParsedNode find(ParsedNode styles, String id) {
		if (styles != null && styles.children != null && id != null) {
			for (ParsedNode s : styles.children) {
				if (id.equals(s.getAttribute("styleId"))) {
					return s;
				}
			}
		}
		return null;
	}

	void add(ParsedNode tbl, ParsedNode xfrm, Matrix m, boolean saved) {
		tblPr = tbl.getChild("tblPr");
		ParsedNode styles = builder.context.getTableStyles();
		ParsedNode idNode = tblPr == null ? null : tblPr.getChild("tableStyleId");
		// An explicit tableStyleId wins, trimmed of whitespace; without one, the list's def
		// attribute names the style.
		String id = idNode != null && idNode.text != null ? idNode.text.trim() : styles == null ? null : styles.getAttribute("def");
		tableStyle = find(styles, id);
		// A named style missing from the deck's list is then looked up in the shipped list.
		if (tableStyle == null && id != null) {
			tableStyle = find(builder.context.getDefaultTableStyles(), id);
		}
		float[] off = SlideBuilder.pair(xfrm.getChild("off"), "x", "y");
		float x0 = off[0], y0 = off[1];
		// xs holds column edges in slide units before mapping: for an offset x of 10 and grid
		// widths 100 and 200 it becomes [10, 110, 310], giving two columns. A missing w adds 0.
		ArrayList<Float> xs = new ArrayList<Float>();
		xs.add(x0);
		ParsedNode grid = tbl.getChild("tblGrid");
		if (grid != null && grid.children != null) {
			for (ParsedNode col : grid.children) {
				xs.add(xs.get(xs.size() - 1) + ChartValues.number(col.getAttribute("w"), 0));
			}
		}
		ArrayList<ParsedNode> rows = new ArrayList<ParsedNode>();
		for (ParsedNode tr : tbl.children) {
			if ("tr".equals(tr.name)) {
				rows.add(tr);
			}
		}
		// Rows are at least as high as they say, and grow to fit their cells' text.
		float[] v = new float[9];
		// Only the vertical scale and translation are read from the matrix, to work out row
		// heights and tops; column edges go through mapRect instead.
		m.getValues(v);
		float[] heights = new float[rows.size()];
		ArrayList<Object[]> cells = new ArrayList<Object[]>();
		int cols = xs.size() - 1;
		for (int r = 0; r < rows.size(); r++) {
			// The row's own h, scaled to page units, is both its starting height and its floor.
			heights[r] = ChartValues.number(rows.get(r).getAttribute("h"), 0) * v[Matrix.MSCALE_Y];
			int c = 0;
			for (int i = 0; rows.get(r).children != null && i < rows.get(r).children.size(); i++) {
				ParsedNode tc = rows.get(r).children.get(i);
				// Cells past the grid's last column are skipped without advancing c.
				if (!"tc".equals(tc.name) || c >= cols) {
					continue;
				}
				// Absent gridSpan and rowSpan count as 1.
				int span = (int) ChartValues.number(tc.getAttribute("gridSpan"), 1), rowSpan = (int) ChartValues.number(tc.getAttribute("rowSpan"), 1);
				// Merged-away cells make no shape but still take up their grid column, which is
				// why c advances for them too.
				if (!"1".equals(tc.getAttribute("hMerge")) && !"1".equals(tc.getAttribute("vMerge"))) {
					// A span running past the grid is cut at the last column edge.
					RectF box = new RectF(xs.get(c), 0, xs.get(Math.min(cols, c + span)), 0);
					m.mapRect(box);
					// The top is a placeholder here: only the width matters for laying out the
					// text, and the real top and bottom are set once all row heights are known.
					box.bottom = box.top + heights[r];
					boolean lastRow = r + rowSpan >= rows.size(), lastCol = c + span >= cols;
					ParsedNode[] parts = parts(r, c, lastRow, lastCol);
					PageTextSelection text = text(tc, parts, box, saved);
					// Only single-row cells grow their row; a row-spanning cell's text height is
					// not spread over the rows it covers.
					if (text != null && rowSpan == 1) {
						heights[r] = Math.max(heights[r], text.getContentHeight());
					}
					// Each entry keeps the cell, its style parts, its box, its text and {row,
					// column, row span, last-row flag, last-column flag} for the second pass.
					cells.add(new Object[]{tc, parts, box, text, new int[]{r, c, rowSpan, lastRow ? 1 : 0, lastCol ? 1 : 0}});
				}
				c++;
			}
		}
		float[] ys = new float[rows.size() + 1];
		// Row tops start at the frame's mapped y, and each adds the final height of the row above
		// it; ys has one more entry than rows so the last row has a bottom.
		ys[0] = y0 * v[Matrix.MSCALE_Y] + v[Matrix.MTRANS_Y];
		for (int r = 0; r < rows.size(); r++) {
			ys[r + 1] = ys[r] + heights[r];
		}
		for (Object[] cell : cells) {
			int[] at = (int[]) cell[4];
			RectF box = (RectF) cell[2];
			box.top = ys[at[0]];
			// A row span is cut at the table's last row.
			box.bottom = ys[Math.min(rows.size(), at[0] + at[2])];
			cell((ParsedNode) cell[0], (ParsedNode[]) cell[1], (PageTextSelection) cell[3], at[0], at[1], at[3] == 1, at[4] == 1, box);
		}
		// Borders are added after all cell shapes, so they draw on top of every fill.
		builder.shapes.addAll(lines);
	}

	/** The style parts that apply to a cell, weakest first. */
	private ParsedNode[] parts(int r, int c, boolean lastRow, boolean lastCol) {
		// With a header row, the first body row gets band 0 and so band1H. The header itself gets
		// band -1, and since -1 % 2 is -1 in Java it takes band2H, under the stronger firstRow
		// part.
		int band = r - (flag("firstRow") ? 1 : 0);
		// Array order is strength order: wholeTbl weakest, then row and column bands, firstCol,
		// lastCol, lastRow, and firstRow strongest. Unused slots stay null.
		String[] names = {"wholeTbl", flag("bandRow") ? (band % 2 == 0 ? "band1H" : "band2H") : null,
				flag("bandCol") ? (c % 2 == 0 ? "band1V" : "band2V") : null, flag("firstCol") && c == 0 ? "firstCol" : null,
				flag("lastCol") && lastCol ? "lastCol" : null, flag("lastRow") && lastRow ? "lastRow" : null,
				flag("firstRow") && r == 0 ? "firstRow" : null};
		ParsedNode[] parts = new ParsedNode[names.length];
		for (int i = 0; i < names.length; i++) {
			parts[i] = names[i] == null || tableStyle == null ? null : tableStyle.getChild(names[i]);
		}
		return parts;
	}

	private static ParsedNode strongest(ParsedNode[] parts, String... path) {
		// Walks from the strongest part down and returns the first match, so a stronger part hides
		// a weaker one only where it sets that path.
		for (int i = parts.length - 1; i >= 0; i--) {
			ParsedNode found = SlideBuilder.child(parts[i], path);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A cell's a:lnL/lnR/lnT/lnB read as the a:ln it is. */
	private static ParsedNode asLn(ParsedNode edge) {
		ParsedNode ln = new ParsedNode();
		ln.name = "ln";
		// The children list is shared, not copied, so the line's fill and dash children are the
		// cell edge's own.
		ln.children = edge.children;
		for (String name : new String[]{"w", "prstDash"}) {
			if (edge.getAttribute(name) != null) {
				ln.setAttribute(name, edge.getAttribute(name));
			}
		}
		return ln;
	}

	/** A cell's text block, with the cell's margins and anchor and the style's text colour and weight. */
	private PageTextSelection text(ParsedNode tc, ParsedNode[] parts, RectF box, boolean saved) {
		ParsedNode tcPr = tc.getChild("tcPr");
		ParsedNode body = tc.getChild("txBody");
		if (body == null) {
			return null;
		}
		String[] mar = {"marL", "marT", "marR", "marB"};
		// EMU defaults used when the cell sets no margin: 91440 left and right, 45720 top and
		// bottom.
		float[] absent = {91440, 45720, 91440, 45720};
		ParsedNode insets = new ParsedNode();
		String[] ins = {"lIns", "tIns", "rIns", "bIns"};
		for (int i = 0; i < 4; i++) {
			// The cell margins are written as lIns, tIns, rIns and bIns on a made-up node so they
			// read like a:bodyPr insets; that node goes before the cell's own bodyPr in the array.
			insets.setAttribute(ins[i], String.valueOf(ChartValues.number(tcPr == null ? null : tcPr.getAttribute(mar[i]), absent[i])));
		}
		String anchor = tcPr == null ? null : tcPr.getAttribute("anchor");
		// Cells default to top anchoring when tcPr sets none.
		insets.setAttribute("anchor", anchor == null ? "t" : anchor);
		// List styles run from the master's otherStyle to the body's own lstStyle; the two middle
		// slots stay empty for table text.
		ParsedNode[] lists = {SlideBuilder.child(builder.master, "txStyles", "otherStyle"), null, null, body.getChild("lstStyle")};
		return builder.text(body, lists, strongest(parts, "tcTxStyle"), new ParsedNode[]{insets, body.getChild("bodyPr")}, box, saved);
	}

	private void cell(ParsedNode tc, ParsedNode[] parts, PageTextSelection text, int r, int c, boolean lastRow, boolean lastCol, RectF box) {
		ParsedNode tcPr = tc.getChild("tcPr");
		SlideShape shape = new SlideShape();
		shape.rect.set(box);
		boolean own = false;
		// Any fill child of tcPr, noFill included, makes the cell's own fill win over the style's.
		for (String name : new String[]{"noFill", "solidFill", "gradFill", "blipFill", "pattFill"}) {
			own |= tcPr != null && tcPr.getChild(name) != null;
		}
		if (own) {
			shape.fill = builder.style.resolveFill(tcPr, builder.master, null, null);
		} else {
			// Without its own fill, the cell takes the strongest style fill, else the strongest
			// fillRef, else none. A fill in a weak part therefore beats a fillRef in a stronger
			// one.
			ParsedNode fill = strongest(parts, "tcStyle", "fill");
			ParsedNode ref = strongest(parts, "tcStyle", "fillRef");
			shape.fill = fill != null ? builder.style.resolveFill(fill, builder.master, null, null) : ref != null ? builder.style.resolveFill(ref, builder.master, null, null) : null;
		}
		if (text != null) {
			// The text was first laid out in a box of the row's starting height; it is placed
			// again in the final box so anchoring uses grown and spanned rows.
			text.bounds.y = box.top;
			text.bounds.height = box.height();
			text.layout();
			shape.text = text;
		}
		builder.shapes.add(shape);
		// Outer edges of the cell use the style's left, top, right and bottom borders; inner edges
		// use insideV or insideH.
		String[][] edges = {{"lnL", c == 0 ? "left" : "insideV"}, {"lnT", r == 0 ? "top" : "insideH"},
				{"lnR", lastCol ? "right" : "insideV"}, {"lnB", lastRow ? "bottom" : "insideH"}};
		float[][] ends = {{box.left, box.top, box.left, box.bottom}, {box.left, box.top, box.right, box.top},
				{box.right, box.top, box.right, box.bottom}, {box.left, box.bottom, box.right, box.bottom}};
		for (int i = 0; i < 4; i++) {
			ParsedNode ln = tcPr == null ? null : tcPr.getChild(edges[i][0]);
			ParsedNode styled = strongest(parts, "tcStyle", "tcBdr", edges[i][1]);
			SlideShape edge = new SlideShape();
			edge.geometry = "line";
			edge.rect.set(ends[i][0], ends[i][1], ends[i][2], ends[i][3]);
			// The cell's own edge line wins; otherwise the strongest style border is used, as a
			// direct ln or else an lnRef.
			edge.line = ln != null ? builder.style.resolveLine(asLn(ln), builder.master, null, null)
					: styled == null ? null : builder.style.resolveLine(styled.getChild("ln") != null ? styled.getChild("ln") : styled.getChild("lnRef"), builder.master, null, null);
			// An own edge that resolves with no line fill draws nothing and also hides the style
			// border, since the style is not consulted once ln is present.
			if (edge.line != null && ln != null && edge.line.lineFill == null) {
				edge.line = null;
			}
			// Null lines are dropped, so only drawn edges reach the shapes.
			if (edge.line != null) {
				lines.add(edge);
			}
		}
	}
}
