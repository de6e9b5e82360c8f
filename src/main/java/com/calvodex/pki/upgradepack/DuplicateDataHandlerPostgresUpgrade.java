/*
 * Finds rows in an old PostgreSQL database that share a primary-key or unique-key value, writes
 * the matching delete statements to a text file, and can run those deletes.
 * checkDuplicateRecordOldDB reads three deletion flags and builds the table list.
 * checkAndDeleteDuplicatePkUk then copies and installs the pg_verify_uniq extension, runs one
 * TableScanner per table on a ten-worker pool, waits for them, and drops the extension. Each
 * scanner asks pg_verify_uniq for groups of ctids that share a key, loads those rows, and lets a
 * DuplicateRecordHandler choose the row to keep. Scanners report back only through static fields
 * shared by every worker, such as duplicateDataPresent, isPkUkRemovalSuccess, affectedTables and
 * duplicateRowDetails.
 */
package com.calvodex.pki.upgradepack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.passtrix.utils.QueryUtil;
import com.adventnet.persistence.PostgresPreProcessor;
import com.adventnet.persistence.UpdateManagerUtil;
import com.zoho.db.scanner.util.ExecutorPool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PGobject;

public class DuplicateDataHandlerPostgresUpgrade
{
    /**
     * Nested counters written by TableScanner.addToTracking: table name, then constraint name,
     * then "duplicate-count" or "removal-count", then the number as a decimal string. Concurrent
     * maps are used because scanners write from pool threads at the same time.
     */
    protected static ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>> duplicateRowDetails = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>>();
    /**
     * Set to true as soon as checkAndDeleteDuplicatePkUk starts, whatever the outcome; nothing in
     * this class resets it.
     */
    protected static boolean isPkUkDuplicateRemovalProcessDone = false;
    protected static long pkUkRemovalTimeDuration;
    /**
     * Set to true before any scanner is submitted. After that, only scanners change it, and they
     * only set it to false: when a pass reports failure or when call() catches an exception. Once
     * all tasks finish, true means every table passed.
     */
    protected static boolean isPkUkRemovalSuccess;
    /**
     * Set to true after any delete runs. Set to false when a handler declines to pick a row.
     * Because every scanner writes it, the final value is whichever write happened last across all
     * tables.
     */
    public static boolean isDuplicateRecordsDeleted = false;
    protected static boolean isPkUkRemovalSkipped = false;
    protected static boolean isTableMigrationSuccess;
    protected static boolean isNeedToRevertPostgresMigration = false;
    /**
     * Gates every executeUpdate in the scanners. When false, delete statements are only written to
     * the file and nothing is removed.
     */
    protected static boolean deleteDuplicateRows = false;
    /**
     * Chooses whether the delete for a group that the key lookup cannot see removes every ctid
     * (true) or keeps the first one (false).
     */
    protected static boolean deleteDuplicateHiddenRows = false;
    /**
     * Passed unchanged to DuplicateRecordHandler.handleRows; this class does not read it
     * otherwise.
     */
    public static boolean deleteDuplicateNotEqualRows = false;
    /**
     * Names of tables in which at least one duplicate group was found, for a primary key or for
     * any unique key.
     */
    private static HashSet<String> affectedTables = new HashSet<String>();
    /**
     * Organization table names. checkDuplicateRecordOldDB appends to this list on every call and
     * nothing here clears it. The loop in checkAndDeleteDuplicatePkUk uses it to decide which
     * tables get a suffixed primary-key name.
     */
    private static ArrayList<String> orgTableNames = new ArrayList<String>();
    private static final Logger LOGGER = Logger.getLogger(DuplicateDataHandlerPostgresUpgrade.class.getName());
    /**
     * Set to true by any scanner that finds a duplicate group, even if nothing is deleted. It is
     * the value checkDuplicateRecordOldDB returns.
     */
    private static boolean duplicateDataPresent = false;
    
    /**
     * Returns true when any scanned table held rows sharing a key value, not whether removal
     * succeeded. The result of checkAndDeleteDuplicatePkUk is discarded. Each of the three sysprop
     * keys must map to a Boolean, because unboxing a missing value throws NullPointerException
     * before any scanning begins.
     */
    public static boolean checkDuplicateRecordOldDB(final Properties oldDbParams, Properties props, HashMap sysprop) throws Exception {
        final QueryUtil quObj = new QueryUtil();
        ResultSet resultSet = null;
        DuplicateDataHandlerPostgresUpgrade.deleteDuplicateRows = (Boolean)sysprop.get("deleteDuplicateRows");
        DuplicateDataHandlerPostgresUpgrade.LOGGER.info("pmp.upgrade.postgres.deleteduplicaterows -- " + DuplicateDataHandlerPostgresUpgrade.deleteDuplicateRows);
        DuplicateDataHandlerPostgresUpgrade.deleteDuplicateHiddenRows = (Boolean)sysprop.get("deleteDuplicateHiddenRows");
        DuplicateDataHandlerPostgresUpgrade.LOGGER.info("pmp.upgrade.postgres.hidden.deleteduplicatehiddenrows -- " + DuplicateDataHandlerPostgresUpgrade.deleteDuplicateHiddenRows);
        DuplicateDataHandlerPostgresUpgrade.deleteDuplicateNotEqualRows = (Boolean)sysprop.get("deleteDuplicateNotEqualRows");
        DuplicateDataHandlerPostgresUpgrade.LOGGER.info("pmp.upgrade.postgres.notequal.deleteduplicatenotequalrows -- " + deleteDuplicateNotEqualRows);
        final List<String> tableNames = new ArrayList<String>();
        orgTableNames.addAll(PKIStartDBPreProcessor.getAllOrganizationTableNames());
        try {
            // Table names are lowercased before the prefix test, so a stored "AAAUser" becomes
            // "aaauser" and is kept, while "UserInfo" is skipped.
            resultSet = quObj.executeQuery("select table_name from tabledetails where istemplate is false;");
            while (resultSet.next()) {
                final String tablename = resultSet.getString("table_name").toLowerCase();
                if (tablename.startsWith("aaa") || tablename.startsWith("ptrx") || tablename.startsWith("pki") || tablename.startsWith("ads")){
                    tableNames.add(tablename);
                    LOGGER.severe("Duplicate Data scanner for table --- "+tablename);
                }
            }
            // Organization tables are appended without a prefix check, so a name that also passed
            // the prefix test above appears twice and gets two scanners.
            for (int i = 0;i<orgTableNames.size();i++){
                tableNames.add(orgTableNames.get(i));
                LOGGER.severe("Duplicate Data scanner for table --- "+orgTableNames.get(i));
            }
        }
        catch (final Exception ex) {
            DuplicateDataHandlerPostgresUpgrade.LOGGER.info("Exception while selecting tables");
            ex.printStackTrace();
        }
        finally {
            if (resultSet != null) {
                resultSet.close();
            }
            quObj.safeClose();
        }
        final DuplicateRecordHandler duplicateRecordHandler = new PKIDuplicateRecordHandler();
        // The old database is reached through its "url", "username" and "password" properties.
        // Each scanner also opens its own connection with the same three values.
        checkAndDeleteDuplicatePkUk(oldDbParams.getProperty("url"),oldDbParams.getProperty("username"),oldDbParams.getProperty("password"),duplicateRecordHandler,tableNames,props);
        return duplicateDataPresent;
    }
    
