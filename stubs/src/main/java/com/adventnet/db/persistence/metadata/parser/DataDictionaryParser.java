// Stand-in for the framework's data-dictionary parser: a data-dictionary XML document read into a DataDictionary with the JDK's DOM parser.
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataEntityResolver;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.NamedColumns;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a data-dictionary document. The format (the one place it is written down):
 * <pre>
 * &lt;data-dictionary name="Module" description=".." template-meta-handler="a.TemplateMetaHandlerClass" dc-type=".."&gt;
 *   &lt;table name="Employee"&gt;
 *     &lt;columns&gt;
 *       &lt;column name="ID"&gt;
 *         &lt;data-type&gt;BIGINT&lt;/data-type&gt;           required: a DataTypeManager type
 *         &lt;max-size&gt;50&lt;/max-size&gt;                 max length; absent: -1, no limit
 *         &lt;default-value&gt;0&lt;/default-value&gt;         read as the type's value (Integer, Long, Boolean, BigDecimal, ...; else String)
 *         &lt;nullable&gt;false&lt;/nullable&gt;              absent: true; false for a primary-key column whatever it says
 *         &lt;unique&gt;true&lt;/unique&gt;                   absent: false
 *         &lt;dynamic&gt;true&lt;/dynamic&gt;                 absent: false
 *         &lt;allowed-values&gt;&lt;value&gt;A&lt;/value&gt;&lt;value&gt;B&lt;/value&gt;&lt;/allowed-values&gt;
 *         &lt;uniquevalue-generation&gt;&lt;generator-name&gt;Employee.ID&lt;/generator-name&gt;&lt;/uniquevalue-generation&gt;
 *       &lt;/column&gt;                                  generator-name absent: "&lt;table&gt;.&lt;column&gt;"
 *     &lt;/columns&gt;
 *     &lt;primary-key name="Employee_PK"&gt;&lt;primary-key-column&gt;ID&lt;/primary-key-column&gt;&lt;/primary-key&gt;
 *     &lt;foreign-keys&gt;
 *       &lt;foreign-key name="Employee_FK" reference-table-name="Dept"&gt;
 *         &lt;fk-columns&gt;&lt;fk-column&gt;&lt;fk-local-column&gt;DEPT_ID&lt;/fk-local-column&gt;&lt;fk-reference-column&gt;ID&lt;/fk-reference-column&gt;&lt;/fk-column&gt;&lt;/fk-columns&gt;
 *       &lt;/foreign-key&gt;
 *     &lt;/foreign-keys&gt;
 *     &lt;unique-keys&gt;&lt;unique-key name="Employee_UK1"&gt;&lt;unique-key-column&gt;NAME&lt;/unique-key-column&gt;&lt;/unique-key&gt;&lt;/unique-keys&gt;
 *     &lt;indexes&gt;&lt;index name="Employee_IDX1"&gt;&lt;index-column&gt;NAME&lt;/index-column&gt;&lt;/index&gt;&lt;/indexes&gt;
 *   &lt;/table&gt;
 * &lt;/data-dictionary&gt;
 * </pre>
 * Rules: the dictionary, each table, column and key has a name; table names and a table's column names are
 * unique; every table has a primary key; every column a key or index names is a column of its table. A foreign
 * key's referenced columns are the master table's definitions when the master table is in the same dictionary,
 * else definitions that carry only the master table's and the column's names. A DOCTYPE is allowed and resolved
 * by MetaDataEntityResolver. A broken rule is a MetaDataException naming the file.
 */
public class DataDictionaryParser {

    private final Document document;
    private final String fileName;
    private DataDictionary dataDictionary;

    public DataDictionaryParser(Document document, String fileName) {
        this.document = document;
        this.fileName = fileName;
    }

