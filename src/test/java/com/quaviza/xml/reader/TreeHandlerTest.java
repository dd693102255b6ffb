/*
 * Checks the ParsedNode tree that TreeHandler builds while XmlReader feeds it. Element names lose
 * their prefixes and children keep document order. Attributes are keyed by local name, and an
 * element that holds only val is also copied onto its parent as an attribute. parse attaches one
 * handler to a reader, runs it over UTF-8 bytes and detaches the handler before it reads the
 * result.
 */
package com.quaviza.xml.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.quaviza.node.ParsedNode;
import com.quaviza.xml.XmlException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class TreeHandlerTest {
    private static ParsedNode parse(String xml) throws Exception {
        XmlReader reader = new XmlReader(false, StandardCharsets.UTF_8);
        TreeHandler handler = new TreeHandler();
        reader.addHandler(handler);
        reader.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        reader.removeHandler(handler);
        return handler.getResult();
    }

    @Test
    public void buildsChildrenInOrderWithLinksToTheFirstOfEachName() throws Exception {
        ParsedNode root = parse("<p:sld xmlns:p='x'><p:sp n='1'/><p:pic/><p:sp n='2'><a:t>Hi there</a:t></p:sp></p:sld>");
        assertEquals("sld", root.name);
        assertEquals(3, root.children.size());
        assertEquals("pic", root.getChildAt(1).name);
        // getChild gives the first child with that name, which is the sp with n='1' and not the
        // later one.
        assertSame(root.getChildAt(0), root.getChild("sp"));
        assertEquals("Hi there", root.getChildAt(2).getChild("t").text);
        // The xmlns:p declaration is not stored as an attribute under its local name p.
        assertNull(root.getAttribute("p"));
        // A childless element has null children rather than an empty list.
        assertNull(root.getChild("pic").children);
    }

    @Test
    public void keysAttributesByLocalNameAndThePrefixedOneWins() throws Exception {
        ParsedNode root = parse("<r id='plain' r:id='rId2'><b r:embed='rId7' id='x'/></r>");
        // The prefixed r:id wins even though the plain id comes first in the tag.
        assertEquals("rId2", root.getAttribute("id"));
        assertEquals("rId7", root.getChild("b").getAttr("embed"));
        assertEquals("x", root.getChild("b").getAttribute("id"));
    }

    @Test
    public void foldsAnElementThatHoldsOnlyValIntoItsParent() throws Exception {
        ParsedNode ser = parse("<c:ser><c:order val='2'/><c:smooth val='1' x='y'/><c:idx val='0'/></c:ser>");
        assertEquals("2", ser.getAttribute("order"));
        assertEquals("0", ser.getAttribute("idx"));
        // smooth also carries x, so it is not folded and the parent gets no smooth attribute.
        assertNull(ser.getAttribute("smooth"));
        // Folding copies val up but keeps the child, so order still holds its val and all three
        // children remain.
        assertEquals("2", ser.getChild("order").getAttribute("val"));
        assertEquals(3, ser.children.size());
    }

    @Test
    public void reportsBrokenXmlAsXmlException() throws Exception {
        try {
            // b is never closed before </a>, so parse must throw. fail() catches a parse that
            // returns normally.
            parse("<a><b></a>");
            fail();
        } catch (XmlException expected) {
        }
    }
}
