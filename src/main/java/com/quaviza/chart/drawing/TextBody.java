/*
 * Gives typed access to its a:pPr: a pPr parsed as another node type yields null, just like a
 * missing one.
 */
package com.quaviza.chart.drawing;

import com.quaviza.node.ParsedNode;

/**
 * One a:p of a chart text body (c:txPr). Its a:pPr holds the defaults for the text.
 */
public class TextBody extends ParsedNode
{
	public TextBody(){
	}

	/**
	 * The a:pPr child, or null.
	 */
	public ParagraphProperties getDefaultParagraphProperties(){
		ParsedNode pPr = getChild("pPr");
		return pPr instanceof ParagraphProperties ? (ParagraphProperties) pPr : null;
	}
}
