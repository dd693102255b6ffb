/*
 * Turns a parsed slide into drawable shapes and text blocks, then serves drawing and text
 * interaction for it. The constructor builds everything once through SlideBuilder; draw scales the
 * canvas from page units to pixels, and the hit, select and caret methods convert pixel points
 * back by the same scales. Selection, caret and edit state live in the current block, which
 * setCurrent swaps; inputText changes its text and pushes undo snapshots, and getEditedRuns
 * collects changed runs. draw, inputText, drawEdits and the undo action all lock on the page, so
 * text does not change mid-draw.
 */
package com.quaviza.pptx.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.quaviza.edit.EditManager;
import com.quaviza.edit.EditSnapshot;
import com.quaviza.pptx.model.slide.SlideContext;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.text.PageTextSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One slide: draws it into a canvas at any pixel size and holds its text blocks for selection and
 * editing. The page's own units are EMU / 9525 (a 4:3 slide is 960 x 720); methods taking a width
 * and height get page-local pixels, paths are given in page units. The current block is the one
 * last hit, selected or found for editing; edit mode 0 is editing, 1 is not.
 */
public class PageData {
	private final ParseContext context;
	private final int index;
	private final float pageWidth, pageHeight;
	private String partName;
	private final SlideShape background = new SlideShape();
	private ArrayList<SlideShape> shapes = new ArrayList<SlideShape>();
	private ArrayList<PageTextSelection> blocks = new ArrayList<PageTextSelection>();
	private final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private final Paint paint = new Paint();
	private PageTextSelection current;
	private int editMode = 1;

