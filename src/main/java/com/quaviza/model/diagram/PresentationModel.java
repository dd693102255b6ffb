/*
 * Holds a diagram's presentation data as two child lists: ptLst of points and cxnLst of
 * connections. buildConnections must run first, because it copies presOf and presParOf links onto
 * the points. findLayout then reads those links to go from the document point to its first
 * presented point, that point's presName, and the layout node with that name. The other methods
 * scan the same two lists to find points by id or presName and to follow or count connections by
 * type.
 */
package com.quaviza.model.diagram;

import android.text.TextUtils;

import com.quaviza.node.ParsedNode;

import java.util.Iterator;
import java.util.List;

public class PresentationModel extends ParsedNode
{
    /**
     * Returns relId from the first ext child that has a dataModelExt, or null.
     */
    public String getDataModelRelId()
    {
        ParsedNode eltLst = getChild("extLst");
        if (eltLst != null && eltLst.children != null)
        {
            for (Object item : eltLst.children)
            {
                ParsedNode extElt = (ParsedNode) item;
                ParsedNode dataModelExt = extElt.getChild("dataModelExt");
                if (dataModelExt != null)
                {
                    return dataModelExt.getAttr("relId");
                }
            }

        }
        return null;
    }


    /**
     * Both ends of each presOf or presParOf link must name points in ptLst, since the points are
     * used without a null check. Missing order attributes become 0, and other connection types are
     * skipped.
     */
    public void buildConnections()
    {
        ParsedNode cxnLst = getChild("cxnLst");
        if (cxnLst != null && cxnLst.children != null)
        {
            for (Object child : cxnLst.children)
            {
                ParsedNode cxn = (ParsedNode) child;
                if (cxn != null)
                {
                    String srcId = cxn.getAttr("srcId");
                    String destId = cxn.getAttr("destId");
                    String type = cxn.getAttr("type");
                    int srcOrd = parseIntOrZero(cxn.getAttr("srcOrd"));
                    int destOrd = parseIntOrZero(cxn.getAttr("destOrd"));
                    // presOf records the link twice: the source lists the destination id, and the
                    // destination keeps the source id with both orders, sorted by destination
                    // order.
                    if ("presOf".equalsIgnoreCase(type))
                    {
                        PresentationPoint source = (PresentationPoint) findPointById(srcId);
                        source.addPresOf(destId);
                        PresentationPoint destination = (PresentationPoint) findPointById(destId);
                        destination.addConnection(srcId, destOrd, srcOrd);
                    }
                    else if ("presParOf".equalsIgnoreCase(type))
                    {
                        // presParOf only sets the destination's parent id to the source.
                        PresentationPoint destination = (PresentationPoint) findPointById(destId);
                        destination.setParentId(srcId);
                    }
                }
            }

        }
    }

    /**
     * Uses only the first presOf id of the document point. A document point must exist; without
     * presOf ids or a property set the result is null.
     */
    public ParsedNode findLayout(ParsedNode layoutDef)
    {
        ParsedNode layoutNode = null;
        PresentationPoint docPt = findDocPoint();
        PropertySet prSet = null;
        if (docPt.presOfIds != null)
        {
            prSet = getPrSet((String) docPt.presOfIds.get(0));
        }
        if (prSet != null)
        {
            layoutNode = findLayoutNode(prSet, layoutDef);
        }
        return layoutNode;
    }

    // searches the children of searchNode, then its forEach child, for the layout node named by prSet
    ParsedNode findLayoutNode(PropertySet prSet, ParsedNode searchNode)
    {
        ParsedNode matchNode = null;
        String presName = null;
        if (prSet == null)
        {
            return matchNode;
        }
        presName = prSet.getPresName();
        // A missing property set or presName ends the search with null.
        if (presName == null)
        {
            return matchNode;
        }
        if (searchNode != null && searchNode.children != null)
        {
            Iterator it = searchNode.children.iterator();
            do
            {
                if (!it.hasNext())
                {
                    break;
                }
                ParsedNode node = (ParsedNode) it.next();
                // Matches a layoutNode child whose name equals presName ignoring case; the first
                // match wins.
                if (node != null && node.name.equalsIgnoreCase("layoutNode") && presName.equalsIgnoreCase(node.getAttr("name")))
                {
                    matchNode = node;
                    break;
                }
            }
            while (true);
        }
        // Recursion goes down one forEach level at a time; a null searchNode skips both branches
        // and returns null.
        if (matchNode == null && searchNode != null)
        {
            ParsedNode forEachNode = searchNode.getChild("forEach");
            matchNode = findLayoutNode(prSet, forEachNode);
        }
        if (matchNode != null)
        {
            // Every level that returns the match calls setChild with its own searchNode, so the
            // outermost call writes layout_parent last.
            matchNode.setChild("layout_parent", searchNode);
        }
        return matchNode;
    }

    /**
     * A non-null id must name an existing point, since its prSet is read without a check.
     */
    PropertySet getPrSet(String modelId)
    {
        if (modelId == null)
        {
            return null;
        } else
        {
            PresentationPoint pt = (PresentationPoint) findPointById(modelId);
            return pt.getPrSet();
        }
    }

