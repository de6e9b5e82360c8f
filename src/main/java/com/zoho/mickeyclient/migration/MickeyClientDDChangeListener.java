/*
 * Adjusts schema-change callbacks for five Ember* tables during a data-dictionary migration. On
 * install, before EmberColumnConfiguration is dropped, it copies WIDTH, ISCHOOSABLE, ISEXPORTABLE
 * and PROPERTIES of dynamic columns into the matching ACColumnConfiguration rows. After
 * EmberUIComponent or EmberViewConfiguration is dropped on install, it empties the matching _PIDX
 * table. On INSTALL_FAILURE or UNINSTALL it vetoes recreating these tables and adding five named
 * foreign keys by returning false; any call not vetoed here ends in the IAMDDChangeListener
 * implementation.
 */
package com.zoho.mickeyclient.migration;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.migration.DDChangeListener;
import com.zoho.iam.migration.IAMDDChangeListener;

import java.util.Iterator;
import java.util.logging.Logger;

/**
 * MickeyClient specific migration class for ACColumnConfiguration table(Dynamic Column Definition Changes).
 *
 */
public class MickeyClientDDChangeListener extends IAMDDChangeListener{
	private static final Logger OUT = Logger.getLogger(MickeyClientDDChangeListener.class.getName());
	/**
	 * Called before DropTable query is executed
	 * @throws Exception 
	 */
	@Override
	public boolean preInvokeForDropTable(TableDefinition tabDef) throws Exception {
		/**
		 * This part migrates data before dropping EmberColumnConfiguration table
		 */
		if(tabDef.getTableName().equals("EmberColumnConfiguration") && this.getMigrationType().equals(DDChangeListener.MigrationType.INSTALL)) {
			// The copy has to run before the drop, while the Ember values still exist; it runs
			// only for INSTALL, never on revert.
			OUT.info("Checking for dynamic column data to migrate from EmberColumnConfiguration to ACColumnConfiguration");
			migrateEmberColumnConfigData();
		}
		// The migration runs first, and the parent's result is then returned, so the parent still
		// decides whether the drop proceeds.
		return super.preInvokeForDropTable(tabDef);
	}
	
	/**
	 * Called after DropTable query is executed
	 * @throws Exception 
	 */
	@Override
	public void postInvokeForDropTable(TableDefinition tabDef) throws Exception {
		/**
		 * For EmberUIComponent table, PIDX table needs to be cleaned up.
		 */
		if(tabDef.getTableName().equals("EmberUIComponent") && this.getMigrationType().equals(DDChangeListener.MigrationType.INSTALL)) {
			OUT.info("Cleaning up UIComponent_PIDX table");
			// The null Criteria places no condition on the delete, so the PIDX table is emptied as
			// a whole rather than filtered.
			DataAccess.delete("UIComponent_PIDX",(Criteria)null);
		}
		/**
		 * For EmberViewConfiguration table, PIDX table needs to be cleaned up.
		 */
		else if(tabDef.getTableName().equals("EmberViewConfiguration") && this.getMigrationType().equals(DDChangeListener.MigrationType.INSTALL)) {
			OUT.info("Cleaning up ViewConfiguration_PIDX table");
			DataAccess.delete("ViewConfiguration_PIDX",(Criteria)null);
		}
		super.postInvokeForDropTable(tabDef);
	}
	
	/**
	 * Called before CreateTable query is executed
	 * @throws Exception 
	 */
	@Override
	public boolean preInvokeForCreateTable(TableDefinition tabDef) throws Exception {
		// Returning false skips the create, so on INSTALL_FAILURE or UNINSTALL none of the five
		// Ember* tables is recreated; other tables and migration types go to the parent.
		if((tabDef.getTableName().equals("EmberUIComponent") || tabDef.getTableName().equals("EmberViewConfiguration") 
				|| tabDef.getTableName().equals("EmberColumnConfiguration") || tabDef.getTableName().equals("EmberNavigationConfiguration")
				|| tabDef.getTableName().equals("EmberMenuItem")) 
				&& (this.getMigrationType().equals(DDChangeListener.MigrationType.INSTALL_FAILURE) || this.getMigrationType().equals(DDChangeListener.MigrationType.UNINSTALL))) {
			OUT.info("Skipping EmberUIComponent/EmberViewConfiguration table creation on revert");
			return false;
		} else {
			return super.preInvokeForCreateTable(tabDef);
		}
	}
	
