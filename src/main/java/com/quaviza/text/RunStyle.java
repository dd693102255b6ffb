/*
 * Styles one run of Android text: measuring passes set the size and typeface, and drawing passes
 * reuse them, then add colour, underline and strike-through. copy gives a new span with equal
 * fields, so another range can carry the same look without sharing this span.
 */
package com.quaviza.text;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * The look of one text run: size in page units, weight, slant, lines and colour. Each run holds
 * its own instance, because a span object marks one range only.
 */
public class RunStyle extends MetricAffectingSpan {
    public float size = 24;
    public boolean bold, italic, underline, strike;
    public int color = 0xFF000000;
    public Typeface family = Typeface.SANS_SERIF;

    public RunStyle copy() {
        RunStyle style = new RunStyle();
        style.size = size;
        style.bold = bold;
        style.italic = italic;
        style.underline = underline;
        style.strike = strike;
        style.color = color;
        style.family = family;
        return style;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTextSize(size);
        // The flags are OR-ed, so bold and italic together give BOLD|ITALIC, the bold-italic
        // style.
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(family, style));
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        updateMeasureState(paint);
        paint.setColor(color);
        paint.setUnderlineText(underline);
        paint.setStrikeThruText(strike);
    }
}
