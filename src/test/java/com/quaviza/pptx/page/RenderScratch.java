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
        for (int i = 0; i < 1; i++) {
            PageData pd = page(d, tmp.newFolder(), i);
            Bitmap b = draw(pd);
            for (SlideShape sh : PageProbe.shapes(pd)) if (sh.picture != null) { System.out.println("PIC " + sh.picture.imagePath + " " + SlideShape.bitmap(sh.picture.imagePath, new java.util.HashMap<>())); System.out.println(new java.io.File(sh.picture.imagePath.substring(7)).length()); byte[] bb = png(0xFF00AA00); System.out.println("BA " + android.graphics.BitmapFactory.decodeByteArray(bb, 0, bb.length)); try (java.io.FileInputStream in = new java.io.FileInputStream(sh.picture.imagePath.substring(7))) { System.out.println("ST " + android.graphics.BitmapFactory.decodeStream(in)); } }
            try (FileOutputStream out = new FileOutputStream("/tmp/h7/slide" + (i + 1) + ".png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
