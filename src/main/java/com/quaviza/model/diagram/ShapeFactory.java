/*
 * Lays out a tree of ShapeProps from the diagram's layout nodes and presentation points. apply
 * picks the root instance from the doc point, takes its size from parentRef when there is one, and
 * starts layout, which works down the tree. For each node it resolves the algorithm and shape,
 * gathering constraint items and the child layout nodes through forEach and choose blocks, and
 * creates one child per presentation point under this instance. It then places the children inside
 * its own box with linear, composite or the tx/sp copy, builds its xfrm, and only then recurses,
 * so a child's box is always known before its own children are placed. bind must have been called
 * first, since every lookup goes through presentation.
 */
package com.quaviza.model.diagram;

import android.text.TextUtils;

import com.quaviza.model.drawing.TransformNode;
import com.quaviza.node.ParsedNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out the layout node tree inside the graphic frame's box. The instances of a layout node
 * are the presentation points that name it (presName) under the point of their parent instance,
 * in presParOf order; choose blocks are resolved through ConditionalRule. lin places the children
 * in a row or a column and scales them to fit, composite places them by their constraints, tx and
 * sp give the children their own box; any other algorithm is taken as lin.
 */
public class ShapeFactory extends DiagramStep
{
    /**
     * The root of the tree that apply fills; ShapeAssembler reads it afterwards.
     */
    ShapeProps model = null;

    public ShapeFactory(ShapeProps model)
    {
        this.model = model;
    }

    /**
     * Only the layout node is set; the caller supplies the point, parent, visibility and box.
     */
    public static ShapeProps create(ShapeNode node)
    {
        ShapeProps props = new ShapeProps();
        props.layout = node;
        return props;
    }

    /**
     * node is the root layout node; its instance is the point the doc point is presented by.
     */
    @Override
    public void apply(ParsedNode node)
    {
        PresentationPoint doc = presentation.findDocPoint();
        // presOfIds.get(0) needs the doc point to have at least one presOf link; that point
        // becomes the root instance.
        model.point = (PresentationPoint) presentation.findPointById((String) doc.presOfIds.get(0));
        if (model.parentRef != null)
        {
            model.cx = model.parentRef.cx;
            model.cy = model.parentRef.cy;
        }
        layout(model);
    }

    void layout(ShapeProps props)
    {
        ShapeNode node = props.layout;
        // Marks the layout node as used by this layout.
        node.initialized = true;
        // alg and shape may come from a choose branch when the node has no direct child of that
        // name.
        props.alg = find(node, "alg", props);
        props.shape = find(node, "shape", props);
        List items = new ArrayList();
        // items must hold ConstraintItem objects, since fontSize and the solvers cast them.
        node.collectNodes(items);
        Map defs = new LinkedHashMap();
        collectLayoutNodes(node, props, defs);
        addChildren(props, defs, items);
        String type = props.alg != null ? props.alg.getAttr("type") : null;
        // No alg, or an unknown type, falls through to linear.
        if ("composite".equals(type))
        {
            composite(props, items);
        }
        else if ("tx".equals(type) || "sp".equals(type))
        {
            for (Object child : props.children)
            {
                ShapeProps c = (ShapeProps) child;
                // tx and sp children take their parent's box exactly, so text and shape lie on top
                // of each other.
                c.x = props.x;
                c.y = props.y;
                c.cx = props.cx;
                c.cy = props.cy;
            }
        }
        else
        {
            linear(props, items);
        }
        // The xfrm is built only after the parent has set this box, and before the children are
        // laid out inside it.
        props.xfrm = toXfrm(props);
        for (Object child : props.children)
        {
            layout((ShapeProps) child);
        }
    }

    /**
     * The named child of node, else of the rule each choose child selects.
     */
    ParsedNode find(ParsedNode node, String name, ShapeProps props)
    {
        ParsedNode result = node.getChild(name);
        // Direct children win; otherwise the choose blocks are tried in order and the first branch
        // that yields the name is used, nested chooses included.
        for (int i = 0; result == null && node.children != null && i < node.children.size(); i++)
        {
            ParsedNode child = node.children.get(i);
            if ("choose".equals(child.name))
            {
                ConditionalRule rule = ConditionalRule.choose(child, valueFor(child.getChild("if"), props));
                result = rule != null ? find(rule, name, props) : null;
            }
        }
        return result;
    }

    /**
     * What an if tests: the dir variable ("norm" when unset) for var, the number of the data
     * point's children for cnt.
     */
    Object valueFor(ParsedNode rule, ShapeProps props)
    {
        String func = rule != null ? rule.getAttr("func") : null;
        if ("var".equals(func))
        {
            String value = props.getVar(rule.getAttr("arg"));
            return value != null ? value : "norm";
        }
        // Without a point, or for any other func, the value is null and ConditionalRule.choose
        // decides what that selects.
        if ("cnt".equals(func) && props.point != null)
        {
            return presentation.childIndex(props.point.getModelId());
        }
        return null;
    }

