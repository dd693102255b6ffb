/*
 * Builds the drawable content of one slide: build() takes the background from the slide, layout or
 * master, then walks the master's, layout's and slide's shape trees in that order through one
 * matrix that maps EMU to page units, adding SlideShapes to shapes as it goes. Each shape resolves
 * its box, geometry, fill, outline and text through a chain made of its own node and the matching
 * layout and master placeholders, where the nearest link that sets a value wins. Text stacks list
 * styles from weakest to strongest and reads each property from the strongest slot that has it.
 * The constructor must run before build(), since it sets the style root and the default text
 * colour, and count() must run before any text is built so runs can find their ordinals.
 */
package com.quaviza.pptx.page;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;

import com.quaviza.chart.series.ChartGroup;
import com.quaviza.chart.style.ThemeStyleContext;
import com.quaviza.graphics.Fill;
import com.quaviza.graphics.LineStyle;
import com.quaviza.graphics.PictureFill;
import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.model.slide.SlideContext;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.text.PageTextSelection;
import com.quaviza.text.ParagraphStyle;
import com.quaviza.text.RunStyle;
import com.quaviza.util.ChartValues;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Turns the slide, its layout and master (ParsedNode trees of the raw parts) into SlideShapes in
 * page units (EMU / 9525): placeholders take what they lack from the layout and master
 * placeholder of the same idx or type, text takes the master's title, body or other style.
 */
class SlideBuilder {
	/**
	 * Divisor from EMU to page units; 914400 EMU becomes 96.
	 */
	static final float EMU = 9525f;
	/**
	 * spPr child names that count as an explicit fill in hasFill; noFill is one of them, so a link
	 * that says noFill still ends the chain search.
	 */
	private static final String[] FILLS = {"noFill", "solidFill", "gradFill", "blipFill", "pattFill"};
	final ParseContext context;
	final SlideContext slide;
	final ParsedNode sld, layout, master;
	final ThemeStyleContext style;
	final ArrayList<SlideShape> shapes = new ArrayList<SlideShape>();
	/**
	 * Every text block that text() builds, in build order.
	 */
	final ArrayList<PageTextSelection> blocks = new ArrayList<PageTextSelection>();
	/**
	 * Keyed by node identity, so only the exact a:t nodes of the slide part get an ordinal; text
	 * nodes of the layout or master never match.
	 */
	final IdentityHashMap<ParsedNode, Integer> ordinals = new IdentityHashMap<ParsedNode, Integer>();
	/**
	 * Set from the first of slide, layout and master that has a cSld/bg; stays null if none does.
	 */
	Fill background;
	/**
	 * Opaque black, kept only when the theme's tx1 does not resolve in the constructor.
	 */
	private int defaultColor = 0xFF000000;

	SlideBuilder(ParseContext context, SlideContext slide) {
		this.context = context;
		this.slide = slide;
		sld = slide.getSlide();
		layout = context.getLayout(slide);
		master = context.getMaster(slide);
		style = new ThemeStyleContext(context.getTheme(slide));
		style.setStyleRoot(master);
		// A synthetic schemeClr node lets tx1 resolve through the same theme and master path as
		// any other colour reference.
		ParsedNode tx1 = new ParsedNode();
		tx1.name = "schemeClr";
		tx1.setAttribute("val", "tx1");
		defaultColor = color(tx1, defaultColor);
	}

	void build() {
		// Must run before the trees are added, because text() looks runs up in ordinals.
		count(sld);
		for (ParsedNode part : new ParsedNode[]{sld, layout, master}) {
			ParsedNode bg = child(part, "cSld", "bg");
			// The background check keeps the first part's bg; later parts cannot overwrite it.
			if (background == null && bg != null) {
				// An explicit bgPr fill is preferred; otherwise the bgRef theme reference is
				// resolved.
				background = bg.getChild("bgPr") != null ? style.resolveFill(bg.getChild("bgPr"), master, null, null)
						: style.resolveFill(bg.getChild("bgRef"), master, null, null);
			}
		}
		Matrix m = new Matrix();
		m.setScale(1 / EMU, 1 / EMU);
		// showMasterSp="0" on the slide hides both layout and master shapes, and on the layout
		// hides only the master's; a missing attribute means shown, and a null layout skips both.
		if (!"0".equals(sld.getAttribute("showMasterSp")) && layout != null) {
			if (!"0".equals(layout.getAttribute("showMasterSp"))) {
				addTree(child(master, "cSld", "spTree"), m, false, false);
			}
			addTree(child(layout, "cSld", "spTree"), m, false, false);
		}
		// Only the slide's own tree keeps its placeholders and numbers its text.
		addTree(child(sld, "cSld", "spTree"), m, true, true);
	}

