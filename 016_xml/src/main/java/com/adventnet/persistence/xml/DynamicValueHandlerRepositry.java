package com.adventnet.persistence.xml;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The dynamic-value handlers of the columns, keyed "TABLE:COLUMN", read from dynamic-value-handlers.xml files:
 * {@code <dynamic-value-handlers><dynamic-value-handler table-name="T" column-name="C" handler-class="a.Handler"/>}.
 */
public class DynamicValueHandlerRepositry {

    public static final Map<String, Object> dynamicHandlers = new HashMap<String, Object>();

    /** Adds the handlers the file names, one instance of each class, replacing those of the same column. */
    public void parse(URL url) throws SAXException {
        try {
            parseHandlers(url);
        } catch (SAXException e) {
            throw e;
        } catch (Exception e) {
            throw new SAXException("Cannot read the dynamic-value handlers of " + url + ": " + e.getMessage(), e);
        }
    }

    private void parseHandlers(URL url) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList handlers = dbf.newDocumentBuilder().parse(url.toString()).getElementsByTagName("dynamic-value-handler");
        for (int i = 0; i < handlers.getLength(); i++) {
            Element handler = (Element) handlers.item(i);
            Object instance = Thread.currentThread().getContextClassLoader().loadClass(handler.getAttribute("handler-class"))
                    .getDeclaredConstructor().newInstance();
            dynamicHandlers.put(handler.getAttribute("table-name") + ":" + handler.getAttribute("column-name"), instance);
        }
    }
}
