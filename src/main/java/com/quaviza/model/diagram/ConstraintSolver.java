/*
 * Resolves layout constraint values, such as a shape's width, height and edges, against a
 * container box. setup must run first: it fills dimensions from the available area, clears the
 * cache and can precompute whole bounds for each named shape. getValue and getResult then look in
 * the cache, find the matching constraint, follow its reference or read the container, and cache
 * what they resolve. Throughout, -1.0 marks a value that could not be resolved.
 */
package com.quaviza.model.diagram;

import android.text.TextUtils;

import com.quaviza.node.ParsedNode;
import com.quaviza.util.UnitConverter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConstraintSolver extends DiagramStep
{

    /**
     * ConstraintItem entries searched in order; the first match for a name and type wins.
     */
    List nodes;
    /**
     * Scratch map from constraint type to list index, rebuilt by each solveBounds call.
     */
    Map indexByType;
    /**
     * Container box keyed w, h, l, t, r and b, replaced by every setup call.
     */
    Map dimensions;
    /**
     * Maps a shape name to its own map from constraint type to a Double value.
     */
    Map cache;
    double scale = 0.0;

    ConstraintSolver(List nodes, double scale)
    {
        this.nodes = nodes;
        this.scale = scale;
        indexByType = new LinkedHashMap();
        dimensions = new LinkedHashMap();
        cache = new LinkedHashMap();
    }

    @Override
    public void apply(ParsedNode node)
    {
    }

    /**
     * Values are boxed as Double; the rest of the class casts map values to Double, so other
     * number types would fail there.
     */
    Map makeBounds(double w, double h, double l, double t, double r, double b)
    {
        Map values = new LinkedHashMap();
        values.put("w", w);
        values.put("h", h);
        values.put("l", l);
        values.put("t", t);
        values.put("r", r);
        values.put("b", b);
        return values;
    }

    /**
     * Tries three sources in order: a referenced constraint, an explicit number, then the refs
     * map. For a reference, the target is resolved with its scaleFactor set to this node's fact
     * for that one call. For example, fact 0.5 on a target with val 10 and fact 1 gives convert(10
     * * 1 * 0.5). A reference to an unknown name falls through to the later steps.
     */
    double resolveSize(ConstraintItem node, Map refs)
    {
        double result = -1.0;
        if (node == null)
        {
            return result;
        }
        if (node.getRefForName() != null)
        {
            ConstraintItem ref = findNode(node.getRefForName(), node.getRefType());
            if (ref != null)
            {
                ref.scaleFactor = node.getFactor();
                result = resolveSize(ref, refs);
                ref.scaleFactor = 1.0F;
                return result;
            }
        }
        // A non-zero val, or a primFontSz reference type, is taken as a literal and converted by
        // UnitConverter; a val of 0 without primFontSz falls through to the map lookup.
        if ("primFontSz".equals(node.getRefType()) || node.getNumValue() != 0.0F)
        {
            result = UnitConverter.convert(node.getNumValue() * node.getFactor() * node.scaleFactor);
            return result;
        }
        // Without a refType the node's own type is looked up, otherwise the refType; e.g. type w
        // with refs w = 600 and fact 0.5 gives 300. A refType missing from refs leaves -1.0.
        if (node.getRefType() == null)
        {
            if (refs.containsKey(node.getType()))
            {
                result = ((Double) refs.get(node.getType())).doubleValue() * node.getFactor() * node.scaleFactor;
            }
        }
        else if (node.getRefType() != null && refs.containsKey(node.getRefType()))
        {
            result = ((Double) refs.get(node.getRefType())).doubleValue() * node.getFactor() * node.scaleFactor;
        }
        return result;
    }

    /**
     * Returns the cached value times the third argument, or -1.0 when the name or type is not
     * cached.
     */
    double cachedValue(String forName, String type, double defaultValue)
    {
        double result = -1.0;
        if (cache.containsKey(forName))
        {
            Map refs = (Map) cache.get(forName);
            if (refs.containsKey(type))
            {
                result = ((Double) refs.get(type)).doubleValue() * defaultValue;
            }
        }
        return result;
    }

    boolean hasCached(String forName, String type)
    {
        return cache.containsKey(forName) && ((Map) cache.get(forName)).containsKey(type);
    }

    /**
     * First tries the node's own cached value. Otherwise it uses the referenced name's cached
     * value scaled by this factor, or resolveSize if that is not cached, or else a refType read
     * from the container. When explicit is false and nothing has matched, the node's own type is
     * read from the container. Any result other than -1.0 is cached under the node's name and
     * type, so later calls return it at once.
     */
    double resolveValue(ConstraintItem node, boolean explicit)
    {
        double result = -1.0;
        String forName = node.getForName();
        String type = node.getType();
        float factor = node.getFactor();
        if (hasCached(forName, type))
        {
            result = cachedValue(forName, type, 1.0);
        }
        if (result == -1.0)
        {
            if (node.getRefForName() != null)
            {
                if (hasCached(node.getRefForName(), node.getRefType()))
                {
                    result = cachedValue(node.getRefForName(), node.getRefType(), factor);
                } else
                {
                    result = resolveSize(node, dimensions);
                }
            } else if (node.getRefType() != null && hasDimension(node.getRefType()))
            {
                result = scaleValue(node.getRefType(), node.getFactor());
            }
            if (!explicit && result == -1.0 && hasDimension(type))
            {
                result = scaleValue(type, factor);
            }
            if (result != -1.0)
            {
                if (cache.containsKey(forName))
                {
                    ((Map) cache.get(forName)).put(type, result);
                } else
                {
                    Map values = new LinkedHashMap();
                    values.put(type, result);
                    cache.put(forName, values);
                }
            }
        }
        return result;
    }

    /**
     * Only w and h constraints start a bounds solve; any other type returns null.
     */
    Map solveBounds(ConstraintItem node)
    {
        Map result = null;
        String forName = node.getForName();
        String type = node.getType();
        if ("w".equals(type) || "h".equals(type))
        {
            // Records the index of every constraint with this name; for a repeated type the later
            // index overwrites the earlier one. Types are removed as they are used, so only the
            // extra types remain at the end.
            indexByType.clear();
            int index = 0;
            for (Object item : nodes)
            {
                ConstraintItem check = (ConstraintItem) item;
                if (forName.equals(check.getForName()))
                {
                    indexByType.put(check.getType(), index);
                }
                index++;
            }

            result = new LinkedHashMap();
            // width and height fall back to the container size
            String[] sizes = new String[2];
            sizes[0] = "w";
            sizes[1] = "h";
            for (int i = 0; i < sizes.length; i++)
            {
                String s = sizes[i];
                if (indexByType.containsKey(s))
                {
                    int nodeIndex = ((Integer) indexByType.get(s)).intValue();
                    ConstraintItem n = (ConstraintItem) nodes.get(nodeIndex);
                    result.put(s, resolveSize(n, dimensions));
                    indexByType.remove(s);
                } else
                {
                    result.put(s, ((Double) dimensions.get(s)).doubleValue());
                }
            }

            String[] bounds = new String[4];
            bounds[0] = "l";
            bounds[1] = "t";
            bounds[2] = "r";
            bounds[3] = "b";
            for (int i = 0; i < bounds.length; i++)
            {
                String s = bounds[i];
                if (indexByType.containsKey(s))
                {
                    int nodeIndex = ((Integer) indexByType.get(s)).intValue();
                    ConstraintItem n = (ConstraintItem) nodes.get(nodeIndex);
                    result.put(s, resolveSize(n, dimensions));
                    indexByType.remove(s);
                }
            }

            // A centre overrides l with the centre minus half the width. Example: container width
            // 600, w as 0.5 of w gives 300 and ctrX as 0.5 of w gives 300, so l = 300 - 150 = 150
            // and r is later set to 450.
            if (indexByType.containsKey("ctrX"))
            {
                int nodeIndex = ((Integer) indexByType.get("ctrX")).intValue();
                ConstraintItem n = (ConstraintItem) nodes.get(nodeIndex);
                double cx = resolveSize(n, dimensions);
                double cw = ((Double) result.get("w")).doubleValue();
                result.put("l", cx - cw / 2.0);
                indexByType.remove("ctrX");
            }

            if (indexByType.containsKey("ctrY"))
            {
                int nodeIndex = ((Integer) indexByType.get("ctrY")).intValue();
                ConstraintItem n = (ConstraintItem) nodes.get(nodeIndex);
                double cy = resolveSize(n, dimensions);
                double ch = ((Double) result.get("h")).doubleValue();
                result.put("t", cy - ch / 2.0);
                indexByType.remove("ctrY");
            }

            // Missing edges are derived in this order: l from r - w or the container, r = l + w,
            // then t and b the same way. l and t must be settled before r and b are computed.
            if (!result.containsKey("l") && result.containsKey("r"))
            {
                result.put("l", ((Double) result.get("r")).doubleValue() - ((Double) result.get("w")).doubleValue());
            } else if (!result.containsKey("l"))
            {
                result.put("l", dimensions.get("l"));
            }

            if (!result.containsKey("r"))
            {
                result.put("r", ((Double) result.get("w")).doubleValue() + ((Double) result.get("l")).doubleValue());
            }

            if (!result.containsKey("t") && result.containsKey("b"))
            {
                result.put("t", ((Double) result.get("b")).doubleValue() - ((Double) result.get("h")).doubleValue());
            } else if (!result.containsKey("t"))
            {
                result.put("t", dimensions.get("t"));
            }

            if (!result.containsKey("b"))
            {
                result.put("b", ((Double) result.get("h")).doubleValue() + ((Double) result.get("t")).doubleValue());
            }

            // remaining constraint types of this node
            for (Iterator it = indexByType.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry entry = (Map.Entry) it.next();
                int nodeIndex = ((Integer) entry.getValue()).intValue();
                ConstraintItem n = (ConstraintItem) nodes.get(nodeIndex);
                double value = resolveSize(n, dimensions);
                // Extra types that resolve to -1.0 are left out of the map.
                if (value != -1.0)
                {
                    result.put(entry.getKey(), value);
                }
            }

        }
        return result;
    }

    /**
     * When scale is not 1, the box is aspectW by aspectH at padL, padT. Otherwise the width
     * shrinks to the smaller side and is centred. Example: 800 by 600 gives w=600, l=100, r=700,
     * h=600.
     */
    public void setup(double padL, double padT, double aspectW, double aspectH, boolean buildCache)
    {
        // Both the box and the cache are rebuilt, so values from an earlier call do not carry
        // over.
        dimensions.clear();
        if (scale != 1.0)
        {
            dimensions = makeBounds(aspectW, aspectH, padL, padT, aspectW, aspectH);
        } else
        {
            double base = Math.min(aspectW, aspectH);
            double offset = base < aspectW ? (aspectW - base) / 2.0 : 0.0;
            dimensions = makeBounds(base, aspectH, offset, 0.0, offset + base, aspectH);
        }
        cache.clear();
        if (buildCache)
        {
            // Precomputes bounds once per shape name, from the first node that has a name and no
            // reference. solveBounds returns null unless that node is a w or h constraint, so a
            // later node with the same name can still fill the entry.
            for (Iterator it = nodes.iterator(); it.hasNext(); )
            {
                ConstraintItem node = (ConstraintItem) it.next();
                if (!cache.containsKey(node.getForName()) && TextUtils.isEmpty(node.getRefForName()) && !TextUtils.isEmpty(node.getForName()))
                {
                    Map values = solveBounds(node);
                    if (values != null)
                    {
                        cache.put(node.getForName(), values);
                    }
                }
            }

        }
    }

    /**
     * Factor of the first node with this name and type, or -1.0 if there is none.
     */
    public double getFactor(String forName, String type)
    {
        double result = -1.0;
        ConstraintItem node = findNode(forName, type);
        if (node != null)
        {
            result = node.getFactor();
        }
        return result;
    }

    /**
     * Null when no constraint matches; otherwise value may still be -1.0, and refName is null when
     * the node has no reference.
     */
    public SolverResult getResult(String forName, String type)
    {
        SolverResult result = null;
        ConstraintItem node = findNode(forName, type);
        if (node != null)
        {
            result = new SolverResult(this);
            double value = resolveValue(node, false);
            result.refName = node.getRefForName();
            result.value = value;
        }
        return result;
    }

    /**
     * The third argument is both the fallback returned when nothing resolves and a flag: any value
     * other than -1.0 stops resolveValue from reading the container for the node's own type. A w
     * or h query returns the container size only with -1.0 and no matching node; e.g. w after the
     * 800 by 600 setup gives 600.
     */
    public double getValue(String forName, String type, double explicit)
    {
        double result = -1.0;
        if (hasCached(forName, type))
        {
            result = cachedValue(forName, type, 1.0);
        }
        if (result == -1.0)
        {
            boolean found = false;
            ConstraintItem node = findNode(forName, type);
            if (node != null)
            {
                result = resolveValue(node, explicit != -1.0);
                found = true;
            }
            if (!found && explicit == -1.0 && dimensions.containsKey(type) && ("w".equals(type) || "h".equals(type)))
            {
                result = ((Double) dimensions.get(type)).doubleValue();
            }
        }
        return result != -1.0 ? result : explicit;
    }

    /**
     * forName and type must be non-null, since equals is called on them.
     */
    ConstraintItem findNode(String forName, String type)
    {
        ConstraintItem result = null;
        for (Object item : nodes)
        {
            ConstraintItem node = (ConstraintItem) item;
            if (forName.equals(node.getForName()) && type.equals(node.getType()))
            {
                result = node;
                break;
            }
        }
        return result;
    }

    /**
     * Multiplies by the argument, which shadows the scale field; returns -1.0 when the key is
     * absent.
     */
    double scaleValue(String key, double scale)
    {
        double result = -1.0;
        if (dimensions.containsKey(key))
        {
            result = ((Double) dimensions.get(key)).doubleValue() * scale;
        }
        return result;
    }

    boolean hasDimension(String key)
    {
        return dimensions.containsKey(key);
    }

    /**
     * Only updates a name that already has a cache entry; values for an uncached name are dropped.
     */
    public void setCached(String forName, String type, double value)
    {
        if (cache.containsKey(forName))
        {
            Map refs = (Map) cache.get(forName);
            refs.put(type, value);
        }
    }
}