    /**
     * The steps run in a fixed order: copy the extension files, install the extension, scan every
     * table, then drop the extension in the finally block. If the install fails, the exception
     * leaves before the pool exists, so no scan runs and no drop is attempted. The return value is
     * the shared isPkUkRemovalSuccess flag, read after all workers finish.
     */
    private static boolean checkAndDeleteDuplicatePkUk(final String url, final String username, final String password, final DuplicateRecordHandler duplicateRecordHandler,final List<String> tablesToMigrate,Properties props) throws Exception {
        DuplicateDataHandlerPostgresUpgrade.isPkUkDuplicateRemovalProcessDone = true;
        copyPgVerifyUniqExtension(props);
        installPgVerifyUniqExtension(url, username, password);
        // At most ten tables are scanned at once, and each scanner holds its own database
        // connection while it runs.
        final ExecutorPool executorPool = new ExecutorPool(10);
        PKIStartDBPreProcessor.getAllOrganizationTableDefinition();
        TableDefinition tableDef = null;
        try
        {
            // Reset to true before any task is submitted, so a false value afterwards can only
            // come from a scanner of this run.
            DuplicateDataHandlerPostgresUpgrade.isPkUkRemovalSuccess = true;
            for (String table : tablesToMigrate)
            {
                // For organization tables, the primary-key name gets the part of the table name
                // after its last underscore. Table "pki_cert_12" with key "PKI_Cert_PK" gives
                // "PKI_Cert_PK_12". A name with no underscore gives lastIndexOf -1, so the whole
                // name is appended: "pkiorg" gives "PKI_Cert_PK_pkiorg". This name is later sent
                // to pg_verify_uniq as the constraint name.
                if (orgTableNames.contains(table)){
                    tableDef = MetaDataUtil.getTableDefinitionByName(table);
                    tableDef.setTableName(table);
                    PrimaryKeyDefinition pkdef = tableDef.getPrimaryKey();
                    String pkName = tableDef.getPrimaryKey().getName();
                    pkName = pkName + "_" + table.substring(table.lastIndexOf("_") + 1);
                    pkdef.setName(pkName);
                }
                else{
                    tableDef = MetaDataUtil.getTableDefinitionByName(table);
                }
                // Every scanner gets the same duplicateRowDetails map, so their counters end up in
                // one structure keyed by table name.
                executorPool.submitTaskForWorker(new TableScanner(tableDef, url, username, password, duplicateRecordHandler, DuplicateDataHandlerPostgresUpgrade.duplicateRowDetails));
            }
            // Only after this wait does isPkUkRemovalSuccess reflect every table.
            executorPool.waitForTaskCompletion();
            if (!DuplicateDataHandlerPostgresUpgrade.isPkUkRemovalSuccess) {
                DuplicateDataHandlerPostgresUpgrade.LOGGER.severe("Duplicate PK, UK removal failed");
            }
        }
        catch (final Exception e) {
            DuplicateDataHandlerPostgresUpgrade.LOGGER.log(Level.SEVERE, "Problem while deleting Duplicate Records", e);
            executorPool.waitForWorkerPoolShutdown();
        }
        finally {
            // Runs whether scanning succeeded or not, so the extension does not remain installed
            // on the old database after this method.
            dropPgVerifyUniqExtension(url, username, password);
            executorPool.close();
        }
        if (!DuplicateDataHandlerPostgresUpgrade.isPkUkRemovalSuccess) {
            ConsoleOut.println("Duplicate Records found in your database. Kindly zip the log folder and contact Support team.");
        }
        return DuplicateDataHandlerPostgresUpgrade.isPkUkRemovalSuccess;
    }
    
    /**
     * Copies the pg_verify_uniq extension files from
     * <server>/Patch/<patchversion>/<context>/PreInstall/pgsql_extension/<32 or 64> into
     * <server>/pgsql. The step is skipped when the system property pguniqverifyextn.installed is
     * "true". The JVM data model picks the folder. Any other model copies nothing but still logs
     * success.
     */
    private static void copyPgVerifyUniqExtension(Properties props) throws Exception {
        if ("true".equals(System.getProperty("pguniqverifyextn.installed", "false"))) {
            return;
        }
        LOGGER.log(Level.INFO, "Inside Copy Pg Verify Extn Method");
        final String serverHome = UpdateManagerUtil.getServerDir();
        // props must hold "patchversion" and "context". A null in the extra arguments of Paths.get
        // throws NullPointerException.
        Path patchDir = Paths.get(serverHome,"Patch",props.getProperty("patchversion"),props.getProperty("context"),"PreInstall");
        final String pmpBitness = System.getProperty("sun.arch.data.model");
        LOGGER.log(Level.INFO, "Inside Copy Pg Verify Extn Method- pmp bitness" + pmpBitness + "---");
        if ("32".equalsIgnoreCase(pmpBitness.trim())) {
            LOGGER.log(Level.INFO, "Inside Copy Pg Verify Extn Method 32");
            Path pgverify32extn = Paths.get(patchDir.toString(),"pgsql_extension","32");
            final Path destinationPgsqlLocation = Paths.get(serverHome,"pgsql");
            final File pgverify32extnFile = pgverify32extn.toFile();
            final File destinationPgsqlLocationFile = destinationPgsqlLocation.toFile();
            copyDirectory(pgverify32extnFile, destinationPgsqlLocationFile);
        }
        else if ("64".equalsIgnoreCase(pmpBitness.trim())) {
            LOGGER.log(Level.INFO, "Inside Copy Pg Verify Extn Method 64");
            final Path pgverifyextn = Paths.get(patchDir.toString(),"pgsql_extension","64");
            final Path destinationPgsqlLocation = Paths.get(serverHome,"pgsql");
            final File pgverifyextnFile = pgverifyextn.toFile();
            final File destinationPgsqlLocationFile = destinationPgsqlLocation.toFile();
            copyDirectory(pgverifyextnFile, destinationPgsqlLocationFile);
        }
        LOGGER.log(Level.INFO, "Successfully copied pg uniq extention files to pgsql directory");
    }
    
