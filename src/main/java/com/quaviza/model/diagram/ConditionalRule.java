/*
 * Models an if/else rule whose func, arg, op and val attributes form a test, such as a direction
 * or a count compared with a value. choose takes the if child when its test passes and the else
 * child otherwise. collectNodes then either wraps the rule's constraint list or walks down through
 * nested choose children. The three matches methods each check one kind of test and are true for
 * an unconditional rule; compare turns the op code into an integer comparison.
 */
package com.quaviza.model.diagram;

import com.quaviza.node.ParsedNode;

import java.util.List;

public class ConditionalRule extends ParsedNode
{
    /**
     * Set only by the constructor; when true the test is skipped and the rule always applies.
     */
    public boolean unconditional = false;

    public ConditionalRule(boolean unconditional)
    {
        this.unconditional = unconditional;
    }

    public String getFunc()
    {
        return getAttr("func");
    }

    public String getArg()
    {
        return getAttr("arg");
    }

    public String getOp()
    {
        return getAttr("op");
    }

    public String getVal()
    {
        return getAttr("val");
    }

    /**
     * Returns the alg child when the rule is unconditional or its direction test passes, otherwise
     * null. The rule's own val is the left side of compare and the argument the right; e.g. val
     * rev, op equ and direction rev give 1 == 1, so alg is returned.
     */
    public ParsedNode selectAlgorithm(String direction)
    {
        return unconditional
                ? getChild("alg")
                : "var".equalsIgnoreCase(getFunc())
                   && "dir".equalsIgnoreCase(getArg())
                   && compare(getOp(), Direction.parse(getVal()), Direction.parse(direction))
                ? getChild("alg")
                : null;
    }

    public void collectNodes(List results)
    {
        // A constraint list that has children takes priority: each child whose type is set and not
        // none is wrapped and added, and the method stops here.
        ParsedNode list = getChild("constrLst");
        if (list != null && list.children != null)
        {
            for (Object child : list.children)
            {
                ParsedNode node = (ParsedNode) child;
                if (node != null && !ConstraintItem.isEmptyType(node))
                {
                    results.add(new ConstraintItem(node));
                }
            }
            return;
        }
        // Reached only without a constraint list; a list that exists but has no children adds
        // nothing and also skips this branch. Each choose child is resolved with a null value, so
        // only a posOdd test can pass, and the chosen branch is searched recursively.
        if (list == null && children != null)
        {
            for (Object child : children)
            {
                ParsedNode node = (ParsedNode) child;
                if (node != null && node.name.equals("choose"))
                {
                    ConditionalRule rule = choose(node, null);
                    if (rule != null)
                    {
                        rule.collectNodes(results);
                    }
                }
            }
        }
    }

    public static ConditionalRule choose(ParsedNode choose, Object value)
    {
        if (choose == null)
        {
            return null;
        }
        // The choose node must have an if child that is a ConditionalRule; when its test fails the
        // else child is taken instead.
        ConditionalRule rule = (ConditionalRule) choose.getChild("if");
        if (!rule.matches(value))
        {
            rule = (ConditionalRule) choose.getChild("else");
        }
        return rule;
    }

    /**
     * True when unconditional, or when func is var, arg is dir and the op holds between the parsed
     * val and the parsed direction.
     */
    public boolean matchesVar(String direction)
    {
        return !unconditional
                   && "var".equalsIgnoreCase(getFunc())
                   && "dir".equalsIgnoreCase(getArg())
                   && compare(getOp(), Direction.parse(getVal()), Direction.parse(direction))
                ? true : unconditional;
    }

    public boolean isNodePointType()
    {
        return "node".equals(getAttr("ptType"));
    }

    /**
     * For a cnt test the count is the left side and val the right; e.g. count 3, op gte, val 2
     * passes. A missing or non-numeric val counts as 0.
     */
    public boolean matchesCount(int count)
    {
        return !unconditional && "cnt".equalsIgnoreCase(getFunc())
                   && compare(getOp(), count, parseIntOrZero(getVal()))
                ? true : unconditional;
    }

    /**
     * Compares the argument with val modulo 2. matches passes 1, so with op equ the test holds
     * when val is odd, e.g. val 3 gives 3 % 2 = 1.
     */
    public boolean matchesPosOdd(int direction)
    {
        return !unconditional && "posOdd".equalsIgnoreCase(getFunc())
                   && compare(getOp(), direction, parseIntOrZero(getVal()) % 2)
                ? true : unconditional;
    }

    /**
     * Dispatches on func by exact, case-sensitive name and on the runtime type of value: var needs
     * a String, cnt an Integer, and posOdd ignores value. Any other func, or a value of the wrong
     * type, gives false whether or not the rule is unconditional.
     */
    public boolean matches(Object value)
    {
        boolean result = false;
        String func = getFunc();
        if ("var".equals(func) && value instanceof String)
        {
            result = matchesVar((String) value);
        }
        else if ("cnt".equals(func) && value instanceof Integer)
        {
            result = matchesCount((Integer) value);
        }
        else if ("posOdd".equals(func))
        {
            result = matchesPosOdd(1);
        }
        return result;
    }

    /**
     * Supports equ, neq, gt, gte, lt and lte; any other op string makes the comparison fail.
     */
    boolean compare(String op, int lhs, int rhs)
    {
        boolean result = true;
        if (op.equals("equ"))
        {
            if (lhs != rhs)
                result = false;
        }
        else if (op.equals("gt"))
        {
            if (lhs <= rhs)
                result = false;
        }
        else if (op.equals("gte"))
        {
            if (lhs < rhs)
                result = false;
        }
        else if (op.equals("lt"))
        {
            if (lhs >= rhs)
                result = false;
        }
        else if (op.equals("lte"))
        {
            if (lhs > rhs)
                result = false;
        }
        else if (op.equals("neq"))
        {
            if (lhs == rhs)
                result = false;
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * Gives 0 for null or non-numeric text because the parse exception is swallowed.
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
