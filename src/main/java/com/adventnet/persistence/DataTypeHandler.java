package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For Postgres, the DB column data type of CHAR columns will be modified to
 * the CITEXT type, unless the SEQNAME column of SeqGenState table is already
 * created with the CITEXT type.
 * 
 * For mssql, this class is used to convert all CHAR data type columns to NCHAR
 * data type columns.
 * 
 * Note: This class is only to internal use.
 */
class DataTypeHandler {
	private static final Logger OUT = Logger.getLogger(DataTypeHandler.class.getName());
	private static RelationalAPI relationalAPI = null;
	private static Connection con = null;
	/**
	 * Filled by initializeList and consumed by executeChanges. Nothing in this class clears it, so
	 * entries stay for the life of the class.
	 */
	private static List<AlterTableQuery> modifiedColumns = new ArrayList<AlterTableQuery>();

	/**
	 * For Postgres, modifies the DB column data type of CHAR columns to the CITEXT
	 * data type, if the SEQNAME column of SeqGenState table is not created with
	 * the CITEXT type. For mssql, converts CHAR columns to NCHAR columns when
	 * "treat.char.as.nchar" is enabled.
	 * 
	 * @throws SQLException
	 * @throws QueryConstructionException
	 * @throws MetaDataException
	 * @throws DataAccessException
	 * @throws CloneNotSupportedException
	 */
	static void start() throws SQLException, QueryConstructionException, MetaDataException, DataAccessException,
			CloneNotSupportedException {
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		initialize();
		try {
		// in case of postgres, only if SEQNAME column of SeqGenState table is not
		// created with CITEXT data type, modify the CHAR columns to the CITEXT type
		if (dbName.equalsIgnoreCase("postgres")) {
			// SEQNAME of SeqGenState is the marker for the whole schema. If it is already CITEXT,
			// every CHAR column is taken as converted and none is checked.
			if (!isCharColumnCreatedAsCITEXT("SeqGenState", "SEQNAME")) {
				initializeList();
				executeChanges();
			} else {
				OUT.log(Level.INFO, "CHAR columns were already created as CITEXT type column in DB.");
			}
		}
		// mssql
		else if (dbName.equals("mssql")) {
			Properties dbProperties = PersistenceInitializer.getDefaultDBProps();
			// An absent property counts as false, so the conversion runs only when it is set
			// explicitly.
			if (Boolean.parseBoolean(dbProperties.getProperty("treat.char.as.nchar", "false"))) {
				// Same marker idea as for Postgres. A reported NVARCHAR type on
				// SeqGenState.SEQNAME means the conversion is skipped.
				if (isCharColumnCreatedAsNCHAR()) {
					OUT.log(Level.INFO, "CHAR columns were already created as NVARCHAR/NTEXT type column in DB.");
				} else {
					convertAllCHARColumnsAsNCHARColumns();
				}
			} else {
				OUT.log(Level.WARNING,
						"Since the property \"treat.char.as.nchar\" is set as false. CHAR to NCHAR type conversion of CHAR columns is skipped.");
			}
		} else {
			OUT.log(Level.INFO, "DB is not postgres neither mssql.");
		}
		} finally {
		// Closes the shared connection on every path, including the branch
		// for other databases.
		finish();
		}
	}

