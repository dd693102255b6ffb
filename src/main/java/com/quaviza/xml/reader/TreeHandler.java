/*
 * Builds a node tree from parse events, keeping a stack of open nodes and a parallel stack of text
 * buffers that startElement pushes and endElement pops together. Subclasses pick node classes in
 * createNode and react through nodeStarted and nodeEnded. startDocument clears all state, so one
 * handler can serve several parses. getResult is complete only after the last endElement.
 */
package com.quaviza.xml.reader;

import com.quaviza.node.ParsedNode;

import org.xml.sax.Attributes;

import java.util.ArrayList;

/**
 * Builds a ParsedNode tree from the events of one parse; getResult gives its root. Each element
 * is added to its parent's children and, when the parent has no link of that name yet, linked
 * under its local name. Attributes are keyed by local name, a prefixed one winning over an
 * unprefixed one. An element whose only attribute is val is also recorded on its parent as an
 * attribute named by the element. Parsers extend this and name, in createNode, which elements
 * become which node class.
 */
public class TreeHandler implements XmlHandler {
    /** The folder that relative targets of the part resolve against. */
    protected String path = "";
    private ParsedNode root = null;
    /**
     * Open elements, innermost last; texts holds one slot per entry here, null until characters
     * arrive for that element.
     */
    private final ArrayList<ParsedNode> stack = new ArrayList<ParsedNode>();
    private final ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public ParsedNode getResult() {
        return root;
    }

    /**
     * The node for an element, by its local name; parent is null for the root.
     */
    protected ParsedNode createNode(String name, ParsedNode parent) {
        return new ParsedNode();
    }

    /**
     * Called once the element's attributes are set and it is linked to its parent.
     */
    protected void nodeStarted(ParsedNode node, ParsedNode parent) {
    }

    /**
     * Called at the element's end, with its children and text in place.
     */
    protected void nodeEnded(ParsedNode node, ParsedNode parent) {
    }

    /**
     * Cuts at the first colon: "c:ser" gives "ser", and a name without a colon is returned as is.
     */
    public static String localName(String qName) {
        int colon = qName.indexOf(':');
        return colon < 0 ? qName : qName.substring(colon + 1);
    }

    @Override
    public void startDocument() {
        root = null;
        stack.clear();
        texts.clear();
    }

    @Override
    public void startElement(String qName, Attributes attributes) {
        String name = localName(qName);
        ParsedNode parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // createNode runs before the name and attributes are set, so an override can only go by
        // the name and the parent.
        ParsedNode node = createNode(name, parent);
        node.name = name;
        for (int i = 0; i < attributes.getLength(); i++) {
            String key = attributes.getQName(i);
            if (key.equals("xmlns") || key.startsWith("xmlns:")) {
                continue;
            }
            String local = localName(key);
            // A prefixed key always writes and an unprefixed one only fills a gap, so r:id beats
            // id whichever comes first.
            if (key.indexOf(':') >= 0 || !node.hasAttribute(local)) {
                node.setAttribute(local, attributes.getValue(i));
            }
        }
        if (parent == null) {
            root = node;
        } else {
            parent.addChild(node);
            // Only the first child of a name is linked; later ones, such as a second pt, are
            // reached only through the children list.
            if (parent.getChild(name) == null) {
                parent.setChild(name, node);
            }
            String val = node.getAttribute("val");
            // The count includes any xmlns declaration, so an element carrying both val and a
            // namespace declaration is not promoted. <c:barDir val='col'/> gives its parent
            // barDir=col unless the parent already has that attribute.
            if (val != null && attributes.getLength() == 1 && !parent.hasAttribute(name)) {
                parent.setAttribute(name, val);
            }
        }
        stack.add(node);
        texts.add(null);
        nodeStarted(node, parent);
    }

    @Override
    public void endElement(String qName) {
        int top = stack.size() - 1;
        ParsedNode node = stack.remove(top);
        StringBuilder text = texts.remove(top);
        // Whitespace between child elements is dropped, but a leaf keeps its text even when it is
        // blank, and non-blank text is kept on any node.
        if (text != null && (node.children == null || text.toString().trim().length() > 0)) {
            node.text = text.toString();
        }
        nodeEnded(node, top > 0 ? stack.get(top - 1) : null);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text before the first element has no slot and is ignored. Later chunks for the same
        // element are appended, since the parser may split text across calls.
        int top = texts.size() - 1;
        if (top < 0) {
            return;
        }
        if (texts.get(top) == null) {
            texts.set(top, new StringBuilder());
        }
        texts.get(top).append(ch, start, length);
    }
}
