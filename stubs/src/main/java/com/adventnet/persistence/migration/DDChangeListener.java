// Stand-in for the framework's schema-change listener (com.adventnet.persistence.migration.DDChangeListener): called
// before each change a patch makes to a data dictionary; false keeps the change from being made.
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

public interface DDChangeListener {

    enum MigrationType { INSTALL, UNINSTALL }

    void setMigrationType(MigrationType migrationType);

    boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception;

    boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception;

    boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception;
}
