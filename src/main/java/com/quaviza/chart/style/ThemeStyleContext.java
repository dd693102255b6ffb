/*
 * Turns DrawingML colour, fill and line elements into ARGB integers, Fill objects and LineStyle
 * objects. resolveColor, resolveFill and resolveLine all hand colour reading to toColor, which
 * handles literal, preset, system, scRGB, scheme and placeholder colours and then runs transform
 * for modifier children such as lumMod. Theme-indexed references (fillRef, bgRef, lnRef) fetch an
 * entry from the theme's style lists and recurse with the reference as the new parent, so a phClr
 * in that entry takes the reference's colour. The resolving methods use the styleRoot passed to
 * them; the stored field is only kept for getStyleRoot.
 */
package com.quaviza.chart.style;

import com.quaviza.chart.series.ChartStyleContext;
import com.quaviza.graphics.Fill;
import com.quaviza.graphics.LineFill;
import com.quaviza.graphics.LineStyle;
import com.quaviza.graphics.NoFill;
import com.quaviza.graphics.PictureFill;
import com.quaviza.graphics.SolidFill;
import com.quaviza.graphics.TileInfo;
import com.quaviza.node.ParsedNode;
import com.quaviza.util.ChartValues;

/**
 * Resolves DrawingML colours, fills and lines against a theme. The style root, when set, is a
 * p:clrMap or a node holding one (a master root): it maps bg1/tx1/... to the theme's scheme names.
 * The parent argument is the style reference (a:fillRef, a:lnRef, a:fontRef...) whose colour
 * stands in for phClr. A null theme argument falls back to the constructor's theme.
 */
public class ThemeStyleContext implements ChartStyleContext
{
	/**
	 * Entries are name=RRGGBB, each ending in a comma, so toColor can require a comma or the start
	 * of the string before a match and take the six characters after the equals sign.
	 */
	private static final String PRESETS = "black=000000,white=FFFFFF,red=FF0000,green=008000,blue=0000FF,"
			+ "yellow=FFFF00,cyan=00FFFF,aqua=00FFFF,magenta=FF00FF,fuchsia=FF00FF,gray=808080,grey=808080,"
			+ "silver=C0C0C0,lime=00FF00,maroon=800000,navy=000080,olive=808000,purple=800080,teal=008080,"
			+ "orange=FFA500,darkBlue=00008B,darkRed=8B0000,darkGreen=006400,lightGray=D3D3D3,darkGray=A9A9A9,";

	/**
	 * Used whenever a method is called with a null theme; it may itself be null, and then scheme
	 * colours and theme references resolve to null.
	 */
	private final ThemeData theme;
	/**
	 * Set and read by callers; none of the resolving methods reads this field.
	 */
	private ParsedNode styleRoot;

	public ThemeStyleContext(ThemeData theme){
		this.theme = theme;
	}

	public void setStyleRoot(ParsedNode styleRoot){
		this.styleRoot = styleRoot;
	}

	public ParsedNode getStyleRoot(){
		return styleRoot;
	}

	public ThemeData getThemeData(){
		return theme;
	}

	/**
	 * Takes a colour element or an element holding one (directly or in a solidFill); returns
	 * "#AARRGGBB" or null.
	 */
	public String resolveColor(ParsedNode colorNode, ParsedNode styleRoot, ParsedNode parent, ThemeData theme){
		// The alpha byte comes first, so an opaque srgbClr of FF0000 comes back as "#FFFF0000".
		Integer color = toColor(colorNode, styleRoot, parent, theme == null ? this.theme : theme);
		return color == null ? null : String.format("#%08X", color);
	}

