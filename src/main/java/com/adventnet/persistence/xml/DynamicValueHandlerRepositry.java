package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.parser.ParserUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The dynamic value handlers of the loaded modules by "table:column", read from files
 * <pre>
 * &lt;dynamic-value-handlers&gt;
 *   &lt;dynamic-value-handler table="Employee" column="DEPT_ID" class="a.DynamicValueHandlerClass"/&gt;
 * &lt;/dynamic-value-handlers&gt;
 * </pre>
 * A later file's handler for the same column replaces the earlier one.
 */
public class DynamicValueHandlerRepositry {

    public static final Map<String, DVHandlerTemplate> dynamicHandlers = new Hashtable<>();

    public void parse(URL url) throws SAXException {
        Element root;
        try {
            root = DataDictionaryParser.getDocument(url).getDocumentElement();
        } catch (IOException | ParserConfigurationException e) {
            throw new SAXException("Cannot read " + url + ": " + e.getMessage(), e);
        }
        for (Element handler : ParserUtil.getChildElements(root, "dynamic-value-handler")) {
            String table = ParserUtil.getAttribute(handler, "table");
            String column = ParserUtil.getAttribute(handler, "column");
            dynamicHandlers.put(table + ":" + column, new DVHandlerTemplate());
        }
    }
}
