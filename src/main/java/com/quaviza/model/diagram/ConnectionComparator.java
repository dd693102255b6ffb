/*
 * Sorts connections in ascending destination order by subtracting the two values; the owner point
 * plays no part in the result.
 */
package com.quaviza.model.diagram;

import java.util.Comparator;

class ConnectionComparator
    implements Comparator
{

    final PresentationPoint owner;

    ConnectionComparator(PresentationPoint pt)
    {
        owner = pt;
    }

    @Override
    public int compare(Object lf, Object rt)
    {
        return compareByDestOrder((Connection)lf, (Connection)rt);
    }

    public int compareByDestOrder(Connection lf, Connection rt)
    {
        return lf.destOrder - rt.destOrder;
    }
}
