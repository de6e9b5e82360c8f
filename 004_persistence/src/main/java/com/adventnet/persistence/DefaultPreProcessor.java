/*
 * Runs a patch update as two fixed sequences, install and revert, each wrapped with overridable
 * before and after hooks that subclasses can replace. install calls preInstall, initializes
 * through UpdateManagerUtil, runs installPatch, always stops the database, then calls postInstall
 * with the status so far; revert follows the same order with preRevert, revertPatch and
 * postRevert. installPatch brings the live schema in line with the meta-data: it creates unique
 * keys that are missing, realigns CHAR, NCHAR and DECIMAL column sizes, and adds
 * TableDetails.ISTEMPLATE. Failures in installPatch and revertPatch are passed back through static
 * flags that install and revert read. Install returns 1 for success and 9 for failure.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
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

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is a default implementation for the {@link PrePostProcessInterface}
 * 
 */
public class DefaultPreProcessor implements PrePostProcessInterface {
	
	private static final Logger LOGGER = Logger.getLogger(DefaultPreProcessor.class.getName());
	
	String backUpDir = null;

	/**
	 * Returned by getErrorMsg; no method in this class assigns it, so callers always get this
	 * default text.
	 */
	String errorMessage = "Error occured...";
	
	/**
	 * Static, so it is shared by every instance. It is set only in the catch block of installPatch
	 * and nothing here clears it, so once it is true every later install call in the same class
	 * loader returns 9.
	 */
	private static boolean isInstallPatchFailed = false;
	
	/**
	 * Counterpart for revert, set only by revertPatch on failure; once it is true, revert returns
	 * the halt() code.
	 */
	private static boolean isRevertPatchFailed = false;
	
	/**
	 * Keys looked up in the Properties passed to installPatch. A missing sync key counts as
	 * "true", and Boolean.parseBoolean treats any other text, for example "yes", as false.
	 */
	private static final String SCHEMA_CHANGE_LISTENER = "schemachange.listener";
	private static final String SYNC_UK_PROP_NAME = "sync.uks";
	private static final String SYNC_MAXSIZE_PROP_NAME = "sync.maxsize";
	
    /**
     * Returns the error message
     */
    public String getErrorMsg() {
    	return this.errorMessage;
    }

    /**
     * Invoked only before install.May return the FileObjects(relative path)
     * of the migration affected files returns null since modified file need
     * not be backed up before migration
     */
    public Object[] getFilesToModify() {
            return null;
    }

    /**
     * Default hook: returning 1 lets install continue, while any other value is returned by
     * install unchanged, before initialization and without stopping the database.
     */
    public int preInstall(Properties info) throws Exception {
    	return 1;
    }

    /**
     * Default hook that does nothing; it receives the status install has reached so far (1 or 9),
     * after the database has been stopped.
     */
    public void postInstall(Properties info,int status) throws Exception {
    	// do nothing
    }

