// Stand-in for the product's persistence access (com.adventnet.passtrix.PersistenceHandler): reads and writes through
// the framework's DataAccess; persistence is the handle the callers use.
package com.adventnet.passtrix;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Passes each read and write straight to DataAccess with nothing added; the static and instance
 * forms of get behave alike.
 */
public class PersistenceHandler {

    public static final PersistenceHandler persistence = new PersistenceHandler();

    public static DataObject getObjects(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public static void update(DataObject dataObject) throws DataAccessException {
        DataAccess.update(dataObject);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }
}
