// Stand-in for the engine's XML parser factory: hands the work to the JDK's built-in parser.
package com.sap.engine.lib.jaxp;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

/** Every setting and every builder goes to the JDK's factory. */
public class DocumentBuilderFactoryImpl extends DocumentBuilderFactory {

    /** The JDK's own implementation, named so that no system property can redirect it here. */
    private static final String JDK_IMPL = "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl";

    private final DocumentBuilderFactory mm_jdk;

    public DocumentBuilderFactoryImpl() {
        // Every setting and builder comes from the JDK's built-in Xerces factory, so the features,
        // attributes and parse errors are the JDK's and not those of the engine's own parser.
        mm_jdk = DocumentBuilderFactory.newInstance(JDK_IMPL, null);
    }

    public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        return mm_jdk.newDocumentBuilder();
    }

    public void setNamespaceAware(boolean b) {
        mm_jdk.setNamespaceAware(b);
    }

    public boolean isNamespaceAware() {
        return mm_jdk.isNamespaceAware();
    }

    public void setValidating(boolean b) {
        mm_jdk.setValidating(b);
    }

    public boolean isValidating() {
        return mm_jdk.isValidating();
    }

    public void setIgnoringElementContentWhitespace(boolean b) {
        mm_jdk.setIgnoringElementContentWhitespace(b);
    }

    public boolean isIgnoringElementContentWhitespace() {
        return mm_jdk.isIgnoringElementContentWhitespace();
    }

    public void setExpandEntityReferences(boolean b) {
        mm_jdk.setExpandEntityReferences(b);
    }

    public boolean isExpandEntityReferences() {
        return mm_jdk.isExpandEntityReferences();
    }

    public void setIgnoringComments(boolean b) {
        mm_jdk.setIgnoringComments(b);
    }

    public boolean isIgnoringComments() {
        return mm_jdk.isIgnoringComments();
    }

    public void setCoalescing(boolean b) {
        mm_jdk.setCoalescing(b);
    }

    public boolean isCoalescing() {
        return mm_jdk.isCoalescing();
    }

    public void setXIncludeAware(boolean b) {
        mm_jdk.setXIncludeAware(b);
    }

    public boolean isXIncludeAware() {
        return mm_jdk.isXIncludeAware();
    }

    public void setSchema(Schema schema) {
        mm_jdk.setSchema(schema);
    }

    public Schema getSchema() {
        return mm_jdk.getSchema();
    }

    public void setAttribute(String name, Object value) {
        mm_jdk.setAttribute(name, value);
    }

    public Object getAttribute(String name) {
        return mm_jdk.getAttribute(name);
    }

    public void setFeature(String name, boolean value) throws ParserConfigurationException {
        mm_jdk.setFeature(name, value);
    }

    public boolean getFeature(String name) throws ParserConfigurationException {
        return mm_jdk.getFeature(name);
    }
}