	/** Numbers the slide part's a:t elements in document order; an equation's m:t is not one. */
	private void count(ParsedNode node) {
		if ("t".equals(node.name)) {
			ordinals.put(node, ordinals.size());
		}
		// Recursion stops at equation containers, so their text takes no ordinal and the numbering
		// stays in step with the a:t runs.
		if (node.children != null && !"oMathPara".equals(node.name) && !"oMath".equals(node.name)) {
			for (ParsedNode c : node.children) {
				count(c);
			}
		}
	}

	/**
	 * Walks the path one name at a time; a null at any step stays null, and with no names the node
	 * itself is returned.
	 */
	static ParsedNode child(ParsedNode node, String... names) {
		for (String name : names) {
			node = node == null ? null : node.getChild(name);
		}
		return node;
	}

	private static boolean on(String value) {
		// Any other value, including null, reads as off.
		return "1".equals(value) || "true".equals(value) || "on".equals(value);
	}

	private int color(ParsedNode node, int absent) {
		String c = node == null ? null : style.resolveColor(node, master, null, null);
		// Skips the first character and parses the rest as hex through a long, so an eight-digit
		// value with a high alpha byte does not overflow before the cast to int.
		return c == null ? absent : (int) Long.parseLong(c.substring(1), 16);
	}