	/**
	 * Builds the slide's shapes now: its charts and diagrams are read through the loader, whose
	 * slide context is live only while the page is created. A null slide gives an empty page.
	 */
	public PageData(ParseContext context, int index, SlideContext slide) {
		this.context = context;
		this.index = index;
		// Size in page units; every scale below divides pixels by these.
		pageWidth = context.getSlideWidth() / SlideBuilder.EMU;
		pageHeight = context.getSlideHeight() / SlideBuilder.EMU;
		background.rect.set(0, 0, pageWidth, pageHeight);
		if (slide != null && slide.getSlide() != null) {
			partName = slide.getSlide().getAttribute("slideName");
			// The builder's results are taken only after build finishes, so a runtime failure
			// leaves no shapes, no blocks and no background fill, and the page draws plain white.
			try {
				SlideBuilder builder = new SlideBuilder(context, slide);
				builder.build();
				shapes = builder.shapes;
				blocks = builder.blocks;
				background.fill = builder.background;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public String getPartName() {
		return partName;
	}

	public synchronized void draw(Canvas canvas, int width, int height) {
		canvas.save();
		canvas.scale(getScaleX(width), getScaleY(height));
		drawSlide(canvas);
		canvas.restore();
	}

	private void drawSlide(Canvas canvas) {
		paint.reset();
		paint.setColor(Color.WHITE);
		// White goes down first so a missing or partly transparent background shows white.
		canvas.drawRect(background.rect, paint);
		background.draw(canvas, bitmaps, paint);
		for (SlideShape shape : shapes) {
			shape.draw(canvas, bitmaps, paint);
		}
	}

	public float getScaleX(int width) {
		// Pixels per page unit: 1920 pixels across a 960-unit page gives 2.
		return width / pageWidth;
	}

	public float getScaleY(int height) {
		return height / pageHeight;
	}

	private void setCurrent(PageTextSelection block) {
		// Switching blocks drops the old block's selection and caret (-1 means no caret).
		if (current != null && current != block) {
			current.clearSelection();
			current.setCaret(-1);
		}
		current = block;
	}

	/** The topmost block with text (editable only, if asked) under a point in page units. */
	private PageTextSelection blockAt(float x, float y, boolean editable) {
		// Searched from the last block so the one drawn on top wins.
		for (int i = blocks.size() - 1; i >= 0; i--) {
			PageTextSelection block = blocks.get(i);
			if (block.hasText() && (!editable || block.editable) && block.contains(x, y)) {
				return block;
			}
		}
		return null;
	}

	/** Makes the block under a pixel point current and adds its outline to path (page units). */
	public void findBlockAt(Path path, int width, int height, float x, float y) {
		// The path is not reset here, so the outline is added to whatever it already holds.
		setCurrent(blockAt(x / getScaleX(width), y / getScaleY(height), false));
		if (current != null) {
			current.clearSelection();
			current.getOutline(path);
		}
	}

	/**
	 * Selects the text between two pixel points of the current block (else of the block under the
	 * first point); path becomes the selection's outline in page units.
	 */
	public void selectRange(Path path, int width, int height, float x1, float y1, float x2, float y2) {
		path.reset();
		float sx = getScaleX(width), sy = getScaleY(height);
		// An existing current block is kept, so a drag that leaves it still selects within it.
		if (current == null) {
			setCurrent(blockAt(x1 / sx, y1 / sy, false));
		}
		if (current != null) {
			current.select(current.offsetAt(x1 / sx, y1 / sy), current.offsetAt(x2 / sx, y2 / sy));
			current.getSelectionPath(path);
		}
	}

	public String getSelectedText() {
		return current == null ? null : current.getSelectedText();
	}

	private float[] selectionEdge(boolean start) {
		if (current == null || !current.hasSelection()) {
			return null;
		}
		return current.position(start ? current.getSelectionStart() : current.getSelectionEnd());
	}

	/** The pixel point under the selection's start (left of its first character, line bottom). */
	public void getSelectionStart(PointF point, int width, int height) {
		float[] at = selectionEdge(true);
		if (at != null) {
			// Page units are scaled back to pixels; without a selection the point is left
			// unchanged.
			point.set(at[0] * getScaleX(width), at[2] * getScaleY(height));
		}
	}

	public void getSelectionEnd(PointF point, int width, int height) {
		float[] at = selectionEdge(false);
		if (at != null) {
			point.set(at[0] * getScaleX(width), at[2] * getScaleY(height));
		}
	}

	/** The bottom of the selection's first line, in page units (0 without a selection). */
	public float getStartLineBottom() {
		float[] at = selectionEdge(true);
		return at == null ? 0 : at[2];
	}

	public float getEndLineBottom() {
		float[] at = selectionEdge(false);
		return at == null ? 0 : at[2];
	}

	public void clearSelection() {
		if (current != null) {
			current.clearSelection();
		}
	}

	/** True while editing a block that can take text. */
	public boolean isEditableBlock() {
		return editMode == 0 && current != null && current.editable;
	}

	public boolean hasEditableText() {
		for (PageTextSelection block : blocks) {
			if (block.editable) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first editable block that shows between top and bottom (content pixels) when the page
	 * starts at pageTop and page units are scaled by zoom; it becomes the current block.
	 */
	public PageTextSelection findEditableBlock(float top, float bottom, float zoom, float pageTop) {
		for (PageTextSelection block : blocks) {
			PageTextSelection.Bounds b = block.bounds;
			// The block's top and bottom are mapped into content pixels and tested for overlap:
			// with pageTop 100 and zoom 2, a block at y 50 with height 20 covers 200..240.
			if (block.editable && pageTop + b.y * zoom < bottom && pageTop + (b.y + b.height) * zoom > top) {
				setCurrent(block);
				return block;
			}
		}
		return null;
	}

	/**
	 * Puts the caret at a pixel point inside an editable block, which becomes current; a point
	 * elsewhere leaves the caret where it was (at the end of the current block if it had none).
	 */
	public void placeCaret(float x, float y, int width, int height) {
		float ux = x / getScaleX(width), uy = y / getScaleY(height);
		PageTextSelection block = blockAt(ux, uy, true);
		if (block != null) {
			setCurrent(block);
			block.clearSelection();
			block.setCaretPosition(ux, uy);
		} else if (current != null && current.editable && current.getCaret() < 0) {
			current.setCaret(current.getText().length());
		}
	}

	/** The caret as a line in page units, added to path; nothing when there is no caret. */
	public void getCaretPath(Path path, int width, int height) {
		if (current != null) {
			current.getCaretPath(path);
		}
	}

	/**
	 * Types text at the caret of the current block, replacing its selection; with delete the
	 * character before the caret goes first. Each change pushes an undo snapshot.
	 */
	public synchronized void inputText(String text, boolean delete) {
		final PageTextSelection block = current;
		if (block == null || !block.editable) {
			return;
		}
		// Texts and caret are captured before input so the snapshot can put the block back; the
		// caret saved is the selection start when text is selected.
		final String[] before = block.saveTexts();
		final int caret = block.hasSelection() ? block.getSelectionStart() : block.getCaret();
		// A snapshot is pushed only when input reports a change, and only if the engine has an
		// edit manager.
		if (block.input(text, delete)) {
			EditManager manager = EditManager.get(context.getEngine());
			if (manager != null) {
				manager.push(new EditSnapshot(index, new Runnable() {
					@Override
					public void run() {
						// Undo takes the page lock, so a restore cannot run during a draw or an
						// input.
						synchronized (PageData.this) {
							block.restoreTexts(before, caret);
						}
					}
				}));
			}
		}
	}

	public void setEditMode(int mode) {
		editMode = mode;
		// Any mode other than 0 ends editing and hides the caret.
		if (mode != 0 && current != null) {
			current.setCaret(-1);
		}
	}

	/**
	 * Draws the block being edited over the page bitmap, which may not show the latest text yet:
	 * the slide is drawn again (canvas in page units) clipped to the block.
	 */
	public synchronized void drawEdits(Canvas canvas) {
		if (editMode != 0 || current == null) {
			return;
		}
		canvas.save();
		// Only the block's extent is repainted, with the whole slide drawn inside it so shapes
		// overlapping the block keep their order.
		canvas.clipRect(current.extent());
		drawSlide(canvas);
		canvas.restore();
	}

	public boolean isModified() {
		// Builds the full map of edited runs on each call.
		return !getEditedRuns().isEmpty();
	}

	/** The new text of every changed run, by the 0-based ordinal of its a:t in the slide part. */
	public synchronized Map<Integer, String> getEditedRuns() {
		TreeMap<Integer, String> runs = new TreeMap<Integer, String>();
		for (PageTextSelection block : blocks) {
			for (PageTextSelection.Paragraph p : block.paragraphs) {
				for (PageTextSelection.Run run : p.runs) {
					// Runs with a negative ordinal have no a:t to write back, and runs equal to
					// their original text are left out; the TreeMap keeps ordinals in ascending
					// order.
					if (run.ordinal >= 0 && !run.text.equals(run.original)) {
						runs.put(run.ordinal, run.text);
					}
				}
			}
		}
		return runs;
	}
}
