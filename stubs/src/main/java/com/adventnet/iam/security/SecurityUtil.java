// Stand-in for the security library's XML helper (com.adventnet.iam.security.SecurityUtil): a DOM parser that does
// not resolve external entities.
package com.adventnet.iam.security;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;

public class SecurityUtil {

    /** The resolver is not used: the callers give none. */
    public static DocumentBuilder createDocumentBuilder(boolean namespaceAware, boolean validating, EntityResolver resolver) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(namespaceAware);
            dbf.setValidating(validating);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            return dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A parser as createDocumentBuilder(false, false, null) gives. */
    public static DocumentBuilder getDocumentBuilder() {
        return createDocumentBuilder(false, false, null);
    }
}
