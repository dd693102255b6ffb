/*
 * Exposes the display switches of a chart data-label block as raw strings with no defaults
 * applied, so a caller must tell a missing switch (null) from an explicit "0".
 */
package com.quaviza.chart.series;

import com.quaviza.node.ParsedNode;

/**
 * A c:dLbls; each getter gives the val of the child of that name, or null.
 */
public class DataLabelsNode extends ParsedNode
{
	public DataLabelsNode(){
	}

	public String getPosition(){
		return getAttribute("dLblPos");
	}

	public String getShowVal(){
		return getAttribute("showVal");
	}

	public String getShowCatName(){
		return getAttribute("showCatName");
	}

	public String getShowSerName(){
		return getAttribute("showSerName");
	}

	public String getShowLegendKey(){
		return getAttribute("showLegendKey");
	}

	public String getShowPercent(){
		return getAttribute("showPercent");
	}

	public String getShowBubbleSize(){
		return getAttribute("showBubbleSize");
	}
}
