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
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

/** A data source of datasource-configuration.xml: its rows (see DatasourceConfigurationScanner) and its adapter. */
public class DefaultDataSourcePlugIn {

    private final DataObject dataSourceInfo = new WritableDataObject();
    private final DBAdapter dbAdapter;
    private BasicDataSource dataSource;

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

    /** The data source of database properties (url, username, password, drivername) on the adapter given: a pool of connections. */
    public DefaultDataSourcePlugIn(Properties dbProps, DBAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
        dataSource = new BasicDataSource();
        dataSource.setUrl(dbProps.getProperty("url"));
        dataSource.setUsername(dbProps.getProperty("username"));
        dataSource.setPassword(dbProps.getProperty("password"));
        if (dbProps.getProperty("drivername") != null) {
            dataSource.setDriverClassName(dbProps.getProperty("drivername"));
        }
    }

    /** The pool of connections (made from database properties), or null. */
    public DataSource getDataSource() {
        return dataSource;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public DataObject getDataSourceInfo() {
        return dataSourceInfo;
    }
}