    void collectLayoutNodes(ParsedNode node, ShapeProps props, Map defs)
    {
        if (node == null || node.children == null)
        {
            return;
        }
        for (ParsedNode child : node.children)
        {
            if (child instanceof ShapeNode)
            {
                // The first definition of a name wins, so a duplicate name later in the tree is
                // ignored.
                if (!defs.containsKey(child.getAttr("name")))
                {
                    defs.put(child.getAttr("name"), child);
                }
            }
            else if ("forEach".equals(child.name))
            {
                collectLayoutNodes(child, props, defs);
            }
            else if ("choose".equals(child.name))
            {
                // Only the branch the choose selects contributes; a null branch returns at the
                // null check above.
                collectLayoutNodes(ConditionalRule.choose(child, valueFor(child.getChild("if"), props)), props, defs);
            }
        }
    }

    /**
     * One child for each point presented under this one whose layout node is in defs.
     */
    void addChildren(ShapeProps props, Map defs, List items)
    {
        ParsedNode ptLst = presentation.getChild("ptLst");
        // Without a point or a point list there are no children, and the node is laid out as a
        // leaf.
        if (props.point == null || ptLst == null || ptLst.children == null)
        {
            return;
        }
        List points = new ArrayList();
        for (ParsedNode child : ptLst.children)
        {
            PresentationPoint pt = (PresentationPoint) child;
            if (props.point.getModelId().equals(pt.parentId) && pt.getPrSet() != null
                    && defs.containsKey(pt.getPrSet().getPresName()))
            {
                int order = order(pt.getModelId());
                int at = points.size();
                // An insertion sort on srcOrd that keeps equal orders in ptLst order; for example,
                // points with orders 2, 0, 1 end up as 0, 1, 2.
                while (at > 0 && order(((PresentationPoint) points.get(at - 1)).getModelId()) > order)
                {
                    at--;
                }
                points.add(at, pt);
            }
        }
        for (Object item : points)
        {
            PresentationPoint pt = (PresentationPoint) item;
            ShapeProps child = create((ShapeNode) defs.get(pt.getPrSet().getPresName()));
            child.point = pt;
            child.parentRef = props;
            child.visible = true;
            // A child whose layout node has no primFontSz constraint gets 0, and ShapeAssembler
            // then caps its text at 65.
            child.fontSize = fontSize(items, child.getName());
            props.children.add(child);
        }
    }

    /**
     * The srcOrd of the presParOf connection into modelId, 0 when there is none.
     */
    int order(String modelId)
    {
        ParsedNode cxnLst = presentation.getChild("cxnLst");
        for (int i = 0; cxnLst != null && cxnLst.children != null && i < cxnLst.children.size(); i++)
        {
            ParsedNode cxn = cxnLst.children.get(i);
            // The first presParOf into the point wins.
            if ("presParOf".equals(cxn.getAttr("type")) && modelId.equals(cxn.getAttr("destId")))
            {
                return presentation.parseIntOrZero(cxn.getAttr("srcOrd"));
            }
        }
        return 0;
    }

    static double fontSize(List items, String name)
    {
        for (Object item : items)
        {
            ConstraintItem c = (ConstraintItem) item;
            if ("primFontSz".equals(c.getType()) && name != null && name.equals(c.getForName()))
            {
                return c.getNumValue();
            }
        }
        return 0.0;
    }

    static String param(ParsedNode alg, String type)
    {
        // The first param of that type wins; a null alg or a missing param gives null.
        for (int i = 0; alg != null && alg.children != null && i < alg.children.size(); i++)
        {
            ParsedNode param = alg.children.get(i);
            if ("param".equals(param.name) && type.equals(param.getAttr("type")))
            {
                return param.getAttr("val");
            }
        }
        return null;
    }