	/**
	 * Converts all CHAR data type columns to NCHAR data type columns.
	 * 
	 * @throws DataAccessException
	 * @throws MetaDataException
	 * @throws QueryConstructionException
	 * @throws SQLException
	 * @throws CloneNotSupportedException
	 */
	private static void convertAllCHARColumnsAsNCHARColumns() throws DataAccessException, MetaDataException,
			QueryConstructionException, SQLException, CloneNotSupportedException {
		List<String> tbls = getSortedTableNames();
		List<ForeignKeyDefinition> fks = new ArrayList<ForeignKeyDefinition>();
		Map<String, List<IndexDefinition>> del_indexes = new HashMap<String, List<IndexDefinition>>();
		List<String> sortedTableNamesList = tbls;
		// Walks the PersistenceUtil table order from last to first.
		for (int i = sortedTableNamesList.size() - 1; i >= 0; i--) {
			TableDefinition td = null;
			String tableName = sortedTableNamesList.get(i);
			td = MetaDataUtil.getTableDefinitionByName(tableName);
			// Iterates over a copy, so changes made to the table definition by the alter calls
			// below do not disturb the loop.
			List<ColumnDefinition> columns = new ArrayList(td.getColumnList());
			for (ColumnDefinition cd : columns) {
				if (cd.getDataType().equals("CHAR")) {
					// remove fks referencing current column
					List<ForeignKeyDefinition> referringFKs = new ArrayList(
							MetaDataUtil.getReferringForeignKeyDefinitions(tableName, cd.getColumnName()));
					AlterTableQuery atq = null;
					for (ForeignKeyDefinition fk : referringFKs) {
						// Each dropped foreign key is remembered so it can be re-created once all
						// columns are converted.
						fks.add(fk);
						atq = getATQForDropFK(fk);
						OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
						DataAccess.alterTable(atq);
					}
					// remove fks referenced by current column
					referringFKs = new ArrayList(td.getForeignKeyList());
					for (ForeignKeyDefinition fk : referringFKs) {
						if (fk.childColumnNames().contains(cd.getColumnName())) {
							fks.add(fk);
							atq = getATQForDropFK(fk);
							OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
							DataAccess.alterTable(atq);
						}
					}
					// remove indices, composed of current column
					List<IndexDefinition> indexes = null;
					// A table may have no indexes at all, in which case getIndexes returns null.
					if (td.getIndexes() != null) {
						indexes = new ArrayList(td.getIndexes());
						List<IndexDefinition> idxs = new ArrayList<>();
						for (IndexDefinition idx : indexes) {
							if (idx.getColumns().contains(cd.getColumnName())) {
								idxs.add(idx);
								atq = getATQForDropIDX(tableName, idx);
								OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
								DataAccess.alterTable(atq);
							}
						}
						if (!idxs.isEmpty()) {
							if (del_indexes.containsKey(tableName)) {
								del_indexes.get(tableName).addAll(idxs);
							} else {
								del_indexes.put(tableName, idxs);
							}
						}
					}

					// modify column data type
					ColumnDefinition newColDef = (ColumnDefinition) cd.clone();
					newColDef.setDataType("NCHAR");
					atq = getATQForModifyColumn(tableName, newColDef);
					OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
					DataAccess.alterTable(atq);

					// pass the column back as CHAR without executing the query in DB
					newColDef.setDataType("CHAR");
					atq = getATQForModifyColumn(tableName, newColDef);
					atq.setIsExecutable(false);
					OUT.log(Level.INFO, "Going to execute with IsExecutable as FALSE :: " + getAlterQuey(atq));
					DataAccess.alterTable(atq);
				}
			}
		}

		// Indexes are re-added only after every CHAR column in every table has been converted.
		for (String tableName : del_indexes.keySet()) {
			// re add indices
			for (IndexDefinition idx : del_indexes.get(tableName)) {
				AlterTableQuery atq = getATQForAddIDX(tableName, idx);
				OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
				DataAccess.alterTable(atq);
			}
		}

		AlterTableQuery atq = null;
		// re add fks
		for (ForeignKeyDefinition fk : fks) {
			atq = getATQForAddFK(fk);
			OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
			DataAccess.alterTable(atq);
		}
	}

	private static String getAlterQuey(AlterTableQuery atq) throws QueryConstructionException, SQLException {
		return relationalAPI.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
	}

	private static AlterTableQuery getATQForDropFK(ForeignKeyDefinition fk) throws QueryConstructionException {
		AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
		atq.removeForeignKey(fk.getName());
		return atq;
	}

	private static AlterTableQuery getATQForAddFK(ForeignKeyDefinition fk) throws QueryConstructionException {
		AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
		atq.addForeignKey(fk);
		return atq;
	}

	private static AlterTableQuery getATQForAddColumn(ColumnDefinition cd) throws QueryConstructionException {
		AlterTableQuery atq = new AlterTableQueryImpl(cd.getTableName());
		atq.addColumn(cd);
		return atq;
	}

	private static AlterTableQuery getATQForDropColumn(ColumnDefinition cd) throws QueryConstructionException {
		AlterTableQuery atq = new AlterTableQueryImpl(cd.getTableName());
		atq.removeColumn(cd.getColumnName());
		return atq;
	}

