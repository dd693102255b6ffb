/*
 * Tests PptxDocumentLoader under Robolectric against packages built by TestDecks and written to a
 * temporary folder. load installs a ParseContext whose createPage returns null and records in
 * pages what the loader resolved for each request. Each test can then inspect the slide context,
 * layout, master, theme and table styles without a real page being built. failure loads with a
 * null engine and turns a DocumentException into its error code, or null when loading succeeds.
 */
package com.quaviza.pptx.loader;

import static org.junit.Assert.*;

import android.app.Activity;

import com.quaviza.common.ReaderEngine;
import com.quaviza.common.DocumentException;
import com.quaviza.common.ErrorCode;
import com.quaviza.node.ParsedNode;
import com.quaviza.pptx.TestDecks;
import com.quaviza.pptx.entry.EntryHandler;
import com.quaviza.pptx.model.rels.RelationStore;
import com.quaviza.pptx.model.slide.SlideContext;
import com.quaviza.pptx.model.slide.SlideLayoutGroup;
import com.quaviza.pptx.page.PageData;
import com.quaviza.pptx.parse.ParseContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PptxDocumentLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One row per createPage call, in call order: index, slide context, layout, master, theme,
     * table styles.
     */
    List<Object[]> pages = new ArrayList<>();
    File out;

    PptxDocumentLoader load(Map<String, ?> parts, ReaderEngine engine) throws Exception {
        PptxDocumentLoader loader = new PptxDocumentLoader(engine);
        // Set before load, so every later getSlide passes through this recording override.
        loader.setParseContext(new ParseContext(loader, engine) {
            @Override
            public PageData createPage(int index, SlideContext slide) {
                // The getters are read inside createPage, while the loader still holds that
                // slide's parts; the picture test shows they are cleared afterwards.
                pages.add(new Object[] {index, slide, getLayout(slide), getMaster(slide), getTheme(slide), getTableStyles()});
                return null;
            }
        });
        // The output folder is kept in out so the picture test can build the expected URLs of
        // saved images.
        loader.setOutputDir((out = tmp.newFolder()).getPath());
        loader.load(TestDecks.write(tmp.newFile(), parts).getPath());
        return loader;
    }

    /**
     * Follows child names one level each; with no names it only casts, which tests use to read a
     * recorded root's name.
     */
    static ParsedNode at(Object node, String... path) {
        ParsedNode n = (ParsedNode) node;
        for (String name : path) {
            n = n.getChild(name);
        }
        return n;
    }

    /**
     * root is sld, sldLayout or sldMaster, so every part kind gets the same picture path, which
     * file reads back.
     */
    static String pic(String root, String id) {
        return "<p:" + root + "><p:cSld><p:spTree><p:pic><p:blipFill><a:blip r:embed='" + id + "'/></p:blipFill></p:pic></p:spTree></p:cSld></p:" + root + ">";
    }

    static String file(Object root) {
        // imagePath is the attribute the loader sets on a blip once its picture is saved; it is
        // null when none was, as for slide 2 in the picture test.
        return at(root, "cSld", "spTree", "pic", "blipFill", "blip").getAttribute("imagePath");
    }

    ErrorCode failure(Object parts) throws Exception {
        try {
            // A map is first written to a new temporary file; a string is taken as a path as it
            // is, so "none.pptx" names a file that does not exist.
            new PptxDocumentLoader(null).load(parts instanceof Map ? TestDecks.write(tmp.newFile(), (Map<String, ?>) parts).getPath() : (String) parts);
            return null;
        } catch (DocumentException e) {
            return e.errorCode;
        }
    }

    @Test
    public void loadReportsMissingFileNonZipAndBrokenPresentationRels() throws Exception {
        assertEquals(ErrorCode.FILE_NOT_FOUND, failure("none.pptx"));
        // tmp.newFile() is empty, so it fails at opening rather than at parsing.
        assertEquals(ErrorCode.OPEN_FAILED, failure(tmp.newFile().getPath()));
        Map<String, Object> deck = TestDecks.deck(1);
        // Relationships cut off mid-element fail to parse, and removing the part altogether gives
        // the same code.
        deck.put("ppt/_rels/presentation.xml.rels", "<Relationships><Relationship Id='rId1'");
        assertEquals(ErrorCode.PARSE_FAILED, failure(deck));
        deck.remove("ppt/_rels/presentation.xml.rels");
        assertEquals(ErrorCode.PARSE_FAILED, failure(deck));
        // Only the presentation rels abort: a broken theme leaves the deck loadable, its relations no longer live.
        deck = TestDecks.deck(1);
        deck.put("ppt/theme/theme1.xml", "<a:theme>");
        TestDecks.addRel(deck, "ppt/theme/_rels/theme1.xml.rels", "rId1", "image", "../media/i.png");
        assertNull(load(deck, new ReaderEngine()).themeRels);
    }

    @Test
    public void getSlideFindsEachSlideWithItsLayoutMasterAndTheme() throws Exception {
        Map<String, Object> deck = TestDecks.deck(4);
        // Slide 3's rels are emptied, so it has no layout relation. rId13 is renamed, so slide 4's
        // list entry names a relation that does not exist. Both still count among the 4 slides.
        deck.put("ppt/slides/_rels/slide3.xml.rels", TestDecks.rels());
        deck.put("ppt/_rels/presentation.xml.rels", ((String) deck.get("ppt/_rels/presentation.xml.rels")).replace("rId13", "rId99"));
        PptxDocumentLoader loader = load(deck, new ReaderEngine());
        assertEquals(4, loader.presentation.getSlideCollection().getSlides().children.size());
        for (int i = 0; i < 6; i++) {
            // Requests indices 0 to 4 and then -1, so the last two are past the end and negative;
            // slideContext is cleared after every call, found or not.
            loader.getSlide(i < 5 ? i : -1);
            assertNull(loader.slideContext);
        }
        for (int i = 0; i < 2; i++) {
            Object[] page = pages.get(i);
            SlideContext slide = (SlideContext) page[1];
            assertEquals("ppt/slides/slide" + (i + 1) + ".xml", slide.getSlide().getAttribute("slideName"));
            assertEquals("sldLayout", at(page[2]).name);
            // Both slides receive the very same layout object.
            assertSame(pages.get(0)[2], page[2]);
            assertEquals("sldMaster", at(page[3]).name);
            assertEquals("clrScheme", at(page[4], "themeElements", "clrScheme").name);
        }
        // No layout relation, no slide relation, out of range: a page with its index only.
        for (int i = 0; i < 6; i++) {
            // Row i holds request i, so rows 2 to 5 are slide 3, slide 4, index 4 and -1.
            assertEquals(i >= 2, pages.get(i)[1] == null);
            assertEquals(i < 5 ? i : -1, pages.get(i)[0]);
        }
        // With caching on, a slide still finds its layout.
        loader.setCacheEnabled(true);
        loader.getSlide(1);
        assertEquals("sldLayout", at(pages.get(6)[2]).name);
    }

    @Test
    public void picturesOfEachPartResolveAgainstTheirOwnRelations() throws Exception {
        Map<String, Object> deck = TestDecks.deck(2);
        // Each part gets relation rId9 pointing to its own picture, image0 to image3, so a blip
        // resolved against another part's rels would get the wrong number. The rels path inserts
        // _rels: slides/slide1 becomes ppt/slides/_rels/slide1.xml.rels.
        String[] parts = {"slides/slide1", "slideLayouts/slideLayout1", "slideMasters/slideMaster1", "theme/theme1"};
        for (int i = 0; i < 4; i++) {
            deck.put("ppt/media/image" + i + ".png", new byte[] {(byte) i});
            TestDecks.addRel(deck, "ppt/" + parts[i].replace("/", "/_rels/") + ".xml.rels", "rId9", "image", "../media/image" + i + ".png");
        }
        deck.put("ppt/slides/slide1.xml", pic("sld", "rId9"));
        deck.put("ppt/slideLayouts/slideLayout1.xml", pic("sldLayout", "rId9"));
        deck.put("ppt/slideMasters/slideMaster1.xml", pic("sldMaster", "rId9"));
        deck.put("ppt/theme/theme1.xml", TestDecks.theme("<a:blipFill><a:blip r:embed='rId9'/></a:blipFill>"));
        // Slide 2 embeds through a relation whose id is "../x"; relation and picture exist, yet no
        // file may be saved for it.
        deck.put("ppt/slides/slide2.xml", pic("sld", "../x"));
        deck.put("ppt/media/image9.png", new byte[] {9});
        TestDecks.addRel(deck, "ppt/slides/_rels/slide2.xml.rels", "../x", "image", "../media/image9.png");
        PptxDocumentLoader loader = load(deck, new ReaderEngine());
        loader.getSlide(0);
        Object[] page = pages.get(0);
        // Expected names join the output folder, PPTXImage, the relation id and the picture's file
        // name, e.g. PPTXImagerId9image0.png for the slide's picture.
        String name = "file://" + out.getPath() + "/PPTXImagerId9image";
        assertEquals(name + "0.png", file(((SlideContext) page[1]).getSlide()));
        assertEquals(name + "1.png", file(page[2]));
        assertEquals(name + "2.png", file(page[3]));
        assertEquals(name + "3.png", at(page[4], "themeElements", "blipFill", "blip").getAttribute("imagePath"));
        // The cache gives the file first saved for an archive path; a key with a separator is refused.
        assertEquals(name + "0.png", loader.saveImage("ppt/media/image0.png", true));
        loader.getSlide(1);
        assertNull(file(((SlideContext) pages.get(1)[1]).getSlide()));
        // Four files: one per part's picture, none for image9.
        assertEquals(4, out.list().length);
        // Nothing stays live once a page is built; a missing picture is not cached.
        assertNull(loader.saveImage("rId9", false));
        assertTrue(loader.slideRels == null && loader.layoutGroup == null && loader.themeRels == null);
        assertNull(loader.saveImage("ppt/media/none.png", true));
        assertNull(loader.presentation.getSavedImage("ppt/media/none.png"));
    }

    @Test
    public void themesMastersRelationsAndLayoutsLoadOnDemand() throws Exception {
        Map<String, Object> deck = TestDecks.deck(1);
        // theme2 is in the archive but no relation names it, so it is read only on request.
        deck.put("ppt/theme/theme2.xml", TestDecks.theme(""));
        PptxDocumentLoader loader = load(deck, new ReaderEngine());
        ParsedNode first = loader.presentation.getTheme();
        // The leading slash is dropped: the loaded theme becomes current and is stored under
        // ppt/theme/theme2.xml.
        loader.loadTheme("/ppt/theme/theme2.xml");
        assertNotSame(first, loader.presentation.getTheme());
        assertSame(loader.presentation.getTheme(), loader.presentation.getTheme("ppt/theme/theme2.xml"));
        // The slide's target ../slideLayouts/slideLayout1.xml is resolved against ppt/slides.
        assertEquals("ppt/slideLayouts/slideLayout1.xml", loader.loadRelations("ppt/slides/_rels/slide1.xml.rels", "ppt/slides").getLayoutPath());
        SlideLayoutGroup group = (SlideLayoutGroup) loader.parseSlideLayout("ppt/slideLayouts/slideLayout1.xml");
        // The group carries the layout's relations as its Relationship child, and rId1 of those
        // relations is the master.
        assertSame(group.getRelations(), group.getLayout().getChild("Relationship"));
        assertEquals("ppt/slideMasters/slideMaster1.xml", group.resolveTarget("rId1"));
        assertNull(loader.parseSlideLayout("ppt/slideLayouts/none.xml"));
        RelationStore store = loader.presentation.findMasterRelations("ppt/slideMasters/slideMaster1.xml");
        // loadSlideMaster stores the parsed master in the given store and hangs the store's
        // relations under the master.
        ParsedNode master = loader.loadSlideMaster(store);
        assertSame(master, store.getChild("sldMaster"));
        assertSame(store.getChild("Relationship"), master.getChild("Relationship"));
        // An empty store names no master part, so the result is null.
        assertNull(loader.loadSlideMaster(new RelationStore())); // no master part: its relations do not stay live
        assertNull(loader.slideRels);
    }

    @Test
    public void readEntryRewritesAnEntryInsideTheExtractFolderOnly() throws Exception {
        Map<String, Object> deck = TestDecks.deck(1);
        PptxDocumentLoader loader = load(deck, new ReaderEngine());
        // Every map entry is one archive file, and the presentation XML is ASCII, so its char
        // count equals its byte size.
        assertEquals(deck.size(), loader.getFileCount());
        assertEquals(deck.get("ppt/presentation.xml").toString().length(), loader.getEntrySize("ppt/presentation.xml"));
        File dir = tmp.newFolder();
        File slide = new File(dir, "ppt/slides/slide1.xml");
        File org = new File(dir, "ppt/slides/slide1.xml.org");
        // The handler gets the entry text and the index passed to readEntry and returns the text
        // to write.
        EntryHandler handler = (xml, index) -> xml.replace("Slide 1", "Edited " + index);
        // A name climbing two folders out of dir is refused, and no copy appears beside the
        // folder's grandparent.
        assertFalse(loader.readEntry("../../evil.xml", handler, 0, dir.getPath()));
        assertFalse(new File(dir.getParentFile().getParentFile(), "evil.xml.org").exists());
        // A leading slash is accepted and the entry is copied to slide1.xml.org, but a handler
        // returning null leaves no slide1.xml and the call returns false.
        assertFalse(loader.readEntry("/ppt/slides/slide1.xml", (xml, index) -> null, 0, dir.getPath()));
        assertTrue(org.exists() && !slide.exists());
        // Removes the extracted .org copies, so the next readEntry must read the archive again.
        loader.deleteExtractedFiles();
        assertFalse(org.exists());
        // A deleted copy is read from the archive again; the edit then replaces the entry.
        assertTrue(loader.readEntry("ppt/slides/slide1.xml", handler, 7, dir.getPath()));
        loader.getSlide(0);
        assertEquals("Edited 7", at(((SlideContext) pages.get(0)[1]).getSlide(), "cSld", "spTree", "sp", "txBody", "p", "r", "t").text);
        loader.release();
        // A second release must not throw.
        loader.release();
    }

    @Test
    public void defaultTableStylesComeFromTheAssets() throws Exception {
        // The deck has no tableStyles part and the engine no activity, so no table styles are
        // recorded.
        load(TestDecks.deck(1), new ReaderEngine()).getSlide(0);
        assertNull(pages.get(0)[5]);
        ReaderEngine engine = new ReaderEngine();
        // With an activity set, the recorded styles have a def attribute naming the first
        // tblStyle's styleId.
        engine.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        load(TestDecks.deck(1), engine).getSlide(0);
        ParsedNode styles = (ParsedNode) pages.get(1)[5];
        assertEquals(styles.getAttribute("def"), at(styles, "tblStyle").getAttribute("styleId"));
    }
}