    /** Reads and parses the dictionary at url. */
    public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
        Document doc;
        try {
            doc = getDocument(url);
        } catch (IOException | ParserConfigurationException | SAXException ex) {
            throw new MetaDataException("Cannot read the data dictionary " + url + ": " + ex.getMessage(), ex);
        }
        DataDictionaryParser parser = new DataDictionaryParser(doc, url.toString());
        parser.parseDocument();
        return parser.getDataDictionary();
    }

    /** The XML at url as a DOM document; DTDs resolve through MetaDataEntityResolver. */
    public static Document getDocument(URL url) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver(new MetaDataEntityResolver());
        builder.setErrorHandler(new MetaDataErrorHandler());
        try (InputStream in = url.openStream()) {
            InputSource source = new InputSource(in);
            source.setSystemId(url.toString());
            return builder.parse(source);
        }
    }

    /** The dictionary read by parseDocument; null before. */
    public DataDictionary getDataDictionary() {
        return dataDictionary;
    }

    public void parseDocument() throws MetaDataException {
        Element root = document.getDocumentElement();
        if (!root.getNodeName().equals("data-dictionary")) {
            throw error("the root element is <" + root.getNodeName() + ">, not <data-dictionary>");
        }
        DataDictionary dd = new DataDictionary(name(root, "data-dictionary"), ParserUtil.getAttribute(root, "description"),
                ParserUtil.getAttribute(root, "template-meta-handler"), ParserUtil.getAttribute(root, "dc-type"));
        List<Element> tables = ParserUtil.getChildElements(root, "table");
        for (Element table : tables) {
            TableDefinition td = parseTable(table);
            if (dd.getTableDefinitionByName(td.getTableName()) != null) {
                throw error("table " + td.getTableName() + " is defined twice");
            }
            dd.addTableDefinition(td);
        }
        // Foreign keys last, so a key may reference a table defined further down.
        for (Element table : tables) {
            TableDefinition td = dd.getTableDefinitionByName(ParserUtil.getAttribute(table, "name"));
            for (Element fk : children(table, "foreign-keys", "foreign-key")) {
                td.addForeignKey(parseForeignKey(fk, td, dd));
            }
        }
        dataDictionary = dd;
    }

    private TableDefinition parseTable(Element table) throws MetaDataException {
        TableDefinition td = new TableDefinition(name(table, "table"));
        for (Element column : children(table, "columns", "column")) {
            ColumnDefinition cd = parseColumn(column, td.getTableName());
            if (td.getColumnDefinitionByName(cd.getColumnName()) != null) {
                throw error("column " + td.getTableName() + "." + cd.getColumnName() + " is defined twice");
            }
            td.addColumnDefinition(cd);
        }
        Element pk = ParserUtil.getChildElement(table, "primary-key");
        if (pk == null) {
            throw error("table " + td.getTableName() + " has no primary-key");
        }
        td.setPrimaryKey(columns(new PrimaryKeyDefinition(), pk, "primary-key", td));
        for (Element uk : children(table, "unique-keys", "unique-key")) {
            td.addUniqueKey(columns(new UniqueKeyDefinition(), uk, "unique-key", td));
        }
        for (Element index : children(table, "indexes", "index")) {
            td.addIndex(columns(new IndexDefinition(), index, "index", td));
        }
        return td;
    }

    private ColumnDefinition parseColumn(Element column, String tableName) throws MetaDataException {
        ColumnDefinition cd = new ColumnDefinition();
        cd.setColumnName(name(column, "column"));
        String where = tableName + "." + cd.getColumnName();
        String dataType = ParserUtil.getChildText(column, "data-type");
        if (dataType == null || !DataTypeManager.isDataTypeSupported(dataType)) {
            throw error("column " + where + " has no known data-type: " + dataType);
        }
        cd.setDataType(dataType);
        String maxSize = ParserUtil.getChildText(column, "max-size");
        if (maxSize != null) {
            cd.setMaxLength((Integer) value("INTEGER", maxSize, where + " max-size"));
        }
        String defaultValue = ParserUtil.getChildText(column, "default-value");
        if (defaultValue != null) {
            cd.setDefaultValue(value(DataTypeManager.getBaseType(dataType), defaultValue, where + " default-value"));
        }
        cd.setNullable(flag(column, "nullable", true, where));
        cd.setUnique(flag(column, "unique", false, where));
        cd.setDynamic(flag(column, "dynamic", false, where));
        Element allowed = ParserUtil.getChildElement(column, "allowed-values");
        if (allowed != null) {
            AllowedValues values = new AllowedValues();
            for (Element value : ParserUtil.getChildElements(allowed, "value")) {
                values.addValue(value.getTextContent().trim());
            }
            cd.setAllowedValues(values);
        }
        Element generation = ParserUtil.getChildElement(column, "uniquevalue-generation");
        if (generation != null) {
            String generator = ParserUtil.getChildText(generation, "generator-name");
            cd.setUniqueValueGeneration(new UniqueValueGeneration(generator != null ? generator : where));
        }
        return cd;
    }

    private ForeignKeyDefinition parseForeignKey(Element fk, TableDefinition td, DataDictionary dd) throws MetaDataException {
        ForeignKeyDefinition fkd = new ForeignKeyDefinition();
        fkd.setName(name(fk, "foreign-key"));
        fkd.setSlaveTableName(td.getTableName());
        String master = ParserUtil.getAttribute(fk, "reference-table-name");
        if (master == null) {
            throw error("foreign-key " + fkd.getName() + " has no reference-table-name");
        }
        fkd.setMasterTableName(master);
        TableDefinition masterTd = dd.getTableDefinitionByName(master);
        for (Element pair : children(fk, "fk-columns", "fk-column")) {
            String local = ParserUtil.getChildText(pair, "fk-local-column");
            String ref = ParserUtil.getChildText(pair, "fk-reference-column");
            ColumnDefinition localCd = local == null ? null : td.getColumnDefinitionByName(local);
            ColumnDefinition refCd = masterTd == null || ref == null ? null : masterTd.getColumnDefinitionByName(ref);
            if (localCd == null || ref == null || (masterTd != null && refCd == null)) {
                throw error("foreign-key " + fkd.getName() + " pairs unknown columns " + td.getTableName() + "." + local + " and " + master + "." + ref);
            }
            if (refCd == null) {
                refCd = new ColumnDefinition();
                refCd.setTableName(master);
                refCd.setColumnName(ref);
            }
            fkd.addForeignKeyColumn(new ForeignKeyColumnDefinition(localCd, refCd));
        }
        return fkd;
    }

    /** The elements &lt;container&gt;&lt;tag/&gt;...&lt;/container&gt; under parent. */
    private static List<Element> children(Element parent, String container, String tag) {
        Element c = ParserUtil.getChildElement(parent, container);
        return c == null ? List.of() : ParserUtil.getChildElements(c, tag);
    }

    private String name(Element element, String what) throws MetaDataException {
        String name = ParserUtil.getAttribute(element, "name");
        if (name == null || name.isEmpty()) {
            throw error("a <" + what + "> has no name");
        }
        return name;
    }

    /** key named and filled from &lt;tag name=".."&gt;&lt;tag-column&gt;C&lt;/tag-column&gt;...&lt;/tag&gt;. */
    private <K extends NamedColumns> K columns(K key, Element element, String tag, TableDefinition td) throws MetaDataException {
        key.setName(name(element, tag));
        for (Element column : ParserUtil.getChildElements(element, tag + "-column")) {
            String name = column.getTextContent().trim();
            if (td.getColumnDefinitionByName(name) == null) {
                throw error(key.getName() + " names " + name + ", not a column of " + td.getTableName());
            }
            key.addColumn(name);
        }
        return key;
    }

    private boolean flag(Element column, String tag, boolean absent, String where) throws MetaDataException {
        String text = ParserUtil.getChildText(column, tag);
        return text == null ? absent : (Boolean) value("BOOLEAN", text, where + " " + tag);
    }

    /** text as a value of a column of the base type dataType. */
    private Object value(String dataType, String text, String where) throws MetaDataException {
        try {
            switch (dataType) {
                case "INTEGER":
                case "TINYINT":
                    return Integer.valueOf(text);
                case "BIGINT":
                    return Long.valueOf(text);
                case "FLOAT":
                    return Float.valueOf(text);
                case "DOUBLE":
                    return Double.valueOf(text);
                case "DECIMAL":
                    return new BigDecimal(text);
                case "BOOLEAN":
                    if (text.equals("true") || text.equals("false")) {
                        return Boolean.valueOf(text);
                    }
                    throw new NumberFormatException();
                default:
                    return text;
            }
        } catch (NumberFormatException ex) {
            throw error(where + " is not a " + dataType + ": " + text);
        }
    }

    private MetaDataException error(String message) {
        return new MetaDataException(fileName + ": " + message);
    }
}
