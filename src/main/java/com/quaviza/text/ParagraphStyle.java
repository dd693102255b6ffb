/*
 * Acts as a single Android span that sets a paragraph's alignment, its left margin and bullet, and
 * its line height, all from the public fields. PageTextSelection.layout calls prepare before
 * building the layout, so the bullet label and its width are ready when the layout asks for
 * margins and draws them. chooseHeight keeps a record of its last change so spacing is applied
 * once per line, even when the layout passes the same metrics object from line to line.
 */
package com.quaviza.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;

/**
 * One paragraph's alignment, margins and space before (page units), line spacing and bullet. bulletText is worked out when the
 * block is laid out (auto numbers count along the block); the bullet sits at marL + indent and the
 * first line's text starts after it.
 */
public class ParagraphStyle implements LeadingMarginSpan, AlignmentSpan, LineHeightSpan {
    public Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
    public float marL, indent;
    /** A bullet character, or null. */
    public String bullet;
    /** An a:buAutoNum scheme (arabicPeriod, alphaLcParenR...), or null. */
    public String autoNum;
    public int startAt = 1;
    public RunStyle bulletStyle;
    /** Line height as a multiple of the font's (a:spcPct), and space before the paragraph. */
    public float lineSpacing = 1, spaceBefore;
    String bulletText;
    private float bulletWidth;
    /**
     * The metrics after this span's last change, followed by the metrics before it: edited ascent
     * and descent, then the earlier ascent, descent, top and bottom.
     */
    private int[] changed;

    void prepare(String text) {
        bulletText = text;
        bulletWidth = 0;
        // The width uses only the bullet's text size, with a space after the label, and stays 0
        // without a bullet style.
        if (text != null && bulletStyle != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(bulletStyle.size);
            bulletWidth = paint.measureText(text + " ");
        }
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Later lines start at marL. A first line with a bullet starts after the bullet but never
        // left of marL; without a bullet it starts at marL + indent. With marL 30, indent -20 and
        // a bullet 12 wide, the first line starts at max(30, 22) = 30 and the bullet is drawn at
        // 10.
        float margin = !first ? marL : bulletText != null ? Math.max(marL, marL + indent + bulletWidth) : marL + indent;
        return Math.max(0, Math.round(margin));
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
            CharSequence text, int start, int end, boolean first, Layout layout) {
        // The bullet is drawn only on a line that starts a paragraph, at the start of the text or
        // right after a '\n'.
        if (first && bulletText != null && bulletStyle != null && (start == 0 || text.charAt(start - 1) == '\n')) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setTextSize(bulletStyle.size);
            paint.setColor(bulletStyle.color);
            paint.setTypeface(bulletStyle.family);
            // dir mirrors the bullet offset for right-to-left lines, and a negative marL + indent
            // is held at 0.
            c.drawText(bulletText, x + dir * Math.max(0, marL + indent), baseline, paint);
        }
    }

    /**
     * The layout may hand the metrics this span changed for one line back for the next line of
     * the paragraph: those are put back as they were before the spacing is added again.
     */
    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        if (changed != null && fm.ascent == changed[0] && fm.descent == changed[1]) {
            fm.ascent = changed[2];
            fm.descent = changed[3];
            fm.top = changed[4];
            fm.bottom = changed[5];
        }
        int[] natural = {0, 0, fm.ascent, fm.descent, fm.top, fm.bottom};
        // Extra leading goes below the line: ascent -16, descent 4 and lineSpacing 1.5 add
        // round(20 × 0.5) = 10 to descent and bottom.
        int extra = Math.round((fm.descent - fm.ascent) * (lineSpacing - 1));
        fm.descent += extra;
        fm.bottom += extra;
        // Space before applies only to a paragraph's first line after a '\n', so the block's first
        // paragraph gets none.
        if (start > 0 && text.charAt(start - 1) == '\n') {
            fm.ascent -= Math.round(spaceBefore);
            fm.top -= Math.round(spaceBefore);
        }
        natural[0] = fm.ascent;
        natural[1] = fm.descent;
        changed = natural;
    }

    @Override
    public Layout.Alignment getAlignment() {
        return align;
    }

    /** The label of number n in the auto-number scheme. */
    String number(int n) {
        String scheme = autoNum == null ? "arabicPeriod" : autoNum;
        String label;
        if (scheme.startsWith("alphaLc") || scheme.startsWith("alphaUc")) {
            // Letters wrap every 26, so 27 gives a again.
            label = String.valueOf((char) ((scheme.startsWith("alphaLc") ? 'a' : 'A') + (n - 1) % 26));
        } else if (scheme.startsWith("romanLc") || scheme.startsWith("romanUc")) {
            label = roman(n);
            label = scheme.startsWith("romanLc") ? label.toLowerCase() : label;
        } else {
            label = String.valueOf(n);
        }
        // ParenBoth gives (a), ParenR gives a), Plain gives the bare label, and every other scheme
        // gets a trailing period.
        if (scheme.endsWith("ParenBoth")) {
            return "(" + label + ")";
        }
        return scheme.endsWith("ParenR") ? label + ")" : scheme.endsWith("Plain") ? label : label + ".";
    }

    private static String roman(int n) {
        String[] marks = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Greedy subtraction from the largest value: 14 takes X, then IV, giving XIV.
            for (; n >= values[i]; n -= values[i]) {
                s.append(marks[i]);
            }
        }
        return s.toString();
    }
}
