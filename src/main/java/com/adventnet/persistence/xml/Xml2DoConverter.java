package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a DO-XML file into a DataObject. Each element under the root element is a row: its name is the table's and
 * its attributes are the columns' values (named in any case), read as the columns' types where the table's dictionary is loaded.
 * <pre>
 * &lt;module-data&gt;
 *   &lt;Module MODULENAME="Persistence" MODULEORDER="1"/&gt;
 * &lt;/module-data&gt;
 * </pre>
 */
public class Xml2DoConverter {

    private static final Logger LOGGER = Logger.getLogger(Xml2DoConverter.class.getName());

    public static DataObject transform(String filePath) throws DataAccessException, IOException, SAXException {
        return transform(new File(filePath).toURI().toURL());
    }

    public static DataObject transform(URL url) throws DataAccessException, IOException, SAXException {
        return transform(url, true);
    }

    /**
     * With validate, an attribute that names no column of a loaded table's dictionary is refused; without it, it is
     * read as a column of the row.
     */
    public static DataObject transform(URL url, boolean validate) throws DataAccessException, IOException, SAXException {
        LOGGER.fine("Reading DO-XML " + url);
        Element root;
        try (InputStream in = url.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        WritableDataObject dob = new WritableDataObject();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                dob.addRow(toRow((Element) node, validate, url));
            }
        }
        dob.clearOperations();
        return dob;
    }

    private static Row toRow(Element element, boolean validate, URL url) throws DataAccessException {
        Row row = new Row(element.getTagName());
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            // an attribute names its column in any case (module.xml: modulename="..", read as MODULENAME)
            String column = td != null && td.getDefinedColumnName(attribute.getName()) != null ? td.getDefinedColumnName(attribute.getName()) : attribute.getName();
            if (validate && td != null && td.getColumnDefinitionByName(column) == null) {
                throw new DataAccessException("Table " + td.getTableName() + " has no column " + attribute.getName() + " (" + url + ")");
            }
            row.set(column, attribute.getValue());
        }
        return row;
    }
}
