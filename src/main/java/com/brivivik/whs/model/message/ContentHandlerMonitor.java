/*
 * Wraps a SAX ContentHandler so that a long parse can be abandoned when its message queue is
 * cancelled. Every callback goes to the wrapped handler unchanged. Only startDocument and
 * startElement first ask the queue whether it is cancelled, and they throw instead of forwarding
 * when it is. The SAXException then unwinds out of the parser, so no later events reach the
 * wrapped handler.
 */
package com.brivivik.whs.model.message;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Passes SAX events on to a content handler while watching the message queue: once the queue is
 * cancelled, the next element stops the parse with a SAXException.
 */
public class ContentHandlerMonitor implements ContentHandler {

    private final ContentHandler _handler;
    private final IMessageManager _queue;

    public ContentHandlerMonitor(ContentHandler handler, IMessageManager queue) {
        _handler = handler;
        _queue = queue;
    }

    /**
     * With a null queue this check never throws, and the monitor is a plain pass-through.
     */
    private void checkCancelled() throws SAXException {
        if (_queue != null && _queue.isCancelled()) {
            throw new SAXException("message queue cancelled");
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        _handler.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        // The check runs before forwarding, so a queue cancelled before parsing starts stops the
        // parse before the wrapped handler sees any event.
        checkCancelled();
        _handler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        _handler.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        _handler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        _handler.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Only start events check, so after cancellation the text and end tag of an open element
        // still reach the handler. The stop comes at the next start tag, which the handler never
        // receives.
        checkCancelled();
        _handler.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        _handler.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        _handler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        _handler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        _handler.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        _handler.skippedEntity(name);
    }
}
