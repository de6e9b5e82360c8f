/*
 * Filters schema changes during migration: it declines dropping the seven listed unique keys and
 * five named tables, and passes every other create, alter or drop request to the default listener.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.migration.DDChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/***
 * preInvoke for create Table, alter Table and DropTable
 */

public class OpmPatchDDChangeListener extends com.adventnet.persistence.migration.DefaultDDChangeListener {
	private static final Logger LOG =  Logger.getLogger(OpmPatchDDChangeListener.class.getName());
	/**
	 * Holds unique-key names, not table names; they are matched exactly and case-sensitively
	 * against the alter object of a drop-unique-key operation.
	 */
	private static final List<String> DELETE_UK_TABLE_LIST = new ArrayList<String>();
	static {
		DELETE_UK_TABLE_LIST.add("DBPrepopulatedDetails_UK0");
		DELETE_UK_TABLE_LIST.add("RelationshipTable_UK0");
		DELETE_UK_TABLE_LIST.add("RelationshipTable_UK1");
		DELETE_UK_TABLE_LIST.add("Providers_UK0");
		DELETE_UK_TABLE_LIST.add("DatabaseMaintenance_UK0");
		DELETE_UK_TABLE_LIST.add("RULESETVSCUSTOMFIELDS_UK0");
		DELETE_UK_TABLE_LIST.add("TargetGroupId_UK0");
	}

	@Override
	public boolean preInvokeForCreateTable(TableDefinition td) throws Exception {
		td.getModuleName();
		return super.preInvokeForCreateTable(td);
	}

	@Override
	public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception {
		// Only the first alter operation is examined, so other operations in the same query never
		// affect the decision.
		AlterOperation ao = (AlterOperation) atq.getAlterOperations().get(0);
		// Both branches perform the same check, so the outcome does not depend on the migration
		// type.
		if(getMigrationType() == DDChangeListener.MigrationType.INSTALL){
			// operation type 5: drop unique key
			if(ao.getOperationType() == 5){
				String ukName = (String) ao.getAlterObject();
				if(DELETE_UK_TABLE_LIST.contains(ukName)){
					LOG.info("OpmPatchDDChangeListener Dropping UNIQUE_KEY for Table:: "+ukName);
					// Returns false without consulting the superclass, the same answer
					// preInvokeForDropTable gives for the tables it keeps.
					return false;
				}
			}
		}
		else{
			if(ao.getOperationType() == 5){
				String ukName = (String) ao.getAlterObject();
				if(DELETE_UK_TABLE_LIST.contains(ukName)){
					LOG.info("OpmPatchDDChangeListener Dropping UNIQUE_KEY for Table:: "+ukName);
					return false;
				}
			}
		}
		return super.preInvokeForAlterTable(atq);
	}

	/***
	 * 	 skips dropping of the listed tables
	 */

	@Override
	public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws  Exception {
		// Table names are compared ignoring case, so "nfasmssettings" also matches.
		if(tableDefinition.getTableName().equalsIgnoreCase("NFASMSSettings")
				|| tableDefinition.getTableName().equalsIgnoreCase("LinkDownAlertProfile") || tableDefinition.getTableName().equalsIgnoreCase("JespaConfiguration")
				|| tableDefinition.getTableName().equalsIgnoreCase("HelpdeskServerSettings") || tableDefinition.getTableName().equalsIgnoreCase("ADDONPRODUCTSETTINGS")) {
			return false;
		}
		return super.preInvokeForDropTable(tableDefinition);
	}

}
