// Stand-in for the deployer's XML reader (com.adventnet.j2ee.deployment.service.internal.XMLUtil): a descriptor read with the JDK's DOM parser.
package com.adventnet.j2ee.deployment.service.internal;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class XMLUtil {

    /** Parses the document (no DTD or external entity is read) and returns its root element; a malformed one throws. */
    public static Element validateXML(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(in).getDocumentElement();
    }
}
