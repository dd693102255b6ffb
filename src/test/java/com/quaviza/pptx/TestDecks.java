/*
 * Builds small presentation packages for tests as ordered maps from part path to content, and
 * writes them as zip archives. deck assembles the minimal parts from rels, slide and theme. Tests
 * then replace entries or extend a relationships part with addRel, and pass the map to write.
 * Because deck uses a LinkedHashMap, entries reach the archive in the order they were first put,
 * and a later put of an existing key replaces the content but keeps its place.
 */
package com.quaviza.pptx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes small .pptx packages for tests from part name -> XML text (or byte[]). */
public class TestDecks {
    /**
     * Declares the a, r and p prefixes used by slide, theme, deck and the tests' own XML; it
     * starts with a space so it can follow an element name directly, as in "<p:sld" + NS.
     */
    public static final String NS = " xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'"
            + " xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships'"
            + " xmlns:p='http://schemas.openxmlformats.org/presentationml/2006/main'";

    /**
     * Each map entry becomes one zip entry named by its key: a byte[] is stored unchanged, any
     * other value as the UTF-8 bytes of its toString, so a null value throws. The try block closes
     * the stream, which finishes the archive, before the file is returned for chaining into
     * getPath.
     */
    public static File write(File file, Map<String, ?> parts) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, ?> part : parts.entrySet()) {
                zip.putNextEntry(new ZipEntry(part.getKey()));
                Object data = part.getValue();
                zip.write(data instanceof byte[] ? (byte[]) data : data.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** A Relationships part from (id, type, target) triples; a type without '/' is a standard one. */
    public static String rels(String... idTypeTarget) {
        StringBuilder xml = new StringBuilder("<Relationships xmlns='http://schemas.openxmlformats.org/package/2006/relationships'>");
        // Reads the arguments three at a time and stops when fewer than three remain, so five
        // arguments give one relation and the last two are ignored. No arguments give an empty
        // Relationships element, which addRel uses as its starting point.
        for (int i = 0; i + 2 < idTypeTarget.length; i += 3) {
            String type = idTypeTarget[i + 1];
            // A bare type such as "slide" gets the standard relationships namespace in front; a
            // type containing '/', like the diagramDrawing URI in PageDataTest, is used unchanged.
            xml.append("<Relationship Id='").append(idTypeTarget[i]).append("' Type='")
                    .append(type.indexOf('/') < 0 ? "http://schemas.openxmlformats.org/officeDocument/2006/relationships/" : "")
                    .append(type).append("' Target='").append(idTypeTarget[i + 2]).append("'/>");
        }
        return xml.append("</Relationships>").toString();
    }

    /** Adds a relation to a rels part, made when absent. */
    public static void addRel(Map<String, Object> parts, String relsPart, String id, String type, String target) {
        // Builds a one-relation document and keeps only the text from its Relationship element on,
        // which still ends with the closing tag. Putting that in place of the old part's closing
        // tag appends the new relation last. A missing part starts from rels(); an existing value
        // must be a String, and repeated ids are not checked.
        String one = rels(id, type, target);
        parts.put(relsPart, ((String) parts.getOrDefault(relsPart, rels())).replace("</Relationships>", one.substring(one.indexOf("><") + 1)));
    }

    /** A slide whose text box, 1 inch in and 8 x 2 inches, is filled orange (FFC000). */
    public static String slide(String text) {
        return "<p:sld" + NS + "><p:cSld><p:spTree><p:sp><p:nvSpPr><p:cNvPr id='2' name='T'/></p:nvSpPr><p:spPr><a:xfrm>"
                + "<a:off x='914400' y='914400'/><a:ext cx='7315200' cy='1828800'/></a:xfrm><a:prstGeom prst='rect'/>"
                + "<a:solidFill><a:srgbClr val='FFC000'/></a:solidFill></p:spPr>"
                + "<p:txBody><a:bodyPr/><a:p><a:r><a:t>" + text + "</a:t></a:r></a:p></p:txBody></p:sp></p:spTree></p:cSld></p:sld>";
    }

    /** A theme with the Office colours and Calibri fonts; extra goes into a:themeElements. */
    public static String theme(String extra) {
        StringBuilder xml = new StringBuilder("<a:theme" + NS + "><a:themeElements><a:clrScheme name='O'>");
        // The list is split before each lower-case name, so "dk1 000000 lt1 FFFFFF" gives "dk1
        // 000000" and "lt1 FFFFFF"; each pair becomes <a:dk1><a:srgbClr val='000000'/></a:dk1>.
        for (String c : "dk1 000000 lt1 FFFFFF dk2 1F497D lt2 EEECE1 accent1 4F81BD accent2 C0504D accent3 9BBB59 accent4 8064A2 accent5 4BACC6 accent6 F79646 hlink 0000FF folHlink 800080".split(" (?=[a-z])")) {
            String[] kv = c.split(" ");
            xml.append("<a:").append(kv[0]).append("><a:srgbClr val='").append(kv[1]).append("'/></a:").append(kv[0]).append('>');
        }
        // extra lands after fontScheme, still inside themeElements, where the tests put a
        // fmtScheme or a blipFill.
        return xml.append("</a:clrScheme><a:fontScheme name='O'><a:majorFont><a:latin typeface='Calibri'/></a:majorFont><a:minorFont>"
                + "<a:latin typeface='Calibri'/></a:minorFont></a:fontScheme>").append(extra).append("</a:themeElements></a:theme>").toString();
    }

    /** A minimal valid deck: one master, layout and theme, and slides "Slide 1".."Slide n". */
    public static Map<String, Object> deck(int slides) {
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("[Content_Types].xml", "<Types xmlns='http://schemas.openxmlformats.org/package/2006/content-types'><Default Extension='xml'"
                + " ContentType='application/xml'/><Override PartName='/ppt/presentation.xml' ContentType="
                + "'application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml'/></Types>");
        parts.put("_rels/.rels", rels("rId1", "officeDocument", "ppt/presentation.xml"));
        // The master takes rId1 and the theme rId2. Slides start at rId10, which leaves small ids
        // such as the tableStyles relation rId3 free for tests.
        parts.put("ppt/_rels/presentation.xml.rels", rels("rId1", "slideMaster", "slideMasters/slideMaster1.xml", "rId2", "theme", "theme/theme1.xml"));
        StringBuilder ids = new StringBuilder();
        for (int i = 1; i <= slides; i++) {
            // Slide i gets list id 255 + i and relation rId(9 + i): slide 1 is 256 and rId10,
            // slide 4 is rId13.
            ids.append("<p:sldId id='").append(255 + i).append("' r:id='rId").append(9 + i).append("'/>");
            addRel(parts, "ppt/_rels/presentation.xml.rels", "rId" + (9 + i), "slide", "slides/slide" + i + ".xml");
            parts.put("ppt/slides/slide" + i + ".xml", slide("Slide " + i));
            parts.put("ppt/slides/_rels/slide" + i + ".xml.rels", rels("rId1", "slideLayout", "../slideLayouts/slideLayout1.xml"));
        }
        // Put after the loop because it needs the collected ids. The size 9144000 x 6858000 EMU is
        // 10 x 7.5 inches at 914400 per inch, or 960 x 720 at 9525 EMU per pixel.
        parts.put("ppt/presentation.xml", "<p:presentation" + NS + "><p:sldMasterIdLst><p:sldMasterId id='2147483648' r:id='rId1'/>"
                + "</p:sldMasterIdLst><p:sldIdLst>" + ids + "</p:sldIdLst><p:sldSz cx='9144000' cy='6858000'/></p:presentation>");
        parts.put("ppt/slideMasters/slideMaster1.xml", "<p:sldMaster" + NS + "><p:cSld><p:spTree/></p:cSld><p:clrMap bg1='lt1' tx1='dk1' bg2='lt2'"
                + " tx2='dk2' accent1='accent1' accent2='accent2' accent3='accent3' accent4='accent4' accent5='accent5' accent6='accent6'"
                + " hlink='hlink' folHlink='folHlink'/>"
                + "<p:sldLayoutIdLst><p:sldLayoutId id='2147483649' r:id='rId1'/></p:sldLayoutIdLst></p:sldMaster>");
        // The master's rels point to the layout and the theme, and the layout's rels point back to
        // the master, so each part reaches the other.
        parts.put("ppt/slideMasters/_rels/slideMaster1.xml.rels", rels("rId1", "slideLayout", "../slideLayouts/slideLayout1.xml", "rId2", "theme", "../theme/theme1.xml"));
        parts.put("ppt/slideLayouts/slideLayout1.xml", "<p:sldLayout" + NS + "><p:cSld><p:spTree/></p:cSld></p:sldLayout>");
        parts.put("ppt/slideLayouts/_rels/slideLayout1.xml.rels", rels("rId1", "slideMaster", "../slideMasters/slideMaster1.xml"));
        parts.put("ppt/theme/theme1.xml", theme(""));
        return parts;
    }
}