	private static AlterTableQuery getATQForAddIDX(String tableName, IndexDefinition id)
			throws QueryConstructionException {
		AlterTableQuery atq = new AlterTableQueryImpl(tableName);
		atq.addIndex(id);
		return atq;
	}

	private static AlterTableQuery getATQForDropIDX(String tableName, IndexDefinition id)
			throws QueryConstructionException {
		AlterTableQuery atq = new AlterTableQueryImpl(tableName);
		atq.dropIndex(id.getName());
		return atq;
	}

	/**
	 * Executes the collected column modifications, adding a length check
	 * constraint for columns with a max length.
	 * 
	 * @throws DataAccessException
	 * @throws SQLException
	 * @throws QueryConstructionException
	 */
	private static void executeChanges() throws DataAccessException, SQLException, QueryConstructionException {
		SQLGenerator sQLGenerator = relationalAPI.getDBAdapter().getSQLGenerator();
		for (AlterTableQuery atq : modifiedColumns) {
			String query = sQLGenerator.getSQLForAlterTable(atq);
			// Each query here comes from getATQForModifyColumn, so its only operation is the
			// modify, and that operation carries the ColumnDefinition.
			ColumnDefinition cd = (ColumnDefinition) (((AlterOperation) atq.getAlterOperations().get(0)).getAlterObject());
			// A max length of -1 means no limit. Otherwise the length is enforced by a check
			// constraint, because CITEXT takes no length. For example, table Foo, column Bar, max
			// 50 gives "ADD CONSTRAINT Foo_Bar_C CHECK (LENGTH(bar) <= 50)", with the column name
			// as the generator renders it.
			if (cd.getMaxLength() != -1) {
				String checkConstraintName = atq.getTableName() + "_" + cd.getColumnName() + "_C";
				query += ", ADD CONSTRAINT " + checkConstraintName + " CHECK (LENGTH("
						+ sQLGenerator.getDBSpecificColumnName(cd.getColumnName()) + ") <= " + cd.getMaxLength() + ")";
			}
			OUT.log(Level.INFO, "Going to execute :: {0}", query);
			relationalAPI.execute(query);
		}
	}

	/**
	 * Returns the result set of columns for the given table
	 * 
	 * @param tableName
	 * @return ResultSet
	 * @throws SQLException
	 */
	private static ResultSet getTableMetaData(String tableName) throws SQLException {
		DatabaseMetaData databaseMetaData = con.getMetaData();
		String dbSpecificTableName = relationalAPI.getDBAdapter().getSQLGenerator().getDBSpecificTableName(tableName);
		// An unchanged name is stored unquoted, which Postgres folds to lowercase, so the lookup
		// must also be lowercase. Locale.ENGLISH keeps the lowercasing independent of the default
		// locale. A changed (quoted) name keeps its case.
		if (dbSpecificTableName.equals(tableName)) {
			return databaseMetaData.getColumns(null, null, tableName.toLowerCase(Locale.ENGLISH), null);
		} else {
			return databaseMetaData.getColumns(null, null, tableName, null);
		}
	}

	private static List<String> getNonCITEXTColumns(ResultSet tableMetaData, List<String> charColumnNames)
			throws SQLException {
		List<String> nonCITextColumns = new ArrayList<String>();
		while (tableMetaData.next()) {
			String colName = tableMetaData.getString("COLUMN_NAME");
			for (String columnName : charColumnNames) {
				// Case-insensitive because the DB may report the name in a different case than the
				// metadata. The name added to the result is the metadata one.
				if (columnName.equalsIgnoreCase(colName)) {
					String dbDataType = tableMetaData.getString("TYPE_NAME");
					if (!dbDataType.equalsIgnoreCase("citext")) {
						nonCITextColumns.add(columnName);
					}
					// Only the first matching name is considered for each result row.
					break;
				}
			}
		}

		return nonCITextColumns;
	}

	private static boolean isCharColumnCreatedAsNCHAR() throws SQLException {
		ResultSet tableMetaData = null;
		try {
			tableMetaData = getTableMetaData("SeqGenState");
			while (tableMetaData.next()) {
				// The match here is case-sensitive. If SEQNAME is not found, the method returns
				// false, and the conversion runs.
				if (tableMetaData.getString("COLUMN_NAME").equals("SEQNAME")) {
					String columnType = tableMetaData.getString("TYPE_NAME");
					OUT.log(Level.INFO, "Type returned from DBMS :: " + columnType);
					return columnType.equalsIgnoreCase("NVARCHAR");
				}
			}
		} finally {
			if (tableMetaData != null) {
				tableMetaData.close();
			}
		}

		return false;
	}