	/**
	 * Takes a fill element (solidFill, noFill, gradFill as its first stop, pattFill as its
	 * foreground, blipFill, a:fillRef or p:bgRef through the theme) or an element holding one (spPr).
	 */
	public Fill resolveFill(ParsedNode node, ParsedNode styleRoot, ParsedNode parent, ThemeData theme){
		if(theme == null){
			theme = this.theme;
		}
		if(node == null || node.name == null){
			return null;
		}
		String name = node.name;
		if(name.equals("noFill")){
			return new NoFill();
		}
		// The blip's imagePath attribute becomes the picture; tile sx and sy are thousandths of a
		// percent, so 50000 gives a scale of 0.5 and an absent one gives 1.
		if(name.equals("blipFill")){
			ParsedNode blip = node.getChild("blip");
			PictureFill fill = new PictureFill(blip == null ? null : blip.getAttribute("imagePath"));
			ParsedNode tile = node.getChild("tile");
			if(tile != null){
				fill.tileInfo = new TileInfo();
				fill.tileInfo.scaleX = percent(tile.getAttribute("sx"), 1);
				fill.tileInfo.scaleY = percent(tile.getAttribute("sy"), 1);
			}
			return fill;
		}
		// idx 0 means no fill; 1 to 1000 index fillStyleLst from 1, and values above 1000 index
		// bgFillStyleLst from 1001, so idx 1002 picks its second entry. The reference becomes the
		// parent so a phClr in the entry takes its colour.
		if(name.equals("fillRef") || name.equals("bgRef")){
			int idx = (int) ChartValues.number(node.getAttribute("idx"), 0);
			if(idx == 0){
				return new NoFill();
			}
			ParsedNode list = theme == null ? null : theme.getStyleList(idx > 1000 ? "bgFillStyleLst" : "fillStyleLst");
			return list == null ? null : resolveFill(list.getChildAt(idx > 1000 ? idx - 1001 : idx - 1), styleRoot, node, theme);
		}
		ParsedNode colorNode = null;
		if(name.equals("solidFill")){
			colorNode = node;
		}else if(name.equals("gradFill")){
			// A gradient is flattened to the colour of its first stop, and a pattern to its
			// foreground colour.
			ParsedNode gsLst = node.getChild("gsLst");
			colorNode = gsLst == null ? null : gsLst.getChild("gs");
		}else if(name.equals("pattFill")){
			colorNode = node.getChild("fgClr");
		}else{
			// A container such as spPr yields its first child of a fill kind; style references are
			// not fill kinds, so a container holding only a fillRef gives null here.
			if(node.children != null){
				for(ParsedNode child : node.children){
					if(isFill(child.name)){
						return resolveFill(child, styleRoot, parent, theme);
					}
				}
			}
			return null;
		}
		// colorNode is a solidFill, gs or fgClr, none of them a colour element, so toColor
		// descends to its first colour child.
		Integer color = toColor(colorNode, styleRoot, parent, theme);
		return color == null ? null : new SolidFill(color);
	}

	/**
	 * The cast selects the ParsedNode overload; without it this call would pick itself again and
	 * recurse without end.
	 */
	public LineStyle resolveLine(LineNode lineNode, ParsedNode styleRoot, ParsedNode parent, ThemeData theme){
		return resolveLine((ParsedNode) lineNode, styleRoot, parent, theme);
	}

	/**
	 * Takes an a:ln, an a:lnRef (through the theme's lnStyleLst) or an element holding an a:ln.
	 */
	public LineStyle resolveLine(ParsedNode ln, ParsedNode styleRoot, ParsedNode parent, ThemeData theme){
		if(theme == null){
			theme = this.theme;
		}
		if(ln == null){
			return null;
		}
		// lnRef indices start at 1; 0 or a missing idx gives null, and the reference becomes the
		// parent for phClr in the list entry.
		if("lnRef".equals(ln.name)){
			int idx = (int) ChartValues.number(ln.getAttribute("idx"), 0);
			ParsedNode list = theme == null || idx < 1 ? null : theme.getStyleList("lnStyleLst");
			return list == null ? null : resolveLine(list.getChildAt(idx - 1), styleRoot, ln, theme);
		}
		// Any other element is treated as a container and searched for a direct ln child; with
		// none, the null check above returns null.
		if(!"ln".equals(ln.name)){
			return resolveLine(ln.getChild("ln"), styleRoot, parent, theme);
		}
		LineStyle line = new LineStyle();
		String w = ln.getAttribute("w");
		// Width is in units of 12700 per point, so w="25400" gives 2; without w the LineStyle
		// keeps its own default.
		if(w != null){
			line.width = ChartValues.number(w, 12700) / 12700f;
		}
		line.dash = ln.getAttribute("prstDash");
		// The ln is not a fill itself, so resolveFill takes the container branch and picks the
		// line's own fill child; a picture fill leaves lineFill unset.
		Fill fill = resolveFill(ln, styleRoot, parent, theme);
		if(fill instanceof NoFill){
			line.lineFill = new LineFill();
			line.lineFill.noFill = true;
		}else if(fill instanceof SolidFill){
			line.lineFill = new LineFill();
			line.lineFill.color = ((SolidFill) fill).color;
		}
		return line;
	}

