/*
 * Runs a patch install or revert as a fixed sequence of hooks and return codes. install calls the
 * overridable preInstall, initializes the update environment, checks the PostgreSQL version,
 * records the current crypt algorithm, applies the schema changes in installPatch, stops the
 * database in a finally block and then calls postInstall with the result. revert follows the same
 * shape with preRevert, revertPatch, a migration-status update and postRevert. 1 means success,
 * while 9 or the value of UpdateManagerUtil.halt() marks failure; the static flags pass a patch
 * failure from installPatch or revertPatch back to the caller.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPreProcessor implements PrePostProcessInterface {

	private static final Logger LOGGER = Logger.getLogger(DefaultPreProcessor.class.getName());
	String backUpDir = null;
	String errorMessage = "Error occured...";
	/**
	 * Set by installPatch when a schema step throws, and read by install afterwards to choose 9
	 * over 1. Being static, it is shared by every instance of the class.
	 */
	private static boolean isInstallPatchFailed = false;
	/**
	 * Set by revertPatch when it throws, and read by revert to choose halt() over success. It is
	 * static like the install flag.
	 */
	private static boolean isRevertPatchFailed = false;

	@Override
	public String getErrorMsg() {
		return this.errorMessage;
	}

	@Override
	public Object[] getFilesToModify() {
		return null;
	}

	/**
	 * Subclass hook that install runs first. Any value other than 1 is returned from install
	 * unchanged and skips everything else, and a thrown exception makes install return 9.
	 */
	public int preInstall(Properties props) throws Exception {
		return 1;
	}

	/**
	 * Subclass hook that install runs last, after the database is stopped, with the code reached
	 * so far (1 or 9). If it throws, a 1 becomes 9 and a 9 stays 9.
	 */
	public void postInstall(Properties props, int value)
			throws Exception {
	}

	@Override
	public final int install(Properties props) {
		LOGGER.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: install");
		// -1 means no outcome yet. Initialization sets it to 1 when initializeForInstall returns
		// false, or to 9 on an exception, and either value ends install before the patch runs.
		int returnVal = -1;

		try {
			LOGGER.log(Level.INFO, "Invoking preInstall() method.");
			int preReturn = this.preInstall(props);
			if(preReturn != 1) {
				return(preReturn);
			}
		} catch(Exception e) {
			e.printStackTrace();
			return 9;
		}

		//Initializing microkey ...
		try {
			if (!UpdateManagerUtil.initializeForInstall(props)) {
				returnVal = 1;
			}
			// Runs even when initializeForInstall returned false. A too-old PostgreSQL throws
			// here, which makes the result 9.
			checkPostgresVersion();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occured while initializing");
			e.printStackTrace();
			returnVal = 9;
		}

		if (returnVal != -1) {
			return returnVal;
		}
		// Captures the configured algorithm before any schema change is made.
		loadOldAlgorithmValue();
		try {
			installPatch(props);
			if (isInstallPatchFailed) {
				returnVal = 9;
			} else {
				returnVal = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnVal = 9;
		}
		finally {
			// Runs whether installPatch succeeded or threw. A failure to stop is only logged and
			// does not change returnVal.
			try {
				PersistenceInitializer.stopDB();
			} catch (Exception exp) {
				LOGGER.info("Error occured While StopDB :: ");
				exp.printStackTrace();
			}
		}
		
		try {
			LOGGER.log(Level.INFO, "Invoking postInstall() method");
			this.postInstall(props, returnVal);
		} catch(Exception e) {
			e.printStackTrace();
			if (returnVal == 1) {
				returnVal = 9;
			}
		}
		LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: install");
		return returnVal;
	}

	/**
	 * Stores cryptAlgo, or "des" when it is not configured, as the product stat oldCryptAlgo, and
	 * clears any ENCRYPTED_KEY_HANDLED_ONCE stat.
	 */
	private void loadOldAlgorithmValue() {
		String cryptAlgo = PersistenceInitializer.getConfigurationValue("cryptAlgo");
		cryptAlgo = cryptAlgo==null ? "des" :cryptAlgo;
		UpdateManager.setProductStats("oldCryptAlgo", cryptAlgo);
		if(UpdateManager.getProductStat("ENCRYPTED_KEY_HANDLED_ONCE") != null) {
			UpdateManager.removeProductStat("ENCRYPTED_KEY_HANDLED_ONCE");
		}
	}

	/**
	 * Only a DBName of "postgres" is checked; for any other database the method just logs.
	 */
	protected void checkPostgresVersion() throws SQLException {
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		if(dbName.equals("postgres")) {
			Connection con = null;
			try {
				con = RelationalAPI.getInstance().getConnection();
				DatabaseMetaData dbmd = con.getMetaData();
				LOGGER.log(Level.INFO, "Postgres version ::: {0}", dbmd.getDatabaseProductVersion());
				// Joins the major and minor versions into a Float. For example, major 9 and minor
				// 3 give 9.3, which is below 9.4, so the message is shown in a dialog or on the
				// console and then thrown; 12 and 2 give 12.2 and pass.
				Float dbVer = new Float(dbmd.getDatabaseMajorVersion() + "." + dbmd.getDatabaseMinorVersion());
				if (dbVer < new Float("9.4")) {
					String errMsg = "Trying to connect to a incompatible PostgreSQL "
							+ dbmd.getDatabaseProductVersion()
							+ " Only PostgreSQL versions 9.4 and above are supported";
					if (UpdateManager.isGUI()) {
						javax.swing.JOptionPane.showMessageDialog(
								com.adventnet.tools.update.UpdateManagerUtil.getParent(), errMsg,
								"Error",
								javax.swing.JOptionPane.ERROR_MESSAGE);
					} else {
						com.adventnet.tools.update.installer.ConsoleOut
						.println(errMsg);
					}
					throw new UnsupportedOperationException(errMsg);
				}
			} finally {
				// Closes the connection whether or not the version check threw.
				if (con != null) {
					con.close();
				}					
			}
		} else {
			LOGGER.info("DB is not postgres. So, not validating.");
		}	
	}

	/**
	 * Runs three schema steps in order, and the first exception stops the rest. The exception sets
	 * isInstallPatchFailed and is rethrown, so install reports 9 from its catch.
	 */
	public void installPatch(Properties prop) throws Exception {
		LOGGER.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: installPatch");
		try {
			changeSchemaForExtensions();
			add_TableDetails_ISTEMPLATE_column();
			add_RelationalCriteria_Value_DataType_column();
			LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: installPatch");
		} catch(Exception e) {
			isInstallPatchFailed = true;
			e.printStackTrace();
			throw(e);
		}
	}

	/**
	 * Acts only when DBName is postgres and StartDBServer is "true"; otherwise nothing is done.
	 */
	protected void changeSchemaForExtensions() throws SQLException, DataAccessException {
		if(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") && PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
			PostgresUtil.changeSchemaForExtensions();
		}
	}

	/**
	 * Looks the column up through JDBC metadata. When the SQL generator leaves a name unchanged,
	 * the lower-cased name is searched instead; for example, "RelationalCriteria" mapped to itself
	 * is searched as "relationalcriteria". Any matching row means the column exists.
	 */
	private boolean isColumnExistsInDB(String tableName, String columnName) throws SQLException {
		boolean isColumnAlreadyExists = false;
		Connection c = null;
		ResultSet rs = null;
		RelationalAPI rel = RelationalAPI.getInstance();
		try {
			c = rel.getConnection();
			DatabaseMetaData dbmd = c.getMetaData();

			String dbSpecificTableName = rel.getDBAdapter().getSQLGenerator().getDBSpecificTableName(tableName);
			String dbSpecificColumnName = rel.getDBAdapter().getSQLGenerator().getDBSpecificColumnName(columnName);
			String newTableName = dbSpecificTableName.equals(tableName) ? tableName.toLowerCase(Locale.ENGLISH) : tableName;
			String newColumnName = dbSpecificColumnName.equals(columnName) ? columnName.toLowerCase(Locale.ENGLISH) : columnName;
			rs = dbmd.getColumns(null, null, newTableName, newColumnName);
			if (rs.next()) {
				isColumnAlreadyExists = true;
			}
		} finally {
			if(rs != null) {
				rs.close();
			}
			if(c != null) {
				c.close();
			}
		}
		return isColumnAlreadyExists;
	}

	/**
	 * Adds VALUE_DATATYPE using its definition from the loaded metadata and alters the physical
	 * table. It then writes the altered table definition back through DataAccess, so the stored
	 * metadata matches the database. When the column already exists, nothing is done.
	 */
	private void add_RelationalCriteria_Value_DataType_column() throws SQLException, MetaDataException, QueryConstructionException, DataAccessException {
		String tableName = "RelationalCriteria";
		String columnName = "VALUE_DATATYPE";
		boolean isColumnAlreadyExists = isColumnExistsInDB(tableName, columnName);

		if (!isColumnAlreadyExists) {
			LOGGER.info("Going to add VALUE_DATATYPE column in RelationalCriteria table");
			ColumnDefinition cd = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName);
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.addColumn(cd);

			RelationalAPI rel = RelationalAPI.getInstance();
			LOGGER.info("Going to execute :: "+ rel.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq));
			rel.alterTable(atq);
			DataObject dao = SchemaBrowserUtil.alterTableDefinition(atq);
			DataAccess.update(dao);
		} 
	}

	/**
	 * Adds ISTEMPLATE as a non-null BOOLEAN defaulting to false, with the definition built here
	 * rather than read from metadata. Only the physical table is altered; no DataAccess update
	 * follows.
	 */
	protected void add_TableDetails_ISTEMPLATE_column() throws SQLException, MetaDataException, QueryConstructionException {
		String tableName = "TableDetails";
		String columnName = "ISTEMPLATE";
		boolean isColumnAlreadyExists = isColumnExistsInDB(tableName, columnName);

		if (!isColumnAlreadyExists) {
			ColumnDefinition cd = new ColumnDefinition();
			cd.setTableName(tableName);
			cd.setColumnName(columnName);
			cd.setDataType("BOOLEAN");
			cd.setDefaultValue(false);
			cd.setNullable(false);
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.addColumn(cd);
			RelationalAPI rel = RelationalAPI.getInstance();
			LOGGER.info("Going to execute :: "+ rel.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq));
			rel.alterTable(atq);
			
			// Template tables are marked only when a TemplateMetaHandler class is configured. A
			// class that cannot be loaded or instantiated aborts the step as a RuntimeException.
			TemplateMetaHandler tmh = null;
			String templateHanlderClass = PersistenceInitializer.getConfigurationValue("TemplateMetaHandler");
			if(templateHanlderClass != null) {
				try {
					tmh = (TemplateMetaHandler)(Class.forName( templateHanlderClass ).newInstance());
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
			if(tmh != null) {
				List<String> templateTables = new ArrayList<>();
				for(TableDefinition td : MetaDataUtil.getTableDefinitions()) {
					if(tmh.isTemplate(td.getTableName())) {
						templateTables.add(td.getTableName());
					}
				}
				// With no template tables, no update is issued and every row keeps the default
				// false.
				if(!templateTables.isEmpty()) {
					UpdateQuery uq = new UpdateQueryImpl(tableName);
					uq.setUpdateColumn(columnName, true);
					uq.setCriteria(new Criteria(Column.getColumn(tableName, "TABLE_NAME"),templateTables.toArray(), QueryConstants.IN));
					// Each update column is typed as BOOLEAN before the SQL is generated from the
					// columns and the IN criteria on TABLE_NAME.
					Iterator it = uq.getUpdateColumns().keySet().iterator();
					Column col;
					while(it.hasNext()) {
						col = (Column) it.next();
						col.setType(Types.BOOLEAN);
					}					
					String updateSql = rel.getDBAdapter().getSQLGenerator().getSQLForUpdate(tableName, uq.getUpdateColumns(), uq.getCriteria());
					LOGGER.info("Going to execute :: "+ updateSql);
					rel.execute(updateSql);
				}
			}
		} else {
			LOGGER.info("TableDetails.ISTEMPLATE column already exists.");
		}
	}

	@Override
	public boolean isFilesToBeBackedUp() {
		return true;
	}
	
	/**
	 * Subclass hook that revert runs first. A value other than 1 is returned unchanged, and an
	 * exception makes revert return halt().
	 */
	public int preRevert(Properties props) throws Exception {
		return 1;
	}

	/**
	 * Moves <server home>/<backup dir>/fixes back to <server home>/fixes when the backup folder
	 * exists; otherwise nothing happens.
	 */
	public void postRevert(Properties props, int value) throws Exception {
		String serverHome = UpdateManagerUtil.getServerDir();
		Path srcDirPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "fixes");
		File srcDir = srcDirPath.toFile();
		Path destDirPath = Paths.get(serverHome,"fixes");
		File destDir = destDirPath.toFile();
		if (srcDir.exists()) {
			UpdateManagerUtil.moveFolder(srcDir, destDir);
		}

	}

	@Override
	public final int revert(Properties props) {

		LOGGER.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: revert");
		int returnVal = -1;

		try {
			LOGGER.log(Level.INFO, "Invoking preRevert() method.");
			int preReturn = this.preRevert(props);
			if(preReturn != 1) {
				return(preReturn);
			}
		} catch(Exception e) {
			e.printStackTrace();
			return UpdateManagerUtil.halt();
		}

		try {
			if (!UpdateManagerUtil.initializeForRevert(props)) {
				returnVal = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.INFO, "Returning from :: DefaultPreProcessor :: Exception while initializing MicKey in revert");
			returnVal = UpdateManagerUtil.halt();
		}
		if (returnVal != -1) {
			return returnVal;
		}

		// Migration status 7 is written only when revertPatch completes and the failure flag is
		// clear.
		try {
			revertPatch(props);
			if (isRevertPatchFailed) {
				returnVal = UpdateManagerUtil.halt();
			} else {
				LOGGER.log(Level.INFO, "Updating Migration Status");
				// 7: MIGRATION_COMPLETED
				UpdateManagerUtil.updateStatus(7);
				LOGGER.log(Level.INFO, "Updated Migration Status :: MIGRATION_COMPLETED");
				returnVal = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnVal = UpdateManagerUtil.halt();
		}
		finally {
			// The database is stopped whether or not the revert succeeded, and a stop failure is
			// only logged.
			try {
				PersistenceInitializer.stopDB();
			} catch (Exception exp) {
				LOGGER.info("Error occured While StopDB :: ");
				exp.printStackTrace();
			}
		}

		try {
			LOGGER.log(Level.INFO, "Invoking postRevert() method");
			// Runs after the database is stopped. An exception from it turns a 1 into 9, while a
			// halt() value is kept.
			this.postRevert(props, returnVal);
		} catch(Exception e) {
			e.printStackTrace();
			if (returnVal == 1) {
				returnVal = 9;
			}
		}
		LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: revert");
		return returnVal;
	}

	/**
	 * Only records a PPM backup entry. A failure sets isRevertPatchFailed and is rethrown.
	 */
	public void revertPatch(Properties props) throws Exception {
		try{
			LOGGER.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: revertPatch");
			UpdateManagerUtil.addPPMBackupEntry();
			LOGGER.log(Level.FINE, "Added PPM Backup Entry");
			LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: revertPatch");
		} catch(Exception e) {
			isRevertPatchFailed = true;
			e.printStackTrace();
			throw(e);
		}
	}
}