	/**
	 * Called before AlterTable query is executed
	 * @throws Exception 
	 */
	@Override
	public boolean preInvokeForAlterTable(AlterTableQuery aq) throws Exception {
		// Only the first alter operation is inspected, so the query must hold at least one
		// operation.
		AlterOperation ao=(AlterOperation)aq.getAlterOperations().get(0);
		// Only operations of type 6 on these tables, during a revert, reach the cast to
		// ForeignKeyDefinition below.
		if((aq.getTableName().equals("EmberUIComponent") || aq.getTableName().equals("EmberViewConfiguration")
				|| aq.getTableName().equals("EmberMenuItem") || aq.getTableName().equals("EmberNavigationConfiguration")
				|| aq.getTableName().equals("EmberColumnConfiguration"))
				&& ao.getOperationType()==6
				&& (this.getMigrationType().equals(DDChangeListener.MigrationType.INSTALL_FAILURE) || this.getMigrationType().equals(DDChangeListener.MigrationType.UNINSTALL))) {
			ForeignKeyDefinition fkDef = (ForeignKeyDefinition)ao.getAlterObject();
			// Only these five FK names are vetoed; any other FK on the same tables still goes to
			// the parent.
			if(fkDef.getName().equals("EmberUIComponent_FK") || fkDef.getName().equals("EmberViewConfiguration_FK")
					|| fkDef.getName().equals("EmberColumnConfiguration_FK1") || fkDef.getName().equals("EmberNavigationConfiguration_FK1")
					|| fkDef.getName().equals("EmberMenuItem_FK")) {
				OUT.info("Skipping FK creation of EmberUIComponent/EmberViewConfiguration during "
						+ "revert, since it is handled before dml change itself");
				return false;
			}
		}
		return super.preInvokeForAlterTable(aq);
	}

	/**
	 * This method migrates dynamic column data from EmberColumnConfiguration to ACColumnConfiguration
	 * @throws DataAccessException
	 */
	private void migrateEmberColumnConfigData() throws DataAccessException {
		// Selects ACColumnConfiguration rows with ISDYNAMIC true, inner-joined to
		// EmberColumnConfiguration on both CONFIGNAME and COLUMNALIAS, so only dynamic columns
		// that also exist in the Ember table are touched.
		Criteria dynamicColumnCriteria = new Criteria(Column.getColumn("ACColumnConfiguration","ISDYNAMIC"),true,QueryConstants.EQUAL);
		Criteria joinCriteria = new Criteria(Column.getColumn("ACColumnConfiguration","COLUMNALIAS"),Column.getColumn("EmberColumnConfiguration","COLUMNALIAS"),QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ACColumnConfiguration","CONFIGNAME"),Column.getColumn("EmberColumnConfiguration","CONFIGNAME"),QueryConstants.EQUAL));
		SelectQuery sq = new SelectQueryImpl(new Table("ACColumnConfiguration"));
		sq.addSelectColumn(new Column("ACColumnConfiguration", "*"));
		sq.addSelectColumn(new Column("EmberColumnConfiguration", "*"));
		sq.addJoin(new Join("ACColumnConfiguration","EmberColumnConfiguration",joinCriteria,Join.INNER_JOIN));
		sq.setCriteria(dynamicColumnCriteria);
		// Rows of both tables land in one DataObject, which is searched in memory below instead of
		// being queried once per column.
		DataObject dynamicColumnDO = DataAccess.get(sq);
		Iterator<Row> dynamicColItr = dynamicColumnDO.getRows("ACColumnConfiguration");
		while(dynamicColItr.hasNext()) {
			Row acColRow = dynamicColItr.next();
			Criteria emberColConfigCriteria = new Criteria(Column.getColumn("EmberColumnConfiguration","CONFIGNAME"),acColRow.get("CONFIGNAME"),QueryConstants.EQUAL);
			emberColConfigCriteria = emberColConfigCriteria.and(new Criteria(Column.getColumn("EmberColumnConfiguration","COLUMNALIAS"),acColRow.get("COLUMNALIAS"),QueryConstants.EQUAL));
			// The Ember row is found by the same CONFIGNAME and COLUMNALIAS pair; because of the
			// inner join, each AC row read here had such a match.
			Row emberColConfigRow = dynamicColumnDO.getRow("EmberColumnConfiguration", emberColConfigCriteria);
			Criteria acColConfigCriteria = new Criteria(Column.getColumn("ACColumnConfiguration","CONFIGNAME"),acColRow.get("CONFIGNAME"),QueryConstants.EQUAL);
			acColConfigCriteria = acColConfigCriteria.and(new Criteria(Column.getColumn("ACColumnConfiguration","COLUMNALIAS"),acColRow.get("COLUMNALIAS"),QueryConstants.EQUAL));
			// One UPDATE per column, keyed on the pair, overwrites the four settings with the
			// Ember values; for example, an Ember WIDTH of 120 makes the AC row's WIDTH 120.
			UpdateQuery uq = new UpdateQueryImpl("ACColumnConfiguration");
			uq.setCriteria(acColConfigCriteria);
			uq.setUpdateColumn("WIDTH", emberColConfigRow.get("WIDTH"));
			uq.setUpdateColumn("ISCHOOSABLE", emberColConfigRow.get("ISCHOOSABLE"));
			uq.setUpdateColumn("ISEXPORTABLE", emberColConfigRow.get("ISEXPORTABLE"));
			uq.setUpdateColumn("PROPERTIES", emberColConfigRow.get("PROPERTIES"));
			OUT.info("Migrating dynamic column data from EmberColumnConfiguration to ACColumnConfiguration : "+uq);
			DataAccess.update(uq);
		}
	}
}