	/**
	 * The fill kinds resolveFill searches for inside a container; fillRef and bgRef are left out.
	 */
	private static boolean isFill(String name){
		return "solidFill".equals(name) || "noFill".equals(name) || "gradFill".equals(name)
				|| "blipFill".equals(name) || "pattFill".equals(name);
	}

	private static boolean isColor(String name){
		return "srgbClr".equals(name) || "schemeClr".equals(name) || "sysClr".equals(name)
				|| "prstClr".equals(name) || "scrgbClr".equals(name);
	}

	/**
	 * Colours are built as 0xAARRGGBB integers; a node that is not a colour element stands for its
	 * first colour child, or failing that its solidFill child.
	 */
	private Integer toColor(ParsedNode node, ParsedNode styleRoot, ParsedNode parent, ThemeData theme){
		if(node == null){
			return null;
		}
		if(!isColor(node.name)){
			if(node.children != null){
				for(ParsedNode child : node.children){
					if(isColor(child.name)){
						return toColor(child, styleRoot, parent, theme);
					}
				}
			}
			ParsedNode solid = node.getChild("solidFill");
			return solid == null || solid == node ? null : toColor(solid, styleRoot, parent, theme);
		}
		// For schemeClr and prstClr, val holds the colour name; for srgbClr it holds the hex
		// digits.
		String val = node.getAttribute("val");
		String hex = null;
		if(node.name.equals("srgbClr")){
			hex = val;
		}else if(node.name.equals("sysClr")){
			hex = node.getAttribute("lastClr");
			if(hex == null){
				hex = "windowText".equals(val) ? "000000" : "FFFFFF";
			}
		}else if(node.name.equals("prstClr") && val != null){
			int at = PRESETS.indexOf(val + "=");
			// The comma check stops a val that is the tail of a longer name, such as "lack" inside
			// "black", from matching.
			hex = at < 0 || (at > 0 && PRESETS.charAt(at - 1) != ',') ? null : PRESETS.substring(at + val.length() + 1, at + val.length() + 7);
		}else if(node.name.equals("scrgbClr")){
			// scRGB components are linear values in thousandths of a percent and are encoded by
			// gamma into 0 to 255.
			hex = String.format("%02X%02X%02X", gamma(node.getAttribute("r")), gamma(node.getAttribute("g")), gamma(node.getAttribute("b")));
		}else if("phClr".equals(val)){
			// The parent, the style reference, is resolved with a null parent so placeholders
			// cannot chain; its own modifiers apply first, then this node's. A lnRef with accent1
			// and an entry with phClr plus shade gives accent1 shaded.
			Integer color = parent == null ? null : toColor(parent, styleRoot, null, theme);
			return color == null ? null : transform(color, node);
		}else if(val != null && theme != null){
			// Scheme names go through the colour map first, so tx1 can map to dk1 before the theme
			// lookup.
			hex = theme.getSchemeColor(mapColor(val, styleRoot));
		}
		if(hex == null){
			return null;
		}
		try{
			// Literal colours start fully opaque; hex text that does not parse gives null rather
			// than an exception.
			return transform(0xFF000000 | Integer.parseInt(hex, 16), node);
		}catch(NumberFormatException ex){
			return null;
		}
	}

	// Maps bg1/tx1/bg2/tx2 (or any name) through the style root's colour map.
	private static String mapColor(String name, ParsedNode styleRoot){
		if(styleRoot != null){
			// The style root may be the colour map itself, if it carries the name as an attribute,
			// or hold it as a clrMap child; names the map lacks, such as accent1, pass through
			// unchanged.
			ParsedNode map = styleRoot.hasAttribute(name) ? styleRoot : styleRoot.getChild("clrMap");
			if(map != null && map.getAttribute(name) != null){
				return map.getAttribute(name);
			}
		}
		return name;
	}

