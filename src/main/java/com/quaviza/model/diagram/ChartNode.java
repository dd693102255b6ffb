/*
 * Adds nothing to ParsedNode; only its type sets such nodes apart.
 */
package com.quaviza.model.diagram;

import com.quaviza.node.ParsedNode;

public class ChartNode extends ParsedNode
{
}
