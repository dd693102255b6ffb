/*
 * Renders and edits slides through PageData under Robolectric and checks the result pixel by
 * pixel. Each test starts from TestDecks.deck and replaces the slide, layout, master or theme with
 * shapes built by the Slides helpers. It then gets a page from Slides.page, draws it with
 * Slides.draw and compares colours at chosen points. The deck's 9144000 x 6858000 EMU slide
 * divided by 9525 gives 960 x 720 page units, so every offset in the XML is written as units times
 * 9525. The editing tests then place a caret, type, select and undo through EditManager with
 * Slides.engine.
 */
package com.quaviza.pptx.page;

import static com.quaviza.pptx.page.Slides.draw;
import static com.quaviza.pptx.page.Slides.fill;
import static com.quaviza.pptx.page.Slides.page;
import static com.quaviza.pptx.page.Slides.slide;
import static com.quaviza.pptx.page.Slides.sp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.quaviza.edit.EditManager;
import com.quaviza.pptx.TestDecks;
import com.quaviza.text.PageTextSelection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PageDataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The theme's first fill and line styles use phClr, so a shape's fillRef or lnRef supplies the
     * colour. The width 38100 EMU is 3 pt, and 38100 / 9525 gives the 4 units the outline check
     * relies on.
     */
    static final String FMT = "<a:fmtScheme name='f'><a:fillStyleLst><a:solidFill><a:schemeClr val='phClr'/></a:solidFill></a:fillStyleLst>"
            + "<a:lnStyleLst><a:ln w='38100'><a:solidFill><a:schemeClr val='phClr'/></a:solidFill></a:ln></a:lnStyleLst></a:fmtScheme>";

    /**
     * Drops alpha so pixels compare as 0xRRGGBB.
     */
    static int rgb(Bitmap b, int x, int y) {
        return b.getPixel(x, y) & 0xFFFFFF;
    }

    /** How many pixels of a colour (within 40 per channel) lie in a box. */
    static int count(Bitmap b, int color, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = b.getPixel(x, y);
                boolean near = true;
                // Shifts 0, 8 and 16 compare blue, green and red, and alpha is ignored. Each
                // channel must differ by less than 40, so anti-aliased edges still count. The box
                // includes left and top but not right and bottom.
                for (int s = 0; s < 24; s += 8) {
                    near &= Math.abs(((c >> s) & 255) - ((color >> s) & 255)) < 40;
                }
                n += near ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void shapesPicturesAndGroupsAreDrawnWhereTheXmlPutsThem() throws Exception {
        Map<String, Object> d = TestDecks.deck(1);
        d.put("ppt/theme/theme1.xml", TestDecks.theme(FMT));
        d.put("ppt/media/image1.png", Slides.png(0xFF00AA00));
        TestDecks.addRel(d, "ppt/slides/_rels/slide1.xml.rels", "rId2", "image", "../media/image1.png");
        String style = "<p:style><a:lnRef idx='1'><a:srgbClr val='000000'/></a:lnRef><a:fillRef idx='1'><a:schemeClr val='accent2'/></a:fillRef></p:style>";
        // Shapes are placed in page units, as the asserted points show: the red rectangle spans
        // 40..240 x 40..140 and contains (140,90). The connector's box is 300..400 x 200..300, so
        // its line passes (350,250) and not (320,220). The background is set to EEEEEE by
        // rewriting the start of cSld.
        d.put("ppt/slides/slide1.xml", slide(sp("rect", 40, 40, 200, 100, fill("FF0000"), "")
                + sp("ellipse", 300, 40, 200, 100, fill("0000FF"), "") + sp("triangle", 560, 40, 200, 100, fill("FFFF00"), "")
                + sp("rect", 40, 200, 200, 100, "", style) + sp("rightArrow", 560, 400, 200, 100, fill("00FFFF"), "")
                + "<p:cxnSp><p:spPr><a:xfrm flipV='1'><a:off x='" + 300 * 9525 + "' y='" + 200 * 9525 + "'/><a:ext cx='" + 100 * 9525
                + "' cy='" + 100 * 9525 + "'/></a:xfrm><a:prstGeom prst='straightConnector1'/><a:ln w='38100'>" + fill("008000") + "</a:ln></p:spPr></p:cxnSp>"
                + "<p:pic><p:blipFill><a:blip r:embed='rId2'/></p:blipFill><p:spPr><a:xfrm><a:off x='" + 560 * 9525 + "' y='" + 200 * 9525
                + "'/><a:ext cx='" + 100 * 9525 + "' cy='" + 100 * 9525 + "'/></a:xfrm></p:spPr></p:pic>"
                + "<p:grpSp><p:grpSpPr><a:xfrm><a:off x='" + 40 * 9525 + "' y='" + 400 * 9525 + "'/><a:ext cx='" + 400 * 9525 + "' cy='" + 200 * 9525
                + "'/><a:chOff x='0' y='0'/><a:chExt cx='" + 200 * 9525 + "' cy='" + 100 * 9525 + "'/></a:xfrm></p:grpSpPr>"
                + sp("rect", 100, 50, 100, 50, fill("800080"), "") + "</p:grpSp>").replace("<p:cSld>", "<p:cSld><p:bg><p:bgPr>" + fill("EEEEEE") + "</p:bgPr></p:bg>"));
        Bitmap b = draw(page(d, tmp.newFolder(), 0));
        assertEquals(0xFF0000, rgb(b, 140, 90));
        assertEquals(0x0000FF, rgb(b, 400, 90));
        assertEquals(0xEEEEEE, rgb(b, 305, 45)); // outside the ellipse, inside its box
        assertEquals(0xFFFF00, rgb(b, 660, 130));
        assertEquals(0xEEEEEE, rgb(b, 570, 50)); // beside the triangle's apex
        // The style's fillRef paints accent2; its lnRef outlines in black, 3pt = 4 units.
        assertEquals(0xC0504D, rgb(b, 140, 250));
        // (41,250) is one unit inside the left edge at 40, within the 4-unit outline.
        assertEquals(0x000000, rgb(b, 41, 250));
        // The flipped connector runs from bottom-left to top-right.
        assertEquals(0x008000, rgb(b, 350, 250));
        assertEquals(0xEEEEEE, rgb(b, 320, 220));
        // The picture's box is 560..660 x 200..300, and (610,250) is its centre.
        assertEquals(0x00AA00, rgb(b, 610, 250));
        // The group doubles its children: (100,50) 100x50 lands at (240,500) 200x100.
        assertEquals(0x800080, rgb(b, 340, 550));
        // (200,550) is inside the group's box but left of its child, which starts at 240.
        assertEquals(0xEEEEEE, rgb(b, 200, 550));
        // A right arrow fills its head at the right end; beside its shaft the box stays empty.
        assertEquals(0x00FFFF, rgb(b, 740, 450));
        assertEquals(0xEEEEEE, rgb(b, 580, 410));
        // Any pixel size: at half size the same point is half as far.
        Bitmap half = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        // At 480 x 360 the ellipse's point (400,90) becomes (200,45).
        page(d, tmp.newFolder(), 0).draw(new Canvas(half), 480, 360);
        assertEquals(0x0000FF, rgb(half, 200, 45));
        // A failed slide (out of range) is an empty white page.
        PageData empty = page(d, tmp.newFolder(), 3);
        assertEquals(0xFFFFFF, rgb(draw(empty), 100, 100));
        assertFalse(empty.hasEditableText());
    }

    @Test
    public void placeholdersTakeLayoutPlaceAndMasterTextStyle() throws Exception {
        Map<String, Object> d = TestDecks.deck(1);
        // ph takes the ph attributes, the spPr content and the txBody, in that order. box is a
        // full-width band 100 units high whose top is given in EMU.
        String ph = "<p:sp><p:nvSpPr><p:cNvPr id='2' name='T'/><p:cNvSpPr/><p:nvPr><p:ph %s/></p:nvPr></p:nvSpPr><p:spPr>%s</p:spPr>%s</p:sp>";
        String box = "<a:xfrm><a:off x='0' y='%d'/><a:ext cx='" + 960 * 9525 + "' cy='" + 100 * 9525 + "'/></a:xfrm>";
        String master = (String) d.get("ppt/slideMasters/slideMaster1.xml");
        // The master has a title band at 0 with its own text "Master", a body band at 500, and
        // text styles: 40 pt red titles, and 30 pt blue body text with a bullet at level 1.
        d.put("ppt/slideMasters/slideMaster1.xml", master.replace("<p:spTree/>", "<p:spTree>"
                + String.format(ph, "type='title'", String.format(box, 0), "<p:txBody><a:bodyPr/><a:p><a:r><a:t>Master</a:t></a:r></a:p></p:txBody>")
                + String.format(ph, "type='body'", String.format(box, 500 * 9525), "") + "</p:spTree>")
                .replace("</p:sldMaster>", "<p:txStyles><p:titleStyle><a:lvl1pPr><a:defRPr sz='4000'>" + fill("FF0000")
                + "</a:defRPr></a:lvl1pPr></p:titleStyle><p:bodyStyle><a:lvl1pPr><a:buChar char='•'/><a:defRPr sz='3000'>" + fill("0000FF")
                + "</a:defRPr></a:lvl1pPr></p:bodyStyle></p:txStyles></p:sldMaster>"));
        // The layout moves the title band to 300 and repeats idx 1 with no spPr, so the body's
        // place must come from the master.
        d.put("ppt/slideLayouts/slideLayout1.xml", "<p:sldLayout" + TestDecks.NS + "><p:cSld><p:spTree>"
                + String.format(ph, "type='title'", String.format(box, 300 * 9525), "") + String.format(ph, "idx='1'", "", "")
                + "</p:spTree></p:cSld></p:sldLayout>");
        String body = "<p:txBody><a:bodyPr/><a:p><a:r><a:t>%s</a:t></a:r></a:p></p:txBody>";
        // The slide's placeholders have empty spPr and carry only text, so place and style come
        // from layout and master.
        d.put("ppt/slides/slide1.xml", slide(String.format(ph, "type='title'", "", String.format(body, "Title"))
                + String.format(ph, "idx='1'", "", String.format(body, "Body"))));
        Bitmap b = draw(page(d, tmp.newFolder(), 0));
        // The title sits where the layout puts it, in the master's title colour; the master's own
        // placeholder text is not drawn.
        assertTrue(count(b, 0xFF0000, 0, 300, 960, 400) > 100);
        assertEquals(0, count(b, 0xFF0000, 0, 0, 960, 300));
        // The body (idx 1, no type) has the master body's place, colour and bullet.
        assertTrue(count(b, 0x0000FF, 0, 500, 960, 600) > 100);
        // Blue in the leftmost 30 units of the body band stands for the bullet.
        assertTrue(count(b, 0x0000FF, 0, 500, 30, 600) > 0);
    }

    @Test
    public void tablesChartsAndDiagramsAreDrawnInTheirFrames() throws Exception {
        Map<String, Object> d = TestDecks.deck(1);
        // frame takes offset and size in EMU plus the graphicData content; cell takes the tcPr
        // content.
        String frame = "<p:graphicFrame><p:xfrm><a:off x='%d' y='%d'/><a:ext cx='%d' cy='%d'/></p:xfrm><a:graphic><a:graphicData>%s</a:graphicData></a:graphic></p:graphicFrame>";
        String cell = "<a:tc><a:txBody><a:bodyPr/><a:p><a:r><a:t>c</a:t></a:r></a:p></a:txBody><a:tcPr>%s</a:tcPr></a:tc>";
        // Rows are 50 units high, each with an unfilled cell and a yellow one. With 100-unit
        // columns and the frame at (100,100), cells span x 100..200 and 200..300, and rows y
        // 100..150 and 150..200.
        String row = "<a:tr h='" + 50 * 9525 + "'>" + String.format(cell, "") + String.format(cell, fill("FFFF00")) + "</a:tr>";
        String table = "<a:tbl><a:tblPr firstRow='1'><a:tableStyleId>{S}</a:tableStyleId></a:tblPr><a:tblGrid><a:gridCol w='" + 100 * 9525
                + "'/><a:gridCol w='" + 100 * 9525 + "'/></a:tblGrid>" + row + row + "</a:tbl>";
        // Style {S}, also the default, fills the whole table green and the first row blue;
        // firstRow='1' makes the table use the first-row style.
        d.put("ppt/tableStyles.xml", "<a:tblStyleLst" + TestDecks.NS + " def='{S}'><a:tblStyle styleId='{S}'><a:wholeTbl><a:tcStyle><a:fill>"
                + fill("00FF00") + "</a:fill></a:tcStyle></a:wholeTbl><a:firstRow><a:tcStyle><a:fill>" + fill("0000FF")
                + "</a:fill></a:tcStyle></a:firstRow></a:tblStyle></a:tblStyleLst>");
        // The styles part is reached through the presentation rels as rId3.
        TestDecks.addRel(d, "ppt/_rels/presentation.xml.rels", "rId3", "tableStyles", "tableStyles.xml");
        String c = " xmlns:c='http://schemas.openxmlformats.org/drawingml/2006/chart'";
        // A single percent-stacked column is 100% of its stack, and the axis maximum 1 is 100%, so
        // the column fills the plot height.
        d.put("ppt/charts/chart1.xml", "<c:chartSpace" + c + TestDecks.NS + "><c:chart><c:plotArea><c:barChart><c:barDir val='col'/><c:grouping val='percentStacked'/><c:ser><c:idx val='0'/>"
                + "<c:order val='0'/><c:spPr>" + fill("FF0000") + "</c:spPr><c:val><c:numRef><c:numCache><c:pt idx='0'><c:v>4</c:v></c:pt></c:numCache>"
                + "</c:numRef></c:val></c:ser></c:barChart><c:valAx><c:axId val='2'/><c:scaling><c:max val='1'/></c:scaling><c:numFmt formatCode='0%'/></c:valAx></c:plotArea></c:chart></c:chartSpace>");
        String dg = " xmlns:dgm='http://schemas.openxmlformats.org/drawingml/2006/diagram' xmlns:dsp='http://schemas.microsoft.com/office/drawing/2008/diagram'";
        // The data model names its drawing by relId rId6, which the slide rels map to drawing1.xml
        // under the full diagramDrawing type URI. The drawing's one shape is the sp output with p:
        // turned into dsp:.
        d.put("ppt/diagrams/data1.xml", "<dgm:dataModel" + dg + TestDecks.NS + "><dgm:ptLst/><dgm:extLst><a:ext><dsp:dataModelExt relId='rId6'/></a:ext></dgm:extLst></dgm:dataModel>");
        d.put("ppt/diagrams/drawing1.xml", "<dsp:drawing" + dg + TestDecks.NS + "><dsp:spTree>" + sp("rect", 10, 10, 50, 50, fill("800080"), "").replace("p:", "dsp:") + "</dsp:spTree></dsp:drawing>");
        String rels = "ppt/slides/_rels/slide1.xml.rels";
        TestDecks.addRel(d, rels, "rId2", "chart", "../charts/chart1.xml");
        TestDecks.addRel(d, rels, "rId3", "diagramData", "../diagrams/data1.xml");
        TestDecks.addRel(d, rels, "rId6", "http://schemas.microsoft.com/office/2007/relationships/diagramDrawing", "../diagrams/drawing1.xml");
        // An embedded object shows the VML picture of its spid.
        TestDecks.addRel(d, rels, "rId7", "vmlDrawing", "../drawings/vml1.vml");
        // The oleObj in mc:Choice has spid _x1. That matches the VML shape whose imagedata relid
        // rId1 resolves through the VML part's own rels to image1.png.
        d.put("ppt/drawings/vml1.vml", "<xml xmlns:v='urn:schemas-microsoft-com:vml' xmlns:o='urn:schemas-microsoft-com:office:office'>"
                + "<v:shape id='_x1'><v:imagedata o:relid='rId1'/></v:shape></xml>");
        TestDecks.addRel(d, "ppt/drawings/_rels/vml1.vml.rels", "rId1", "image", "../media/image1.png");
        d.put("ppt/media/image1.png", Slides.png(0xFF00AA00));
        String ole = "<mc:AlternateContent xmlns:mc='http://schemas.openxmlformats.org/markup-compatibility/2006'><mc:Choice>"
                + "<p:oleObj spid='_x1'/></mc:Choice><mc:Fallback><p:oleObj/></mc:Fallback></mc:AlternateContent>";
        // An equation's m:t is no a:t: the edited run is a:t 5, after 4 cells and "s".
        String math = "<m:oMathPara xmlns:m='http://schemas.openxmlformats.org/officeDocument/2006/math'><m:oMath><m:r><m:t>x</m:t></m:r></m:oMath></m:oMathPara>";
        String text = "<p:txBody><a:bodyPr/><a:p>%s<a:r><a:t>%s</a:t></a:r></a:p></p:txBody>";
        // The table is at (100,100), the chart at (400,100) 400 x 300, the diagram at (100,400),
        // and the object at (320,200) 60 x 60. The two text boxes are at (400,450) and (400,550).
        d.put("ppt/slides/slide1.xml", slide(String.format(frame, 100 * 9525, 100 * 9525, 200 * 9525, 100 * 9525, table)
                + String.format(frame, 400 * 9525, 100 * 9525, 400 * 9525, 300 * 9525, "<c:chart" + c + " r:id='rId2'/>")
                + String.format(frame, 100 * 9525, 400 * 9525, 200 * 9525, 200 * 9525, "<dgm:relIds" + dg + " r:dm='rId3'/>")
                + String.format(frame, 320 * 9525, 200 * 9525, 60 * 9525, 60 * 9525, ole)
                + sp("rect", 400, 450, 400, 50, "", String.format(text, math, "s")) + sp("rect", 400, 550, 400, 100, "", String.format(text, "", "e"))));
        PageData page = page(d, tmp.newFolder(), 0);
        Bitmap b = draw(page);
        assertEquals(0x0000FF, rgb(b, 150, 140)); // first row, from the style
        assertEquals(0x00FF00, rgb(b, 150, 190)); // whole table
        assertEquals(0xFFFF00, rgb(b, 290, 190)); // the cell's own fill
        // The one column reaches the axis maximum: red at the plot's top and centre.
        assertEquals(0xFF0000, rgb(b, 620, 130));
        assertEquals(0xFFFFFF, rgb(b, 440, 130));
        // The value axis is labelled in its own number format, "0%" to "100%".
        assertTrue(count(b, 0x595959, 425, 100, 442, 118) > 5);
        // The diagram's shape at (10,10) is relative to its frame at (100,400).
        assertEquals(0x800080, rgb(b, 135, 435));
        assertEquals(0xFFFFFF, rgb(b, 105, 405));
        // (350,230) is the centre of the object's 60 x 60 frame, where the VML picture shows.
        assertEquals(0x00AA00, rgb(b, 350, 230));
        page.setEditMode(0);
        // (600,580) lies in the second text box, y 550..650, which holds "e".
        page.placeCaret(600, 580, 960, 720);
        page.inputText("!", false);
        assertEquals("[5]", page.getEditedRuns().keySet().toString());
    }

    @Test
    public void textIsHitSelectedTypedAndUndone() throws Exception {
        Map<String, Object> d = TestDecks.deck(1);
        String body = "<p:txBody><a:bodyPr/><a:p><a:r><a:rPr sz='2400'/><a:t>Hello </a:t></a:r><a:r><a:rPr sz='2400'/><a:t>world</a:t></a:r></a:p></p:txBody>";
        d.put("ppt/slides/slide1.xml", slide(sp("rect", 100, 100, 400, 100, "", body)));
        PageData page = page(d, tmp.newFolder(), 0);
        Bitmap before = draw(page);
        // 960 x 720 pixels are page units; at 1920 x 1440 every point doubles.
        Path path = new Path();
        // The 1920 x 1440 size halves the hit point: (40,40) is (20,20), outside any text, and
        // (400,300) is (200,150), inside the box. The outline asserted below is the box in page
        // units.
        page.findBlockAt(path, 1920, 1440, 40, 40);
        assertTrue(path.isEmpty());
        page.findBlockAt(path, 1920, 1440, 400, 300);
        RectF outline = new RectF();
        path.computeBounds(outline, true);
        assertEquals(new RectF(100, 100, 500, 200).toShortString(), new RectF(Math.round(outline.left), Math.round(outline.top),
                Math.round(outline.right), Math.round(outline.bottom)).toShortString());
        // x 100 to 499 at y 120 covers both runs of the one line.
        page.selectRange(path, 960, 720, 100, 120, 499, 120);
        assertEquals("Hello world", page.getSelectedText());
        PointF start = new PointF(), end = new PointF();
        page.getSelectionStart(start, 960, 720);
        page.getSelectionEnd(end, 960, 720);
        // 109.6 is the box's left edge 100 plus the default left inset of 91440 EMU, which is 9.6
        // units.
        assertEquals(109.6f, start.x, 0.5f);
        // The end is on the same line, right of the start, at the last line's bottom.
        assertTrue(end.x > start.x + 50 && end.y == start.y && end.y == page.getEndLineBottom());
        page.clearSelection();
        assertNull(page.getSelectedText());
        // Editing: only in edit mode is the block taken as the one being edited.
        assertTrue(page.hasEditableText());
        assertFalse(page.isEditableBlock());
        PageTextSelection block = page.findEditableBlock(0, 720, 1, 0);
        block.setCaretPosition(-100, -100);
        page.setEditMode(0);
        assertTrue(page.isEditableBlock());
        // (495,120) is past the end of "world", so the caret goes to the end of the text, where
        // the selection ended.
        page.placeCaret(495, 120, 960, 720);
        path.reset();
        page.getCaretPath(path, 960, 720);
        path.computeBounds(outline, true);
        assertEquals(end.x, outline.left, 0.5f);
        // Edited runs are keyed by run index: run 1 "world" becomes "world!".
        page.inputText("!", false);
        assertEquals(Collections.singletonMap(1, "world!"), page.getEditedRuns());
        // A selection across both runs is replaced; the text goes to the first run.
        page.selectRange(path, 960, 720, 100, 120, 499, 120);
        // Typing over the selection puts "Hi" in run 0 and empties run 1. The empty input with
        // true then removes the character before the caret, leaving "H".
        page.inputText("Hi", false);
        page.inputText("", true);
        assertEquals("{0=H, 1=}", page.getEditedRuns().toString());
        assertTrue(page.isModified());
        Bitmap after = draw(page);
        // The counts of black pixels in the box differ, so the edit changed what is drawn.
        assertNotEquals(count(before, 0, 100, 100, 500, 200), count(after, 0, 100, 100, 500, 200));
        // Each edit left an undo step whose restore puts the text back.
        EditManager manager = EditManager.get(Slides.engine);
        // Three steps: the "!", the replacement by "Hi", and the removal.
        assertEquals(3, manager.getRevertCount());
        // The first revert undoes the removal and reports page 0.
        assertEquals(0, EditManager.revert(Slides.engine).page);
        assertEquals("{0=Hi, 1=}", page.getEditedRuns().toString());
        EditManager.revert(Slides.engine);
        EditManager.revert(Slides.engine);
        // After the other two reverts the page counts as unmodified.
        assertFalse(page.isModified());
        // Leaving edit mode drops the caret; the master's or layout's text is never editable.
        page.setEditMode(1);
        path.reset();
        page.getCaretPath(path, 960, 720);
        assertTrue(path.isEmpty());
        assertNull(page.findEditableBlock(0, 90, 1, 0));
        assertSame(block, page.findEditableBlock(0, 720, 1, 0));
    }
}
