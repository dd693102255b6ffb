/*
 * Tests the SmartArt diagram pipeline, both end to end and piece by piece. The build helper loads
 * a generated one-slide deck whose page factory captures the diagram shapes built from the slide's
 * graphic frame. The at helper then reads attribute or text paths from each of those shapes. The
 * deck helper writes the data, layout, quick-style and colour parts that the two end-to-end tests
 * vary. The remaining tests parse fragments directly to exercise rule matching, point lookups,
 * connection ordering and the constraint solver. The shapes field is shared state: each build call
 * overwrites it, and later assertions read the shapes of the most recent build.
 */
package com.quaviza.model.diagram;

import static org.junit.Assert.*;

import com.quaviza.common.ReaderEngine;
import com.quaviza.model.drawing.DiagramShapes;
import com.quaviza.node.ParsedNode;
import com.quaviza.parser.diagram.PartParser;
import com.quaviza.parser.diagram.SlidePartParser;
import com.quaviza.pptx.TestDecks;
import com.quaviza.pptx.loader.PptxDocumentLoader;
import com.quaviza.pptx.model.slide.SlideContext;
import com.quaviza.pptx.page.PageData;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.xml.reader.TreeHandler;
import com.quaviza.xml.reader.XmlReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiagramTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * D prefixes every diagram part written into the deck; RELS is the slide's relationship part,
     * where each diagram relationship is added.
     */
    static final String D = "ppt/diagrams/", RELS = "ppt/slides/_rels/slide1.xml.rels";
    /**
     * Set only inside createPage during build, so it holds the shapes of the most recent build and
     * is unset before the first.
     */
    DiagramShapes shapes;

    /** Builds the SmartArt as a page does, while the slide is live; gives each shape's "prst x cx". */
    List<String> build(Map<String, Object> deck) throws Exception {
        PptxDocumentLoader loader = new PptxDocumentLoader(new ReaderEngine());
        // createPage runs while the slide is loaded, so the diagram is built with the live slide
        // context; returning null means no page is made, because only the shapes are wanted.
        loader.setParseContext(new ParseContext(loader, null) {
            public PageData createPage(int index, SlideContext slide) {
                ParsedNode frame = slide.getSlide().getChild("cSld").getChild("spTree").getChild("graphicFrame");
                // The four ids are the data, layout, quick-style and colour relationships that the
                // deck helper adds as rId2 to rId5, in that order.
                shapes = loader.buildDiagramShape(slide, frame, "rId2", "rId3", "rId4", "rId5");
                return null;
            }
        });
        // Each build gets a new output folder and a new deck file, so repeated builds in one test
        // never share files.
        loader.setOutputDir(tmp.newFolder().getPath());
        loader.load(TestDecks.write(tmp.newFile(), deck).getPath());
        // Asking for the first slide is what triggers createPage and so fills shapes.
        loader.getSlide(0);
        List<String> seen = new ArrayList<>();
        for (ParsedNode sp : shapes.children) {
            // Each entry joins preset geometry, x offset and width, for example "rect 0 2540000".
            seen.add(at(sp, "spPr/prstGeom@prst spPr/xfrm/off@x spPr/xfrm/ext@cx"));
        }
        return seen;
    }

    /** For each path of links: the attribute after @, else the text. */
    static String at(ParsedNode node, String paths) {
        String out = "";
        for (String path : paths.split(" ")) {
            ParsedNode n = node;
            // Everything before @ is a slash path of child names, walked from node one getChild at
            // a time.
            for (String name : path.split("@")[0].split("/")) {
                n = n.getChild(name);
            }
            // With @ the named attribute is read, otherwise the node's text; each part gets a
            // leading space, so substring(1) below drops only the first one.
            out += " " + (path.contains("@") ? n.getAttr(path.split("@")[1]) : n.text);
        }
        return out.substring(1);
    }

    /** A slide with a diagram of three items whose root layout node holds alg. */
    static Map<String, Object> deck(String alg) {
        // Starts from a one-slide deck and replaces its slide with a lone graphic frame; its
        // 8128000 by 5418667 extent is the area the diagram is laid out in.
        Map<String, Object> d = TestDecks.deck(1);
        d.put("ppt/slides/slide1.xml", "<sld><cSld><spTree><graphicFrame><xfrm><ext cx='8128000' cy='5418667'/></xfrm>"
                + "</graphicFrame></spTree></cSld></sld>");
        String[] kinds = {"Data", "Layout", "QuickStyle", "Colors"};
        for (int i = 0; i < 4; i++) {
            // Relationship ids rId2 to rId5 match the ids build passes, and each relationship type
            // and target are built from the kind name.
            TestDecks.addRel(d, RELS, "rId" + (i + 2), "diagram" + kinds[i], "../diagrams/" + kinds[i] + ".xml");
        }
        // Sibling points come last in ptLst; presParOf srcOrd puts them between the nodes.
        String sibs = "", pts = "<pt modelId='0' type='doc'/><pt modelId='p0'><prSet presName='root'><presLayoutVars><dir/></presLayoutVars>"
                + "</prSet></pt>", cxns = "<cxn type='presOf' srcId='0' destId='p0'/>";
        // Item i gets a data point i with text Ti and a presentation point pi named node with
        // style index i. It also gets a parOf link from the doc point, a presOf link to pi, and a
        // presParOf link from p0 with srcOrd i0, so the nodes sort at 10, 20 and 30.
        for (int i = 1; i <= 3; i++) {
            pts += ("<pt modelId='#'><prSet phldrT='x'/><t><p><r><t>T#</t></r></p></t></pt><pt modelId='p#'><prSet presName='node'"
                    + " presStyleLbl='n' presStyleIdx='#'/></pt>").replace("#", "" + i);
            cxns += "<cxn srcId='0' destId='#'/><cxn type='presOf' srcId='#' destId='p#'/><cxn type='presParOf' srcId='p0' destId='p#' srcOrd='#0'/>".replace("#", "" + i);
            // Only two sibling points exist for three nodes: q0 and q1 get srcOrd 11 and 21, which
            // puts them between nodes 1 and 2 and between nodes 2 and 3.
            if (i < 3) {
                sibs += "<pt modelId='q#'><prSet presName='sib' presStyleLbl='s' presStyleIdx='#' presStyleCnt='2'/></pt>".replace("#", "" + (i - 1));
                cxns += "<cxn type='presParOf' srcId='p0' destId='q" + (i - 1) + "' srcOrd='" + i + "1'/>";
            }
        }
        // dataModelExt names rId6, the relationship that the drawing test adds for a prepared
        // drawing part; the other test adds no such relationship, and its shapes are built from
        // the layout.
        d.put(D + "Data.xml", "<dataModel><ptLst>" + pts + sibs + "</ptLst><cxnLst>" + cxns + "</cxnLst><extLst><ext>"
                + "<dataModelExt relId='rId6'/></ext></extLst></dataModel>");
        // alg is placed before the root's constraints. Node width is the container width, node
        // height is 0.6 of node width, and sib width is 0.1 of node width; nodes get a text
        // algorithm and a rect, while sibs get alg type sp and an empty shape.
        d.put(D + "Layout.xml", "<layoutDef><layoutNode name='root'>" + alg + "<constrLst><constr type='w' forName='node'"
                + " refType='w'/><constr type='h' forName='node' refType='w' refForName='node' fact='0.6'/><constr type='w' forName='sib'"
                + " refType='w' refForName='node' fact='0.1'/></constrLst><forEach>"
                + "<layoutNode name='node'><alg type='tx'/><shape type='rect'/><presOf axis='desOrSelf'/></layoutNode><forEach>"
                + "<layoutNode name='sib'><alg type='sp'/><shape/></layoutNode></forEach></forEach></layoutNode></layoutDef>");
        // Style label n gives nodes lnRef 2 and label s gives siblings lnRef 0, which the process
        // test reads as no line.
        d.put(D + "QuickStyle.xml", "<styleDef><styleLbl name='n'><style><lnRef idx='2'/><fillRef idx='1'/>"
                + "</style></styleLbl><styleLbl name='s'><style><lnRef idx='0'/><fillRef idx='1'/></style></styleLbl></styleDef>");
        // Nodes repeat accent1, while siblings get a two-entry list with no meth.
        d.put(D + "Colors.xml", "<colorsDef><styleLbl name='n'><fillClrLst meth='repeat'><schemeClr val='accent1'/></fillClrLst><linClrLst><schemeClr val='lt1'/></linClrLst>"
                + "<txFillClrLst><schemeClr val='lt1'/></txFillClrLst></styleLbl><styleLbl name='s'>"
                + "<fillClrLst><schemeClr val='accent2'/><schemeClr val='accent3'/></fillClrLst></styleLbl></colorsDef>");
        return d;
    }

    @Test
    public void drawingPartGivesItsShapes() throws Exception {
        Map<String, Object> d = deck("");
        // rId6 is the relationship that the data part's dataModelExt names, so this drawing part
        // supplies the shapes.
        TestDecks.addRel(d, RELS, "rId6", "http://schemas.microsoft.com/office/2007/relationships/diagramDrawing", "../diagrams/dr.xml");
        d.put(D + "dr.xml", "<drawing><spTree><nvGrpSpPr/><sp><spPr><xfrm><off x='10' y='20'/><ext cx='3' cy='4'/>"
                + "</xfrm><prstGeom prst='ellipse'/><blipFill><blip r:embed='rId1'/></blipFill></spPr></sp></spTree></drawing>");
        // The picture's rId1 is looked up in the drawing part's own rels, not in the slide's.
        d.put(D + "_rels/dr.xml.rels", TestDecks.rels("rId1", "image", "../media/i.png"));
        d.put("ppt/media/i.png", new byte[1]);
        // A single shape comes from the drawing, with its own geometry, offset and size, instead
        // of the three laid out from the layout.
        assertEquals("[ellipse 10 3]", build(d).toString());
        // Pictures resolve by the drawing rels.
        assertTrue(at(shapes.getChildAt(0), "spPr/blipFill/blip@imagePath").endsWith("i.png"));
        // An empty shape tree counts as none: the shapes are built.
        d.put(D + "dr.xml", "<drawing><spTree><nvGrpSpPr/></spTree></drawing>");
        // The result is three because the layout alone places the three nodes and the sp siblings
        // add no shapes.
        assertEquals(3, build(d).size());
    }

    @Test
    public void diagramIsBuiltFromLayoutQuickStyleAndColours() throws Exception {
        // Basic list: an unknown algorithm (snake) is laid out as lin; sp spacers take room, draw nothing.
        assertEquals("[rect 0 2540000, rect 2794000 2540000, rect 5588000 2540000]", build(deck("<alg type='snake'/><shape/>")).toString());
        // Worked numbers: three nodes and two spacers of 0.1 node width share 8128000, so 3.2 w =
        // 8128000 gives w 2540000 and spacers of 254000, placing the nodes at 0, 2794000 and
        // 5588000. Height is 0.6 w = 1524000, which centred in 5418667 gives y 1947333.
        for (int i = 0; i < 3; i++) {
            assertEquals("1947333 1524000 accent1 12700 lt1 6500 T" + (i + 1), at(shapes.getChildAt(i), "spPr/xfrm/off@y spPr/xfrm/ext@cy"
                    + " spPr/solidFill/schemeClr@val spPr/ln@w txBody/p/r/rPr/solidFill/schemeClr@val txBody/p/r/rPr@sz txBody/p/r/t"));
        }
        // Basic process: lin from the edge its dir gives, with arrows between.
        Map<String, Object> d = deck("<choose><if func='var' arg='dir' op='equ' val='norm'><alg type='lin'/></if><else>"
                + "<alg type='lin'><param type='linDir' val='fromR'/></alg></else></choose>");
        // Turns the sibling into a connector with a conn shape, so the spacers are drawn as
        // arrows.
        d.put(D + "Layout.xml", ((String) d.get(D + "Layout.xml")).replace("'sp'/><shape/>", "'conn'/><shape type='conn'/>"));
        // Shapes alternate node and arrow, so index 3 is the second arrow; it starts where the
        // second node ends, at 2794000 + 2540000 = 5334000, with the spacer width of 254000.
        assertEquals("rightArrow 5334000 254000", build(d).get(3));
        // A colour list without meth spreads over the count; lnRef 0 gives no line.
        assertEquals("1862667 1693333 accent3 null", at(shapes.getChildAt(3), "spPr/xfrm/off@y spPr/xfrm/ext@cy spPr/solidFill/schemeClr@val spPr/ln@w"));
        // A dir of rev fails the equ norm test, so the else branch lays the items out from the
        // right.
        d.put(D + "Data.xml", ((String) d.get(D + "Data.xml")).replace("<dir/>", "<dir val='rev'/>"));
        // The regex strips each trailing width and keeps geometry and x; the first node now sits
        // at 5588000 and the arrows point left.
        assertEquals("[rect 5588000, leftArrow 5334000, rect 2794000, leftArrow 2540000, rect 0]", build(d).toString().replaceAll(" [0-9]+([],])", "$1"));
    }

    static ParsedNode parse(TreeHandler handler, Object xml) throws Exception {
        // Feeds the text of xml through a reader holding only this handler and returns the tree
        // the handler built.
        XmlReader reader = new XmlReader(false, StandardCharsets.UTF_8);
        reader.addHandler(handler);
        reader.parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
        return handler.getResult();
    }

    @Test
    public void rulesAndLookupsWorkAsTheirCommentsState() throws Exception {
        // The layoutNode holds two choose blocks: a dir test, then a posOdd rule with val -5
        // guarding the constraints w, NONE and an untyped one.
        ShapeNode layout = (ShapeNode) parse(new SlidePartParser(null, 2), "<l><layoutNode><choose><if func='var' arg='dir' op='equ' val='norm'/><else/></choose><choose><if func='posOdd' op='equ' val='-5'><constrLst><constr type='w'/>"
                + "<constr type='NONE'/><constr/></constrLst></if></choose></layoutNode></l>").getChildAt(0);
        // Child 1 is the second choose block, and its if is the posOdd rule.
        ConditionalRule odd = (ConditionalRule) layout.getChildAt(1).getChild("if");
        // Without constrLst the rule chosen for a null value is searched: only posOdd can match.
        List found = new ArrayList();
        layout.collectNodes(found);
        assertTrue(found.isEmpty() && odd.matchesPosOdd(-1));
        // constrLst drops empty and "none" types.
        odd.setAttr("val", "5");
        // found is still empty from the first call, so whatever it holds now comes from this call
        // alone.
        layout.collectNodes(found);
        assertEquals("w 1", ((ConstraintItem) found.get(0)).getType() + " " + found.size());
        odd.setAttr("func", "cnt");
        // With func cnt the same val 5 is compared to a count: 5 matches and 4 does not.
        assertTrue(odd.matchesCount(5) && !odd.matchesCount(4));
        Map<String, Object> d = deck("");
        // Both parts come from the same generated deck, so the model's points and the layout's
        // node names line up.
        PresentationModel model = (PresentationModel) parse(new PartParser(null), d.get(D + "Data.xml"));
        ParsedNode def = parse(new SlidePartParser(null, 2), d.get(D + "Layout.xml"));
        // Connections are linked before any of the lookups by id, order or count below.
        model.buildConnections();
        // Ids match ignoring case; connections stay ordered by destOrd.
        PresentationPoint p1 = (PresentationPoint) model.findPointById("P1");
        // b with destOrd -1 sorts ahead of the existing link from point 1; parentId p0 comes from
        // the presParOf link.
        p1.addConnection("b", -1, 0);
        assertEquals("b 1 p0", p1.getConnectionSrc(0) + " " + p1.getConnectionSrc(1) + " " + p1.parentId);
        // findLayout returns the root layoutNode of def, and the parser links that node back to
        // def through layout_parent.
        assertSame(def.getChildAt(0), model.findLayout(def));
        assertSame(def, def.getChildAt(0).getChild("layout_parent"));
        // A connection without a type counts as parOf; a point without presOf counts through its presParOf parent.
        assertEquals("3 3 3", model.countPoints("node") + " " + model.childIndex("p0") + " " + model.childIndex("q0"));
    }

    @Test
    public void constraintSolverResolvesAsItsCommentsState() throws Exception {
        List<ConstraintItem> items = new ArrayList<>();
        // Eight constraints are parsed: t sized from height, c at half of t, d and e literal, u
        // with no value, v at half of u, and f with l referring to r.
        for (ParsedNode c : parse(new SlidePartParser(null, 2), "<c><c forName='t' type='w' refType='h'/>"
                + "<c forName='c' type='w' refType='w' refForName='t' fact='0.5'/><c forName='d' type='w' val='2'/><c forName='e' type='w'"
                + " val='100'/><c forName='e' type='ctrX' val='250'/><c forName='u' type='w'/><c forName='v' type='w' refType='w' refForName='u'"
                + " fact='0.5'/><c forName='f' type='l' refType='r'/></c>").children) {
            items.add(new ConstraintItem(c));
        }
        ConstraintSolver solver = new ConstraintSolver(items, 0.0);
        // Traced on an 800 by 300 container: t's w takes h, 300, and c is half of that, 150. d's 2
        // mm becomes 72000 EMU, and e's l is ctrX 9000000 less half of w 3600000, giving 7200000.
        // z has no constraint, so its w falls back to 800 and its l to -1, while a default of 5
        // wins over the fallback.
        solver.setup(0, 0, 800, 300, true);
        // A referring node's factor reaches its target for that call only; literals are mm, placed in EMU;
        // only w and h fall back to the container, and only without a default.
        assertEquals("150.0 300.0 72000.0 7200000.0 800.0 -1.0 5.0", solver.resolveSize(items.get(1), solver.dimensions)
                + " " + solver.resolveSize(items.get(0), solver.dimensions)
                + " " + solver.getValue("d", "w", -1) + " " + solver.getValue("e", "l", -1) + " " + solver.getValue("z", "w", -1) + " "
                + solver.getValue("z", "l", -1) + " " + solver.getValue("z", "w", 5));
        // The factor also reaches a target sized by the container; scale 1 centres a square whose right edge is l + w.
        ConstraintSolver square = new ConstraintSolver(items, 1.0);
        square.setup(0, 0, 800, 600, false);
        // v takes half of u, which has no value and so gets the container width 800, giving 400;
        // in the 800 by 600 square solver a 600 square is centred at l 100, so f's r is 100 + 600
        // = 700.
        assertEquals("400.0 700.0", solver.resolveSize(items.get(6), solver.dimensions) + " " + square.resolveSize(items.get(7), square.dimensions));
    }
}
