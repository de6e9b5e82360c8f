// Stand-in for the framework's default data-dictionary change listener (com.adventnet.persistence.migration.DefaultDDChangeListener).
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

import java.util.logging.Logger;

/** Lets every change be made, and logs it. */
public class DefaultDDChangeListener implements DDChangeListener {

    private static final Logger LOGGER = Logger.getLogger(DefaultDDChangeListener.class.getName());
    private MigrationType migrationType = MigrationType.INSTALL;

    public MigrationType getMigrationType() {
        return migrationType;
    }

    public void setMigrationType(MigrationType migrationType) {
        this.migrationType = migrationType;
    }

    public boolean preInvokeForCreateTable(TableDefinition td) throws Exception {
        LOGGER.info(migrationType + ": creating table " + td.getTableName());
        return true;
    }

    public void postInvokeForCreateTable(TableDefinition td) throws Exception {
    }

    public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception {
        LOGGER.info(migrationType + ": altering table " + atq.getTableName() + " " + atq.getAlterOperations());
        return true;
    }

    public void postInvokeForAlterTable(AlterTableQuery atq) throws Exception {
    }

    public boolean preInvokeForDropTable(TableDefinition td) throws Exception {
        LOGGER.info(migrationType + ": dropping table " + td.getTableName());
        return true;
    }

    public void postInvokeForDropTable(TableDefinition td) throws Exception {
    }
}
