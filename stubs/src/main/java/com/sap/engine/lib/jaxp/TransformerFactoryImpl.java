// Stand-in for the engine's XSLT/serializer factory: hands the work to the JDK's built-in transformer.
package com.sap.engine.lib.jaxp;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;

public class TransformerFactoryImpl extends TransformerFactory {

    /** The JDK's own implementation, named so that no system property can redirect it here. */
    private static final String JDK_IMPL = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";

    private final TransformerFactory mm_jdk;

    public TransformerFactoryImpl() {
        // Transforms run on the JDK's built-in XSLTC factory, so the features, attributes and
        // output follow the JDK and not the engine's own transformer.
        mm_jdk = TransformerFactory.newInstance(JDK_IMPL, null);
    }

    public Transformer newTransformer(Source source) throws TransformerConfigurationException {
        return mm_jdk.newTransformer(source);
    }

    public Transformer newTransformer() throws TransformerConfigurationException {
        return mm_jdk.newTransformer();
    }

    public Templates newTemplates(Source source) throws TransformerConfigurationException {
        return mm_jdk.newTemplates(source);
    }

    public Source getAssociatedStylesheet(Source source, String media, String title, String charset)
            throws TransformerConfigurationException {
        return mm_jdk.getAssociatedStylesheet(source, media, title, charset);
    }

    public void setURIResolver(URIResolver resolver) {
        mm_jdk.setURIResolver(resolver);
    }

    public URIResolver getURIResolver() {
        return mm_jdk.getURIResolver();
    }

    public void setFeature(String name, boolean value) throws TransformerConfigurationException {
        mm_jdk.setFeature(name, value);
    }

    public boolean getFeature(String name) {
        return mm_jdk.getFeature(name);
    }

    public void setAttribute(String name, Object value) {
        mm_jdk.setAttribute(name, value);
    }

    public Object getAttribute(String name) {
        return mm_jdk.getAttribute(name);
    }

    public void setErrorListener(ErrorListener listener) {
        mm_jdk.setErrorListener(listener);
    }

    public ErrorListener getErrorListener() {
        return mm_jdk.getErrorListener();
    }
}
