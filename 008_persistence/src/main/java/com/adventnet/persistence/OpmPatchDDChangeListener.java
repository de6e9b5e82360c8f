package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DefaultDDChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class OpmPatchDDChangeListener extends DefaultDDChangeListener {
	private static final Logger LOG = Logger.getLogger(OpmPatchDDChangeListener.class.getName());
	private static final List<String> DELETE_UK_TABLE_LIST;
	private static final boolean IS_SEC_SERVER;

	static {
		DELETE_UK_TABLE_LIST = new ArrayList<>();
		DELETE_UK_TABLE_LIST.add("DBPrepopulatedDetails_UK0");
		DELETE_UK_TABLE_LIST.add("RelationshipTable_UK0");
		DELETE_UK_TABLE_LIST.add("RelationshipTable_UK1");
		DELETE_UK_TABLE_LIST.add("Providers_UK0");
		DELETE_UK_TABLE_LIST.add("DatabaseMaintenance_UK0");
		DELETE_UK_TABLE_LIST.add("RULESETVSCUSTOMFIELDS_UK0");
		DELETE_UK_TABLE_LIST.add("TargetGroupId_UK0");
		// Evaluated once at class load, so creating or deleting the properties file later has no
		// effect on these hooks.
		IS_SEC_SERVER = isSecondaryOpManagerServer();
	}

	@Override
	public boolean preInvokeForCreateTable(TableDefinition td) throws Exception {
		// While primaryserver.properties exists, every create, alter and drop hook returns false
		// without consulting the default listener.
		if (IS_SEC_SERVER) {
			return false;
		}
		return super.preInvokeForCreateTable(td);
	}

	@Override
	public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception {
		if (IS_SEC_SERVER) {
			return false;
		}
		// Only the first alter operation is inspected; any later ones in the query are left to the
		// default listener.
		AlterOperation ao = (AlterOperation) atq.getAlterOperations().get(0);
		// Both migration types apply the same rule.
		if (this.getMigrationType() == DDChangeListener.MigrationType.INSTALL) {
			if (ao.getOperationType() == 5) {
				String ukName = (String) ao.getAlterObject();
				// Names are matched case-sensitively here, unlike the case-insensitive table-name
				// checks in the drop hook.
				if (DELETE_UK_TABLE_LIST.contains(ukName)) {
					OpmPatchDDChangeListener.LOG.info("OpmPatchDDChangeListener Dropping UNIQUE_KEY for Table:: "+ ukName);
					return false;
				}
			}
		} else {
			if (ao.getOperationType() == 5) {
				String ukName = (String) ao.getAlterObject();
				if (DELETE_UK_TABLE_LIST.contains(ukName)) {
					OpmPatchDDChangeListener.LOG.info("OpmPatchDDChangeListener Dropping UNIQUE_KEY for Table:: "+ ukName);
					return false;
				}
			}
		}
		return super.preInvokeForAlterTable(atq);
	}

	@Override
	public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception {
		if (IS_SEC_SERVER) {
			return false;
		}
		// Table names are compared case-insensitively; a listed table returns false instead of
		// reaching the default listener.
		if (!tableDefinition.getTableName().equalsIgnoreCase("NFASMSSettings") && 
				!tableDefinition.getTableName().equalsIgnoreCase("LinkDownAlertProfile") && 
				!tableDefinition.getTableName().equalsIgnoreCase("JespaConfiguration")&&
				!tableDefinition.getTableName().equalsIgnoreCase("HelpdeskServerSettings") && 
				 !tableDefinition.getTableName().equalsIgnoreCase("ADDONPRODUCTSETTINGS") && 
				 !tableDefinition.getTableName().equalsIgnoreCase("SOCIALITPOST") &&
				 !tableDefinition.getTableName().equalsIgnoreCase("SOCIALITCOMMENT")) {
			return super.preInvokeForDropTable(tableDefinition);
		}
		
		return false;
		
	}

	@Deprecated
	private static boolean isSecondaryOpManagerServer() {
		try {
			final String primaryConf = System.getProperty("server.dir") + File.separator + "conf" + File.separator
					+ "OpManager" + File.separator + "primaryserver.properties";
			final File primaryConfFile = new File(primaryConf);
			// Only the file's existence is checked; its contents are never read.
			if (!primaryConfFile.exists()) {
				return false;
			}
			return true;
		} catch (Exception exp) {
			exp.printStackTrace();
			return false;
		}
	}
}
