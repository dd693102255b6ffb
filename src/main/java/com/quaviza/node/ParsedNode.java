/*
 * A mutable tree node for parsed XML. It holds a name and optional text, plus an attribute map, a
 * link map and a child list, each created only on first write. Children and links are independent:
 * getChild reads only links, so code building a tree must both addChild and setChild when a later
 * lookup by name should find the node. getAttr and setAttr are plain aliases of getAttribute and
 * setAttribute.
 */
package com.quaviza.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One element of a parsed XML part. children holds the element children in document order (null
 * while there are none); named links point at a child or any other node without adding it to
 * children. Attributes are keyed by local name.
 */
public class ParsedNode {
    public String name;
    public ArrayList<ParsedNode> children = null;
    /** The element's character content, or null when it has none. */
    public String text = null;
    /**
     * LinkedHashMap keeps attributes in insertion order; setting an existing key replaces its
     * value in place.
     */
    private LinkedHashMap<String, String> attributes = null;
    /**
     * One node per name: a second setChild with the same name replaces the earlier link.
     */
    private HashMap<String, ParsedNode> links = null;

    public String getAttribute(String key) {
        return attributes == null ? null : attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new LinkedHashMap<String, String>();
        }
        attributes.put(key, value);
    }

    public String getAttr(String key) {
        return getAttribute(key);
    }

    public void setAttr(String key, String value) {
        setAttribute(key, value);
    }

    public boolean hasAttribute(String key) {
        return attributes != null && attributes.containsKey(key);
    }

    public ParsedNode getChild(String name) {
        return links == null ? null : links.get(name);
    }

    /**
     * Sets the link only; children stays as it is.
     */
    public void setChild(String name, ParsedNode node) {
        if (links == null) {
            links = new HashMap<String, ParsedNode>();
        }
        links.put(name, node);
    }

    public ParsedNode getChildAt(int index) {
        // A negative index, an index past the end, or no children at all gives null, never an
        // exception.
        return children == null || index < 0 || index >= children.size() ? null : children.get(index);
    }

    public void addChild(ParsedNode child) {
        if (children == null) {
            children = new ArrayList<ParsedNode>();
        }
        children.add(child);
    }
}
