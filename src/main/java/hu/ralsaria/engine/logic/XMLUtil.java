/*
 * Parses XML streams into namespace-aware DOM documents and evaluates XPath expressions against
 * them, with prefixes resolved through the map given to the constructor. One DocumentBuilder and
 * one XPath are built once and reused by both methods, which is why each method is synchronized on
 * the instance.
 */
package hu.ralsaria.engine.logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Namespace aware XML parsing and XPath look-ups with a fixed set of prefixes.
 */
public class XMLUtil {

    private final DocumentBuilder builder;
    private final XPath xpath;

    public XMLUtil(Map<String, String> prefixes) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        builder = factory.newDocumentBuilder();
        // Errors reach the caller as exceptions instead of being printed.
        builder.setErrorHandler(new ErrorHandler() {
            // Warnings are dropped silently; only errors and fatal errors are rethrown, so
            // builder.parse ends with that SAXParseException.
            @Override
            public void warning(SAXParseException e) {
            }

            @Override
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            @Override
            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                // The map is read on every look-up rather than copied. An unbound prefix yields
                // NULL_NS_URI, as the NamespaceContext contract asks.
                return prefixes.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
            }

            @Override
            public String getPrefix(String namespaceURI) {
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI) {
                return null;
            }
        });
    }

    /**
     * The stream is closed after parsing, even when parsing fails. systemId serves as the parser's
     * base for relative references and names the source when the stream is null, giving "Nem
     * található: " plus that id.
     */
    public synchronized Document parse(InputStream is, String systemId) throws SAXException, IOException {
        if (is == null) {
            throw new IOException("Nem található: " + systemId);
        }
        try (InputStream in = is) {
            return builder.parse(in, systemId);
        }
    }

    /**
     * Gives the XPath string value of the result, so a path matching nothing gives an empty
     * string; a bad expression surfaces as a TransformerException wrapping the
     * XPathExpressionException.
     */
    public synchronized String getStringByXPath(Document doc, String expression) throws TransformerException {
        try {
            return xpath.evaluate(expression, doc);
        } catch (XPathExpressionException ex) {
            throw new TransformerException(ex);
        }
    }
}