    /**
     * Copies a tree recursively. Each missing directory is made with mkdir, which creates one
     * level, so the parent of dest must already exist. Existing directories are merged into, and
     * each plain file is copied by PostgresPreProcessor.copyFile. For example, src/lib/a.so is
     * copied to dest/lib/a.so after dest/lib is created.
     */
    private static void copyDirectory(final File src, final File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
                LOGGER.log(Level.INFO, "Copied {0} To {1}", new Object[] { src.getAbsolutePath(), dest.getAbsolutePath() });
            }
            final String[] files = src.list();
            for (final String file : files) {
                final File srcFile = new File(src, file);
                final File destFile = new File(dest, file);
                copyDirectory(srcFile, destFile);
            }
        }
        else {
            PostgresPreProcessor.copyFile(src, dest);
        }
    }
    
    /**
     * Uses a connection separate from the scanners. IF NOT EXISTS makes a repeated run harmless.
     * Any failure is logged and rethrown, which stops checkAndDeleteDuplicatePkUk before scanning.
     */
    private static void installPgVerifyUniqExtension(final String url, final String username, final String password) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = DriverManager.getConnection(url, username, password);
            statement = connection.createStatement();
            final String installationQuery = "CREATE EXTENSION IF NOT EXISTS pg_verify_uniq;";
            statement.executeUpdate(installationQuery);
            LOGGER.log(Level.INFO, "Installed the pg_verify_unique extension");
        }
        catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exeption while installing pg_verify_unique extension");
            throw e;
        }
        finally {
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }
    
    /**
     * IF EXISTS makes the drop harmless when the extension is already gone. A failure is logged
     * and rethrown out of the caller's finally block.
     */
    private static void dropPgVerifyUniqExtension(final String url, final String username, final String password) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = DriverManager.getConnection(url, username, password);
            statement = connection.createStatement();
            final String installationQuery = "DROP EXTENSION IF EXISTS pg_verify_uniq;";
            statement.executeUpdate(installationQuery);
            LOGGER.log(Level.INFO, "Dropped the pg_verify_unique extension");
        }
        catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exeption while dropping pg_verify_unique extension");
            throw e;
        }
        finally {
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }
    
    /**
     * Scans one table on a pool thread. call() opens one connection and one statement, runs the
     * primary-key pass and then the unique-key pass, and reports through the shared static fields.
     * The statement is reused for every query, so each result set is closed before the next
     * executeQuery; re-executing a JDBC statement would close an open one anyway.
     */
    static class TableScanner implements Callable<Boolean>
    {
        TableDefinition table;
        String url;
        String username;
        String password;
        DuplicateRecordHandler duplicateRecordHandler;
        Logger logger;
        /**
         * The same map object as the outer duplicateRowDetails, handed in by the constructor.
         */
        ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>> duplicateRowDetails;
        /**
         * Keys of the innermost tracking map.
         */
        private static final String DUPLICATECOUNT = "duplicate-count";
        private static final String SUCCESSFULLREMOVALCOUNT = "removal-count";
        
        TableScanner(final TableDefinition table, final String url, final String username, final String password, final DuplicateRecordHandler duplicateRecordHandler, final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>> duplicateRowDetails) {
            this.table = table;
            this.url = url;
            this.username = username;
            this.password = password;
            this.duplicateRecordHandler = duplicateRecordHandler;
            // The logger is named after the table so each scanner's output can be told apart. A
            // definition with no table name falls back to the class logger.
            this.logger = Logger.getLogger((table.getTableName() != null) ? table.getTableName() : DuplicateDataHandlerPostgresUpgrade.class.getName());
            this.duplicateRowDetails = duplicateRowDetails;
        }
        /**
         * Builds a query over the pg_verify_uniq set-returning function for the given constraint.
         * Each result row is one group: the shared key values plus a tid[] of the ctids holding
         * them. The AS list must declare each key column's type. tinyint becomes smallint because
         * PostgreSQL has no tinyint. The IS NOT NULL filters drop groups with a null key part. The
         * whole string is lowercased, so the table and constraint names must match their lowercase
         * forms. For key (ID) on Foo with constraint Foo_PK, the query reads select "id","ctids"
         * from pg_verify_uniq('foo'::regclass, 'foo_pk') as ("id" <type>,ctids tid[]) where "id"
         * is not null.
         */
        private String constructDuplicateCtidQuery(final List<String> columns, final String constraint) throws QueryConstructionException {
            final StringBuilder duplicateCtidQuery = new StringBuilder();
            duplicateCtidQuery.append("SELECT").append(" ");
            for (final String column : columns) {
                duplicateCtidQuery.append("\"").append(column).append("\"").append(",");
            }
            duplicateCtidQuery.append("\"").append("ctids").append("\"").append(" ");
            duplicateCtidQuery.append("from pg_verify_uniq" + "('" + table.getTableName() + "'::regclass, '"+ constraint.trim() +"') AS (");
            for (final String column : columns) {
                String dataType = this.table.getColumnDefinitionByName(column).getDataType();
                if (dataType != null && "tinyint".equalsIgnoreCase(dataType)) {
                    dataType = "smallint";
                }
                duplicateCtidQuery.append("\"").append(column).append("\"").append(" ").append(dataType).append(",");
            }
            duplicateCtidQuery.append("ctids tid[]) where ");
            boolean isFirst = true;
            for (final String column : columns) {
                if (!isFirst) {
                    duplicateCtidQuery.append(" AND ");
                }
                duplicateCtidQuery.append("\"").append(column).append("\"").append(" IS NOT NULL");
                isFirst = false;
            }
            return duplicateCtidQuery.toString().toLowerCase();
        }
        
        /**
         * Fetches every row of one group by ctid: SELECT ctid, * FROM t WHERE ctid = a OR ctid =
         * b. The SQL generator renders the values. Lowercasing leaves ctid literals such as (0,1)
         * unchanged.
         */
        private String constructDuplicateRecordsQuery(final DuplicateRecord duplicateRecord) throws QueryConstructionException {
            final StringBuilder dupRecords = new StringBuilder();
            dupRecords.append("SELECT ctid, * FROM ").append(this.table.getTableName()).append(" WHERE ");
            Criteria criteria = null;
            for (final Object ctid : duplicateRecord.getCtids()) {
                if (criteria == null) {
                    criteria = new Criteria(new Column(this.table.getTableName(), "ctid"), ctid, QueryConstants.EQUAL);
                }
                else {
                    criteria = criteria.or(new Criteria(new Column(this.table.getTableName(), "ctid"), ctid, QueryConstants.EQUAL));
                }
            }
            dupRecords.append(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().formWhereClause(criteria));
            return dupRecords.toString().toLowerCase();
        }
        
        /**
         * Looks up the group's key values with an AND of column = value criteria, for example ID =
         * 5 AND ORG = 2. This shows which rows a plain key lookup returns, as opposed to the ctid
         * fetch above. Zero rows, one row and more than one row each lead to a different path in
         * the callers.
         */
        private String constructUsableRecordQuery(final DuplicateRecord duplicateRecord) throws QueryConstructionException {
            Criteria criteria = null;
            for (final String column : duplicateRecord.getPkOrUkData().keySet()) {
                if (criteria == null) {
                    criteria = new Criteria(new Column(this.table.getTableName(), column), duplicateRecord.getPkOrUkData().get(column), QueryConstants.EQUAL);
                }
                else {
                    criteria = criteria.and(new Criteria(new Column(this.table.getTableName(), column), duplicateRecord.getPkOrUkData().get(column), QueryConstants.EQUAL));
                }
            }
            final StringBuilder usableRecordQuery = new StringBuilder();
            // Only the table name is lowercased: the key values are matched as they are stored.
            usableRecordQuery.append("SELECT ctid, * FROM ").append(table.getTableName().toLowerCase()).append(" WHERE ");
            usableRecordQuery.append(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().formWhereClause(criteria));
            return usableRecordQuery.toString();
        }
        
        /**
         * Used when the key lookup found no row. count starts at 0 when deleteDuplicateHiddenRows
         * is false, so the first ctid gets no criterion and survives. For ctids
         * [(0,1),(0,5),(2,3)], that deletes (0,5) and (2,3). With the flag true, count starts at 1
         * and all three are deleted.
         */
        private String constructAllDuplicateHiddenRowsDeleteQuery(final DuplicateRecord duplicateRecord) throws QueryConstructionException {
            final StringBuilder deleteCtidQuery = new StringBuilder();
            deleteCtidQuery.append("DELETE FROM ").append(table.getTableName()).append(" WHERE ");
            Criteria criteria = null;
            int count = deleteDuplicateHiddenRows ? 1 : 0;
            for (final Object ctid : duplicateRecord.getCtids()) {
                if (count != 0) {
                    if (criteria == null) {
                        criteria = new Criteria(new Column(table.getTableName(), "ctid"), ctid, QueryConstants.EQUAL);
                    }
                    else {
                        criteria = criteria.or(new Criteria(new Column(table.getTableName(), "ctid"), ctid, QueryConstants.EQUAL));
                    }
                }
                count++;
            }
            deleteCtidQuery.append(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().formWhereClause(criteria));
            return deleteCtidQuery.toString().toLowerCase();
        }
        
        /**
         * Deletes every ctid of the group except the one the handler chose. The comparison is
         * textual, on each PGobject's value, so ctidToRetain must use the same form as the ctid
         * column read by getString, such as "(0,5)". For ctids [(0,1),(0,5)] and retain "(0,5)",
         * only (0,1) is deleted.
         */
        private String constructDuplicateRowsDeleteQuery(final DuplicateRecord duplicateRecord, final String ctidToRetain) throws QueryConstructionException {
            final StringBuilder deleteCtidQuery = new StringBuilder();
            deleteCtidQuery.append("DELETE FROM ").append(table.getTableName()).append(" WHERE ");
            Criteria criteria = null;
            for (final Object ctid : duplicateRecord.getCtids()) {
                if (!((PGobject)ctid).getValue().equals(ctidToRetain)) {
                    if (criteria == null) {
                        criteria = new Criteria(new Column(table.getTableName(), "ctid"), ctid, QueryConstants.EQUAL);
                    }
                    else {
                        criteria = criteria.or(new Criteria(new Column(table.getTableName(), "ctid"), ctid, QueryConstants.EQUAL));
                    }
                }
            }
            deleteCtidQuery.append(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().formWhereClause(criteria));
            return deleteCtidQuery.toString().toLowerCase();
        }
        
        /**
         * Creates the nested maps on first use, then overwrites the value for key. Callers pass
         * running totals after each group, so the last call leaves the totals for the constraint.
         * For example, after groups removing 2 and then 1 rows, "removal-count" is "3".
         */
        private void addToTracking(final String constraintName, final String key, final int value) {
            if (!this.duplicateRowDetails.containsKey(this.table.getTableName())) {
                this.duplicateRowDetails.put(this.table.getTableName(), new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>());
            }
            if (!this.duplicateRowDetails.get(this.table.getTableName()).containsKey(constraintName)) {
                this.duplicateRowDetails.get(this.table.getTableName()).put(constraintName, new ConcurrentHashMap<String, String>());
            }
            this.duplicateRowDetails.get(this.table.getTableName()).get(constraintName).put(key, "" + value);
        }
        
        /**
         * Checks the primary key. Returns true when the table has no primary-key name or no
         * duplicate group. Returns false at once when a key lookup returns more than one row; the
         * remaining groups are then skipped. Also returns false, after finishing all groups, when
         * the handler declines any group. SQL errors propagate to call().
         */
        private boolean removeDuplicatePk(final Statement statement) throws SQLException, QueryConstructionException {
            this.logger.log(Level.INFO, "Going to process rows with duplicate PK");
            boolean returnValue = true;
            if (this.table.getPrimaryKey().getName() == null) {
                this.logger.log(Level.INFO, "Primary key not present");
                return true;
            }
            int removedCount = 0;
            final List<String> primaryKeyColumns = this.table.getPrimaryKey().getColumnList();
            final List<DuplicateRecord> duplicateRecords = new ArrayList<DuplicateRecord>();
            // The constraint name passed here is the possibly suffixed one set in
            // checkAndDeleteDuplicatePkUk.
            final String duplicateCtidQuery = this.constructDuplicateCtidQuery(primaryKeyColumns,this.table.getPrimaryKey().getName());
            this.logger.log(Level.INFO, "Executing Query: " + duplicateCtidQuery);
            final ResultSet resultSet = statement.executeQuery(duplicateCtidQuery);
            // This try, catch and finally shape matches try-with-resources: a failure while
            // closing is added as suppressed to the first exception instead of replacing it. The
            // same shape recurs below for each result set, the statement and the connection.
            Throwable primaryException = null;
            try {
                while (resultSet.next()) {
                    final Map<String, Object> pkData = new HashMap<String, Object>(primaryKeyColumns.size());
                    for (final String columnName : primaryKeyColumns) {
                        pkData.put(columnName, resultSet.getObject(columnName));
                    }
                    // The tid[] column comes back as a JDBC Array whose elements are later cast to
                    // PGobject when the delete query is built.
                    final Object[] ctids = (Object[])resultSet.getArray("ctids").getArray();
                    duplicateRecords.add(new DuplicateRecord(this.table, ctids, pkData));
                }
            }
            catch (final Throwable thrown) {
                primaryException = thrown;
                throw thrown;
            }
            finally {
                if (resultSet != null) {
                    if (primaryException != null) {
                        try {
                            resultSet.close();
                        }
                        catch (final Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    }
                    else {
                        resultSet.close();
                    }
                }
            }
            // Returning here adds no tracking entry, so duplicateRowDetails only lists tables and
            // constraints that had duplicates.
            if (duplicateRecords.size() == 0) {
                return true;
            }
            int totalDuplicateCount = 0;
            // Marks duplicates as present before any handler decision, so
            // checkDuplicateRecordOldDB reports them even when nothing is deleted.
            DuplicateDataHandlerPostgresUpgrade.duplicateDataPresent = true;
            DuplicateDataHandlerPostgresUpgrade.affectedTables.add(this.table.getTableName());
            this.logger.log(Level.INFO, "--------------------------------------");
            this.logger.log(Level.INFO, "Table : " + this.table.getTableName());
            this.logger.log(Level.INFO, "--------------------------------------");
            this.logger.info("Found " + duplicateRecords.size() + " duplicate records");
            for (final DuplicateRecord duplicateRecord : duplicateRecords) {
                final List<Record> records = new ArrayList<Record>();
                final ResultSet duplicateRows = statement.executeQuery(this.constructDuplicateRecordsQuery(duplicateRecord));
                primaryException = null;
                try {
                    while (duplicateRows.next()) {
                        // Every column is read as a string and keyed by its definition. The row's
                        // ctid text goes with it into Record for the handler.
                        final List<ColumnDefinition> columns = this.table.getColumnList();
                        final Map<ColumnDefinition, Object> data = new HashMap<ColumnDefinition, Object>();
                        for (final ColumnDefinition column : columns) {
                            data.put(column, duplicateRows.getString(column.getColumnName()));
                        }
                        records.add(new Record(this.table, duplicateRows.getString("ctid"), data));
                    }
                }
                catch (final Throwable thrown) {
                    primaryException = thrown;
                    throw thrown;
                }
                finally {
                    if (duplicateRows != null) {
                        if (primaryException != null) {
                            try {
                                duplicateRows.close();
                            }
                            catch (final Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        }
                        else {
                            duplicateRows.close();
                        }
                    }
                }
                // Adds the extra copies beyond one per group. Groups of 3 and 2 rows give 2 + 1 =
                // 3.
                totalDuplicateCount += records.size() - 1;
                Record selectableRecord = null;
                final String usableRecordQuery = this.constructUsableRecordQuery(duplicateRecord);
                this.logger.log(Level.INFO, "Executing Query: " + usableRecordQuery);
                final ResultSet usableRows = statement.executeQuery(usableRecordQuery);
                primaryException = null;
                try {
                    // The ctid is read from column 1 because the query selects ctid before *. This
                    // row becomes the candidate handed to the handler.
                    if (usableRows.next()) {
                        final List<ColumnDefinition> columns = this.table.getColumnList();
                        final Map<ColumnDefinition, Object> data = new HashMap<ColumnDefinition, Object>();
                        for (final ColumnDefinition column : columns) {
                            data.put(column, usableRows.getString(column.getColumnName()));
                        }
                        selectableRecord = new Record(this.table, usableRows.getString(1), data);
                    }
                    // A second row means the key lookup itself is ambiguous. The select query is
                    // written to the file for manual action, and the method returns false without
                    // tracking this group. The finally below still closes the result set.
                    if (usableRows.next()) {
                        this.logger.log(Level.SEVERE, "Expected only ony usable data, but more data selected. Query: " + usableRecordQuery);
                        this.logger.log(Level.SEVERE, "More usable data, Table Name: " + this.table.getTableName());
                        DuplicateDataHandlerPostgresUpgrade.writeIntoFile("-------------------------------------------------------------");
                        DuplicateDataHandlerPostgresUpgrade.writeIntoFile("More than one row is found for, Table Name - " + this.table.getTableName());
                        DuplicateDataHandlerPostgresUpgrade.writeIntoFile("Use the below query to select those records and delete it accordingly");
                        DuplicateDataHandlerPostgresUpgrade.writeIntoFile("Select Query - " +usableRecordQuery);
                        DuplicateDataHandlerPostgresUpgrade.writeIntoFile("-------------------------------------------------------------");
                        return false;
                    }
                }
                catch (final Throwable thrown) {
                    primaryException = thrown;
                    throw thrown;
                }
                finally {
                    if (usableRows != null) {
                        if (primaryException != null) {
                            try {
                                usableRows.close();
                            }
                            catch (final Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        }
                        else {
                            usableRows.close();
                        }
                    }
                }
                // With no handler, nothing is deleted for any group, counts are still tracked, and
                // the pass can still return true.
                if (this.duplicateRecordHandler != null) {
                    // No row came back from the key lookup, so the group is removed by ctid only.
                    // The delete is always written to the file and runs only when
                    // deleteDuplicateRows is set.
                    if (selectableRecord == null) {
                        this.logger.info("Selected records are null so deleting all records : ");
                        final String deleteCtidQuerry = this.constructAllDuplicateHiddenRowsDeleteQuery(duplicateRecord);
                        DuplicateDataHandlerPostgresUpgrade.writeIntoFile(deleteCtidQuerry);
                        this.logger.log(Level.INFO, "Query is added in file");
                        if (DuplicateDataHandlerPostgresUpgrade.deleteDuplicateRows) {
                            this.logger.info("deleting hidden record Using query - " + deleteCtidQuerry);
                            final int delRowCount = statement.executeUpdate(deleteCtidQuerry);
                            this.logger.info("Hidden records Deleted " + delRowCount + " rows");
                            removedCount += delRowCount;
                            DuplicateDataHandlerPostgresUpgrade.isDuplicateRecordsDeleted = true;
                        }
                    }
                    if (selectableRecord != null) {
                        this.logger.info("Selected records are not null : so getting selectable ctid");
                        // The handler sees every row of the group plus the key-lookup row. Its
                        // return value is the ctid to keep, and null means the group is left
                        // untouched.
                        final String ctid = this.duplicateRecordHandler.handleRows(this.table, records, selectableRecord, DuplicateDataHandlerPostgresUpgrade.deleteDuplicateNotEqualRows);
                        if (ctid != null) {
                            this.logger.info("Allowed CTID : " + ctid + " : Others will remove");
                            final String deleteCtidQuerry = this.constructDuplicateRowsDeleteQuery(duplicateRecord, ctid);
                            this.logger.log(Level.INFO, "Deleting duplicate data using Query : " + deleteCtidQuerry);
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile(deleteCtidQuerry);
                            this.logger.log(Level.INFO, "Query is added in file");
                            if (DuplicateDataHandlerPostgresUpgrade.deleteDuplicateRows) {
                                final int delRowCount = statement.executeUpdate(deleteCtidQuerry);
                                this.logger.info("Deleted " + delRowCount + " rows");
                                removedCount += delRowCount;
                                DuplicateDataHandlerPostgresUpgrade.isDuplicateRecordsDeleted = true;
                            }
                        }
                        else {
                            this.logger.severe("Leaving duplicates as it for the table - " + this.table.getTableName());
                            DuplicateDataHandlerPostgresUpgrade.isDuplicateRecordsDeleted = false;
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile("-------------------------------------------------------------");
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile("Leaving duplicates as it for the table - " + this.table.getTableName() + ".\nCheck DuplicateDataValues.txt file for duplicate values and select usable record");
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile("-------------------------------------------------------------");
                            returnValue = false;
                        }
                    }
                }
                // Called after every group with running totals, so the stored counts are
                // cumulative for this primary key.
                this.addToTracking(this.table.getPrimaryKey().getName(), "duplicate-count", totalDuplicateCount);
                this.addToTracking(this.table.getPrimaryKey().getName(), "removal-count", removedCount);
            }
            return returnValue;
        }
        
        /**
         * Runs the same steps as removeDuplicatePk for each unique key, with separate counters per
         * key. A null key collection returns true. A failed ctid query for one key is printed and
         * treated as having no groups. A key lookup returning more than one row returns false and
         * skips the remaining unique keys. Unlike the primary-key pass, the handler is called even
         * after a hidden-row delete, with null as selectableRecord, and a non-null ctid leads to a
         * second delete built from the same ctids.
         */
        private boolean removeDuplicateUk(final Statement statement) throws SQLException, QueryConstructionException {
            this.logger.log(Level.INFO, "Going to process rows with duplicate UK");
            boolean returnValue = true;
            Collection<UniqueKeyDefinition> uniqueKeys = null;
            uniqueKeys = this.table.getUniqueKeys();
            if (uniqueKeys == null) {
                this.logger.log(Level.INFO, "No UK found for the table " + this.table.getTableName() + " So Skipping that table and proceeding further");
                return returnValue;
            }
            for (final UniqueKeyDefinition uniqueKey : uniqueKeys) {
                int removedCount = 0;
                final List<String> uniqueKeyColumns = uniqueKey.getColumns();
                final List<DuplicateRecord> duplicateRecords = new ArrayList<DuplicateRecord>();
                final String duplicateCtidQuery = this.constructDuplicateCtidQuery(uniqueKeyColumns,uniqueKey.getName());
                this.logger.log(Level.INFO, "Executing Query: " + duplicateCtidQuery);
                // Catches only errors from the ctid query and its reading, such as a constraint
                // name pg_verify_uniq rejects. duplicateRecords then stays empty, so the continue
                // below moves to the next key.
                try {
                    final ResultSet resultSet = statement.executeQuery(duplicateCtidQuery);
                    Throwable primaryException = null;
                    try {
                        while (resultSet.next()) {
                            final Map<String, Object> ukData = new HashMap<String, Object>(uniqueKeyColumns.size());
                            for (final String columnName : uniqueKeyColumns) {
                                ukData.put(columnName, resultSet.getObject(columnName));
                            }
                            final Object[] ctids = (Object[])resultSet.getArray("ctids").getArray();
                            duplicateRecords.add(new DuplicateRecord(this.table, ctids, ukData));
                        }
                    }
                    catch (final Throwable thrown) {
                        primaryException = thrown;
                        throw thrown;
                    }
                    finally {
                        if (resultSet != null) {
                            if (primaryException != null) {
                                try {
                                    resultSet.close();
                                }
                                catch (final Throwable closeException) {
                                    primaryException.addSuppressed(closeException);
                                }
                            }
                            else {
                                resultSet.close();
                            }
                        }
                    }
                }
                catch (final Exception ex) {
                    ex.printStackTrace();
                }
                if (duplicateRecords.size() == 0) {
                    continue;
                }
                DuplicateDataHandlerPostgresUpgrade.duplicateDataPresent = true;
                int totalDuplicateCount = 0;
                DuplicateDataHandlerPostgresUpgrade.affectedTables.add(this.table.getTableName());
                this.logger.log(Level.INFO, "--------------------------------------");
                this.logger.log(Level.INFO, "Table : " + this.table.getTableName());
                this.logger.log(Level.INFO, "--------------------------------------");
                this.logger.info("Found " + duplicateRecords.size() + " duplicate records");
                for (final DuplicateRecord duplicateRecord : duplicateRecords) {
                    final List<Record> records = new ArrayList<Record>();
                    final String duplicateRecordsQuery = this.constructDuplicateRecordsQuery(duplicateRecord);
                    this.logger.log(Level.INFO, "Executing Query: " + duplicateRecordsQuery);
                    final ResultSet duplicateRows = statement.executeQuery(duplicateRecordsQuery);
                    Throwable recordsException = null;
                    try {
                        while (duplicateRows.next()) {
                            final List<ColumnDefinition> columns = this.table.getColumnList();
                            final Map<ColumnDefinition, Object> data = new HashMap<ColumnDefinition, Object>();
                            for (final ColumnDefinition column : columns) {
                                data.put(column, duplicateRows.getString(column.getColumnName()));
                            }
                            records.add(new Record(this.table, duplicateRows.getString("ctid"), data));
                        }
                    }
                    catch (final Throwable thrown) {
                        recordsException = thrown;
                        throw thrown;
                    }
                    finally {
                        if (duplicateRows != null) {
                            if (recordsException != null) {
                                try {
                                    duplicateRows.close();
                                }
                                catch (final Throwable closeException) {
                                    recordsException.addSuppressed(closeException);
                                }
                            }
                            else {
                                duplicateRows.close();
                            }
                        }
                    }
                    // Counters here start at zero for each unique key, so the tracked totals cover
                    // one constraint only.
                    totalDuplicateCount += records.size() - 1;
                    Record selectableRecord = null;
                    final String usableRecordQuery = this.constructUsableRecordQuery(duplicateRecord);
                    this.logger.log(Level.INFO, "Executing Query: " + usableRecordQuery);
                    final ResultSet usableRows = statement.executeQuery(usableRecordQuery);
                    Throwable usableRecordException = null;
                    try {
                        if (usableRows.next()) {
                            final List<ColumnDefinition> columns = this.table.getColumnList();
                            final Map<ColumnDefinition, Object> data = new HashMap<ColumnDefinition, Object>();
                            for (final ColumnDefinition column : columns) {
                                data.put(column, usableRows.getString(column.getColumnName()));
                            }
                            selectableRecord = new Record(this.table, usableRows.getString(1), data);
                        }
                        if (usableRows.next()) {
                            this.logger.log(Level.SEVERE, "Expected only ony usable data, but more data selected. Query: " + usableRecordQuery);
                            this.logger.log(Level.SEVERE, "More usable data, Table Name: " + this.table.getTableName());
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile("-------------------------------------------------------------");
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile("More than one row is found for, Table Name - " + this.table.getTableName());
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile("Use the below query to select those records and delete it accordingly");
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile("Select Query - " +usableRecordQuery);
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile("-------------------------------------------------------------");
                            return false;
                        }
                    }
                    catch (final Throwable thrown) {
                        usableRecordException = thrown;
                        throw thrown;
                    }
                    finally {
                        if (usableRows != null) {
                            if (usableRecordException != null) {
                                try {
                                    usableRows.close();
                                }
                                catch (final Throwable closeException) {
                                    usableRecordException.addSuppressed(closeException);
                                }
                            }
                            else {
                                usableRows.close();
                            }
                        }
                    }
                    if (this.duplicateRecordHandler != null) {
                        if (selectableRecord == null) {
                            this.logger.info("Selected records are null so deleting all records : ");
                            final String deleteCtidQuerry = this.constructAllDuplicateHiddenRowsDeleteQuery(duplicateRecord);
                            this.logger.info("deleting hidden record query" + deleteCtidQuerry);
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile(deleteCtidQuerry);
                            this.logger.log(Level.INFO, "Query is added in file");
                            if (DuplicateDataHandlerPostgresUpgrade.deleteDuplicateRows) {
                                final int delRowCount = statement.executeUpdate(deleteCtidQuerry);
                                this.logger.info("Hidden records Deleted " + delRowCount + " rows");
                                removedCount += delRowCount;
                                DuplicateDataHandlerPostgresUpgrade.isDuplicateRecordsDeleted = true;
                            }
                        }
                        // Reached whether or not a usable row was found, so the handler must
                        // accept a null selectableRecord here.
                        final String ctid = this.duplicateRecordHandler.handleRows(this.table, records, selectableRecord, DuplicateDataHandlerPostgresUpgrade.deleteDuplicateNotEqualRows);
                        if (ctid != null) {
                            this.logger.info("Allowed CTID : " + ctid + " : Others will remove");
                            final String deleteCtidQuerry = this.constructDuplicateRowsDeleteQuery(duplicateRecord, ctid);
                            this.logger.log(Level.INFO, "Deleting duplicate data using Query : " + deleteCtidQuerry);
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile(deleteCtidQuerry);
                            this.logger.log(Level.INFO, "Query is added in file");
                            if (DuplicateDataHandlerPostgresUpgrade.deleteDuplicateRows) {
                                final int delRowCount = statement.executeUpdate(deleteCtidQuerry);
                                this.logger.info("Deleted " + delRowCount + " rows");
                                removedCount += delRowCount;
                                DuplicateDataHandlerPostgresUpgrade.isDuplicateRecordsDeleted = true;
                            }
                        }
                        else {
                            DuplicateDataHandlerPostgresUpgrade.isDuplicateRecordsDeleted = false;
                            this.logger.severe("Leaving duplicates as it for the table" + this.table.getTableName());
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile("-------------------------------------------------------------");
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile("Leaving duplicates as it for the table - " + this.table.getTableName() + ".\nCheck DuplicateDataValues.txt file for duplicate values and select usable record");
                            DuplicateDataHandlerPostgresUpgrade.writeIntoFile("-------------------------------------------------------------");
                            returnValue = false;
                        }
                    }
                    this.addToTracking(uniqueKey.getName(), "duplicate-count", totalDuplicateCount);
                    this.addToTracking(uniqueKey.getName(), "removal-count", removedCount);
                }
            }
            return returnValue;
        }
        
        /**
         * Both passes always run in order, because both results are computed before they are
         * checked; a false from the primary-key pass does not skip unique keys. An exception from
         * the primary-key pass does skip the unique-key pass. Any Exception sets the shared flag
         * to false and makes the task return null instead of false.
         */
        @Override
        public Boolean call() throws Exception {
            try {
                final Connection connection = DriverManager.getConnection(this.url, this.username, this.password);
                Throwable connectionException = null;
                try {
                    final Statement statement = connection.createStatement();
                    Throwable statementException = null;
                    try {
                        this.logger.log(Level.INFO, "-------------------------------------------");
                        this.logger.log(Level.INFO, "TableScanner for " + this.table.getTableName());
                        final boolean isDuplicatePkRemovalSuccessful = this.removeDuplicatePk(statement);
                        final boolean isDuplicateUkRemovalSuccessful = this.removeDuplicateUk(statement);
                        // Only failures are written to the shared flag, so one scanner's success
                        // never undoes another's failure.
                        if (!isDuplicatePkRemovalSuccessful || !isDuplicateUkRemovalSuccessful) {
                            DuplicateDataHandlerPostgresUpgrade.isPkUkRemovalSuccess = false;
                        }
                        this.logger.log(Level.INFO, "-------------------------------------------");
                        return isDuplicatePkRemovalSuccessful && isDuplicateUkRemovalSuccessful;
                    }
                    catch (final Throwable thrown) {
                        statementException = thrown;
                        throw thrown;
                    }
                    finally {
                        if (statement != null) {
                            if (statementException != null) {
                                try {
                                    statement.close();
                                }
                                catch (final Throwable closeException) {
                                    statementException.addSuppressed(closeException);
                                }
                            }
                            else {
                                statement.close();
                            }
                        }
                    }
                }
                catch (final Throwable thrown) {
                    connectionException = thrown;
                    throw thrown;
                }
                finally {
                    if (connection != null) {
                        if (connectionException != null) {
                            try {
                                connection.close();
                            }
                            catch (final Throwable closeException) {
                                connectionException.addSuppressed(closeException);
                            }
                        }
                        else {
                            connection.close();
                        }
                    }
                }
            }
            catch (final Exception e) {
                DuplicateDataHandlerPostgresUpgrade.isPkUkRemovalSuccess = false;
                e.printStackTrace();
                return null;
            }
        }
    }
    
    /**
     * One physical row: its table, its ctid text and every column value read as a string. Scanners
     * build these and hand them to DuplicateRecordHandler.handleRows.
     */
    public static class Record
    {
        TableDefinition table;
        String ctid;
        Map<ColumnDefinition, Object> data;
        
        Record(final TableDefinition table, final String ctid, final Map<ColumnDefinition, Object> data) {
            this.table = table;
            this.ctid = ctid;
            this.data = data;
        }
        
        public String getCtid() {
            return this.ctid;
        }
        
        public TableDefinition getTable() {
            return this.table;
        }
        
        public Map<ColumnDefinition, Object> getData() {
            return this.data;
        }
    }
    
    /**
     * One group returned by pg_verify_uniq: the key values by column name and the ctid objects of
     * all rows holding them.
     */
    static class DuplicateRecord
    {
        TableDefinition table;
        Map<String, Object> pkOrUkData;
        Object[] ctids;
        
        DuplicateRecord(final TableDefinition table, final Object[] ctids, final Map<String, Object> pkOrUkData) {
            this.table = table;
            this.ctids = ctids;
            this.pkOrUkData = pkOrUkData;
        }
        
        public TableDefinition getTable() {
            return this.table;
        }
        
        public Object[] getCtids() {
            return this.ctids;
        }
        
        public Map<String, Object> getPkOrUkData() {
            return this.pkOrUkData;
        }
        
        /**
         * The group size, for example 3 for ctids [(0,1),(0,5),(2,3)].
         */
        public long getRowCount() {
            return this.ctids.length;
        }
        
        /**
         * Lists the key pairs in hash-map order, each followed by a space, so {ID=5} gives "ID=5
         * ".
         */
        @Override
        public String toString() {
            final StringBuilder stringBuilder = new StringBuilder();
            for (final Map.Entry entry : this.pkOrUkData.entrySet()) {
                stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append(" ");
            }
            return stringBuilder.toString();
        }
    }
    
    /**
     * Appends to <server>/logs/DuplicateDataDeleteQueries.txt. The file is opened and closed on
     * each call, and any failure is only logged, so reporting never stops a scan. A missing logs
     * directory makes createNewFile throw, and that entry is lost.
     */
    private static void writeIntoFile(final String text) {
        final String serverHome = UpdateManagerUtil.getServerDir();
        final String file = serverHome + File.separator + "logs" + File.separator + "DuplicateDataDeleteQueries.txt";
        final File dest = new File(file);
        BufferedWriter out = null;
        try {
            if (!dest.exists()) {
                dest.createNewFile();
            }
            out = new BufferedWriter(new FileWriter(dest, true));
            out.write("\n");
            // Every entry gets a trailing semicolon, including separator and message lines, not
            // only SQL.
            out.write(text + ";");
            out.write("\n");
        }
        catch (final Exception exp) {
            LOGGER.info(exp.getMessage());
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (final IOException closeException) {
                    LOGGER.info(closeException.getMessage());
                }
            }
        }
    }
    
    /**
     * Decides which row of a group survives. records holds every row fetched by ctid, and
     * selectableRecord is the row the key lookup returned, which may be null in the unique-key
     * pass. The return value must be a ctid text matching a group member, such as "(0,5)", or null
     * to leave the group as it is and mark the pass as failed.
     */
    public interface DuplicateRecordHandler
    {
        String handleRows(final TableDefinition table, final List<Record> records, final Record selectableRecord, boolean deleteNotEqualRows);
    }
}