    /**
     * Final, so subclasses change behaviour only through the hooks and installPatch. Each stage
     * sets returnVal, and -1 means "keep going".
     */
    public final int install(Properties info) {
    	LOGGER.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: install");
		int returnVal=-1;
		int preReturn = 1;
		try {
			LOGGER.log(Level.INFO, "Invoking preInstall() method.");
			preReturn = preInstall(info);
			// An early return here skips initialization, stopDB, postInstall and the final
			// revertToConsoleLog.
			if (preReturn != 1) {
				return preReturn;
			}
		} catch(Exception e) {
			e.printStackTrace();
			UpdateManagerUtil.revertToConsoleLog();
			return 9;
		}

		//Initialise and create the mickey key
		try {
			// A false result gives 1 and ends install before installPatch runs, so no schema work
			// happens and stopDB is not called.
			if (!UpdateManagerUtil.initializeForInstall(info)) {
				returnVal = 1;
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occured while initializing");
			e.printStackTrace();
			returnVal = 9;
		}
		
		if (returnVal != -1) {
			return returnVal;
		}
		try {
			installPatch(info);
			// Checked in addition to the catch below: installPatch rethrows after setting the
			// flag, and the static flag may still be true from an earlier failed call.
			if (isInstallPatchFailed) {
				UpdateManagerUtil.revertToConsoleLog();
				returnVal = 9;
			} else {
				returnVal = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnVal = 9;
		} finally{
			try{
				PersistenceInitializer.stopDB();
			} catch(Exception e){
				LOGGER.info("Error occured While StopDB :: ");
				e.printStackTrace();
			}
		}
		try {
			LOGGER.log(Level.INFO, "Invoking postInstall() method");
			this.postInstall(info,returnVal);
		} catch(Exception  e) {
			e.printStackTrace();
			// A failure in postInstall turns success into 9 but leaves an existing failure code
			// alone.
			if (returnVal == 1) {
				returnVal = 9;
			}
		}
		UpdateManagerUtil.revertToConsoleLog();
		LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: install");
		return returnVal;
	}

	public void installPatch(Properties info) throws Exception {
		LOGGER.info("Entering Into :: DefaultPreProcessor :: installPatch");
		try{
			// The three schema steps run in a fixed order, and an exception in any of them skips
			// the rest.
			boolean syncUKs = Boolean.parseBoolean(info.getProperty(SYNC_UK_PROP_NAME, "true"));
			if(syncUKs) {
				String listenerClass = info.getProperty(SCHEMA_CHANGE_LISTENER);
	        	SchemaSynchronizer.createMissedUniqueKeys(listenerClass);
	        	LOGGER.info("Missed UK creation finished.");
			}
			
			boolean syncMaxSize = Boolean.parseBoolean(info.getProperty(SYNC_MAXSIZE_PROP_NAME, "true"));
			if (syncMaxSize) {
				LOGGER.info("Going to sync column max-sizes.");
				syncColumnSizes();
				LOGGER.info("Finished Column max-size syncing.");
			}
			
			// This step always runs; it returns early when the column already exists.
			add_TableDetails_ISTEMPLATE_column();
			
			LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: installPatch");
		} catch (Exception e){
			isInstallPatchFailed = true;
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * This method is used to add the ISTEMPLATE column to the TableDetails table.
	 * 
	 * @throws SQLException
	 * @throws MetaDataException
	 * @throws QueryConstructionException
	 */
	protected void add_TableDetails_ISTEMPLATE_column() throws
			SQLException, MetaDataException, QueryConstructionException {
		String tableName = "TableDetails";
		String columnName = "ISTEMPLATE";
		boolean isColumnAlreadyExists = false;
		
		Connection c = null;
		ResultSet rs = null;
		RelationalAPI rel = RelationalAPI.getInstance();
		try {
			c = rel.getConnection();
			DatabaseMetaData dbmd = c.getMetaData();
			String dbSpecificTableName = rel.getDBAdapter().getSQLGenerator().getDBSpecificTableName(tableName);
			String dbSpecificColumnName = rel.getDBAdapter().getSQLGenerator().getDBSpecificColumnName(columnName);
			
			// When the generator leaves the name unchanged, the lower-case form is passed to
			// DatabaseMetaData; otherwise the mixed-case name is used. For example, "TableDetails"
			// left as is becomes "tabledetails".
			String newTableName = dbSpecificTableName.equals(tableName)?tableName.toLowerCase(Locale.ENGLISH):tableName;
			String newColumnName = dbSpecificColumnName.equals(columnName)?columnName.toLowerCase(Locale.ENGLISH):columnName;
			
			// Any row from getColumns means the column exists. The connection is closed in the
			// finally block before the ALTER runs through RelationalAPI.
			rs = dbmd.getColumns(null, null, newTableName, newColumnName);
			if (rs.next()) {
				isColumnAlreadyExists = true;
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (c != null) {
				c.close();
			}
		}
		
		if (isColumnAlreadyExists) {
			LOGGER.info("TableDetails.ISTEMPLATE column already exists.");
			return;
		}
		// The new column is a non-null BOOLEAN defaulting to false, so existing rows get false and
		// only template tables are switched to true below.
		ColumnDefinition cd = new ColumnDefinition();
		cd.setTableName(tableName);
		cd.setColumnName(columnName);
		cd.setDataType("BOOLEAN");
		cd.setDefaultValue(false);
		cd.setNullable(false);
		
		AlterTableQuery atq = new AlterTableQueryImpl(tableName);
		atq.addColumn(cd);
		LOGGER.info("Going to execute :: "+rel.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq));
		rel.alterTable(atq);
		
		TemplateMetaHandler tmh = null;
		// The handler class is optional. Without it, the column is added but no rows are flagged.
		// If it is configured but cannot be loaded or instantiated, the error surfaces as a
		// RuntimeException, after the ALTER has already run.
		String templateHanlderClass = PersistenceInitializer.getConfigurationValue("TemplateMetaHandler");
		if (templateHanlderClass != null) {
			try {
				tmh = (TemplateMetaHandler) Class.forName(templateHanlderClass).newInstance();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		if (tmh != null) {
			List<String> templateTables = new ArrayList<>();
			// Collects the name of every table definition the handler reports as a template.
			for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
				if (tmh.isTemplate(td.getTableName())) {
					templateTables.add(td.getTableName());
				}
			}
			
			// An empty list skips the update, which avoids an IN clause with no values.
			if (!templateTables.isEmpty()) {
				UpdateQuery uq = new UpdateQueryImpl(tableName);
				uq.setUpdateColumn(columnName, true);
				uq.setCriteria(new Criteria(Column.getColumn(tableName, "TABLE_NAME"), templateTables.toArray(), QueryConstants.IN));
				
				// Marks each update column as BOOLEAN before the SQL is generated, so the
				// generator renders the true value as a boolean.
				Iterator it = uq.getUpdateColumns().keySet().iterator();
				while (it.hasNext()) {
					Column col = (Column) it.next();
					col.setType(Types.BOOLEAN);
				}
				
				String updateSql = rel.getDBAdapter().getSQLGenerator().getSQLForUpdate(tableName, uq.getUpdateColumns(), uq.getCriteria());
				LOGGER.info("Going to execute :: "+updateSql);
				rel.execute(updateSql);
			}
		}
	}
	
	/**
	 * Walks the sorted table list from the end. For each CHAR, NCHAR or DECIMAL column whose
	 * stored size differs from the meta-data, it drops the foreign keys and indexes that involve
	 * the column, then modifies the column. All dropped indexes and foreign keys are added back
	 * only after every table has been processed.
	 */
	protected void syncColumnSizes() throws DataAccessException, MetaDataException, SQLException, QueryConstructionException, CloneNotSupportedException {
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
    	
    	List<String> tableNames = getSortedTableNames();
    	List<ForeignKeyDefinition> fks = new ArrayList<ForeignKeyDefinition>();
    	Map<String, List<IndexDefinition>> del_indexes = new HashMap<>();
    	for(int i = tableNames.size()-1; i >= 0; i--){
    		String tableName = tableNames.get(i);
    		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
    		// Only creatable, non-template tables are checked, because isMaxLenghtMatchesWithDB
    		// throws when the column does not exist in the database.
    		if(td.isTemplate() || ! td.creatable()) continue; //skip template and non-creatable tables.
    		List<ColumnDefinition> columns = new ArrayList<>(td.getColumnList());
    		for(ColumnDefinition cd : columns){
    			String dataType = cd.getDataType();
    			if (dataType.equals("CHAR") || dataType.equals("NCHAR") || dataType.equals("DECIMAL")) {
    				// Throws SQLException if the column is missing in the database, which aborts
    				// the whole sync with earlier drops not yet re-added.
    				if(! isMaxLenghtMatchesWithDB(dbName, cd)){
    					LOGGER.info("Max-length differs between db and meta-data for column : "+ tableName + "." + cd.getColumnName()  );
    					//1.Drop the fks referring to this column.
    					List<ForeignKeyDefinition> referringFKs = new ArrayList<>(MetaDataUtil.getReferringForeignKeyDefinitions(tableName, cd.getColumnName()));
    					for(ForeignKeyDefinition fk : referringFKs){
    						fks.add(fk);
    						AlterTableQuery atq = getATQForDropFK(fk);
    						LOGGER.info("Going to execute :: "+ getAlterQuey(atq));
    						DataAccess.alterTable(atq);
    					}
    					
    					//Drop this table's fks that contain this column.
    					referringFKs = new ArrayList<>(td.getForeignKeyList());
    					for(ForeignKeyDefinition fk : referringFKs){
    						if( ! fk.childColumnNames().contains(cd.getColumnName())) continue;
    						fks.add(fk);
    						AlterTableQuery atq = getATQForDropFK(fk);
    						LOGGER.info("Going to execute :: "+ getAlterQuey(atq));
    						DataAccess.alterTable(atq);
    					}
    					
    					//2.Drop the indexes that contain this column.
    					if(td.getIndexes() != null){
    						List<IndexDefinition> indexes = new ArrayList<>(td.getIndexes());
    						List<IndexDefinition> idxs = new ArrayList<>();
    						for(IndexDefinition idx : indexes){
    							if(! idx.getColumns().contains(cd.getColumnName())) continue;
    							idxs.add(idx);
    							AlterTableQuery atq = getATQForDropIDX(tableName, idx);
    							LOGGER.info("Going to execute :: "+ getAlterQuey(atq));
    							DataAccess.alterTable(atq);
    						}
    						
    						// Indexes are grouped by table, and a second changed column in the
    						// same table appends to that table's existing list.
    						if(!idxs.isEmpty()) {
    							if(del_indexes.containsKey(tableName)) del_indexes.get(tableName).addAll(idxs);
    							else del_indexes.put(tableName, idxs);
    						}
    					}
    					
    					//Change the 'max-length' and run the query.
    					ColumnDefinition newColDef = (ColumnDefinition) cd.clone();
    					// The column in the live meta-data temporarily holds one less than its
    					// declared length, while the ALTER is built from the clone, which carries
    					// the declared length. For example, with a declared length of 100, the
    					// meta-data reads 99 during the ALTER and the query targets 100.
    					td.getColumnDefinitionByName(cd.getColumnName()).setMaxLength(newColDef.getMaxLength() - 1);
    					AlterTableQuery atq = getATQForModifyColumn(tableName, newColDef);
    					LOGGER.info("Going to execute :: "+ getAlterQuey(atq));
    					RelationalAPI.getInstance().alterTable(atq);
    					
    					//Revert the change.
    					td.getColumnDefinitionByName(cd.getColumnName()).setMaxLength(newColDef.getMaxLength());
    				}
    			}
    		}
    	}
    	
    	//Re-add the dropped indexes and foreign keys.
    	for(String tableName : del_indexes.keySet()){
    		for(IndexDefinition idx : del_indexes.get(tableName)){
    			AlterTableQuery atq = getATQForAddIDX(tableName, idx);
    			LOGGER.info("Going to execute :: "+ getAlterQuey(atq));
    			DataAccess.alterTable(atq);
    		}
    	}
    	
    	for(ForeignKeyDefinition fk : fks){
    		AlterTableQuery atq = getATQForAddFK(fk);
    		LOGGER.info("Going to execute :: "+ getAlterQuey(atq));
    		DataAccess.alterTable(atq);
    	}
	}
	
	/**
	 * Looks up the column through JDBC meta-data, using the same name mapping as
	 * add_TableDetails_ISTEMPLATE_column, and compares the result with the meta-data max-length
	 * according to the database named in configuration.
	 */
	private boolean isMaxLenghtMatchesWithDB(String dbName, ColumnDefinition cd) throws SQLException {
        Connection c = null;
        ResultSet rs = null;
        try {
        	RelationalAPI rel = RelationalAPI.getInstance();
    		c = rel.getConnection();
    		DatabaseMetaData dbmd = c.getMetaData();
    		String dbSpecificTableName = rel.getDBAdapter().getSQLGenerator().getDBSpecificTableName(cd.getTableName());
    		String newTableName = dbSpecificTableName.equals(cd.getTableName())?cd.getTableName().toLowerCase(Locale.ENGLISH):cd.getTableName();
    		String dbSpecificColumnName = rel.getDBAdapter().getSQLGenerator().getDBSpecificColumnName(cd.getColumnName());
    		String newColumnName = dbSpecificColumnName.equals(cd.getColumnName())?cd.getColumnName().toLowerCase(Locale.ENGLISH):cd.getColumnName();
    		rs = dbmd.getColumns(null, null, newTableName, newColumnName);
    		if(rs.next()){
    			String dbType = rs.getString("TYPE_NAME");
    			int columnSize = rs.getInt("COLUMN_SIZE");
    			String dataType = cd.getDataType();
    			int maxLength = cd.getMaxLength();
    			// On postgres, a CITEXT column reports no usable length, so the size is taken from
    			// the parsed check constraint; -1 when no constraint exists. Other postgres types
    			// compare COLUMN_SIZE directly.
    			if(dbName.equals("postgres")){
    				if(dbType.equalsIgnoreCase("CITEXT")){
    					Map<String,String> columnNameVsMaxSize=getCitextColumnVsMaxSize(newTableName,c);
    					// Keys come from pg_attribute names, so they match newColumnName only when
    					// the case lines up.
    					if(columnNameVsMaxSize.keySet().contains(newColumnName)){
    						columnSize = Integer.parseInt(columnNameVsMaxSize.get(newColumnName));
    					}else{
    						columnSize=-1;
    					}
    					
    					if (maxLength != columnSize) {
    						LOGGER.info("Column max-length in Mata-data : " + maxLength);
    						LOGGER.info("Column max-length in DB : " + columnSize);
    					}
    				}
        			return maxLength == columnSize;
        		}
    			else if(dbName.equals("mysql")){
    				if(dbType.equalsIgnoreCase("VARCHAR") || dbType.equalsIgnoreCase("DECIMAL")){
    					return maxLength == columnSize;
    				}else if(dbType.equalsIgnoreCase("TEXT")){
    					// A TEXT column matches any declared length up to 65535 and also -1. For
    					// example, a declared length of 100 stored as TEXT counts as matching.
    					return (maxLength <= 65535 || maxLength == -1) ? true : false;
    				}else if(dbType.equalsIgnoreCase("LONGTEXT")){
    					// LONGTEXT matches only declared lengths above 65535.
    					return (maxLength > 65535) ? true : false;
    				}
    			}
    			else if(dbName.equals("mssql")){
    				//Character columns longer than 4000 (or unlimited) are expected as TEXT / NTEXT in the DB.
    				if(dataType.equals("CHAR") && (maxLength > 4000 || maxLength == -1) ) {
    					return dbType.equalsIgnoreCase("TEXT");
    				}else if(dataType.equals("NCHAR") && (maxLength > 4000 || maxLength == -1) ) {
    					return dbType.equalsIgnoreCase("NTEXT");
    				}
    				// For example, CHAR with a declared length of 5000 must be TEXT in the
    				// database, while CHAR 255 must report COLUMN_SIZE 255.
    				return maxLength == columnSize;
    			}
    			// Reached for any database name other than the three handled here, so every
    			// checked column is treated as differing.
    			return false;
    		}
    		// Only reached when getColumns returns no row.
    		throw new SQLException("Column "+cd.getTableName()+"."+cd.getColumnName()+" not exists in DB.");
        } finally{
        	if (rs != null) {
        		rs.close();
        	}
        	if (c != null) {
        		c.close();
        	}
        }
	}
	
	/**
	 * Builds the list of table names from the meta-data and returns the order produced by
	 * PersistenceUtil.sortTables.
	 */
	private List<String> getSortedTableNames() throws MetaDataException, DataAccessException {
		List<TableDefinition> tables = MetaDataUtil.getTableDefinitions();
		List<String> tableNames = new ArrayList<String>(tables.size());
		for(TableDefinition td : tables){
			tableNames.add(td.getTableName());
		}
		return PersistenceUtil.sortTables(tableNames);
	}
	
	/**
	 * Maps each column name to the text of its check-constraint bound for tables whose name
	 * matches tableName case-insensitively through ilike.
	 */
	private Map<String, String> getCitextColumnVsMaxSize(String tableName , Connection connection) throws SQLException{
		PreparedStatement prepareStatement = null;
		ResultSet rs = null;
		try{
		// maxsize is the text after '<=' in the constraint source, with ')' and spaces trimmed.
		// For example, "(char_length(x) <= 100)" yields "100". Only check constraints (contype
		// 'c') are read.
		String ciTextColumnLengthQuery = "select t.relname as tablename, c.attname as columnname, cons.conname as constraintname, cons.consrc as constraintstring, ltrim(rtrim(split_part(cons.consrc,'<=', 2), ')'),' ') as maxsize from pg_class t inner join pg_attribute c on t.oid = c.attrelid inner join pg_constraint cons on c.attnum = ANY(cons.conkey) and t.oid = cons.conrelid where cons.contype = 'c' and t.relname ilike ?;";    
		prepareStatement = connection.prepareStatement(ciTextColumnLengthQuery);
		prepareStatement.setString(1, tableName);
		Map<String,String> columnNameVsMaxSize=new HashMap<>();
		rs = prepareStatement.executeQuery();
			while(rs.next()){
			// If a column has several check constraints, the last row returned replaces the
			// earlier ones.
			columnNameVsMaxSize.put(
						(String)rs.getString("columnname"),(String)rs.getString("maxsize"));
			}
			return Collections.unmodifiableMap(columnNameVsMaxSize);
		}finally {
			if (rs != null) {
				rs.close();
			}
		if(prepareStatement!=null)
		{
			prepareStatement.close();
		}
		}
}
	
	private String getAlterQuey(AlterTableQuery atq) throws QueryConstructionException, SQLException {
		return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
	}
	
	/**
	 * Foreign keys are dropped and added on the slave table, the one that holds the child columns.
	 */
	private AlterTableQuery getATQForDropFK(ForeignKeyDefinition fk) throws QueryConstructionException{
		AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
		atq.removeForeignKey(fk.getName());
		return atq;
	}
	
	private AlterTableQuery getATQForAddFK(ForeignKeyDefinition fk) throws QueryConstructionException{
		AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
		atq.addForeignKey(fk);
		return atq;
	}
	
	private AlterTableQuery getATQForAddIDX(String tableName, IndexDefinition id) throws QueryConstructionException{
		AlterTableQuery atq = new AlterTableQueryImpl(tableName);
		atq.addIndex(id);
		return atq;
	}
	
	private AlterTableQuery getATQForDropIDX(String tableName, IndexDefinition id) throws QueryConstructionException{
		AlterTableQuery atq = new AlterTableQueryImpl(tableName);
		atq.dropIndex(id.getName());
		return atq;
	}
	
	private AlterTableQuery getATQForModifyColumn(String tableName, ColumnDefinition cd) throws QueryConstructionException{
		AlterTableQuery atq = new AlterTableQueryImpl(tableName);
		atq.modifyColumn(cd.getColumnName(), cd);
		return atq;
	}

    
    /**
     * Always returns true, so that files modified by the preprocessor are backed up.
     */
    public boolean isFilesToBeBackedUp() {
            return true;
    }
    
    /**
     * Invoked before Revert.
     * 
     * @param properties property bundle.
     * @return 1 on success.
     * @throws Exception
     */
    public int preRevert (Properties properties) throws Exception {
    	return 1;
    }

    /**
     * Invoked after Revert. Moves the backed-up fixes folder back to the server home.
     * 
     * @param properties property bundle.
     * @param status status returned by the revert.
     * @throws Exception
     */
    public void postRevert(Properties properties, int status) throws Exception {
    	// Moves <server>/<backup dir>/fixes back to <server>/fixes when the backup exists; status
    	// is not used.
    	String serverHome = UpdateManagerUtil.getServerDir();
		File srcDir = new File(serverHome + File.separator + UpdateManagerUtil.getBackUpDir()+ File.separator + "fixes");
		File destDir = new File(serverHome + File.separator + "fixes");
		if (srcDir.exists()) {
			UpdateManagerUtil.moveFolder(srcDir,destDir);
		}
    }

    /**
     * Mirrors install, except that failures before the final hook return UpdateManagerUtil.halt()
     * instead of 9.
     */
    public final int revert(Properties properties) {
    	LOGGER.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: revert");
		int returnVal=-1;
		int preReturn = 1;
		try {
			LOGGER.log(Level.INFO, "Invoking preRevert() method.");
			preReturn = preRevert(properties);
			// As in install, a non-1 result is returned at once and skips stopDB and postRevert.
			if (preReturn != 1) {
				return preReturn;
			}
        } catch (Exception e) {
        	e.printStackTrace();
        	UpdateManagerUtil.revertToConsoleLog();
			return UpdateManagerUtil.halt();
		}
		try{
			// A false result gives 1 and returns before revertPatch and stopDB.
			if (!UpdateManagerUtil.initializeForRevert(properties)) {
				returnVal = 1;
			}
        } catch (Exception e) {
        	e.printStackTrace();
        	LOGGER.log(Level.INFO, "Returning from :: DefaultPreProcessor :: Exception while initializing MicKey in revert" );
        	UpdateManagerUtil.revertToConsoleLog();
        	returnVal = UpdateManagerUtil.halt();
		}
		
		if (returnVal != -1) {
			return returnVal;
		}
		try {
			revertPatch(properties);
			if (isRevertPatchFailed) {
				UpdateManagerUtil.revertToConsoleLog();
				returnVal = UpdateManagerUtil.halt();
			} else {
				LOGGER.log(Level.INFO, "Updating Migration Status");
				// Status 7 is recorded only on success, with the log text MIGRATION_COMPLETED.
				UpdateManagerUtil.updateStatus(7);
				LOGGER.log(Level.INFO, "Updated Migration Status :: MIGRATION_COMPLETED");
				returnVal = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			UpdateManagerUtil.revertToConsoleLog();
			returnVal = UpdateManagerUtil.halt();
		} finally{
			try{
				PersistenceInitializer.stopDB();
			} catch(Exception e){
				LOGGER.info("Error occured While StopDB :: ");
				e.printStackTrace();
			}
		}
		try {
			LOGGER.log(Level.INFO, "Invoking postRevert() method");
			this.postRevert(properties, returnVal);
        } catch (Exception e) {
			e.printStackTrace();
			// A postRevert failure maps success to 9 rather than to halt(); any existing failure
			// code is kept.
			if(returnVal == 1){
				returnVal=9;
			}
		}
		LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: revert");
		return returnVal;
	}

	/**
	 * Records the PPM backup entry. On failure it sets the static flag that revert checks, then
	 * rethrows.
	 */
	public void revertPatch(Properties properties) throws Exception {
		try {
			LOGGER.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: revertPatch");
			UpdateManagerUtil.addPPMBackupEntry();
			LOGGER.log(Level.FINE, "Added PPM Backup Entry");
			LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: revertPatch");
		} catch (Exception e) {
			isRevertPatchFailed = true;
			e.printStackTrace();
			throw e;
		}
	}
}
