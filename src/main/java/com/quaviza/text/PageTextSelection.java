/*
 * Holds a block of styled runs grouped into paragraphs and turns them into an Android StaticLayout
 * placed in an inset, anchored box. It also maps between page points and text offsets for hit
 * testing, selection and the caret. layout() must run before drawing or any offset work, and again
 * after runs change, because it recomputes the run and paragraph offsets that input, runAt and
 * offsetAt rely on. Editing changes only run texts, so paragraph structure and styles stay fixed;
 * saveTexts and restoreTexts snapshot exactly those texts.
 */
package com.quaviza.text;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

/**
 * One text block of a page (a shape's or table cell's text body), laid out inside its box, with
 * its selection range and caret. Coordinates are page units; offsets count the block's text, whose
 * paragraphs are joined by '\n'.
 */
public class PageTextSelection {
    /**
     * The block's box in page units; layout positions the text from it, so moving the box needs
     * another layout call before the text follows.
     */
    public static class Bounds {
        public float x, y, width, height;
    }

    /** One run: its text, the a:t ordinal in the slide part (-1 when it is not saved) and look. */
    public static class Run {
        public String text;
        /**
         * The text as first given, kept unchanged while text is edited.
         */
        public final String original;
        public final int ordinal;
        public final RunStyle style;
        /**
         * The run's offset in the laid-out text, set by layout and stale after an edit until the
         * next layout.
         */
        int start;

        public Run(String text, int ordinal, RunStyle style) {
            this.text = text == null ? "" : text;
            this.original = this.text;
            this.ordinal = ordinal;
            this.style = style;
        }
    }

    public static class Paragraph {
        public final ArrayList<Run> runs = new ArrayList<Run>();
        public ParagraphStyle style = new ParagraphStyle();
        /** The look of the paragraph mark (a:endParaRPr), which sizes an empty line. */
        public RunStyle endStyle = new RunStyle();
        /**
         * The paragraph's offsets, set by layout; end is where its mark, the '\n' or the end of
         * the text, begins.
         */
        int start, end;
    }

    public final Bounds bounds = new Bounds();
    public final ArrayList<Paragraph> paragraphs = new ArrayList<Paragraph>();
    /** Insets in page units: left, top, right, bottom. */
    public float[] insets = {9.6f, 4.8f, 9.6f, 4.8f};
    /** 0 top, 1 centre, 2 bottom. */
    public int anchor;
    public boolean wrap = true;
    public boolean editable;
    /**
     * Null until layout first runs; draw, offsetAt and the path methods check for that, but
     * position does not.
     */
    private StaticLayout layout;
    /**
     * Top-left of the laid-out text in page units, after insets, anchoring and the overflow shift.
     */
    private float originX, originY;
    /**
     * The laid-out text without the zero-width space added for an empty last paragraph.
     */
    private String text = "";
    /**
     * -1 means no selection or no caret.
     */
    int selStart = -1, selEnd = -1, caret = -1;

