/*
 * Holds one incoming presOf link of a point: the source id and its two order numbers.
 */
package com.quaviza.model.diagram;

class Connection
{

    final PresentationPoint owner;
    String srcId;
    int destOrder;
    int srcOrder;

    Connection(PresentationPoint pt)
    {
        owner = pt;
        srcId = "";
        destOrder = 0;
        srcOrder = 0;
    }
}
