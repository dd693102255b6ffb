/*
 * A presentation point that stores the links PresentationModel.buildConnections puts on it: the
 * ids it presents, its parent id, and incoming connections kept sorted by destination order. It
 * also reads its prSet, spPr and t children.
 */
package com.quaviza.model.diagram;

import com.quaviza.node.ParsedNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PresentationPoint extends ParsedNode
{
    /**
     * Created on the first addPresOf and null until then, so readers must check for null.
     */
    public List presOfIds = null;
    public List presParIds = null;
    /**
     * Stays empty until a presParOf connection sets it.
     */
    public String parentId = "";
    public List connections = null;

    public void addPresOf(String presOfId)
    {
        if (presOfIds == null)
        {
            presOfIds = new ArrayList();
        }
        presOfIds.add(presOfId);
    }

    public void addConnection(String srcId, int destOrd, int srcOrd)
    {
        Connection cnn = new Connection(this);
        cnn.destOrder = destOrd;
        cnn.srcId = srcId;
        cnn.srcOrder = srcOrd;
        if (connections == null)
        {
            connections = new ArrayList();
        }
        connections.add(cnn);
        // Sorting after each add keeps the list ordered at all times; Collections.sort is stable,
        // so equal destOrder values keep insertion order.
        sortConnections();
    }

    public void sortConnections()
    {
        if (connections != null)
        {
            Collections.sort(connections, new ConnectionComparator(this));
        }
    }

    public int getConnectionCount()
    {
        return connections != null ? connections.size() : 0;
    }

    /**
     * The caller must keep index between 0 and getConnectionCount() - 1 and only call when
     * connections exist.
     */
    public String getConnectionSrc(int index)
    {
        if (connections != null && index < connections.size() && index >= 0);
        return ((Connection) connections.get(index)).srcId;
    }

    public boolean hasConnections()
    {
        return connections != null && connections.size() > 0;
    }

    public void setParentId(String parId)
    {
        parentId = parId;
    }

    public boolean hasBodyText()
    {
        PropertySet prSet = (PropertySet) getChild("prSet");
        // A hidden prSet gives false; otherwise text, a placeholder or a t child counts. The
        // non-short-circuit | evaluates all three checks.
        return prSet != null && !prSet.isHidden() ? prSet.hasText() | prSet.hasPlaceholder() | getChild("t") != null : false;
    }

    public boolean isDocument()
    {
        String type = getAttr("type");
        return type != null && type.equalsIgnoreCase("doc");
    }

    public PropertySet getPrSet()
    {
        return getChild("prSet") != null ? (PropertySet) getChild("prSet") : null;
    }

    public ParsedNode getSpPr()
    {
        return getChild("spPr") != null ? getChild("spPr") : null;
    }

    public ParsedNode getTextBody()
    {
        return getChild("t");
    }

    public String getModelId()
    {
        return getAttr("modelId");
    }
}
