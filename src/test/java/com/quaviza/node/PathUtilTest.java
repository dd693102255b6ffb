/*
 * Checks how part paths inside a package are resolved: relative targets against a source folder
 * with .. and . segments, absolute targets ignoring it, and the rels part and parent folder of a
 * part.
 */
package com.quaviza.node;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathUtilTest {
    @Test
    public void resolvesRelativeTargetsAgainstTheSourceFolder() {
        assertEquals("ppt/slideLayouts/slideLayout1.xml",
                PathUtil.resolve("ppt/slides", "../slideLayouts/slideLayout1.xml"));
        assertEquals("ppt/slides/slide1.xml", PathUtil.resolve("ppt", "./slides/slide1.xml"));
        // A leading slash drops the source folder and is itself removed.
        assertEquals("ppt/presentation.xml", PathUtil.resolve("ppt/slides", "/ppt/presentation.xml"));
        assertEquals("docProps/app.xml", PathUtil.resolve("", "docProps/app.xml"));
    }

    @Test
    public void namesTheRelsPartAndTheParentFolder() {
        assertEquals("ppt/slides/_rels/slide2.xml.rels", PathUtil.getRelsPath("/ppt/slides/slide2.xml"));
        // An empty path names the package-level rels part.
        assertEquals("_rels/.rels", PathUtil.getRelsPath(""));
        assertEquals("ppt/slides", PathUtil.getParentPath("ppt/slides/slide2.xml"));
        // A part at the package root has an empty parent.
        assertEquals("", PathUtil.getParentPath("presentation.xml"));
    }
}
