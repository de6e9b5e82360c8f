// Stand-in for the framework's reader of a module's conf/table-ds-mapping.xml (com.adventnet.ds.util): which data source holds which table.
package com.adventnet.ds.util;

import com.adventnet.db.persistence.metadata.parser.ParserUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads &lt;table-ds-mapping&gt;&lt;table name="T" datasource="default"/&gt;...&lt;/table-ds-mapping&gt; into
 * rows TableDSMapping(TABLENAME, DSNAME) to be added; each document read replaces the rows of the one before.
 */
public class TableDSMappingScanner {

    private static final TableDSMappingScanner INSTANCE = new TableDSMappingScanner();
    private static WritableDataObject tableDSMapping = new WritableDataObject();

    public static TableDSMappingScanner getInstance() {
        return INSTANCE;
    }

    public synchronized void visitDocument(Document document) {
        WritableDataObject mapping = new WritableDataObject();
        for (Element table : ParserUtil.getChildElements(document.getDocumentElement(), "table")) {
            Row row = new Row("TableDSMapping");
            row.set("TABLENAME", ParserUtil.getAttribute(table, "name"));
            row.set("DSNAME", ParserUtil.getAttribute(table, "datasource"));
            mapping.addRow(row);
        }
        tableDSMapping = mapping;
    }

    public static synchronized DataObject getTableDSMapping() {
        return tableDSMapping;
    }
}