	private static boolean isCharColumnCreatedAsCITEXT(String tableName, String columnName) throws SQLException {
		boolean isDataTypeCITEXT = false;
		ResultSet tableMetaData = null;
		try {
			tableMetaData = getTableMetaData(tableName);
			List<String> list = new ArrayList<String>();
			list.add(columnName);
			// Also true when the column is missing from the DB metadata. It is then absent from
			// the non-CITEXT list, and the Postgres conversion is skipped.
			isDataTypeCITEXT = !getNonCITEXTColumns(tableMetaData, list).contains(columnName);
		} finally {
			if (tableMetaData != null) {
				tableMetaData.close();
			}
		}

		return isDataTypeCITEXT;
	}

	private static void initialize() throws SQLException {
		// Set on first use and kept across calls.
		if (relationalAPI == null) {
			relationalAPI = RelationalAPI.getInstance();
		}
		if (con == null || con.isClosed()) {
			con = relationalAPI.getConnection();
		}
	}

	private static void finish() throws SQLException {
		if (con != null) {
			con.close();
		}
	}

	/**
	 * Gets the alter table query for modifying a column
	 * 
	 * @param tableName
	 * @param columnDefinition
	 * @return the alter table query
	 * @throws QueryConstructionException
	 */
	private static AlterTableQuery getATQForModifyColumn(String tableName, ColumnDefinition columnDefinition)
			throws QueryConstructionException {
		AlterTableQuery atq = new AlterTableQueryImpl(tableName);
		atq.modifyColumn(columnDefinition.getColumnName(), columnDefinition);
		return atq;
	}

	/**
	 * Initializes <code>modifiedColumns</code> with the CHAR/NCHAR columns that
	 * are not of CITEXT type in DB.
	 * 
	 * @throws SQLException
	 * @throws MetaDataException
	 * @throws QueryConstructionException
	 * @throws DataAccessException
	 */
	private static void initializeList() throws SQLException, MetaDataException, QueryConstructionException,
			DataAccessException {
		List<String> sortedTableNamesList = getSortedTableNames();
		for (int j = sortedTableNamesList.size() - 1; j >= 0; j--) {
			TableDefinition td = null;
			String tableName = sortedTableNamesList.get(j);
			td = MetaDataUtil.getTableDefinitionByName(tableName);
			List<String> CHARColumns = new ArrayList<String>();
			List<ColumnDefinition> columns = td.getColumnList();
			for (ColumnDefinition cd : columns) {
				// NCHAR columns are also moved to CITEXT on Postgres.
				if (cd.getDataType().equals("CHAR") || cd.getDataType().equals("NCHAR")) {
					// Insertion order does not matter here. getNonCITEXTColumns returns names in
					// the order the DB metadata lists them.
					CHARColumns.add(0, cd.getColumnName());
				}
			}
			if (!CHARColumns.isEmpty()) {
				ResultSet tableMetaData = null;
				try {
					tableMetaData = getTableMetaData(tableName);
					List<String> nonCITextColumns = getNonCITEXTColumns(tableMetaData, CHARColumns);
					for (String columnName : nonCITextColumns) {
						ColumnDefinition cd = td.getColumnDefinitionByName(columnName);
						// The stored definition is passed unchanged. The data type used in the SQL
						// is whatever the SQL generator emits for it.
						AlterTableQuery atq = getATQForModifyColumn(tableName, cd);
						modifiedColumns.add(atq);
					}
				} finally {
					if (tableMetaData != null) {
						tableMetaData.close();
					}
				}
			}
		}
	}

	/**
	 * Returns the names of all tables, sorted by PersistenceUtil
	 * 
	 * @return the sorted table names
	 * @throws MetaDataException
	 * @throws DataAccessException
	 */
	private static List<String> getSortedTableNames() throws MetaDataException, DataAccessException {
		List<TableDefinition> tables = MetaDataUtil.getTableDefinitions();
		List<String> tableNames = new ArrayList(tables.size());
		for (TableDefinition td : tables) {
			tableNames.add(td.getTableName());
		}
		return PersistenceUtil.sortTables(tableNames);
	}
}
