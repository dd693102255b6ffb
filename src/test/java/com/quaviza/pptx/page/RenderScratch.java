package com.quaviza.pptx.page;

import static com.quaviza.pptx.page.Slides.*;

import android.graphics.Bitmap;

import com.quaviza.pptx.TestDecks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RenderScratch {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String FMT = "<a:fmtScheme name='x'><a:fillStyleLst><a:solidFill><a:schemeClr val='phClr'/></a:solidFill>"
            + "<a:solidFill><a:schemeClr val='phClr'><a:tint val='50000'/></a:schemeClr></a:solidFill><a:solidFill><a:schemeClr val='phClr'/></a:solidFill></a:fillStyleLst>"
            + "<a:lnStyleLst><a:ln w='9525'><a:solidFill><a:schemeClr val='phClr'/></a:solidFill></a:ln><a:ln w='25400'><a:solidFill><a:schemeClr val='phClr'/></a:solidFill></a:ln>"
            + "<a:ln w='38100'><a:solidFill><a:schemeClr val='phClr'/></a:solidFill></a:ln></a:lnStyleLst><a:effectStyleLst/>"
            + "<a:bgFillStyleLst><a:solidFill><a:schemeClr val='phClr'/></a:solidFill><a:solidFill><a:schemeClr val='phClr'><a:tint val='20000'/></a:schemeClr></a:solidFill></a:bgFillStyleLst></a:fmtScheme>";

    static String style = "<p:style><a:lnRef idx='2'><a:schemeClr val='accent1'><a:shade val='50000'/></a:schemeClr></a:lnRef><a:fillRef idx='1'>"
            + "<a:schemeClr val='accent1'/></a:fillRef><a:effectRef idx='0'><a:schemeClr val='accent1'/></a:effectRef><a:fontRef idx='minor'><a:schemeClr val='lt1'/></a:fontRef></p:style>";

    static String text(String body) {
        return "<p:txBody><a:bodyPr/><a:lstStyle/>" + body + "</p:txBody>";
    }

    @Test
    public void render() throws Exception {
        Map<String, Object> d = TestDecks.deck(3);
        d.put("ppt/theme/theme1.xml", TestDecks.theme(FMT));
        d.put("ppt/media/image1.png", png(0xFF00AA00));
        TestDecks.addRel(d, "ppt/slides/_rels/slide1.xml.rels", "rId2", "image", "../media/image1.png");
        String s1 = sp("rect", 40, 40, 200, 100, fill("FF0000") + "<a:ln w='38100'><a:solidFill><a:srgbClr val='000000'/></a:solidFill></a:ln>", "")
                + sp("roundRect", 280, 40, 200, 100, "", style + text("<a:p><a:pPr algn='ctr'/><a:r><a:rPr lang='en' sz='2000' b='1'/><a:t>Styled</a:t></a:r></a:p>"))
                + sp("ellipse", 520, 40, 200, 100, fill("0000FF"), "")
                + sp("triangle", 760, 40, 150, 100, fill("FFFF00"), "")
                + sp("rtTriangle", 40, 180, 150, 100, fill("00FFFF"), "")
                + sp("diamond", 220, 180, 150, 100, fill("FF00FF"), "")
                + "<p:cxnSp><p:nvCxnSpPr><p:cNvPr id='5' name='c'/><p:cNvCxnSpPr/><p:nvPr/></p:nvCxnSpPr><p:spPr><a:xfrm flipV='1'><a:off x='" + 400 * 9525 + "' y='" + 180 * 9525
                + "'/><a:ext cx='" + 150 * 9525 + "' cy='" + 100 * 9525 + "'/></a:xfrm><a:prstGeom prst='straightConnector1'/><a:ln w='28575'><a:solidFill><a:srgbClr val='008000'/></a:solidFill><a:prstDash val='dash'/></a:ln></p:spPr></p:cxnSp>"
                + "<p:pic><p:nvPicPr><p:cNvPr id='6' name='p'/><p:cNvPicPr/><p:nvPr/></p:nvPicPr><p:blipFill><a:blip r:embed='rId2'/><a:stretch/></p:blipFill><p:spPr><a:xfrm><a:off x='" + 600 * 9525 + "' y='" + 180 * 9525
                + "'/><a:ext cx='" + 100 * 9525 + "' cy='" + 100 * 9525 + "'/></a:xfrm><a:prstGeom prst='rect'/></p:spPr></p:pic>"
                + "<p:grpSp><p:nvGrpSpPr><p:cNvPr id='7' name='g'/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr><p:grpSpPr><a:xfrm><a:off x='" + 740 * 9525 + "' y='" + 180 * 9525 + "'/><a:ext cx='" + 200 * 9525 + "' cy='" + 100 * 9525
                + "'/><a:chOff x='0' y='0'/><a:chExt cx='" + 100 * 9525 + "' cy='" + 50 * 9525 + "'/></a:xfrm></p:grpSpPr>"
                + sp("rect", 0, 0, 50, 50, fill("800000"), "") + sp("ellipse", 50, 0, 50, 50, fill("000080"), "") + "</p:grpSp>"
                + sp("rect", 40, 320, 880, 360, "<a:ln><a:solidFill><a:srgbClr val='808080'/></a:solidFill></a:ln>", text(
                "<a:p><a:r><a:rPr sz='2800' b='1'/><a:t>Bold title line </a:t></a:r><a:r><a:rPr sz='2800' i='1'><a:solidFill><a:srgbClr val='C00000'/></a:solidFill></a:rPr><a:t>italic red</a:t></a:r></a:p>"
                + "<a:p><a:pPr marL='342900' indent='-342900'><a:buFont typeface='Arial'/><a:buChar char='•'/></a:pPr><a:r><a:rPr sz='2000' u='sng'/><a:t>Underlined bullet that is long enough to wrap across the width of the box when it is drawn at this size, really</a:t></a:r></a:p>"
                + "<a:p><a:pPr marL='342900' indent='-342900'><a:buAutoNum type='arabicPeriod'/></a:pPr><a:r><a:rPr sz='2000'/><a:t>Numbered one</a:t></a:r></a:p>"
                + "<a:p><a:pPr marL='342900' indent='-342900'><a:buAutoNum type='arabicPeriod'/></a:pPr><a:r><a:rPr sz='2000'/><a:t>Numbered two</a:t></a:r></a:p>"
                + "<a:p><a:pPr algn='r'/><a:r><a:rPr sz='1800'><a:solidFill><a:schemeClr val='accent2'/></a:solidFill></a:rPr><a:t>Right aligned accent2</a:t></a:r></a:p>"
                + "<a:p><a:pPr algn='ctr'/><a:r><a:rPr sz='1800' strike='sngStrike'/><a:t>Centered struck</a:t></a:r></a:p>"));
        d.put("ppt/slides/slide1.xml", "<p:sld" + TestDecks.NS + "><p:cSld><p:bg><p:bgPr>" + fill("F0F0E0") + "</p:bgPr></p:bg><p:spTree>" + s1 + "</p:spTree></p:cSld></p:sld>");
        d.putAll(TestDecks.deck(5));
        d.put("ppt/theme/theme1.xml", TestDecks.theme(FMT));
        d.put("ppt/slides/slide1.xml", "<p:sld" + TestDecks.NS + "><p:cSld><p:bg><p:bgPr>" + fill("F0F0E0") + "</p:bgPr></p:bg><p:spTree>" + s1 + "</p:spTree></p:cSld></p:sld>");
        TestDecks.addRel(d, "ppt/slides/_rels/slide1.xml.rels", "rId2", "image", "../media/image1.png");
        String ph = "<p:sp><p:nvSpPr><p:cNvPr id='2' name='T'/><p:cNvSpPr/><p:nvPr><p:ph %s/></p:nvPr></p:nvSpPr><p:spPr>%s</p:spPr>%s</p:sp>";
        String xf = "<a:xfrm><a:off x='%d' y='%d'/><a:ext cx='%d' cy='%d'/></a:xfrm>";
        d.put("ppt/slideMasters/slideMaster1.xml", "<p:sldMaster" + TestDecks.NS + "><p:cSld><p:bg><p:bgRef idx='1002'><a:schemeClr val='accent1'/></p:bgRef></p:bg><p:spTree>"
                + String.format(ph, "type='title'", String.format(xf, 457200, 274638, 8229600, 1143000), "<p:txBody><a:bodyPr anchor='ctr'/><a:p><a:r><a:t>Master</a:t></a:r></a:p></p:txBody>")
                + String.format(ph, "type='body' idx='1'", String.format(xf, 457200, 1600200, 8229600, 4525963), "<p:txBody><a:bodyPr/><a:p><a:r><a:t>Body</a:t></a:r></a:p></p:txBody>")
                + sp("rect", 0, 700, 960, 20, fill("1F497D"), "")
                + "</p:spTree></p:cSld><p:clrMap bg1='lt1' tx1='dk1' bg2='lt2' tx2='dk2' accent1='accent1' accent2='accent2' accent3='accent3' accent4='accent4' accent5='accent5' accent6='accent6' hlink='hlink' folHlink='folHlink'/>"
                + "<p:sldLayoutIdLst><p:sldLayoutId id='2147483649' r:id='rId1'/></p:sldLayoutIdLst><p:txStyles><p:titleStyle><a:lvl1pPr algn='ctr'><a:defRPr sz='4400'><a:solidFill><a:schemeClr val='tx2'/></a:solidFill></a:defRPr></a:lvl1pPr></p:titleStyle>"
                + "<p:bodyStyle><a:lvl1pPr marL='342900' indent='-342900'><a:buChar char='•'/><a:defRPr sz='3200'/></a:lvl1pPr><a:lvl2pPr marL='742950' indent='-285750'><a:buChar char='–'/><a:defRPr sz='2800'/></a:lvl2pPr></p:bodyStyle><p:otherStyle/></p:txStyles></p:sldMaster>");
        d.put("ppt/slideLayouts/slideLayout1.xml", "<p:sldLayout" + TestDecks.NS + " type='title'><p:cSld><p:spTree>"
                + String.format(ph, "type='title'", String.format(xf, 457200, 457200, 8229600, 914400), "<p:txBody><a:bodyPr/><a:lstStyle><a:lvl1pPr algn='l'/></a:lstStyle><a:p/></p:txBody>")
                + String.format(ph, "idx='1'", "", "") + "</p:spTree></p:cSld></p:sldLayout>");
        d.put("ppt/slides/slide2.xml", slide(String.format(ph, "type='title'", "", "<p:txBody><a:bodyPr/><a:p><a:r><a:rPr lang='en'/><a:t>Placeholder title</a:t></a:r></a:p></p:txBody>")
                + String.format(ph, "idx='1'", "", "<p:txBody><a:bodyPr/><a:p><a:r><a:t>First level</a:t></a:r></a:p><a:p><a:pPr lvl='1'/><a:r><a:t>Second level</a:t></a:r></a:p><a:p><a:r><a:t>Back</a:t></a:r></a:p></p:txBody>")));
        String cell = "<a:tc><a:txBody><a:bodyPr/><a:p><a:r><a:t>%s</a:t></a:r></a:p></a:txBody><a:tcPr/></a:tc>";
        StringBuilder rows = new StringBuilder();
        for (int r = 0; r < 4; r++) {
            rows.append("<a:tr h='" + 60 * 9525 + "'>");
            for (int c = 0; c < 3; c++) rows.append(String.format(cell, "R" + r + "C" + c));
            rows.append("</a:tr>");
        }
        String frame = "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id='4' name='f'/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr><p:xfrm><a:off x='%d' y='%d'/><a:ext cx='%d' cy='%d'/></p:xfrm><a:graphic><a:graphicData uri='u'>%s</a:graphicData></a:graphic></p:graphicFrame>";
        d.put("ppt/slides/slide3.xml", slide(String.format(frame, 100 * 9525, 100 * 9525, 600 * 9525, 240 * 9525, "<a:tbl><a:tblPr firstRow='1' bandRow='1'/><a:tblGrid><a:gridCol w='" + 200 * 9525 + "'/><a:gridCol w='" + 200 * 9525 + "'/><a:gridCol w='" + 200 * 9525 + "'/></a:tblGrid>" + rows + "</a:tbl>")));
        d.put("ppt/tableStyles.xml", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/style/default_tableStyles.xml")), "UTF-8"));
        TestDecks.addRel(d, "ppt/_rels/presentation.xml.rels", "rId3", "tableStyles", "tableStyles.xml");
        d.put("ppt/slides/slide3.xml", ((String) d.get("ppt/slides/slide3.xml")).replace("<a:tc><a:txBody><a:bodyPr/><a:p><a:r><a:t>R2C0", "<a:tc gridSpan='2'><a:txBody><a:bodyPr/><a:p><a:r><a:t>R2C0").replace("<a:tc><a:txBody><a:bodyPr/><a:p><a:r><a:t>R2C1</a:t></a:r></a:p></a:txBody><a:tcPr/>", "<a:tc hMerge='1'><a:txBody><a:bodyPr/><a:p><a:r><a:t>R2C1</a:t></a:r></a:p></a:txBody><a:tcPr/>")
            .replace("<a:t>R3C2</a:t></a:r></a:p></a:txBody><a:tcPr/>", "<a:t>R3C2</a:t></a:r></a:p></a:txBody><a:tcPr anchor='ctr'><a:lnB w='38100'><a:solidFill><a:srgbClr val='FF0000'/></a:solidFill></a:lnB>" + fill("FFFF00") + "</a:tcPr>"));
        String C = " xmlns:c='http://schemas.openxmlformats.org/drawingml/2006/chart'";
        String ser = "<c:ser><c:idx val='%1$d'/><c:order val='%1$d'/><c:tx><c:strRef><c:strCache><c:pt idx='0'><c:v>S%1$d</c:v></c:pt></c:strCache></c:strRef></c:tx>%3$s<c:cat><c:strRef><c:strCache><c:ptCount val='3'/><c:pt idx='0'><c:v>A</c:v></c:pt><c:pt idx='1'><c:v>B</c:v></c:pt><c:pt idx='2'><c:v>C</c:v></c:pt></c:strCache></c:strRef></c:cat><c:val><c:numRef><c:numCache><c:ptCount val='3'/>%2$s</c:numCache></c:numRef></c:val></c:ser>";
        String vals = "<c:pt idx='0'><c:v>%d</c:v></c:pt><c:pt idx='1'><c:v>%d</c:v></c:pt><c:pt idx='2'><c:v>%d</c:v></c:pt>";
        String ax = "<c:catAx><c:axId val='1'/><c:axPos val='b'/></c:catAx><c:valAx><c:axId val='2'/><c:axPos val='l'/><c:majorGridlines/></c:valAx>";
        String[] charts = {
            "<c:title><c:tx><c:rich><a:p><a:r><a:t>Columns</a:t></a:r></a:p></c:rich></c:tx></c:title><c:plotArea><c:barChart><c:barDir val='col'/><c:grouping val='clustered'/>" + String.format(ser, 0, String.format(vals, 3, 5, 2), "<c:dLbls><c:showVal val='1'/></c:dLbls>") + String.format(ser, 1, String.format(vals, 4, 1, 6), "") + "<c:gapWidth val='100'/></c:barChart>" + ax + "</c:plotArea><c:legend><c:legendPos val='r'/></c:legend>",
            "<c:plotArea><c:pieChart><c:varyColors val='1'/>" + String.format(ser, 0, String.format(vals, 3, 5, 2), "<c:dPt><c:idx val='1'/><c:explosion val='20'/><c:spPr>" + fill("ED7D31") + "</c:spPr></c:dPt><c:dLbls><c:showPercent val='1'/></c:dLbls>") + "</c:pieChart></c:plotArea><c:legend><c:legendPos val='b'/></c:legend>",
            "<c:plotArea><c:lineChart><c:grouping val='standard'/>" + String.format(ser, 0, String.format(vals, 1, 4, 3), "<c:marker><c:symbol val='square'/><c:size val='7'/></c:marker><c:trendline><c:trendlineType val='linear'/></c:trendline>") + "</c:lineChart>" + ax + "</c:plotArea>",
            "<c:plotArea><c:barChart><c:barDir val='bar'/><c:grouping val='stacked'/><c:overlap val='100'/>" + String.format(ser, 0, String.format(vals, 3, 5, 2), "") + String.format(ser, 1, String.format(vals, 4, 1, 6), "") + "</c:barChart>" + ax + "</c:plotArea>"};
        StringBuilder s4 = new StringBuilder();
        for (int i = 0; i < charts.length; i++) {
            d.put("ppt/charts/chart" + i + ".xml", "<c:chartSpace" + C + TestDecks.NS + "><c:chart>" + charts[i] + "</c:chart></c:chartSpace>");
            TestDecks.addRel(d, "ppt/slides/_rels/slide4.xml.rels", "rId" + (5 + i), "chart", "../charts/chart" + i + ".xml");
            s4.append(String.format(frame, (i % 2) * 480 * 9525, (i / 2) * 360 * 9525, 470 * 9525, 350 * 9525, "<c:chart" + C + " r:id='rId" + (5 + i) + "'/>"));
        }
        d.put("ppt/slides/slide4.xml", slide(s4.toString()));
        String DG = " xmlns:dgm='http://schemas.openxmlformats.org/drawingml/2006/diagram' xmlns:dsp='http://schemas.microsoft.com/office/drawing/2008/diagram'";
        d.put("ppt/slides/slide5.xml", slide(String.format(frame, 100 * 9525, 200 * 9525, 700 * 9525, 300 * 9525, "<dgm:relIds" + DG + " r:dm='rId2' r:lo='rId3' r:qs='rId4' r:cs='rId5'/>")));
        for (String[] r : new String[][]{{"rId2", "diagramData", "data1"}, {"rId3", "diagramLayout", "layout1"}, {"rId4", "diagramQuickStyle", "qs1"}, {"rId5", "diagramColors", "colors1"}, {"rId6", "http://schemas.microsoft.com/office/2007/relationships/diagramDrawing", "drawing1"}})
            TestDecks.addRel(d, "ppt/slides/_rels/slide5.xml.rels", r[0], r[1], "../diagrams/" + r[2] + ".xml");
        d.put("ppt/diagrams/data1.xml", "<dgm:dataModel" + DG + TestDecks.NS + "><dgm:ptLst/><dgm:cxnLst/><dgm:extLst><a:ext><dsp:dataModelExt relId='rId6'/></a:ext></dgm:extLst></dgm:dataModel>");
        String dsp = "<dsp:sp><dsp:spPr><a:xfrm><a:off x='%d' y='0'/><a:ext cx='%d' cy='%d'/></a:xfrm><a:prstGeom prst='roundRect'/><a:solidFill><a:schemeClr val='accent%d'/></a:solidFill></dsp:spPr><dsp:style><a:fontRef idx='minor'><a:schemeClr val='lt1'/></a:fontRef></dsp:style><dsp:txBody><a:bodyPr anchor='ctr'/><a:p><a:pPr algn='ctr'/><a:r><a:rPr sz='2400'/><a:t>Step %d</a:t></a:r></a:p></dsp:txBody></dsp:sp>";
        StringBuilder dr = new StringBuilder();
        for (int i = 0; i < 3; i++) dr.append(String.format(dsp, i * 240 * 9525, 220 * 9525, 300 * 9525, i + 1, i + 1));
        d.put("ppt/diagrams/drawing1.xml", "<dsp:drawing" + DG + TestDecks.NS + "><dsp:spTree><dsp:nvGrpSpPr/><dsp:grpSpPr/>" + dr + "</dsp:spTree></dsp:drawing>");
        for (int i = 0; i < 5; i++) {
            PageData pd = page(d, tmp.newFolder(), i);
            Bitmap b = draw(pd);
            for (SlideShape sh : PageProbe.shapes(pd)) if (sh.line != null && sh.line.lineFill != null && i == 2) System.out.println("LINE " + sh.rect + " " + Integer.toHexString(sh.line.lineFill.color) + " " + sh.line.width);
            try (FileOutputStream out = new FileOutputStream("/tmp/h7/slide" + (i + 1) + ".png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
