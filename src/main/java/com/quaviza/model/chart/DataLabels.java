/*
 * Per-series label settings plus an array of per-point overrides. setLabelCount must come before
 * setLabel, since setLabel writes into the existing slot array and a slot outside it throws.
 * getLabel scans slots in order, skips empty ones and returns the first whose idx matches, so with
 * duplicate idx values the earlier slot wins and an unreadable idx of -1 never matches a real
 * point.
 */
package com.quaviza.model.chart;

/**
 * A series' data labels: the show flags and position (the index of its name in ChartValues'
 * POSITIONS) for every point, and per-point overrides (c:dLbl) found with getLabel(pointIndex).
 */
public class DataLabels
{
	public boolean showVal;
	public boolean showCatName;
	public boolean showSerName;
	public boolean showLegendKey;
	public boolean showPercent;
	public boolean showBubbleSize;
	public int position;
	public TextProps textProps;
	/** One slot per child of c:dLbls; null where the child is no label. */
	public Label[] labels = new Label[0];

	/**
	 * One c:dLbl: idx is the point it belongs to (-1 when unreadable); show is its showVal; remove
	 * is its delete; text is "" unless the label has its own c:tx.
	 */
	public static class Label
	{
		public int idx;
		public String text;
		public boolean show;
		public LayoutModel layout;
		public boolean remove;
		public TextProps textProps;
	}

	/**
	 * Replaces the array, dropping every label set before; all new slots start null.
	 */
	public void setLabelCount(int count){
		labels = new Label[count];
	}

	public void setLabel(int slot, int idx, String text, boolean show, LayoutModel layout, boolean remove, TextProps textProps){
		Label label = new Label();
		label.idx = idx;
		label.text = text;
		label.show = show;
		label.layout = layout;
		label.remove = remove;
		label.textProps = textProps;
		labels[slot] = label;
	}

	/**
	 * The override for a point, or null.
	 */
	public Label getLabel(int pointIndex){
		for(Label label : labels){
			if(label != null && label.idx == pointIndex){
				return label;
			}
		}
		return null;
	}
}
