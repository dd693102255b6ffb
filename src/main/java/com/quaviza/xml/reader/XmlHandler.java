/*
 * Receives one parse's events from XmlReader: startDocument first, then element starts, ends and
 * text in document order.
 */
package com.quaviza.xml.reader;

import org.xml.sax.Attributes;

/**
 * Receives what XmlReader reads: element starts and ends by qualified name, and text.
 */
public interface XmlHandler {
    void startDocument();

    void startElement(String qName, Attributes attributes);

    void endElement(String qName);

    void characters(char[] ch, int start, int length);
}
