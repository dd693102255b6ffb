/*
 * Reads the text of a chart title or series name from whichever of its three forms is present: run
 * text gathered from c:rich paragraphs, the first cached string of c:strRef, or the literal c:v.
 * The three text getters are independent and each returns null when its own form is absent, so a
 * caller tries them in its own order. getFirstRun and getDefaultRunProperties both go through
 * getFirstParagraph to reach formatting in the first c:rich paragraph.
 */
package com.quaviza.chart.series;

import com.quaviza.node.ParsedNode;

/**
 * A c:tx: rich text (c:rich), a string reference (c:strRef with its cache) or a plain value (c:v).
 */
public class ChartText extends ParsedNode
{
	public ChartText(){
	}

	/**
	 * The text of every run in c:rich, paragraphs joined by "\n"; null when there is no c:rich.
	 */
	public String getText(){
		ParsedNode rich = getChild("rich");
		if(rich == null){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if(rich.children != null){
			// The newline is added only once something has been written, so leading empty
			// paragraphs vanish: paragraphs "", "B" give "B", while "A", "", "B" give "A\n\nB".
			for(ParsedNode p : rich.children){
				if("p".equals(p.name)){
					if(sb.length() > 0){
						sb.append('\n');
					}
					for(int i = 0; p.children != null && i < p.children.size(); i++){
						// Every child of the paragraph is tried, including pPr and endParaRPr;
						// only children holding a t element add text.
						ParsedNode t = p.getChildAt(i).getChild("t");
						if(t != null && t.text != null){
							sb.append(t.text);
						}
					}
				}
			}
		}
		// A c:rich with no paragraphs gives "" rather than null.
		return sb.toString();
	}

	/**
	 * The first cached point of c:strRef, or null.
	 */
	public String getReferenceText(){
		ParsedNode strRef = getChild("strRef");
		ParsedNode cache = strRef == null ? null : strRef.getChild("strCache");
		ParsedNode pt = cache == null ? null : cache.getChild("pt");
		ParsedNode v = pt == null ? null : pt.getChild("v");
		return v == null ? null : v.text;
	}

	/**
	 * The c:v text, or null.
	 */
	public String getValueText(){
		ParsedNode v = getChild("v");
		return v == null ? null : v.text;
	}

	/**
	 * The first a:r of the first paragraph of c:rich, or null.
	 */
	public ParsedNode getFirstRun(){
		ParsedNode p = getFirstParagraph();
		return p == null ? null : p.getChild("r");
	}

	/**
	 * The a:defRPr of the first paragraph's a:pPr, or null.
	 */
	public ParsedNode getDefaultRunProperties(){
		ParsedNode p = getFirstParagraph();
		ParsedNode pPr = p == null ? null : p.getChild("pPr");
		return pPr == null ? null : pPr.getChild("defRPr");
	}

	private ParsedNode getFirstParagraph(){
		ParsedNode rich = getChild("rich");
		return rich == null ? null : rich.getChild("p");
	}
}
