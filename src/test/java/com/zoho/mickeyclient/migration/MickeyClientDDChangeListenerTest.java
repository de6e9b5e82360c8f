package com.zoho.mickeyclient.migration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.migration.DDChangeListener.MigrationType;

import org.junit.jupiter.api.Test;

class MickeyClientDDChangeListenerTest {

    static boolean addForeignKey(MigrationType type, String table, String foreignKey) throws Exception {
        MickeyClientDDChangeListener listener = new MickeyClientDDChangeListener();
        listener.setMigrationType(type);
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName(foreignKey);
        AlterTableQuery atq = new AlterTableQueryImpl(table);
        atq.addForeignKey(fk);
        return listener.preInvokeForAlterTable(atq);
    }

    @Test
    void theEmberTablesNamedForeignKeysAreRefusedOnRevertOnly() throws Exception {
        assertFalse(addForeignKey(MigrationType.UNINSTALL, "EmberMenuItem", "EmberMenuItem_FK"));
        assertFalse(addForeignKey(MigrationType.INSTALL_FAILURE, "EmberColumnConfiguration", "EmberColumnConfiguration_FK1"));
        assertTrue(addForeignKey(MigrationType.INSTALL, "EmberMenuItem", "EmberMenuItem_FK"));
        assertTrue(addForeignKey(MigrationType.UNINSTALL, "EmberMenuItem", "EmberMenuItem_FK2"));
    }
}