    /**
     * Children take the sizes their constraints give and are set side by side from linDir's
     * edge, scaled down together to fit the box and centred. A child that its parent gives no
     * height takes the height its own constraints give on its width.
     */
    void linear(ShapeProps props, List items)
    {
        String dir = param(props.alg, "linDir");
        // A missing linDir places children left to right; fromR and fromB place them in reverse.
        boolean vertical = "fromT".equals(dir) || "fromB".equals(dir);
        boolean reverse = "fromR".equals(dir) || "fromB".equals(dir);
        ConstraintSolver solver = new ConstraintSolver(items, 0.0);
        solver.setup(0.0, 0.0, props.cx, props.cy, true);
        double total = 0.0;
        double cross = 0.0;
        for (Object item : props.children)
        {
            ShapeProps c = (ShapeProps) item;
            c.cx = size(solver, c.getName(), "w", props.cx);
            c.cy = size(solver, c.getName(), "h", props.cy);
            double fact = selfFactor(c.layout);
            // The own-height factor is used only when the solver has no height for that name,
            // neither as a node nor as a cached value.
            if (fact > 0.0 && c.getName() != null && solver.findNode(c.getName(), "h") == null && !solver.hasCached(c.getName(), "h"))
            {
                c.cy = c.cx * fact;
            }
            total += vertical ? c.cy : c.cx;
            cross = Math.max(cross, vertical ? c.cx : c.cy);
        }
        double scale = 1.0;
        if (total > 0.0)
        {
            // The scale only ever shrinks the children. Example: a 1000 by 400 box with two 600 by
            // 300 children in a row gives scale min(1, 1000/1200, 400/300) = 0.833, so each child
            // is 500 by 250 and the pair is centred.
            scale = Math.min(scale, (vertical ? props.cy : props.cx) / total);
        }
        if (cross > 0.0)
        {
            scale = Math.min(scale, (vertical ? props.cx : props.cy) / cross);
        }
        // The row starts at half the unused length; in the example above that is (1000 - 1000) / 2
        // = 0, so the children sit at x 0 and 500, and at y (400 - 250) / 2 = 75.
        double pos = ((vertical ? props.cy : props.cx) - total * scale) / 2.0;
        int n = props.children.size();
        for (int i = 0; i < n; i++)
        {
            // In reverse, the last child is placed first, at the start edge, so the first child
            // ends at the far edge.
            ShapeProps c = (ShapeProps) props.children.get(reverse ? n - 1 - i : i);
            c.cx *= scale;
            c.cy *= scale;
            c.x = props.x + (vertical ? (props.cx - c.cx) / 2.0 : pos);
            c.y = props.y + (vertical ? pos : (props.cy - c.cy) / 2.0);
            pos += vertical ? c.cy : c.cx;
            // The arrow records the flow direction, which assemble uses as the preset for
            // connector shapes.
            c.arrow = vertical ? (reverse ? "upArrow" : "downArrow") : (reverse ? "leftArrow" : "rightArrow");
        }
    }

    /**
     * The fact of a node's own h constraint on its w (as a connector arrow has), 0 without one.
     */
    static double selfFactor(ParsedNode node)
    {
        ParsedNode list = node.getChild("constrLst");
        for (int i = 0; list != null && list.children != null && i < list.children.size(); i++)
        {
            ConstraintItem c = new ConstraintItem(list.children.get(i));
            // Only a constraint with no forName and no refForName counts, that is, one on the node
            // itself.
            if ("h".equals(c.getType()) && "w".equals(c.getRefType()) && TextUtils.isEmpty(c.getForName()) && TextUtils.isEmpty(c.getRefForName()))
            {
                return c.getFactor();
            }
        }
        return 0.0;
    }

    static double size(ConstraintSolver solver, String name, String type, double whole)
    {
        double value = name != null ? solver.getValue(name, type, -1.0) : -1.0;
        // A negative result means there is no constraint (-1 is the default asked for), so the
        // whole is used; a constraint of exactly 0 is kept.
        return value >= 0.0 ? value : whole;
    }

    /**
     * Each child gets the box its constraints give (l, t, w, h, ctrX, ctrY...) inside this one;
     * the ar parameter is the solver's scale (1 keeps the box square).
     */
    void composite(ShapeProps props, List items)
    {
        ConstraintSolver solver = new ConstraintSolver(items, ShapeProps.parse(param(props.alg, "ar")));
        solver.setup(0.0, 0.0, props.cx, props.cy, true);
        for (Object item : props.children)
        {
            ShapeProps c = (ShapeProps) item;
            String name = c.getName() != null ? c.getName() : "";
            // A child without its own constraints takes the solver's w, h, l and t for the whole
            // box, which setup must have stored as Doubles.
            c.cx = size(solver, name, "w", ((Double) solver.dimensions.get("w")).doubleValue());
            c.cy = size(solver, name, "h", ((Double) solver.dimensions.get("h")).doubleValue());
            c.x = props.x + size(solver, name, "l", ((Double) solver.dimensions.get("l")).doubleValue());
            c.y = props.y + size(solver, name, "t", ((Double) solver.dimensions.get("t")).doubleValue());
        }
    }

    /**
     * The a:xfrm of a laid-out box, through ConstraintItem.buildXfrm, with whole EMU values and
     * off and ext also as children, as in a parsed part.
     */
    static TransformNode toXfrm(ShapeProps props)
    {
        TransformNode xfrm = ConstraintItem.buildXfrm(props.x, props.y, props.cx, props.cy, false, false);
        String[][] keys = { { "off", "x", "y" }, { "ext", "cx", "cy" } };
        for (String[] key : keys)
        {
            ParsedNode node = xfrm.getChild(key[0]);
            node.name = key[0];
            // Math.round rounds halves up, so 1234.5 becomes "1235"; the parse needs buildXfrm to
            // have written numeric off and ext attributes.
            node.setAttr(key[1], String.valueOf(Math.round(Double.parseDouble(node.getAttr(key[1])))));
            node.setAttr(key[2], String.valueOf(Math.round(Double.parseDouble(node.getAttr(key[2])))));
            // Each part is named and added to the children, so it can be reached both by getChild
            // and through children.
            xfrm.addChild(node);
        }
        return xfrm;
    }
}
