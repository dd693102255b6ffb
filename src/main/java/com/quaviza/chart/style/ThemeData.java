/*
 * Reads a parsed theme: scheme colours, major and minor latin typefaces, and the fmtScheme style
 * lists that ThemeStyleContext indexes for fillRef, bgRef and lnRef. Every lookup starts at
 * themeElements and goes through the null-tolerant static getChild, so any missing level yields
 * null rather than an exception.
 */
package com.quaviza.chart.style;

import com.quaviza.node.ParsedNode;

/**
 * The a:theme root as ThemeParser builds it. Reads its colour scheme (a:clrScheme) and fonts
 * (a:fontScheme) from its own subtree.
 */
public class ThemeData extends ParsedNode
{
	public ThemeData(){
	}

	/**
	 * Returns "RRGGBB" for a scheme colour name (dk1, lt1, dk2, lt2, accent1..6, hlink, folHlink;
	 * tx1, bg1, tx2 and bg2 stand for dk1, lt1, dk2 and lt2), or null when the theme has none.
	 */
	public String getSchemeColor(String name){
		if(name == null){
			return null;
		}
		// tx and bg names are aliases for the dark and light slots; any other name, such as
		// accent1, is looked up as given.
		if(name.equals("tx1")){
			name = "dk1";
		}else if(name.equals("bg1")){
			name = "lt1";
		}else if(name.equals("tx2")){
			name = "dk2";
		}else if(name.equals("bg2")){
			name = "lt2";
		}
		ParsedNode entry = getChild(getChild(getElements(), "clrScheme"), name);
		if(entry == null || entry.children == null){
			return null;
		}
		// Only the first child of the scheme entry is read: srgbClr gives its val, sysClr its
		// lastClr, and any other colour kind gives null.
		ParsedNode color = entry.getChildAt(0);
		String value = null;
		if("srgbClr".equals(color.name)){
			value = color.getAttribute("val");
		}else if("sysClr".equals(color.name)){
			value = color.getAttribute("lastClr");
			if(value == null){
				// A system colour without lastClr becomes black for windowText and white for every
				// other val.
				value = "windowText".equals(color.getAttribute("val")) ? "000000" : "FFFFFF";
			}
		}
		return value;
	}

	/**
	 * The typeface of the major (headings) latin font, or null.
	 */
	public String getMajorFont(){
		return getFont("majorFont");
	}

	/**
	 * The typeface of the minor (body) latin font, or null.
	 */
	public String getMinorFont(){
		return getFont("minorFont");
	}

	/**
	 * The fmtScheme list by name (fillStyleLst, lnStyleLst, effectStyleLst, bgFillStyleLst), or null.
	 */
	public ParsedNode getStyleList(String name){
		return getChild(getChild(getElements(), "fmtScheme"), name);
	}

	private String getFont(String kind){
		// The major or minor font block is read through its latin child only, so other scripts are
		// ignored.
		ParsedNode latin = getChild(getChild(getChild(getElements(), "fontScheme"), kind), "latin");
		return latin == null ? null : latin.getAttribute("typeface");
	}

	private ParsedNode getElements(){
		return getChild("themeElements");
	}

	/**
	 * Lets lookups chain through getChild(getChild(...)) without a null check at each level.
	 */
	private static ParsedNode getChild(ParsedNode node, String name){
		return node == null ? null : node.getChild(name);
	}
}
