// Stand-in for the framework's DOM helpers of the metadata parsers: attributes, child elements and their text.
package com.adventnet.db.persistence.metadata.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ParserUtil {

    /** The attribute's value, or null when the element has no such attribute. */
    public static String getAttribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The element's direct child elements of that tag, in document order. */
    public static List<Element> getChildElements(Element element, String tagName) {
        List<Element> children = new ArrayList<Element>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tagName)) {
                children.add((Element) n);
            }
        }
        return children;
    }

    /** The first direct child element of that tag, or null. */
    public static Element getChildElement(Element element, String tagName) {
        List<Element> children = getChildElements(element, tagName);
        return children.isEmpty() ? null : children.get(0);
    }

    /** The trimmed text of the first direct child element of that tag, or null when there is none. */
    public static String getChildText(Element element, String tagName) {
        Element child = getChildElement(element, tagName);
        return child == null ? null : child.getTextContent().trim();
    }
}
