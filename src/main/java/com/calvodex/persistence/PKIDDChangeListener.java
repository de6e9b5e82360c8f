/*
 * Intercepts the migration framework's alter-table and create-table hooks. The change is applied
 * directly through RelationalAPI, and false is returned, only when PMPSPUtil reports a secondary
 * server, the UpdateOperation system property parses to 1, and the database name is postgres. In
 * every other case the default listener's handling and result apply.
 */
package com.calvodex.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.calvodex.pki.util.PMPSPUtil;

public class PKIDDChangeListener extends DefaultDDChangeListener {

    @Override
    public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception {
        String dbName = PMPSPUtil.getDBName();
        // new Integer throws NumberFormatException when UpdateOperation is unset or not numeric.
        // It is only evaluated after isSecondaryServer returns true, because && short-circuits.
        if (PMPSPUtil.isSecondaryServer() && new Integer(System.getProperty("UpdateOperation")) == 1 && "postgres".equals(dbName)) { 
            RelationalAPI relApi = RelationalAPI.getInstance();
            relApi.alterTable(alterTableQuery);
            return false;
        } else {
            return super.preInvokeForAlterTable(alterTableQuery);
        }
    }

    @Override
    public boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception {
        String dbName = PMPSPUtil.getDBName();
        if (PMPSPUtil.isSecondaryServer() && new Integer(System.getProperty("UpdateOperation")) == 1 && "postgres".equals(dbName)) { 
            RelationalAPI relApi = RelationalAPI.getInstance();
            relApi.createTable(tableDefinition, null);
            return false;
        } else {
            return super.preInvokeForCreateTable(tableDefinition);
        }
    }
}
