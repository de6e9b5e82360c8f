/*
 * Intercepts schema changes during migration and chooses which ones reach the default listener.
 * The hooks for create, alter and drop each return false without calling the superclass on a
 * secondary server, which is detected once at class load by the presence of
 * primaryserver.properties. Otherwise, created table names are recorded in OpmPostInvocationUtil
 * during installs, and alters naming a listed unique key are stopped. Two install-time alters are
 * replaced by direct updates or deletes on the metadata tables ColumnDetails and
 * ConstraintDefinition. Drops of a fixed set of tables are refused, and everything else is
 * delegated to the superclass.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DefaultDDChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class OpmPatchDDChangeListener extends DefaultDDChangeListener{

	private static final Logger LOG = Logger.getLogger(OpmPatchDDChangeListener.class.getName());
    /**
     * Matched with a case-sensitive contains against the alter object cast to String, so entries
     * must match the key name exactly.
     */
    private static final List<String> DELETE_UK_TABLE_LIST = new ArrayList<>();
    /**
     * Evaluated once when the class loads; creating or removing primaryserver.properties later
     * changes nothing until the class is loaded again.
     */
    private static final boolean IS_SEC_SERVER = isSecondaryOpManagerServer();

    static {
        /* Unique key names whose alter operations are handled in preInvokeForAlterTable
         * instead of being passed on to the default listener.
         */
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
        if(IS_SEC_SERVER) {
            return false;
        }
        if(getMigrationType() == DDChangeListener.MigrationType.INSTALL) {
            LOG.info("OpmPatchDDChangeListener.preInvokeForCreateTable() - Creating table :: " + td.getTableName());
            // The name is added before the superclass is asked, so it is recorded even if the
            // superclass returns false.
            OpmPostInvocationUtil.createdTables.add(td.getTableName());
        }
        return super.preInvokeForCreateTable(td);
    }
    
    @Override
    public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception
    {
        if(IS_SEC_SERVER) {
            return false;
        }
        // Only the first alter operation is inspected, so a query with several operations is
        // judged by its first one alone.
        AlterOperation ao = (AlterOperation) atq.getAlterOperations().get(0);
        if(getMigrationType() == DDChangeListener.MigrationType.INSTALL) {
            // The listed-key check runs before the table-specific branches, so a listed key on the
            // Node table returns false without reaching the ConstraintDefinition delete.
            if(ao.getOperationType() == 5){
                String ukName = (String) ao.getAlterObject();
                if(DELETE_UK_TABLE_LIST.contains(ukName)){
                    LOG.info("OpmPatchDDChangeListener Dropping UNIQUE_KEY for Table:: " + ukName);
                    return false;
                }
            }
            // The alter itself is not run; instead the ColumnDetails row for
            // ManagedObject.DISPLAYNAME gets MAX_SIZE 255. Any alter of this operation type on
            // ManagedObject takes this path, whatever column it targets.
            if(ao.getOperationType() == 2 && "ManagedObject".equals(ao.getTableName())) {
                LOG.info("OpmPatchDDChangeListener ::: Altering columnSize for DisplayName in ManagedObject Table to 255");
                UpdateQuery dispSizeUpdQ = new UpdateQueryImpl("ColumnDetails");
                dispSizeUpdQ.setUpdateColumn("MAX_SIZE", 255);
                SelectQuery tableIDSubQuery = new SelectQueryImpl(new Table("TableDetails"));
                tableIDSubQuery.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
                Criteria selCrit = new Criteria(new Column("TableDetails", "TABLE_NAME"), "ManagedObject", QueryConstants.EQUAL);
                tableIDSubQuery.setCriteria(selCrit);
                // The subquery yields ManagedObject's TABLE_ID from TableDetails, so the update
                // needs no id known in advance.
                DerivedColumn column = new DerivedColumn("TABLE_ID", tableIDSubQuery);
                Criteria updCrit = new Criteria(new Column("ColumnDetails", "TABLE_ID"), column, QueryConstants.EQUAL);
                updCrit = updCrit.and(new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), "DISPLAYNAME", QueryConstants.EQUAL));
                dispSizeUpdQ.setCriteria(updCrit);
                LOG.info("OpmPatchDDChangeListener >>> Update Query for DisplayName size from 1000 to 255 in ColumnDetails ::: "+ dispSizeUpdQ);
                DataAccess.update(dispSizeUpdQ);
                return false;
            }
            if(ao.getOperationType() == 5 && "Node".equals(ao.getTableName())) {
                LOG.info("OpmPatchDDChangeListener ::: Dropping UniqueKey constraint for DNSNAME in Node table.");
                DeleteQuery cdDelQuery = new DeleteQueryImpl("ConstraintDefinition");
                // Inner joins through TableDetails, UniqueKeyDefinition and ColumnDetails restrict
                // the delete to constraints that have a matching unique-key column.
                cdDelQuery.addJoin(new Join("ConstraintDefinition", "TableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLE_ID" }, Join.INNER_JOIN));
                cdDelQuery.addJoin(new Join("ConstraintDefinition", "UniqueKeyDefinition", new String[] { "CONSTRAINT_ID" }, new String[] { "UNIQUE_CONS_ID" }, Join.INNER_JOIN));
                cdDelQuery.addJoin(new Join("UniqueKeyDefinition", "ColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, Join.INNER_JOIN));
                Criteria delCrit = new Criteria(new Column("TableDetails", "TABLE_NAME"), "Node", QueryConstants.EQUAL);
                // Constraint rows match only when the table is Node and the column is DNSNAME.
                delCrit = delCrit.and(new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), "DNSNAME", QueryConstants.EQUAL));
                cdDelQuery.setCriteria(delCrit);
                LOG.info("OpmPatchDDChangeListener >>> Delete Query for DNSNAME unique key constraint in Node table ::: "+ cdDelQuery);
                DataAccess.delete(cdDelQuery);
                return false;
            }
        } else {
            // Outside installs only the listed-key check applies; the ManagedObject and Node
            // rewrites run only during installs, and every other alter goes to the superclass.
            if(ao.getOperationType() == 5){
                String ukName = (String) ao.getAlterObject();
                if(DELETE_UK_TABLE_LIST.contains(ukName)){
                    LOG.info("OpmPatchDDChangeListener Dropping UNIQUE_KEY for Table:: " + ukName);
                    return false;
                }
            }
        }
        return super.preInvokeForAlterTable(atq);
    }
     @Override
     public boolean preInvokeForDropTable(TableDefinition tableDefinition)  throws Exception{

        if(IS_SEC_SERVER) {
            return false;
        }
		
		// Names are compared ignoring case, so NFASMSSettings and nfasmssettings are both refused;
		// a listed table returns false without consulting the superclass.
		if((tableDefinition.getTableName()).equalsIgnoreCase("NFASMSSettings") 
		|| (tableDefinition.getTableName()).equalsIgnoreCase("LinkDownAlertProfile")
		|| (tableDefinition.getTableName()).equalsIgnoreCase("JespaConfiguration")
		|| (tableDefinition.getTableName()).equalsIgnoreCase("HelpdeskServerSettings")
		|| (tableDefinition.getTableName()).equalsIgnoreCase("ADDONPRODUCTSETTINGS")
		|| (tableDefinition.getTableName()).equalsIgnoreCase("SOCIALITPOST")
		|| (tableDefinition.getTableName()).equalsIgnoreCase("SOCIALITCOMMENT")
		|| (tableDefinition.getTableName()).equalsIgnoreCase("SmsNotification")
        || (tableDefinition.getTableName()).equalsIgnoreCase("EmailNotification")
        || (tableDefinition.getTableName()).equalsIgnoreCase("AggregatedAlertSmsNotification")
        || (tableDefinition.getTableName()).equalsIgnoreCase("AggregatedAlertEmailNotification"))
		return false;
		
		return super.preInvokeForDropTable(tableDefinition);
		
	}

    /**
     * Returns true when conf/OpManager/primaryserver.properties exists under the server directory.
     */
    @Deprecated
    private static boolean isSecondaryOpManagerServer() {
        try {
            // If server.dir is unset, the concatenated path begins with the text null. Any
            // exception is printed, and the method then returns false.
            String primaryConf = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "OpManager" + File.separator + "primaryserver.properties";
            File primaryConfFile = new File(primaryConf);
            if(!primaryConfFile.exists()) {
                return false;
            }
            return true;
        } catch(Exception exp) {
            exp.printStackTrace();
        }
        return false;
    }
}