    public void getOutline(Path path) {
        path.addRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, Path.Direction.CW);
    }

    public void setCaretPosition(float x, float y) {
        caret = offsetAt(x, y);
    }

    public String getText() {
        return text;
    }

    public boolean hasText() {
        return text.trim().length() > 0;
    }

    public boolean contains(float x, float y) {
        // Points on the edges count as inside.
        return x >= bounds.x && y >= bounds.y && x <= bounds.x + bounds.width && y <= bounds.y + bounds.height;
    }

    /** Builds the spanned text and its layout from the paragraphs; call after any change. */
    public void layout() {
        // Spans are set once all text is in: a paragraph span at the end would grow with appends.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < paragraphs.size(); i++) {
            Paragraph p = paragraphs.get(i);
            p.start = sb.length();
            for (Run run : p.runs) {
                run.start = sb.length();
                sb.append(run.text);
            }
            p.end = sb.length();
            // Paragraphs are joined by '\n'. An empty last paragraph gets a zero-width space so it
            // still has a character to carry its mark style and paragraph span, which gives that
            // line its height.
            sb.append(i + 1 < paragraphs.size() ? "\n" : p.end == p.start ? "\u200B" : "");
        }
        int number = 0;
        String lastNum = null;
        for (Paragraph p : paragraphs) {
            for (Run run : p.runs) {
                if (run.text.length() > 0) {
                    sb.setSpan(run.style, run.start, run.start + run.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // end takes in the paragraph's mark character when one follows it; the last paragraph
            // with text has none, and so no mark-style span.
            int end = p.end < sb.length() ? p.end + 1 : p.end;
            if (end > p.end) {
                sb.setSpan(p.endStyle, p.end, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ParagraphStyle ps = p.style;
            // Numbering continues while consecutive paragraphs share a scheme and restarts at
            // startAt otherwise. Empty paragraphs still take a number but show no bullet, so three
            // arabicPeriod paragraphs with an empty middle one show 1. and 3.
            number = ps.autoNum != null && ps.autoNum.equals(lastNum) ? number + 1 : ps.startAt;
            lastNum = ps.autoNum;
            ps.prepare(p.end == p.start ? null : ps.autoNum != null ? ps.number(number) : ps.bullet);
            // The paragraph span runs from the paragraph start through its mark, so it ends on a
            // paragraph boundary as SPAN_PARAGRAPH requires.
            sb.setSpan(ps, p.start, end, Spanned.SPAN_PARAGRAPH);
        }
        // Removing the zero-width space leaves every offset unchanged, since it can only be the
        // last character.
        text = sb.toString().replace("\u200B", "");
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        if (!paragraphs.isEmpty()) {
            // The first paragraph's mark style sets the base paint for the whole layout.
            paragraphs.get(0).endStyle.updateDrawState(paint);
        }
        // The width is at least 1, so a box narrower than its insets still lays out.
        float inner = Math.max(1, bounds.width - insets[0] - insets[2]);
        float width = inner;
        if (!wrap) {
            // Without wrapping, the layout is as wide as the longest line plus 2, and never
            // narrower than the box.
            width = Math.max(inner, (float) Math.ceil(Layout.getDesiredWidth(sb, paint)) + 2);
        }
        layout = StaticLayout.Builder.obtain(sb, 0, sb.length(), paint, (int) Math.ceil(width)).setIncludePad(false).build();
        originX = bounds.x + insets[0];
        // Text wider than the box is shifted left according to the first paragraph's alignment.
        // With inner 100 and width 140, centred text moves 20 left and overhangs both sides
        // equally, and right-aligned text moves 40.
        if (width > inner && !paragraphs.isEmpty()) {
            Layout.Alignment align = paragraphs.get(0).style.align;
            originX -= align == Layout.Alignment.ALIGN_CENTER ? (width - inner) / 2 : align == Layout.Alignment.ALIGN_OPPOSITE ? width - inner : 0;
        }
        float innerH = bounds.height - insets[1] - insets[3];
        // Centre anchoring adds half the leftover height and bottom anchoring all of it. When the
        // text is taller than the box, the leftover is negative and the text rises above the box.
        originY = bounds.y + insets[1] + (anchor == 0 ? 0 : (innerH - layout.getHeight()) / (anchor == 1 ? 2 : 1));
    }

    public void draw(Canvas canvas) {
        if (layout == null) {
            return;
        }
        canvas.save();
        canvas.translate(originX, originY);
        layout.draw(canvas);
        canvas.restore();
    }

    /** The text offset nearest to a point, clamped into the block. */
    public int offsetAt(float x, float y) {
        if (layout == null) {
            return 0;
        }
        // Points above or below the text fall on the first or last line.
        int line = layout.getLineForVertical(Math.round(y - originY));
        // Clamped because the layout also counts the zero-width space of an empty last paragraph.
        return Math.min(text.length(), layout.getOffsetForHorizontal(line, x - originX));
    }

    public void select(int start, int end) {
        selStart = Math.max(0, Math.min(start, end));
        // The two ends may come in either order; start is held at 0 or above and end at the text
        // length or below.
        selEnd = Math.min(text.length(), Math.max(start, end));
    }

    public boolean hasSelection() {
        // An empty range counts as no selection.
        return selStart >= 0 && selEnd > selStart;
    }

    public void clearSelection() {
        selStart = selEnd = -1;
    }

    /** Moves the caret to an offset; -1 removes it. */
    public void setCaret(int offset) {
        caret = offset < 0 ? -1 : Math.min(offset, text.length());
    }

    /** The height the laid-out text needs, insets included. */
    public float getContentHeight() {
        // TableBuilder reads this to grow a row to fit its cell's text.
        return (layout == null ? 0 : layout.getHeight()) + insets[1] + insets[3];
    }

    /** The box joined with where its text reaches (text may overflow the box). */
    public RectF extent() {
        RectF r = new RectF(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
        if (layout != null) {
            r.union(originX, originY, originX + layout.getWidth(), originY + layout.getHeight());
        }
        return r;
    }

    public String getSelectedText() {
        return hasSelection() ? text.substring(selStart, selEnd) : null;
    }

    public void getSelectionPath(Path path) {
        if (hasSelection() && layout != null) {
            layout.getSelectionPath(selStart, selEnd, path);
            path.offset(originX, originY);
        }
    }

    /** {x, line top, line bottom} of an offset, in page units. */
    public float[] position(int offset) {
        offset = Math.max(0, Math.min(offset, text.length()));
        // Needs a laid-out block, because layout is read here without a null check.
        int line = layout.getLineForOffset(offset);
        return new float[]{originX + layout.getPrimaryHorizontal(offset), originY + layout.getLineTop(line),
                originY + layout.getLineBottom(line)};
    }

    public int getSelectionStart() {
        return selStart;
    }

    public int getSelectionEnd() {
        return selEnd;
    }

    public int getCaret() {
        return caret;
    }

    public void getCaretPath(Path path) {
        if (caret >= 0 && layout != null) {
            float[] at = position(caret);
            path.moveTo(at[0], at[1]);
            path.lineTo(at[0], at[2]);
        }
    }

    /**
     * Types text at the caret: the selection, else with delete the character before the caret,
     * is removed first. Paragraph marks are kept (they are no run's text). Returns false when
     * nothing changed.
     */
    public boolean input(String typed, boolean delete) {
        // Without a caret or a selection there is nowhere to type.
        if (caret < 0 && !hasSelection()) {
            return false;
        }
        int start = hasSelection() ? selStart : caret;
        int end = hasSelection() ? selEnd : caret;
        // Delete without a selection removes the character before the caret: caret 5 removes
        // offset 4 and leaves the caret at 4. At offset 0 nothing is removed.
        if (!hasSelection() && delete && start > 0) {
            start--;
        }
        boolean changed = false;
        // Each run loses the part of [start, end) it overlaps, measured with the run starts from
        // the last layout. Those starts are not updated inside this loop, so all runs are cut
        // against the same offsets. Paragraph marks lie between runs and are never removed.
        for (Paragraph p : paragraphs) {
            for (Run run : p.runs) {
                int from = Math.max(start, run.start) - run.start;
                int to = Math.min(end, run.start + run.text.length()) - run.start;
                if (from < to) {
                    run.text = run.text.substring(0, from) + run.text.substring(to);
                    changed = true;
                }
            }
        }
        caret = start;
        if (changed) {
            // Relayout comes before inserting so runAt sees offsets that match the shortened runs.
            layout();
        }
        if (typed != null && typed.length() > 0) {
            // Typed text goes only into a saved run. When no saved run touches the offset, the
            // text is dropped and the caret stays at start, though a deletion still makes this
            // return true.
            Run target = runAt(start);
            if (target != null) {
                int at = start - target.start;
                target.text = target.text.substring(0, at) + typed + target.text.substring(at);
                caret = start + typed.length();
                changed = true;
                layout();
            }
        }
        selStart = selEnd = -1;
        return changed;
    }

    /** The saved run that takes text typed at an offset: the one ending there, else starting there. */
    private Run runAt(int offset) {
        Run found = null;
        for (Paragraph p : paragraphs) {
            // Paragraph ends are inclusive, so an offset at a paragraph's end still finds its last
            // run.
            if (offset < p.start || offset > p.end) {
                continue;
            }
            for (Run run : p.runs) {
                // A later run replaces the found one only when the offset lies past its start, so
                // at a boundary the run ending there wins over the run starting there. Unsaved
                // runs, with ordinal -1, are never chosen.
                if (run.ordinal >= 0 && offset >= run.start && offset <= run.start + run.text.length()
                        && (found == null || offset > run.start)) {
                    found = run;
                }
            }
        }
        return found;
    }

    public String[] saveTexts() {
        // Run texts in paragraph-then-run order, the same order restoreTexts reads them back.
        ArrayList<String> texts = new ArrayList<String>();
        for (Paragraph p : paragraphs) {
            for (Run run : p.runs) {
                texts.add(run.text);
            }
        }
        return texts.toArray(new String[0]);
    }

    public void restoreTexts(String[] texts, int caretAt) {
        int i = 0;
        for (Paragraph p : paragraphs) {
            for (Run run : p.runs) {
                // The array must hold at least one entry per run, in that order; it is read by
                // position with no count check.
                run.text = texts[i++];
            }
        }
        layout();
        // The caret is clamped into the restored text, and any selection is dropped.
        caret = Math.min(caretAt, text.length());
        selStart = selEnd = -1;
    }
}