    /**
     * Every ptLst child is cast to PresentationPoint; returns the first whose type is doc in any
     * case, or null.
     */
    PresentationPoint findDocPoint()
    {
        ParsedNode ptLst = getChild("ptLst");
        if (ptLst != null && ptLst.children != null)
        {
            for (Object child : ptLst.children)
            {
                PresentationPoint pt = (PresentationPoint) child;
                if (pt != null && pt.isDocument())
                {
                    return pt;
                }
            }

        }
        return null;
    }

    /**
     * modelId is compared ignoring case and must not be null.
     */
    ParsedNode findPointById(String modelId)
    {
        ParsedNode ptLst = getChild("ptLst");
        if (ptLst != null && ptLst.children != null)
        {
            for (Object child : ptLst.children)
            {
                ParsedNode pt = (ParsedNode) child;
                if (pt != null && modelId.equalsIgnoreCase(pt.getAttr("modelId")))
                {
                    return pt;
                }
            }

        }
        return null;
    }

    /**
     * Finds the point that modelId presents, directly or through its presParOf parent, and counts
     * that point's outgoing parOf connections. When neither lookup finds an id, presParOf
     * connections are counted instead, using the result of the failed lookup as the source.
     */
    int childIndex(String modelId)
    {
        String ptModelId = findConnected(modelId, "presOf", false);
        if (TextUtils.isEmpty(ptModelId))
        {
            String parentId = findConnected(modelId, "presParOf", false);
            if (!TextUtils.isEmpty(parentId))
            {
                ptModelId = findConnected(parentId, "presOf", false);
            }
        }
        return !TextUtils.isEmpty(ptModelId) ? countConnections(ptModelId, "parOf") : countConnections(ptModelId, "presParOf");
    }

    /**
     * Counts connections of connType whose source is modelId. A connection without a type counts
     * as parOf, and each connection must have a srcId.
     */
    int countConnections(String modelId, String connType)
    {
        int count = 0;
        ParsedNode cxnLst = getChild("cxnLst");
        if (cxnLst != null && cxnLst.children != null)
        {
            for (Object child : cxnLst.children)
            {
                ParsedNode cxn = (ParsedNode) child;
                if (cxn != null)
                {
                    String srcId = cxn.getAttr("srcId");
                    cxn.getAttr("destId");
                    String type = cxn.getAttr("type");
                    if (type == null)
                    {
                        type = "parOf";
                    }
                    if (connType.equals(type))
                    {
                        if (srcId.equals(modelId))
                        {
                            count++;
                        }
                    }
                }
            }

        }
        return count;
    }

    /**
     * With forward it returns the destination of the first matching connection from modelId;
     * otherwise it returns the source of the first one into it. A missing type counts as parOf,
     * and no match gives an empty string.
     */
    String findConnected(String modelId, String connType, boolean forward)
    {
        ParsedNode cxnLst = getChild("cxnLst");
        if (cxnLst != null && cxnLst.children != null)
        {
            for (Object child : cxnLst.children)
            {
                ParsedNode cxn = (ParsedNode) child;
                if (cxn != null)
                {
                    String srcId = cxn.getAttr("srcId");
                    String destId = cxn.getAttr("destId");
                    String type = cxn.getAttr("type");
                    if (type == null)
                    {
                        type = "parOf";
                    }
                    if (connType.equals(type))
                    {
                        if (forward)
                        {
                            if (srcId.equals(modelId))
                            {
                                return destId;
                            }
                        } else if (destId.equals(modelId))
                        {
                            return srcId;
                        }
                    }
                }
            }

        }
        return "";
    }


    /**
     * Counts points whose prSet presName equals type exactly; points without a prSet are skipped.
     */
    public int countPoints(String type)
    {
        int count = 0;
        ParsedNode ptLst = getChild("ptLst");
        if (ptLst != null && ptLst.children != null)
        {
            for (Object child : ptLst.children)
            {
                PresentationPoint pt = (PresentationPoint) child;
                if (pt != null && pt.getPrSet() != null && type.equals(pt.getPrSet().getPresName()))
                {
                    count++;
                }
            }

        }
        return count;
    }

    /**
     * Appends matching points in list order without clearing results first.
     */
    public void collectPointsOfType(String type, List results)
    {
        ParsedNode ptLst = getChild("ptLst");
        if (ptLst != null && ptLst.children != null)
        {
            for (Object child : ptLst.children)
            {
                PresentationPoint pt = (PresentationPoint) child;
                if (pt != null && pt.getPrSet() != null && type.equals(pt.getPrSet().getPresName()))
                {
                    results.add(pt);
                }
            }

        }
    }

    /**
     * Matches modelId ignoring case and can add several points.
     */
    public void collectByModelId(String modelId, List results)
    {
        ParsedNode ptLst = getChild("ptLst");
        if (ptLst != null && ptLst.children != null)
        {
            for (Object child : ptLst.children)
            {
                ParsedNode pt = (ParsedNode) child;
                if (pt != null && modelId.equalsIgnoreCase(pt.getAttr("modelId")))
                {
                    results.add((PresentationPoint) pt);
                }
            }

        }
    }

    /**
     * Gives 0 for null or non-numeric text.
     */
    int parseIntOrZero(String s)
    {
        int n = 0;
        try
        {
            n = Integer.parseInt(s);
        }
        catch (Exception ex)
        {
        }
        return n;
    }
}
