/*
 * Runs a JAXP SAX parse over one stream and relays each element start, end and text chunk, by
 * qualified name, to a snapshot of the registered handlers in the order they were added.
 * startDocument reaches every handler before the parser is built. Parser or configuration failures
 * surface as XmlException, while stream errors pass through as IOException.
 */
package com.quaviza.xml.reader;

import com.quaviza.xml.XmlException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads one XML stream and sends its events to every handler added.
 */
public class XmlReader {
    /**
     * Handed to the factory; when true, the parser validates against any DTD the document
     * declares.
     */
    private final boolean validating;
    private final ArrayList<XmlHandler> handlers = new ArrayList<XmlHandler>();

    /**
     * The parts declare their own encoding (UTF-8 when they name none), so charset is not needed.
     */
    public XmlReader(boolean validating, Charset charset) {
        this.validating = validating;
    }

    public void addHandler(XmlHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(XmlHandler handler) {
        handlers.remove(handler);
    }

    public void parse(InputStream input) throws XmlException, IOException {
        // A null stream fails before any handler is reset.
        if (input == null) {
            throw new IOException("no input");
        }
        // Handlers added or removed during a parse take effect from the next parse, because events
        // go to this copy.
        final ArrayList<XmlHandler> targets = new ArrayList<XmlHandler>(handlers);
        for (XmlHandler handler : targets) {
            handler.startDocument();
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace awareness, qName keeps its prefix and xmlns declarations arrive as
            // plain attributes, which TreeHandler relies on when it strips prefixes and skips
            // those declarations.
            factory.setNamespaceAware(false);
            factory.setValidating(validating);
            SAXParser parser = factory.newSAXParser();
            InputSource source = new InputSource(input);
            parser.parse(source, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    for (XmlHandler handler : targets) {
                        handler.startElement(qName, attributes);
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    for (XmlHandler handler : targets) {
                        handler.endElement(qName);
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    for (XmlHandler handler : targets) {
                        handler.characters(ch, start, length);
                    }
                }
            });
        } catch (SAXException e) {
            throw new XmlException(e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new XmlException(e.getMessage(), e);
        }
    }
}