	/**
	 * Clamps to 0 to 1 and applies the sRGB transfer curve: 100000 gives 255, 50000 gives 188, 0
	 * gives 0.
	 */
	private static int gamma(String percent){
		double l = Math.max(0, Math.min(1, ChartValues.number(percent, 0) / 100000.0));
		double s = l <= 0.0031308 ? 12.92 * l : 1.055 * Math.pow(l, 1 / 2.4) - 0.055;
		return (int) Math.round(s * 255);
	}

	// Applies the colour's alpha, lumMod, lumOff, tint and shade children in document order.
	private static int transform(int color, ParsedNode node){
		if(node.children == null){
			return color;
		}
		// Channels are kept as floats so several modifiers combine without rounding in between;
		// only the final pack rounds.
		int a = color >>> 24;
		float[] rgb = {(color >> 16) & 255, (color >> 8) & 255, color & 255};
		for(ParsedNode child : node.children){
			// Values are thousandths of a percent, so 75000 becomes 0.75.
			float v = ChartValues.number(child.getAttribute("val"), 100000) / 100000f;
			if("alpha".equals(child.name)){
				a = Math.round(255 * Math.max(0, Math.min(1, v)));
			}else if("tint".equals(child.name)){
				for(int i = 0; i < 3; i++){
					// Tint moves each channel toward 255 by 1 - v: tint 40000 on a channel of 0
					// gives 153.
					rgb[i] += (255 - rgb[i]) * (1 - v);
				}
			}else if("shade".equals(child.name)){
				for(int i = 0; i < 3; i++){
					// Shade scales toward black: shade 50000 on a channel of 200 gives 100.
					rgb[i] *= v;
				}
			}else if("lumMod".equals(child.name) || "lumOff".equals(child.name)){
				float[] hsl = toHsl(rgb);
				// Only HSL lightness changes, clamped to 0 to 1: lightness 0.4 with lumMod 60000
				// and then lumOff 40000 becomes 0.24 and then 0.64.
				hsl[2] = Math.max(0, Math.min(1, "lumMod".equals(child.name) ? hsl[2] * v : hsl[2] + v));
				rgb = fromHsl(hsl);
			}
		}
		int result = a << 24;
		for(int i = 0; i < 3; i++){
			// Each channel is rounded and clamped back to 0 to 255 before packing; modifier
			// children other than these five leave the colour unchanged.
			result |= Math.max(0, Math.min(255, Math.round(rgb[i]))) << (16 - 8 * i);
		}
		return result;
	}

	/**
	 * Hue comes back in 0 to 1 rather than degrees; a grey, where d is 0, gets hue and saturation
	 * 0.
	 */
	private static float[] toHsl(float[] rgb){
		float r = rgb[0] / 255, g = rgb[1] / 255, b = rgb[2] / 255;
		float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		float h = 0, s = 0, l = (max + min) / 2, d = max - min;
		if(d > 0){
			s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
			if(max == r){
				h = (g - b) / d + (g < b ? 6 : 0);
			}else if(max == g){
				h = (b - r) / d + 2;
			}else{
				h = (r - g) / d + 4;
			}
			h /= 6;
		}
		return new float[]{h, s, l};
	}

	private static float[] fromHsl(float[] hsl){
		float h = hsl[0], s = hsl[1], l = hsl[2];
		// Inverse of toHsl: q and p bound the channel range, and each channel samples hue at an
		// offset of one third.
		float q = l < 0.5f ? l * (1 + s) : l + s - l * s, p = 2 * l - q;
		return new float[]{hue(p, q, h + 1f / 3) * 255, hue(p, q, h) * 255, hue(p, q, h - 1f / 3) * 255};
	}

	/**
	 * Wraps t into 0 to 1, then rises from p to q, holds at q, falls back and holds at p across
	 * the hue circle.
	 */
	private static float hue(float p, float q, float t){
		if(t < 0){
			t += 1;
		}
		if(t > 1){
			t -= 1;
		}
		if(t < 1f / 6){
			return p + (q - p) * 6 * t;
		}
		if(t < 0.5f){
			return q;
		}
		return t < 2f / 3 ? p + (q - p) * (2f / 3 - t) * 6 : p;
	}

	/**
	 * An absent value gives the caller's default; otherwise thousandths of a percent, 100000 being
	 * 1.
	 */
	private static float percent(String value, float absent){
		return value == null ? absent : ChartValues.number(value, 100000) / 100000f;
	}
}
