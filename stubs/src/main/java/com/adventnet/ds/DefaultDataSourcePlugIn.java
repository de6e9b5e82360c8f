// Stand-in for the framework's default data-source plug-in (com.adventnet.ds): one configured data source, its adapter and rows.
package com.adventnet.ds;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;

/** A data source of datasource-configuration.xml: its rows (see DatasourceConfigurationScanner) and its adapter. */
public class DefaultDataSourcePlugIn {

    private final DataObject dataSourceInfo = new WritableDataObject();
    private final DBAdapter dbAdapter;

    /** Takes the rows of the data source dsId out of the configuration, and makes its adapter. */
    public DefaultDataSourcePlugIn(DataObject configuration, Object dsId) throws DataAccessException, ReflectiveOperationException {
        for (String table : new String[] {"DataSource", "Adapter", "AdapterProperties"}) {
            Iterator<?> rows = configuration.getRows(table, new Criteria(Column.getColumn(table, "DSID"), dsId, QueryConstants.EQUAL));
            while (rows.hasNext()) {
                dataSourceInfo.addRow((Row) rows.next());
            }
        }
        ((WritableDataObject) dataSourceInfo).clearOperations();
        String className = (String) dataSourceInfo.getFirstValue("Adapter", "CLASSNAME");
        dbAdapter = (DBAdapter) Thread.currentThread().getContextClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public DataObject getDataSourceInfo() {
        return dataSourceInfo;
    }
}
