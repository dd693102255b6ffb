/*
 * A parsed node that keeps the resolved relationship target in its "path" attribute, read and
 * written through the getter and setter.
 */
package com.quaviza.model;

import com.quaviza.node.ParsedNode;

/**
 * One relationship of a part's rels: its target resolved against the source part's folder.
 */
public class PathNode extends ParsedNode
{
    public String getPath()
    {
        return getAttr("path");
    }

    public void setPath(String path)
    {
        setAttr("path", path);
    }
}
