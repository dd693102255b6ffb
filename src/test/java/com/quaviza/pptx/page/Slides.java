/*
 * Builds slide XML for tests from string pieces, writes a deck through TestDecks and loads it with
 * PptxDocumentLoader the way the reader does, then renders a page into a bitmap so its pixels can
 * be checked. A test nests sp shapes (with fill for their spPr) inside slide, passes the deck map
 * to page to get a PageData, and then passes that to draw. Each page call replaces the shared
 * engine with a new one bound to a fresh Robolectric activity.
 */
package com.quaviza.pptx.page;

import static com.quaviza.pptx.TestDecks.NS;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.quaviza.common.ReaderEngine;
import com.quaviza.edit.EditManager;
import com.quaviza.pptx.TestDecks;
import com.quaviza.pptx.loader.PptxDocumentLoader;
import com.quaviza.pptx.parse.ParseContext;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

/** Slide XML pieces and a loader run for the page tests. */
class Slides {
    /**
     * Replaced by every page call and left set afterwards, so it is the engine behind the deck
     * that was loaded last.
     */
    static ReaderEngine engine;

    /** A shape; the box is in page units (EMU / 9525). */
    static String sp(String geom, int x, int y, int cx, int cy, String spPr, String rest) {
        // Each coordinate is multiplied by 9525 to give EMU, so x = 100 writes off x='952500'.
        // spPr is appended after prstGeom inside p:spPr, and rest follows p:spPr inside p:sp.
        // Every shape gets id 9 and name s.
        return "<p:sp><p:nvSpPr><p:cNvPr id='9' name='s'/><p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr><a:xfrm><a:off x='" + x * 9525 + "' y='" + y * 9525
                + "'/><a:ext cx='" + cx * 9525 + "' cy='" + cy * 9525 + "'/></a:xfrm><a:prstGeom prst='" + geom + "'/>" + spPr + "</p:spPr>" + rest + "</p:sp>";
    }

    static String fill(String hex) {
        // hex is placed as-is in srgbClr, so it must be an RGB hex string such as FF0000.
        return "<a:solidFill><a:srgbClr val='" + hex + "'/></a:solidFill>";
    }

    static String slide(String shapes) {
        // NS is inserted as attributes of p:sld. The group's cNvPr and grpSpPr come before the
        // shapes inside spTree.
        return "<p:sld" + NS + "><p:cSld><p:spTree><p:nvGrpSpPr><p:cNvPr id='1' name=''/></p:nvGrpSpPr><p:grpSpPr/>" + shapes
                + "</p:spTree></p:cSld></p:sld>";
    }

    static byte[] png(int color) {
        // An 8 x 8 image filled with one ARGB colour and encoded as lossless PNG, so every decoded
        // pixel has that colour. The quality value of 100 is ignored for PNG.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Loads the deck through the loader as the reader does and builds page i. */
    static PageData page(Map<String, Object> deck, File dir, int i) throws Exception {
        engine = new ReaderEngine();
        engine.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        EditManager.register(engine);
        PptxDocumentLoader loader = new PptxDocumentLoader(engine);
        // The parse context needs the loader itself, so it can only be set after the loader is
        // built and before load runs.
        loader.setParseContext(new ParseContext(loader, engine));
        loader.setOutputDir(new File(dir, "out").getPath());
        loader.load(TestDecks.write(new File(dir, "deck.pptx"), deck).getPath());
        return loader.getSlide(i);
    }

    /** The page drawn at 960 x 720 (one pixel per page unit for a 4:3 deck). */
    static Bitmap draw(PageData page) {
        // A 4:3 deck 960 units wide (9144000 EMU) maps one unit to one pixel, so a shape at x =
        // 100 starts at pixel column 100.
        Bitmap b = Bitmap.createBitmap(960, 720, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(b), 960, 720);
        return b;
    }
}
