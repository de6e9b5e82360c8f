// Stand-in for the framework's data-dictionary change listener (com.adventnet.persistence.migration.DDChangeListener).
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

/**
 * Told of each table change MigrationUtil makes for a patch: preInvoke… before it (false keeps the change from being
 * made), postInvoke… after it.
 */
public interface DDChangeListener {

    enum MigrationType { INSTALL, UNINSTALL, INSTALL_FAILURE }

    MigrationType getMigrationType();

    void setMigrationType(MigrationType migrationType);

    boolean preInvokeForCreateTable(TableDefinition td) throws Exception;

    void postInvokeForCreateTable(TableDefinition td) throws Exception;

    boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception;

    void postInvokeForAlterTable(AlterTableQuery atq) throws Exception;

    boolean preInvokeForDropTable(TableDefinition td) throws Exception;

    void postInvokeForDropTable(TableDefinition td) throws Exception;
}
