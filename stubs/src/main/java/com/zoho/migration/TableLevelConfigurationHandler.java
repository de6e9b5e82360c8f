// Stand-in for the migration framework's table-level handler (com.zoho.migration.TableLevelConfigurationHandler).
package com.zoho.migration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Told of each row a patch's DO-XML files insert, update or delete in its table (IAMPostProcessor); may record more
 * operations in the file's changes, which are then written with them.
 */
public interface TableLevelConfigurationHandler {

    void handleForInsert(Row insertRow, DataObject diffDO) throws Exception;

    void handleForUpdate(Row updateRow, DataObject diffDO) throws Exception;

    void handleForDelete(Row deleteRow, DataObject diffDO) throws Exception;
}
