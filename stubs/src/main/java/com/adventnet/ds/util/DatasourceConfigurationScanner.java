// Stand-in for the framework's reader of datasource-configuration.xml (com.adventnet.ds.util): the data sources, their adapters and adapter properties as rows.
package com.adventnet.ds.util;

import com.adventnet.db.persistence.metadata.parser.ParserUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads
 * <pre>
 * &lt;datasource-configuration&gt;
 *   &lt;datasource name="default"&gt;
 *     &lt;adapter name="postgres" class="com.adventnet.db.adapter.postgres.PostgresDBAdapter"&gt;
 *       &lt;property name="jndiname" value="PersistenceDS"/&gt;
 *     &lt;/adapter&gt;
 *   &lt;/datasource&gt;
 * &lt;/datasource-configuration&gt;
 * </pre>
 * into rows DataSource(DSID, DSNAME), Adapter(DSID, ADAPTERNAME, CLASSNAME) and AdapterProperties(DSID, PROPNAME,
 * PROPVALUE); DSID numbers the data sources from 1 in document order. The last document read is the configuration.
 */
public class DatasourceConfigurationScanner {

    private static DataObject dataSourceInfo = new WritableDataObject();

    private final Document document;

    public DatasourceConfigurationScanner(Document document) {
        this.document = document;
    }

    public void visitDocument() {
        WritableDataObject info = new WritableDataObject();
        int dsId = 0;
        for (Element ds : ParserUtil.getChildElements(document.getDocumentElement(), "datasource")) {
            Integer id = ++dsId;
            Row dsRow = new Row("DataSource");
            dsRow.set("DSID", id);
            dsRow.set("DSNAME", ParserUtil.getAttribute(ds, "name"));
            info.addRow(dsRow);
            for (Element adapter : ParserUtil.getChildElements(ds, "adapter")) {
                Row adapterRow = new Row("Adapter");
                adapterRow.set("DSID", id);
                adapterRow.set("ADAPTERNAME", ParserUtil.getAttribute(adapter, "name"));
                adapterRow.set("CLASSNAME", ParserUtil.getAttribute(adapter, "class"));
                info.addRow(adapterRow);
                for (Element property : ParserUtil.getChildElements(adapter, "property")) {
                    Row propRow = new Row("AdapterProperties");
                    propRow.set("DSID", id);
                    propRow.set("PROPNAME", ParserUtil.getAttribute(property, "name"));
                    propRow.set("PROPVALUE", ParserUtil.getAttribute(property, "value"));
                    info.addRow(propRow);
                }
            }
        }
        info.clearOperations();
        dataSourceInfo = info;
    }

    public static DataObject getDataSourceInfoDo() {
        return dataSourceInfo;
    }
}
