// Stand-in for the framework's data-source manager (com.adventnet.ds): the data sources of datasource-configuration.xml by name.
package com.adventnet.ds;

import com.adventnet.ds.util.DatasourceConfigurationScanner;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataSourceManager {

    private static final DataSourceManager INSTANCE = new DataSourceManager();

    private final Map<String, DefaultDataSourcePlugIn> plugIns = new LinkedHashMap<>();

    public static DataSourceManager getInstance() {
        return INSTANCE;
    }

    /** Makes a plug-in for each data source of the configuration last read by DatasourceConfigurationScanner. */
    public static void init() throws PersistenceException {
        DataObject configuration = DatasourceConfigurationScanner.getDataSourceInfoDo();
        synchronized (INSTANCE) {
            INSTANCE.plugIns.clear();
            Row ds = null;
            try {
                for (Iterator<?> it = configuration.getRows("DataSource"); it.hasNext();) {
                    ds = (Row) it.next();
                    INSTANCE.plugIns.put((String) ds.get("DSNAME"), new DefaultDataSourcePlugIn(configuration, ds.get("DSID")));
                }
            } catch (DataAccessException | ReflectiveOperationException e) {
                throw new PersistenceException("Cannot make the plug-in of data source " + ds + ": " + e, e);
            }
        }
    }

    /** The adapter of the data source; null when none of that name is configured. */
    public synchronized Object getDSAdapter(String dsName) {
        DefaultDataSourcePlugIn plugIn = plugIns.get(dsName);
        return plugIn == null ? null : plugIn.getDBAdapter();
    }

    /** The rows DataSource, Adapter and AdapterProperties of the data source. */
    public synchronized DataObject getDataSourceInfo(String dsName) throws DataAccessException {
        DefaultDataSourcePlugIn plugIn = plugIns.get(dsName);
        if (plugIn == null) {
            throw new DataAccessException("No data source " + dsName + " is configured");
        }
        return plugIn.getDataSourceInfo();
    }
}