	/**
	 * Adds a shape tree's children. Placeholders of the layout and master are only templates;
	 * the slide's own shapes (saved true) have their text numbered for editing.
	 */
	void addTree(ParsedNode tree, Matrix m, boolean slideShapes, boolean saved) {
		if (tree == null || tree.children == null) {
			return;
		}
		for (ParsedNode node : tree.children) {
			try {
				// The first child is taken as the non-visual properties, which hold cNvPr and its
				// hidden flag.
				ParsedNode nv = node.children == null || node.children.isEmpty() ? null : node.children.get(0);
				if (nv != null && child(nv, "cNvPr") != null && on(child(nv, "cNvPr").getAttribute("hidden"))) {
					continue;
				}
				if ("AlternateContent".equals(node.name)) {
					// Fallback is preferred over Choice.
					ParsedNode pick = node.getChild("Fallback") != null ? node.getChild("Fallback") : node.getChild("Choice");
					addTree(pick, m, slideShapes, saved);
				} else if (ph(node) != null && !slideShapes) {
					continue;
				} else if ("sp".equals(node.name) || "cxnSp".equals(node.name) || "pic".equals(node.name)) {
					addShape(node, m, saved);
				} else if ("grpSp".equals(node.name)) {
					ParsedNode xfrm = child(node, "grpSpPr", "xfrm");
					Matrix g = new Matrix(m);
					if (xfrm != null) {
						float[] off = pair(xfrm.getChild("off"), "x", "y"), ext = pair(xfrm.getChild("ext"), "cx", "cy");
						float[] chOff = pair(xfrm.getChild("chOff"), "x", "y"), chExt = pair(xfrm.getChild("chExt"), "cx", "cy");
						g.preTranslate(off[0], off[1]);
						// Child coordinates map as off + (x − chOff) · ext / chExt; with chOff 0,
						// chExt 1000, ext 500 and off 2000, a child at x=400 lands at 2200 EMU. A
						// zero chExt keeps a scale of 1.
						g.preScale(chExt[0] == 0 ? 1 : ext[0] / chExt[0], chExt[1] == 0 ? 1 : ext[1] / chExt[1]);
						g.preTranslate(-chOff[0], -chOff[1]);
					}
					addTree(node, g, slideShapes, saved);
				} else if ("graphicFrame".equals(node.name)) {
					addFrame(node, m, saved);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	static float[] pair(ParsedNode node, String a, String b) {
		// A missing node or attribute reads as 0.
		return new float[]{node == null ? 0 : ChartValues.number(node.getAttribute(a), 0), node == null ? 0 : ChartValues.number(node.getAttribute(b), 0)};
	}

	private static RectF rect(ParsedNode xfrm, Matrix m) {
		float[] off = pair(xfrm.getChild("off"), "x", "y"), ext = pair(xfrm.getChild("ext"), "cx", "cy");
		RectF r = new RectF(off[0], off[1], off[0] + ext[0], off[1] + ext[1]);
		// mapRect gives the axis-aligned bounds of the mapped box; rotation is carried separately
		// on the shape.
		m.mapRect(r);
		return r;
	}

	/** The p:ph of a shape (under its p:nvSpPr / nvPicPr / ... p:nvPr), or null. */
	static ParsedNode ph(ParsedNode shape) {
		if (shape.children != null) {
			for (ParsedNode c : shape.children) {
				// Only the first child whose name starts with "nv" is looked at.
				if (c.name != null && c.name.startsWith("nv")) {
					return child(c, "nvPr", "ph");
				}
			}
		}
		return null;
	}

	private static String kind(String type) {
		// Groups placeholder types so that a null type, obj, subTitle and body all match as body,
		// and ctrTitle matches title.
		if (type == null || type.equals("obj") || type.equals("subTitle") || type.equals("body")) {
			return "body";
		}
		return type.equals("ctrTitle") ? "title" : type;
	}

	/** The placeholder of a layout or master with this idx (when byIdx) or else of this type. */
	private static ParsedNode findPh(ParsedNode part, String type, String idx, boolean byIdx) {
		ParsedNode tree = child(part, "cSld", "spTree");
		ParsedNode byType = null;
		if (tree != null && tree.children != null) {
			for (ParsedNode c : tree.children) {
				ParsedNode ph = ph(c);
				if (ph == null) {
					continue;
				}
				// An idx match returns at once even if a type match came earlier; without byIdx
				// the idx is never compared.
				if (byIdx && idx != null && idx.equals(ph.getAttribute("idx"))) {
					return c;
				}
				// Only the first type match is remembered, as a fallback when no idx matches.
				if (byType == null && kind(type).equals(kind(ph.getAttribute("type")))) {
					byType = c;
				}
			}
		}
		return byType;
	}

	/** The first of the chain (own shape, layout and master placeholders) that has the path. */
	private static ParsedNode first(ParsedNode[] chain, String... path) {
		for (ParsedNode shape : chain) {
			ParsedNode found = child(shape, path);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static boolean hasFill(ParsedNode spPr) {
		for (String name : FILLS) {
			if (spPr != null && spPr.getChild(name) != null) {
				return true;
			}
		}
		return false;
	}

	void addShape(ParsedNode sp, Matrix m, boolean saved) {
		ParsedNode ph = ph(sp);
		// Ordered nearest first: own shape, layout placeholder, master placeholder; first()
		// returns the nearest link that has the path.
		ParsedNode[] chain = {sp, null, null};
		String type = ph == null ? null : ph.getAttribute("type");
		if (ph != null) {
			chain[1] = findPh(layout, type, ph.getAttribute("idx"), true);
			ParsedNode lph = chain[1] == null ? null : ph(chain[1]);
			// The master is matched by type only, using the layout placeholder's type when it has
			// one, else the slide's own type.
			chain[2] = findPh(master, lph != null && lph.getAttribute("type") != null ? lph.getAttribute("type") : type, null, false);
		}
		ParsedNode xfrm = first(chain, "spPr", "xfrm");
		// A shape with no xfrm anywhere in its chain is not added.
		if (xfrm == null) {
			return;
		}
		SlideShape shape = new SlideShape();
		shape.rect.set(rect(xfrm, m));
		// rot is in 60000ths of a degree; 5400000 gives 90.
		shape.rotation = ChartValues.number(xfrm.getAttribute("rot"), 0) / 60000f;
		shape.flipH = on(xfrm.getAttribute("flipH"));
		shape.flipV = on(xfrm.getAttribute("flipV"));
		ParsedNode geom = first(chain, "spPr", "prstGeom");
		if (geom != null && geom.getAttribute("prst") != null) {
			shape.geometry = geom.getAttribute("prst");
			ParsedNode gd = child(geom, "avLst", "gd");
			String fmla = gd == null ? null : gd.getAttribute("fmla");
			// Only the first gd is read; a formula "val 50000" leaves "50000".
			shape.adjust = fmla != null && fmla.startsWith("val ") ? fmla.substring(4).trim() : null;
		}
		ParsedNode styleNode = first(chain, "style");
		// The first link with any explicit fill wins, so a placeholder's noFill hides a fill set
		// further up the chain.
		for (ParsedNode link : chain) {
			if (link != null && hasFill(link.getChild("spPr"))) {
				shape.fill = style.resolveFill(link.getChild("spPr"), master, null, null);
				break;
			}
		}
		// The style's fillRef is used only when no link in the chain sets a fill.
		if (shape.fill == null && styleNode != null && styleNode.getChild("fillRef") != null) {
			shape.fill = style.resolveFill(styleNode.getChild("fillRef"), master, null, null);
		}
		shape.line = line(first(chain, "spPr", "ln"), styleNode == null ? null : styleNode.getChild("lnRef"));
		// Pictures come only from the shape's own node and are never inherited.
		ParsedNode blipFill = sp.getChild("blipFill");
		if (blipFill != null) {
			shape.picture = new PictureFill(child(blipFill, "blip") == null ? null : child(blipFill, "blip").getAttribute("imagePath"));
			ParsedNode src = blipFill.getChild("srcRect");
			if (src != null) {
				// srcRect edges are in thousandths of a percent; l=25000 becomes 0.25.
				shape.crop = new float[]{ChartValues.number(src.getAttribute("l"), 0) / 100000f, ChartValues.number(src.getAttribute("t"), 0) / 100000f,
						ChartValues.number(src.getAttribute("r"), 0) / 100000f, ChartValues.number(src.getAttribute("b"), 0) / 100000f};
			}
		}
		ParsedNode body = sp.getChild("txBody");
		if (body != null) {
			String styleName = ph == null ? "otherStyle" : kind(type).equals("title") ? "titleStyle" : kind(type).equals("body") ? "bodyStyle" : "otherStyle";
			// Weakest to strongest: master text style, master placeholder list style, layout
			// placeholder list style, own list style.
			ParsedNode[] lists = {child(master, "txStyles", styleName), child(chain[2], "txBody", "lstStyle"),
					child(chain[1], "txBody", "lstStyle"), body.getChild("lstStyle")};
			RectF box = shape.rect;
			// A txXfrm replaces the shape box for the text only.
			ParsedNode txXfrm = sp.getChild("txXfrm");
			if (txXfrm != null) {
				box = rect(txXfrm, m);
			}
			// Unlike lists, this order is strongest first, because attr returns the first value it
			// finds.
			ParsedNode[] bodyPrs = {body.getChild("bodyPr"), child(chain[1], "txBody", "bodyPr"), child(chain[2], "txBody", "bodyPr")};
			shape.text = text(body, lists, styleNode == null ? null : styleNode.getChild("fontRef"), bodyPrs, box, saved);
		}
		shapes.add(shape);
	}

	/** The outline: the shape's own a:ln over its style's line reference. */
	private LineStyle line(ParsedNode ln, ParsedNode lnRef) {
		// The reference line is the base; the own a:ln is resolved with lnRef as context, and its
		// gaps are then filled from the base.
		LineStyle base = lnRef == null ? null : style.resolveLine(lnRef, master, null, null);
		LineStyle own = ln == null ? null : style.resolveLine(ln, master, lnRef, null);
		if (own == null) {
			return base;
		}
		if (base != null) {
			// Width is inherited only when a:ln has no w attribute at all, not when the resolved
			// width is zero.
			if (ln.getAttribute("w") == null) {
				own.width = base.width;
			}
			if (own.lineFill == null) {
				own.lineFill = base.lineFill;
			}
			if (own.dash == null) {
				own.dash = base.dash;
			}
		}
		return own;
	}

	/**
	 * Returns the first non-null value in array order, so the array must be ordered strongest
	 * first.
	 */
	private String attr(ParsedNode[] chain, String name, String absent) {
		for (ParsedNode n : chain) {
			if (n != null && n.getAttribute(name) != null) {
				return n.getAttribute(name);
			}
		}
		return absent;
	}

	/**
	 * Builds a text block. lists are list-style nodes from weakest to strongest (master text style
	 * first); extra (a p:style fontRef or a table's tcTxStyle) ranks just above the master's style.
	 */
	PageTextSelection text(ParsedNode body, ParsedNode[] lists, ParsedNode extra, ParsedNode[] bodyPrs, RectF box, boolean saved) {
		PageTextSelection block = new PageTextSelection();
		block.bounds.x = box.left;
		block.bounds.y = box.top;
		block.bounds.width = box.width();
		block.bounds.height = box.height();
		String[] ins = {"lIns", "tIns", "rIns", "bIns"};
		// Default insets in EMU; 91440 becomes 9.6 page units and 45720 becomes 4.8.
		float[] absent = {91440, 45720, 91440, 45720};
		for (int i = 0; i < 4; i++) {
			block.insets[i] = ChartValues.number(attr(bodyPrs, ins[i], null), absent[i]) / EMU;
		}
		String anchor = attr(bodyPrs, "anchor", "t");
		block.anchor = anchor.equals("ctr") ? 1 : anchor.equals("b") ? 2 : 0;
		block.wrap = !"none".equals(attr(bodyPrs, "wrap", "square"));
		// Autofit is read from the shape's own bodyPr only; fontScale 62500 scales runs by 0.625.
		ParsedNode fit = child(bodyPrs[0], "normAutofit");
		float scale = fit == null ? 1 : ChartValues.number(fit.getAttribute("fontScale"), 100000) / 100000f;
		float reduce = fit == null ? 0 : ChartValues.number(fit.getAttribute("lnSpcReduction"), 0) / 100000f;
		boolean hasRun = false;
		if (body.children != null) {
			for (ParsedNode p : body.children) {
				if (!"p".equals(p.name)) {
					continue;
				}
				ParsedNode pPr = p.getChild("pPr");
				int level = (int) ChartValues.number(pPr == null ? null : pPr.getAttribute("lvl"), 0);
				// Slot 0 holds the master text style's level, slot 1 extra, slots 2 to
				// lists.length the remaining lists, and the last slot the paragraph's own pPr;
				// with four lists: master, extra, master placeholder, layout, own lstStyle, pPr.
				// Level 0 reads lvl1pPr.
				ParsedNode[] levels = new ParsedNode[lists.length + 2];
				levels[1] = extra;
				for (int i = 0; i < lists.length; i++) {
					levels[i == 0 ? 0 : i + 1] = child(lists[i], "lvl" + (level + 1) + "pPr");
				}
				levels[levels.length - 1] = pPr;
				// One slot longer than levels: slot 1 holds extra itself, since a fontRef carries
				// its colour directly, and the last slot is reserved for the run's rPr, which
				// runStyle writes.
				ParsedNode[] defs = new ParsedNode[levels.length + 1];
				for (int i = 0; i < levels.length; i++) {
					defs[i] = i == 1 ? extra : child(levels[i], "defRPr");
				}
				PageTextSelection.Paragraph para = new PageTextSelection.Paragraph();
				para.endStyle = runStyle(defs, p.getChild("endParaRPr"), scale);
				if (p.children != null) {
					for (ParsedNode r : p.children) {
						if ("r".equals(r.name) || "fld".equals(r.name)) {
							ParsedNode t = r.getChild("t");
							// Only runs of the slide's own tree that were counted get an ordinal;
							// all others take -1.
							Integer ordinal = saved && t != null ? ordinals.get(t) : null;
							para.runs.add(new PageTextSelection.Run(t == null ? "" : t.text, ordinal == null ? -1 : ordinal, runStyle(defs, r.getChild("rPr"), scale)));
							// The block becomes editable once any run carries an ordinal.
							hasRun |= ordinal != null;
						} else if ("br".equals(r.name)) {
							para.runs.add(new PageTextSelection.Run("\n", -1, runStyle(defs, r.getChild("rPr"), scale)));
						}
					}
				}
				// An empty paragraph takes its end style as the first run, which percent spacing
				// and the bullet style depend on.
				para.style = paragraphStyle(levels, para.runs.isEmpty() ? para.endStyle : para.runs.get(0).style);
				// An lnSpcReduction of 20000 turns a spacing of 1 into 0.8.
				para.style.lineSpacing -= reduce;
				block.paragraphs.add(para);
			}
		}
		block.editable = hasRun;
		block.layout();
		blocks.add(block);
		return block;
	}

	/**
	 * Searches from the strongest end, so the last link that has the child wins.
	 */
	private static ParsedNode last(ParsedNode[] chain, String name) {
		for (int i = chain.length - 1; i >= 0; i--) {
			if (chain[i] != null && chain[i].getChild(name) != null) {
				return chain[i].getChild(name);
			}
		}
		return null;
	}

	private static String lastAttr(ParsedNode[] chain, String name) {
		for (int i = chain.length - 1; i >= 0; i--) {
			if (chain[i] != null && chain[i].getAttribute(name) != null) {
				return chain[i].getAttribute(name);
			}
		}
		return null;
	}

	private RunStyle runStyle(ParsedNode[] defs, ParsedNode rPr, float scale) {
		// Overwrites the shared array's last slot, so each call sees only its own run's rPr, and
		// the array is reused for every run of the paragraph.
		defs[defs.length - 1] = rPr;
		RunStyle s = new RunStyle();
		// sz is in hundredths of a point and is scaled by 4/3; 1800 gives 24 before fontScale.
		s.size = ChartValues.number(lastAttr(defs, "sz"), 1800) / 100f * 4 / 3 * scale;
		s.bold = on(lastAttr(defs, "b"));
		s.italic = on(lastAttr(defs, "i"));
		String u = lastAttr(defs, "u");
		s.underline = u != null && !u.equals("none");
		String strike = lastAttr(defs, "strike");
		s.strike = strike != null && !strike.equals("noStrike");
		s.color = defaultColor;
		// The colour comes from the strongest slot that has a solidFill, or is a fontRef or
		// tcTxStyle node, which is resolved as a colour itself; the search stops at the first one.
		for (int i = defs.length - 1; i >= 0; i--) {
			ParsedNode d = defs[i];
			ParsedNode fill = d == null ? null : d.getChild("solidFill");
			if (d != null && (fill != null || "fontRef".equals(d.name) || "tcTxStyle".equals(d.name))) {
				s.color = color(fill != null ? fill : d, s.color);
				break;
			}
		}
		ParsedNode latin = last(defs, "latin");
		String face = latin == null || latin.getAttribute("typeface") == null ? "" : latin.getAttribute("typeface");
		if (face.startsWith("+mj")) {
			// With no theme data, String.valueOf gives the text "null", which matches no pattern
			// below and so falls to sans-serif.
			face = String.valueOf(style.getThemeData() == null ? null : style.getThemeData().getMajorFont());
		} else if (face.startsWith("+mn")) {
			face = String.valueOf(style.getThemeData() == null ? null : style.getThemeData().getMinorFont());
		}
		// Any face naming "sans" stays sans-serif even when it also matches a serif name.
		s.family = face.matches("(?i).*(times|serif|georgia|cambria|garamond|song|ming).*") && !face.matches("(?i).*sans.*") ? Typeface.SERIF
				: face.matches("(?i).*(courier|mono|consolas).*") ? Typeface.MONOSPACE : Typeface.SANS_SERIF;
		return s;
	}

	private ParagraphStyle paragraphStyle(ParsedNode[] levels, RunStyle first) {
		ParagraphStyle ps = new ParagraphStyle();
		String algn = lastAttr(levels, "algn");
		// Only ctr and r change the alignment; any other value, or none, stays normal.
		ps.align = "ctr".equals(algn) ? Layout.Alignment.ALIGN_CENTER : "r".equals(algn) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
		ps.marL = ChartValues.number(lastAttr(levels, "marL"), 0) / EMU;
		ps.indent = ChartValues.number(lastAttr(levels, "indent"), 0) / EMU;
		ParsedNode pct = child(last(levels, "lnSpc"), "spcPct");
		// Only a percent line spacing is read; a missing one, or a point value, leaves 1.
		ps.lineSpacing = pct == null ? 1 : ChartValues.number(pct.getAttribute("val"), 100000) / 100000f;
		ParsedNode before = last(levels, "spcBef");
		if (child(before, "spcPts") != null) {
			// Points in hundredths, scaled by 4/3; 600 gives 8.
			ps.spaceBefore = ChartValues.number(child(before, "spcPts").getAttribute("val"), 0) / 100f * 4 / 3;
		} else if (child(before, "spcPct") != null) {
			// A percent of the first run's size times 1.2; 50000 with a size of 24 gives 14.4.
			ps.spaceBefore = ChartValues.number(child(before, "spcPct").getAttribute("val"), 0) / 100000f * first.size * 1.2f;
		}
		// The strongest paragraph level that says anything about bullets decides: buChar,
		// buAutoNum or buNone ends the search, and buNone leaves no bullet. fontRef and tcTxStyle
		// slots hold no paragraph properties and are skipped.
		for (int i = levels.length - 1; i >= 0; i--) {
			ParsedNode l = levels[i];
			if (l == null || l.children == null || "fontRef".equals(l.name) || "tcTxStyle".equals(l.name)) {
				continue;
			}
			if (l.getChild("buChar") != null) {
				ps.bullet = l.getChild("buChar").getAttribute("char");
				ParsedNode font = last(levels, "buFont");
				String face = font == null ? null : font.getAttribute("typeface");
				if (ps.bullet != null && face != null && (face.startsWith("Wingdings") || face.equals("Symbol"))) {
					// Symbol-font bullets as the Unicode marks they show.
					int at = "§Øüqvnl".indexOf(ps.bullet);
					ps.bullet = at < 0 ? "•" : "■➢✔❑❖■●".substring(at, at + 1);
				}
			} else if (l.getChild("buAutoNum") != null) {
				ps.autoNum = l.getChild("buAutoNum").getAttribute("type");
				ps.startAt = (int) ChartValues.number(l.getChild("buAutoNum").getAttribute("startAt"), 1);
			} else if (l.getChild("buNone") == null) {
				continue;
			}
			break;
		}
		ps.bulletStyle = first.copy();
		ParsedNode buClr = last(levels, "buClr");
		// buClr overrides the colour copied from the first run.
		ps.bulletStyle.color = color(buClr, first.color);
		ParsedNode buSz = last(levels, "buSzPct");
		// buSzPct 75000 makes the bullet 0.75 of the run size.
		ps.bulletStyle.size *= buSz == null ? 1 : ChartValues.number(buSz.getAttribute("val"), 100000) / 100000f;
		return ps;
	}

	/** A graphic frame: a table, a chart, a SmartArt diagram or an embedded object's picture. */
	void addFrame(ParsedNode frame, Matrix m, boolean saved) {
		ParsedNode xfrm = frame.getChild("xfrm");
		ParsedNode data = child(frame, "graphic", "graphicData");
		if (xfrm == null || data == null) {
			return;
		}
		RectF box = rect(xfrm, m);
		if (data.getChild("tbl") != null) {
			// The table builder gets this builder, so its shapes and text go through the same
			// state.
			new TableBuilder(this).add(data.getChild("tbl"), xfrm, m, saved);
		} else if (data.getChild("chart") != null) {
			// The chart is looked up by its id attribute; the shape is added only when a chart
			// model comes back.
			ChartGroup group = context.getLoader().getSlideLayout(data.getChild("chart").getAttribute("id"));
			SlideShape shape = new SlideShape();
			shape.rect.set(box);
			shape.chart = group == null ? null : group.getChartModel(style);
			if (shape.chart != null) {
				shapes.add(shape);
			}
		} else if (data.getChild("relIds") != null) {
			ParsedNode ids = data.getChild("relIds");
			// The loader builds the diagram as a shape tree. It is added as slide shapes, so its
			// placeholders are kept, but unsaved, so its text takes no ordinals.
			ParsedNode shapes = context.getLoader().buildDiagramShape(slide, frame, ids.getAttribute("dm"),
					ids.getAttribute("lo"), ids.getAttribute("qs"), ids.getAttribute("cs"));
			float[] off = pair(xfrm.getChild("off"), "x", "y");
			Matrix d = new Matrix(m);
			// Only the frame offset moves the diagram; its extent adds no scale.
			d.preTranslate(off[0], off[1]);
			addTree(shapes, d, true, false);
		} else {
			// An embedded object (p:oleObj, in PowerPoint's mc:AlternateContent): its p:pic
			// preview, else the VML picture the loader saved on the relations under its spid.
			ParsedNode alt = data.getChild("AlternateContent");
			// Inside AlternateContent only the Fallback oleObj supplies the preview picture.
			ParsedNode ole = alt == null ? data.getChild("oleObj") : child(alt, "Fallback", "oleObj");
			ParsedNode blip = child(ole, "pic", "blipFill", "blip");
			// spid is taken from the chosen oleObj first, then from the Choice branch.
			String spid = attr(new ParsedNode[]{ole, child(alt, "Choice", "oleObj")}, "spid", null);
			String image = blip == null ? null : blip.getAttribute("imagePath");
			if (image == null && spid != null && slide.getRelations() != null) {
				image = slide.getRelations().getAttribute(spid);
			}
			if (image != null) {
				SlideShape shape = new SlideShape();
				shape.rect.set(box);
				shape.picture = new PictureFill(image);
				shapes.add(shape);
			}
		}
	}
}
