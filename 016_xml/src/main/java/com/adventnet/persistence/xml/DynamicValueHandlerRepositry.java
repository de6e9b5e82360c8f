package com.adventnet.persistence.xml;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The handlers of dynamic column values, by "TABLE:COLUMN", read from dynamic-value-handlers.xml:
 * <pre>
 * &lt;dynamic-value-handlers&gt;
 *   &lt;dynamic-value-handler table-name="Page" column-name="PAGE_ID" handler-class="a.HandlerClass"/&gt;
 * &lt;/dynamic-value-handlers&gt;
 * </pre>
 * (Smallest form: only what the standalone start calls.)
 */
public class DynamicValueHandlerRepositry {

    public static final Map<String, Object> dynamicHandlers = new HashMap<String, Object>();

    /** Adds a handler, an instance of its class, for each element of the file; any failure is a SAXException. */
    public void parse(URL url) throws SAXException {
        try (InputStream in = url.openStream()) {
            NodeList handlers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("dynamic-value-handler");
            for (int i = 0; i < handlers.getLength(); i++) {
                Element handler = (Element) handlers.item(i);
                Object instance = Class.forName(handler.getAttribute("handler-class")).getDeclaredConstructor().newInstance();
                dynamicHandlers.put(handler.getAttribute("table-name") + ":" + handler.getAttribute("column-name"), instance);
            }
        } catch (SAXException e) {
            throw e;
        } catch (Exception e) {
            throw new SAXException("Cannot read the dynamic value handlers of " + url + ": " + e.getMessage(), e);
        }
    }
}
