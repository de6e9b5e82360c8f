/*
 * Prepares a running installation for a patch and records the outcome, driven through the install
 * and revert entry points of PrePostProcessInterface. install initializes through
 * UpdateManagerUtil and records a status, then installPatch extracts every EEAR archive into a
 * ppmtemp directory under server.home, widens name columns in three meta-data tables, reconciles
 * the stored meta-data rows with data-dictionary XML files, and deletes ppmtemp. The
 * reconciliation loads the meta-data tables once into a DataObject via getData, lets each syncDD
 * call rename or add rows in it, and writes every change with a single update at the end.
 * Extraction must come first because module dictionaries are read from ppmtemp.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pre-processing step whose methods keep no per-call state beyond local variables, so each call
 * rebuilds what it needs from server.home and the database.
 */
public class DefaultPreProcessor implements PrePostProcessInterface {

    private static Logger log = Logger.getLogger(DefaultPreProcessor.class.getName());
    String backUpDir = null;
    /**
     * Message returned by getErrorMsg; nothing in this class reassigns it, so callers always
     * receive this default text.
     */
    String errorMessage = "Error occured...";

    public String getErrorMsg() {
        return this.errorMessage;
    }

    public Object[] getFilesToModify() {
        return null;
    }

    /**
     * Returns 1 on success and 9 on any failure, whether in initialization or in the patch work.
     * The two try blocks differ: when initialization fails the method returns 9 at once without
     * calling stopDB, while once initialization has succeeded stopDB runs in the finally block
     * whatever installPatch does.
     */
    public int install(Properties properties) {
        log.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: install");
        int returnVal = 1;
        try {
            // Marks the properties as belonging to the pre-processor before they are passed to
            // initializeForInstall and written to the log.
            properties.setProperty("isPostProcessor", "false");
            log.log(Level.INFO, "install :: properties :: {0}", properties);
            UpdateManagerUtil.initializeForInstall(properties);
        } catch (Exception e) {
            e.printStackTrace();
            UpdateManagerUtil.revertToConsoleLog();
            // Early return: the database-stopping finally block below is never reached on this
            // path.
            return 9;
        }
        try {
            // Status 1 is recorded before the patch work starts, so it is stored even if
            // installPatch then throws.
            UpdateManagerUtil.updatePPMStatusInApplicationsTable(1);
            installPatch(properties);
        } catch (Exception e) {
            // The exception itself is not logged here; the caller sees only the code 9 while
            // logging is switched back to the console.
            returnVal = 9;
            UpdateManagerUtil.revertToConsoleLog();
        } finally {
            // Runs after both a successful and a failed patch, so the database is stopped before
            // the code is returned.
            UpdateManagerUtil.stopDB();
        }
        log.log(Level.INFO, "Returning From :: DefaultPreProcessor :: install");
        return returnVal;
    }

    public boolean isFilesToBeBackedUp() {
        return true;
    }

    /**
     * Despite the log lines saying nothing is done, this initializes for revert and records status
     * 4. It returns 1 on both paths, including when initialization or the status update throws, so
     * a caller cannot tell the two apart from the return value; stopDB always runs in the finally
     * block.
     */
    public int revert(Properties properties) {
        log.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: revert");
        log.log(Level.INFO, "Nothing to do in DefaultPreProcessor");
        log.log(Level.INFO, "Returning From :: DefaultPreProcessor :: revert");
        try {
            properties.setProperty("isPostProcessor", "false");
            log.log(Level.INFO, "revert  :: properties :: {0}", properties);
            UpdateManagerUtil.initializeForRevert(properties);
            UpdateManagerUtil.updatePPMStatusInApplicationsTable(4);
        } catch (Exception e) {
            log.log(Level.SEVERE, "revert :: Exception occured while invoking updatePPMStatusInApplicationsTable");
            e.printStackTrace();
            return 1;
        } finally {
            UpdateManagerUtil.stopDB();
        }
        return 1;
    }

    /**
     * Order is required: extraction fills ppmtemp, the column widening runs before the sync whose
     * renames write names longer than 30 characters into those columns, the sync reads module
     * dictionaries from ppmtemp, and only then is ppmtemp removed. An exception from any step
     * stops the later steps, leaving ppmtemp in place.
     */
    public void installPatch(Properties properties) throws Exception {
        extractAllEEARs();
        updateNameColumnSizes();
        syncAllDDs();
        clearPPMTempDir();
    }

    /**
     * Failure to delete is only logged at WARNING; the install still counts as successful.
     */
    protected void clearPPMTempDir() {
        String serverHome = System.getProperty("server.home");
        String ppmTempPath = serverHome + File.separator + "ppmtemp";
        File ppmTempDir = new File(ppmTempPath);
        if (ppmTempDir.exists()) {
            boolean isDeleted = deleteDir(ppmTempDir);
            if (!isDeleted) {
                log.log(Level.WARNING, "ppmtemp directory Clearing failed.");
            }
        }
    }

    /**
     * Deletes depth-first: every child is removed before its directory, because File.delete does
     * not remove a non-empty directory. For ppmtemp/a/b.xml the order is b.xml, then a, then
     * ppmtemp. The first child that cannot be deleted ends the walk and returns false, leaving its
     * remaining siblings and the parent in place.
     */
    protected boolean deleteDir(File fileToDelete) {
        log.log(Level.INFO, "deleteDir :: {0}", fileToDelete);
        if (fileToDelete.isDirectory()) {
            // Recursion into each child; a plain file skips this branch and is deleted directly
            // below.
            for (File file : fileToDelete.listFiles()) {
                boolean deleteDir = deleteDir(file);
                if (!deleteDir) {
                    log.log(Level.WARNING, "Unable to delete file [{0}]", file.getAbsolutePath());
                    return deleteDir;
                }
            }
        }
        log.log(Level.INFO, "Deleted the file :: [{0}]", fileToDelete.getAbsoluteFile());
        return fileToDelete.delete();
    }

    /**
     * Starts from an empty ppmtemp directory: any leftover copy from an earlier run is deleted,
     * then the directory is recreated and each EEAR named by UpdateManagerUtil is extracted into
     * its own subdirectory. For an archive named N the source is server.home/applications/N and
     * the target is ppmtemp/N, which is where syncAllDDs later looks for module dictionaries.
     */
    protected void extractAllEEARs() throws Exception {
        String serverHome = System.getProperty("server.home");
        String ppmTempPath = serverHome + File.separator + "ppmtemp";
        File ppmTempDir = new File(ppmTempPath);
        // A failed deletion is only logged, so extraction may then write over files left from a
        // previous run.
        if (ppmTempDir.exists()) {
            boolean isDeleted = deleteDir(ppmTempDir);
            if (!isDeleted) {
                log.log(Level.WARNING, "ppmtemp directory deletion failed.");
            }
        }
        // The return value of mkdir is not checked; an existing directory left by a failed
        // deletion is reused.
        ppmTempDir.mkdir();
        List<String> eearNames = UpdateManagerUtil.getAllEEARnames();
        for (String eearName : eearNames) {
            String eearFilePath = serverHome + File.separator + "applications" + File.separator + eearName;
            File eearFile = new File(eearFilePath);
            UpdateManagerUtil.extractZip(eearFile.getCanonicalPath(), ppmTempDir.getCanonicalPath() + File.separator + eearName);
        }
    }

    /**
     * Widens five name columns, two in TableDetails, two in ColumnDetails and one in
     * ConstraintDefinition, to 100 or 150 characters. Each change is applied twice: rel.alterTable
     * changes the real table and MetaDataUtil.alterTableDefinition updates the cached definition,
     * so the database and the cached meta-data describe the same column size. NOT NULL is kept on
     * the name columns and the display-name columns stay nullable.
     */
    private void updateNameColumnSizes() throws Exception {
        try {
            RelationalAPI rel = RelationalAPI.getInstance();
            AlterTableQuery atq = new AlterTableQueryImpl("TableDetails", 2);
            atq.setColumnName("TABLE_NAME");
            atq.setDataType("CHAR");
            atq.setMaxLength(100);
            atq.setNullable(false);
            log.log(Level.INFO, "Going to change TableDetails.TABLE_NAME column max-size.");
            rel.alterTable(atq);
            MetaDataUtil.alterTableDefinition(atq);
            atq = new AlterTableQueryImpl("TableDetails", 2);
            atq.setColumnName("DISPLAY_NAME");
            atq.setDataType("CHAR");
            atq.setMaxLength(100);
            atq.setNullable(true);
            log.log(Level.INFO, "Going to change TableDetails.DISPLAY_NAME column max-size.");
            rel.alterTable(atq);
            MetaDataUtil.alterTableDefinition(atq);
            atq = new AlterTableQueryImpl("ColumnDetails", 2);
            atq.setColumnName("COLUMN_NAME");
            atq.setDataType("CHAR");
            atq.setMaxLength(150);
            atq.setNullable(false);
            log.log(Level.INFO, "Going to change ColumnDetails.COLUMN_NAME column max-size.");
            rel.alterTable(atq);
            MetaDataUtil.alterTableDefinition(atq);
            atq = new AlterTableQueryImpl("ColumnDetails", 2);
            atq.setColumnName("DISPLAY_NAME");
            atq.setDataType("CHAR");
            atq.setMaxLength(150);
            atq.setNullable(true);
            log.log(Level.INFO, "Going to change ColumnDetails.DISPLAY_NAME column max-size.");
            rel.alterTable(atq);
            MetaDataUtil.alterTableDefinition(atq);
            atq = new AlterTableQueryImpl("ConstraintDefinition", 2);
            atq.setColumnName("CONSTRAINT_NAME");
            atq.setDataType("CHAR");
            atq.setMaxLength(100);
            atq.setNullable(false);
            log.log(Level.INFO, "Going to change ConstraintDefinition.CONSTRAINT_NAME column max-size.");
            rel.alterTable(atq);
            MetaDataUtil.alterTableDefinition(atq);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Loads the application rows and all meta-data tables in one query, producing the DataObject
     * that every syncDD call reads and edits. Tables in the second list are passed to
     * QueryConstructor.get as optional; SB_Applications, TableDetails, ColumnDetails and
     * ConstraintDefinition are not in it. Sorting by application id, table order, column id and
     * constraint id fixes the order in which rows are held.
     */
    protected DataObject getData() throws DataAccessException {
        List tableNames = new ArrayList(10);
        tableNames.add("SB_Applications");
        tableNames.add("TableDetails");
        tableNames.add("ColumnDetails");
        tableNames.add("RangeValues");
        tableNames.add("AllowedValues");
        tableNames.add("ConstraintDefinition");
        tableNames.add("UniqueKeyDefinition");
        tableNames.add("PKDefinition");
        tableNames.add("FKDefinition");
        tableNames.add("FKColumnDefinition");
        tableNames.add("IndexDefinition");
        List optionalTableNames = new ArrayList(5);
        optionalTableNames.add("RangeValues");
        optionalTableNames.add("AllowedValues");
        optionalTableNames.add("UniqueKeyDefinition");
        optionalTableNames.add("PKDefinition");
        optionalTableNames.add("FKDefinition");
        optionalTableNames.add("FKColumnDefinition");
        optionalTableNames.add("IndexDefinition");
        // The null third argument passes no extra criteria, so every row of these tables is read.
        SelectQuery query = QueryConstructor.get(tableNames, optionalTableNames, null);
        query.addSortColumn(new SortColumn(Column.getColumn("SB_Applications", "APPL_ID"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("TableDetails", "TABLE_ORDER"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("ConstraintDefinition", "CONSTRAINT_ID"), true));

        return DataAccess.get(query, false);
    }

    /**
     * Syncs the dictionaries in a fixed order: meta-dd.xml and data-dictionary.xml from the
     * persistence jar, the deployment jar's dictionary, then each module in the order
     * getAllAppNames returns. All of them edit the same DataObject, so a table added by an earlier
     * dictionary can be found by name when a later one adds a foreign key to it. Nothing reaches
     * the database until the single DataAccess.update at the end.
     */
    protected void syncAllDDs() throws Exception {
        log.log(Level.INFO, "sync dds called...");
        String serverHome = System.getProperty("server.home");
        DataObject data = getData();
        String adventNetPersistenceJarPath = serverHome + File.separator + "server/default/lib/AdventNetPersistence.jar";
        File persistenceJar = new File(adventNetPersistenceJarPath);
        String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
        // Builds a jar URL of the form jar:file:<canonical jar path>!/<entry>, so the XML is read
        // straight from inside the archive without extracting it.
        String metaDDURLPath = "jar:file:" + persistenceJar.getCanonicalPath() + "!/" + metaDDEntry;
        URL metaDDURL = new URL(metaDDURLPath);
        log.log(Level.INFO, "Going to sync meta-dd.xml.");
        syncDD(metaDDURL, data);

        String persDDEntry = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
        String persistenceDDURLPath = "jar:file:" + persistenceJar.getCanonicalPath() + "!/" + persDDEntry;
        URL persistenceDDURL = new URL(persistenceDDURLPath);
        log.log(Level.INFO, "Going to sync Persistence data-dictionary.xml.");
        syncDD(persistenceDDURL, data);

        String deploymentJarPath = serverHome + File.separator + "server/default/lib/AdventNetDeploymentManager.jar";
        File deploymentJar = new File(deploymentJarPath);
        String deploymentDDEntry = "conf/data-dictionary.xml";
        String deploymentDDURLPath = "jar:file:" + deploymentJar.getCanonicalPath() + "!/" + deploymentDDEntry;
        URL deploymentDDURL = new URL(deploymentDDURLPath);
        log.log(Level.INFO, "Going to sync Deployment data-dictionary.xml.");
        syncDD(deploymentDDURL, data);

        // An empty list is only logged; the loop below then does nothing and the three jar
        // dictionaries are still written.
        List ModuleInOrder = getAllAppNames();
        if (ModuleInOrder.isEmpty()) {
            log.log(Level.INFO, "No Modules exists.");
        }
        String ppmTempPath = serverHome + File.separator + "ppmtemp";
        File ppmTempDir = new File(ppmTempPath);

        for (Iterator it = ModuleInOrder.iterator(); it.hasNext();) {
            String moduleName = (String) it.next();

            // Each entry is FILENAME/EARFILE, so a module's dictionary is expected at
            // ppmtemp/FILENAME/EARFILE/conf/data-dictionary.xml, matching where extractAllEEARs
            // placed the archive contents.
            String moduleConfPath = ppmTempDir.getCanonicalPath() + File.separator + moduleName + "/conf";
            String ddPath = moduleConfPath + File.separator + "data-dictionary.xml";

            File ddFile = new File(ddPath);
            if (ddFile.exists()) {
                log.log(Level.INFO, "Going to sync data-dictionary :: " + ddFile.getCanonicalPath());
                syncDD(ddFile.toURI().toURL(), data);
            } else {
                // A missing dictionary is logged and skipped; the remaining modules are still
                // synced and the method does not fail.
                log.log(Level.SEVERE, "data-dictionary.xml " + ddFile.getCanonicalPath() + " is missing.");
            }
        }

        // The update is skipped when no dictionary produced a change, avoiding an empty write.
        if (!data.getOperations().isEmpty()) {
            try {
                DataAccess.update(data);
            } catch (DataAccessException dae) {
                dae.printStackTrace();
                throw dae;
            }
        }
        log.log(Level.INFO, "sync dds completed...");
    }

    /**
     * Compares one dictionary against the cached meta-data and records differences in data. Two
     * cases are handled per table, column, foreign key, unique key and index: an object whose name
     * exceeds 30 characters is looked up again by its first 30 characters, and if found its stored
     * row is renamed to the full name; an object found under neither name gets new rows. Tables
     * missing entirely are added whole; for existing tables only the parts are checked.
     */
    protected void syncDD(URL ddUrl, DataObject data) throws Exception {
        DataDictionary dd = DataModelUpdateUtil.getDataDictionary(ddUrl);
        for (TableDefinition td : dd.getTableDefinitions()) {
            // Tags each table with the dictionary's name, which addTableDefinitionInDO later
            // receives as the module name.
            td.setModuleName(dd.getName());
            String tableName = td.getTableName();
            TableDefinition cacheTd = MetaDataUtil.getTableDefinitionByName(tableName);
            if (cacheTd == null) {
                // Example: a 35-character table name absent from the cache is retried under its
                // first 30 characters; if that matches, the TableDetails row is renamed to all 35
                // characters and given the dictionary's display name.
                if (tableName.length() > 30) {
                    log.log(Level.INFO, "table Name : " + tableName + ". Trimmed name : " + tableName.substring(0, 30));
                    cacheTd = MetaDataUtil.getTableDefinitionByName(tableName.substring(0, 30));
                    if (cacheTd != null) {
                        Row tableRow = data.getRow("TableDetails",
                                new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName.substring(0, 30),
                                        QueryConstants.EQUAL));
                        if (tableRow != null) {
                            log.log(Level.INFO, "Updating TableName " + tableName + " in meta-data.");
                            tableRow.set("TABLE_NAME", tableName);
                            tableRow.set("DISPLAY_NAME", td.getDisplayName());
                            data.updateRow(tableRow);
                        }
                    }
                }
            }
            if (cacheTd == null) {
                log.log(Level.SEVERE, "Entry for table \"" + dd.getName() + "\".\"" + tableName + "\" missing. Going to add it in meta-data tables.");
                // A table missing under both names is added with all its parts by
                // SchemaBrowserUtil, so the column and constraint checks in the else branch are
                // not needed for it.
                SchemaBrowserUtil.addTableDefinitionInDO(td.getModuleName(), td, data);
            } else {
                // Looks up the table's row under its full name, which also matches a row just
                // renamed above, since both edits act on the same DataObject.
                Row tableRow = data.getRow("TableDetails",
                        new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
                if (tableRow == null) {
                    // Falls back to the 30-character prefix, the name a row keeps when the rename
                    // above did not take place.
                    tableRow = data.getRow("TableDetails",
                            new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName.substring(0, 30), QueryConstants.EQUAL));
                }
                List<ColumnDefinition> columns = td.getColumnList();
                for (ColumnDefinition cd : columns) {
                    String columnName = cd.getColumnName();
                    ColumnDefinition cacheCd = cacheTd.getColumnDefinitionByName(columnName);
                    // Column lookups are scoped to this table's TABLE_ID, so a column of the same
                    // name in another table is never renamed.
                    if (cacheCd == null && columnName.length() > 30) {
                        log.log(Level.INFO, "column Name : " + columnName + ". Trimmed name : " + columnName.substring(0, 30));
                        cacheCd = cacheTd.getColumnDefinitionByName(columnName.substring(0, 30));
                        if (cacheCd != null) {
                            Criteria cri1 = new Criteria(Column.getColumn("ColumnDetails", "TABLE_ID"), tableRow.get("TABLE_ID"), QueryConstants.EQUAL);
                            Criteria cri2 = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName.substring(0, 30), QueryConstants.EQUAL);
                            Row columnRow = data.getRow("ColumnDetails", cri1.and(cri2));
                            if (columnRow != null) {
                                log.log(Level.INFO, "Update columnName " + tableName + "." + columnName + "in meta-data.");
                                columnRow.set("COLUMN_NAME", columnName);
                                columnRow.set("DISPLAY_NAME", cd.getDisplayName());
                                data.updateRow(columnRow);
                            }
                        }
                    }
                    if (cacheCd == null) {
                        log.log(Level.INFO, "Entry for column \"" + tableName + "\".\"" + cd.getColumnName() + "\" missing. Going to add it in meta-data tables.");
                        // New columns are added before the key and index checks below, because
                        // those resolve column IDs by name from rows already in data.
                        addColumnDetailsInDO(cd, data, tableRow);
                    }
                }

                // When the cache has no primary key one is added; when it has one, only the stored
                // name is restored. That rename compares nothing with the cached key: any
                // dictionary key name longer than 30 characters causes a lookup of the constraint
                // row under its first 30 characters.
                PrimaryKeyDefinition cachePK = cacheTd.getPrimaryKey();
                if (cachePK == null) {
                    log.log(Level.INFO, "Entry for Primary key \"" + td.getPrimaryKey().getName() + "\" is missing. Going to add it in meta-data tables.");
                    addPrimaryKeyInDO(td.getPrimaryKey(), tableRow, data);
                } else {
                    PrimaryKeyDefinition pkDef = td.getPrimaryKey();
                    if (pkDef.getName().length() > 30) {
                        Criteria cri1 = new Criteria(Column.getColumn("ConstraintDefinition", "TABLE_ID"), tableRow.get("TABLE_ID"), QueryConstants.EQUAL);
                        Criteria cri2 = new Criteria(Column.getColumn("ConstraintDefinition", "CONSTRAINT_NAME"), pkDef.getName().substring(0, 30), QueryConstants.EQUAL);
                        Row constraintRow = data.getRow("ConstraintDefinition", cri1.and(cri2));
                        if (constraintRow != null) {
                            log.log(Level.INFO, "Update pkName " + tableName + "." + pkDef.getName() + "in meta-data.");
                            constraintRow.set("CONSTRAINT_NAME", pkDef.getName());
                            data.updateRow(constraintRow);
                        }
                    }
                }

                // Foreign keys, unique keys and indexes share one pattern: exact lookup in the
                // cached definition, retry under the 30-character prefix with a rename of the
                // ConstraintDefinition row for this table, then an insert when neither name is
                // known. Indexes are also stored as ConstraintDefinition rows.
                List fks = td.getForeignKeyList();
                if (fks != null) {
                    for (ForeignKeyDefinition fkDef : (List<ForeignKeyDefinition>) fks) {
                        ForeignKeyDefinition cacheFk = cacheTd.getForeignKeyDefinitionByName(fkDef.getName());
                        if (cacheFk == null && fkDef.getName().length() > 30) {
                            log.log(Level.INFO, "fkName : " + fkDef.getName() + ". Trimmed name : " + fkDef.getName().substring(0, 30));
                            cacheFk = cacheTd.getForeignKeyDefinitionByName(fkDef.getName().substring(0, 30));
                            if (cacheFk != null) {
                                Criteria cri1 = new Criteria(Column.getColumn("ConstraintDefinition", "TABLE_ID"), tableRow.get("TABLE_ID"), QueryConstants.EQUAL);
                                Criteria cri2 = new Criteria(Column.getColumn("ConstraintDefinition", "CONSTRAINT_NAME"), fkDef.getName().substring(0, 30), QueryConstants.EQUAL);
                                Row constraintRow = data.getRow("ConstraintDefinition", cri1.and(cri2));
                                if (constraintRow != null) {
                                    log.log(Level.INFO, "Update fkName " + tableName + "." + fkDef.getName() + "in meta-data.");
                                    constraintRow.set("CONSTRAINT_NAME", fkDef.getName());
                                    data.updateRow(constraintRow);
                                }
                            }
                        }
                        if (cacheFk == null) {
                            log.log(Level.INFO, "Entry for Foreign key \"" + fkDef.getName() + "\" is missing. Going to add it in meta-data tables.");
                            addForeignKeyInDO(fkDef, tableRow, data);
                        }
                    }
                }

                List uks = td.getUniqueKeys();
                if (uks != null) {
                    for (UniqueKeyDefinition ukDef : (List<UniqueKeyDefinition>) uks) {
                        UniqueKeyDefinition cacheUK = cacheTd.getUniqueKeyDefinitionByName(ukDef.getName());
                        if (cacheUK == null && ukDef.getName().length() > 30) {
                            log.log(Level.INFO, "ukName : " + ukDef.getName() + ". Trimmed name : " + ukDef.getName().substring(0, 30));
                            cacheUK = cacheTd.getUniqueKeyDefinitionByName(ukDef.getName().substring(0, 30));
                            if (cacheUK != null) {
                                Criteria cri1 = new Criteria(Column.getColumn("ConstraintDefinition", "TABLE_ID"), tableRow.get("TABLE_ID"), QueryConstants.EQUAL);
                                Criteria cri2 = new Criteria(Column.getColumn("ConstraintDefinition", "CONSTRAINT_NAME"), ukDef.getName().substring(0, 30), QueryConstants.EQUAL);
                                Row constraintRow = data.getRow("ConstraintDefinition", cri1.and(cri2));
                                if (constraintRow != null) {
                                    log.log(Level.INFO, "Update ukName " + tableName + "." + ukDef.getName() + "in meta-data.");
                                    constraintRow.set("CONSTRAINT_NAME", ukDef.getName());
                                    data.updateRow(constraintRow);
                                }
                            }
                        }
                        if (cacheUK == null) {
                            log.log(Level.INFO, "Entry for Unique key \"" + ukDef.getName() + "\" is missing. Going to add it in meta-data tables.");
                            addUniqueKeyInDO(ukDef, tableRow, data);
                        }
                    }
                }

                List indexes = td.getIndexes();
                if (indexes != null) {
                    for (IndexDefinition idxDef : (List<IndexDefinition>) indexes) {
                        IndexDefinition cacheIdx = cacheTd.getIndexDefinitionByName(idxDef.getName());
                        if (cacheIdx == null && idxDef.getName().length() > 30) {
                            log.log(Level.INFO, "Idx Name : " + idxDef.getName() + ". Trimmed name : " + idxDef.getName().substring(0, 30));
                            cacheIdx = cacheTd.getIndexDefinitionByName(idxDef.getName().substring(0, 30));
                            if (cacheIdx != null) {
                                Criteria cri1 = new Criteria(Column.getColumn("ConstraintDefinition", "TABLE_ID"), tableRow.get("TABLE_ID"), QueryConstants.EQUAL);
                                Criteria cri2 = new Criteria(Column.getColumn("ConstraintDefinition", "CONSTRAINT_NAME"), idxDef.getName().substring(0, 30), QueryConstants.EQUAL);
                                Row constraintRow = data.getRow("ConstraintDefinition", cri1.and(cri2));
                                if (constraintRow != null) {
                                    log.log(Level.INFO, "Update imdex Name " + tableName + "." + idxDef.getName() + "in meta-data.");
                                    constraintRow.set("CONSTRAINT_NAME", idxDef.getName());
                                    data.updateRow(constraintRow);
                                }
                            }
                        }
                        if (cacheIdx == null) {
                            log.log(Level.INFO, "Entry for Index \"" + idxDef.getName() + "\" is missing. Going to add it in meta-data tables.");
                            addIndexInDO(idxDef, tableRow, data);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one ColumnDetails row for an existing table, plus rows describing the column's
     * allowed values. MAX_SIZE handling: a positive length or -1 is stored as given; any other
     * length of zero or below becomes 50 for CHAR, SCHAR and NCHAR and is left unset for other
     * types. For example length 0 with CHAR stores 50, -1 stores -1, and 0 with INTEGER stores
     * nothing. Optional text fields and the generator name are set only when present.
     */
    private void addColumnDetailsInDO(ColumnDefinition cd, DataObject data, Row tableRow) throws DataAccessException {

        Row colRow = new Row("ColumnDetails");
        colRow.set("TABLE_ID", tableRow.get("TABLE_ID"));
        colRow.set("COLUMN_NAME", cd.getColumnName());
        if (cd.getMaxLength() <= 0 && cd.getMaxLength() != -1) {
            if (cd.getDataType().equals("CHAR") || cd.getDataType().equals("SCHAR") || cd.getDataType().equals("NCHAR")) {
                colRow.set("MAX_SIZE", new Integer(50));
            }
        } else {
            colRow.set("MAX_SIZE", new Integer(cd.getMaxLength()));
        }
        colRow.set("DATA_TYPE", cd.getDataType());
        String colDesc = cd.getDescription();
        if (colDesc != null) {
            colRow.set("COLUMN_DESC", colDesc);
        }

        String colDisplayName = cd.getDisplayName();
        if (colDisplayName != null) {
            colRow.set("DISPLAY_NAME", colDisplayName);
        }
        Object colDefValue = cd.getDefaultValue();
        if (colDefValue != null) {
            colRow.set("DEFAULT_VALUE", colDefValue.toString());
        }

        colRow.set("ISNULLABLE", Boolean.valueOf(cd.isNullable()));
        colRow.set("ISUNIQUE", Boolean.valueOf(cd.isUnique()));
        UniqueValueGeneration uvg = cd.getUniqueValueGeneration();
        if (uvg != null) {
            colRow.set("GENERATOR_NAME", uvg.getGeneratorName());
        }

        data.addRow(colRow);

        // The ID of the row just added links the range, pattern or value rows below to this
        // column.
        Object columnID = colRow.get("COLUMN_ID");
        //Adding ColumnDefinition into RangeValues/AllowedValues/AllowedPattern Tables...
        AllowedValues alv = cd.getAllowedValues();
        // Only one kind of restriction is stored: a range when both bounds are present, otherwise
        // a pattern, otherwise one AllowedValues row per listed value. A range with only one bound
        // falls through to the pattern or list.
        if (alv != null) {
            if (alv.getFromVal() != null && alv.getToVal() != null) {
                Row dataRow = new Row("RangeValues");
                dataRow.set(1, columnID);
                dataRow.set(2, alv.getFromVal().toString());
                dataRow.set(3, alv.getToVal().toString());
                data.addRow(dataRow);
            } else {
                String pattern = alv.getPattern();
                if (pattern != null) {
                    Row dataRow = new Row("AllowedPattern");
                    dataRow.set(1, columnID);
                    dataRow.set(2, pattern);
                    data.addRow(dataRow);
                } else {
                    List valuesList = alv.getValueList();
                    if (valuesList != null) {
                        for (int k = 0; k < valuesList.size(); k++) {
                            Row dataRow = new Row("AllowedValues");
                            dataRow.set(1, columnID);
                            dataRow.set(2, valuesList.get(k).toString());
                            data.addRow(dataRow);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one ConstraintDefinition row and one PKDefinition row per key column, numbered from 1
     * in key order; a key over columns A and B gives positions 1 and 2. Column IDs are resolved by
     * name from ColumnDetails rows already in data, so the table's columns must be added first, as
     * syncDD does.
     */
    private void addPrimaryKeyInDO(PrimaryKeyDefinition pkDef, Row tableRow, DataObject data) throws DataAccessException {

        List pkColumnList = pkDef.getColumnList();

        //Creating ConstraintDefinition row...
        Row constDefRow = new Row("ConstraintDefinition");
        constDefRow.set(2, pkDef.getName());
        constDefRow.set(3, tableRow.get("TABLE_ID"));
        data.addRow(constDefRow);

        //Inserting PKDefinition Rows...
        for (int i = 0; i < pkColumnList.size(); i++) {
            Row pkDefRow = new Row("PKDefinition");
            pkDefRow.set(2, constDefRow.get("CONSTRAINT_ID"));
            pkDefRow.set(1, getColumnID(tableRow.get("TABLE_ID"), (String) pkColumnList.get(i), data));
            pkDefRow.set(3, new Integer(i + 1));
            data.addRow(pkDefRow);
        }
    }

    /**
     * Resolves a column's ID by matching both name and table ID among the ColumnDetails rows in
     * data, including rows added during this run. The row is expected to be present; no null check
     * is made before reading COLUMN_ID.
     */
    private static Object getColumnID(Object tableID, String columnName, DataObject data) throws DataAccessException {

        Criteria c = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("ColumnDetails", "TABLE_ID"), tableID, QueryConstants.EQUAL));
        Row columnRow = data.getRow("ColumnDetails", c);
        return columnRow.get("COLUMN_ID");
    }

    /**
     * Resolves a table's ID by name alone among the TableDetails rows in data; the table is
     * expected to be present in data already.
     */
    private static Object getTableID(String tableName, DataObject data) throws DataAccessException {

        Criteria c = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        Row tableRow = data.getRow("TableDetails", c);
        return tableRow.get("TABLE_ID");
    }

    /**
     * Adds the constraint row and one UniqueKeyDefinition row per key column. The constraint ID is
     * read before the row is added to data and then copied into each column row to link them.
     */
    private void addUniqueKeyInDO(UniqueKeyDefinition ukDef, Row tableRow, DataObject data) throws DataAccessException {

        Row constDefRow = new Row("ConstraintDefinition");
        constDefRow.set(2, ukDef.getName());
        constDefRow.set(3, tableRow.get("TABLE_ID"));
        Object consId = constDefRow.get(1);
        data.addRow(constDefRow);

        List ukColList = ukDef.getColumns();
        for (int m = 0; m < ukColList.size(); m++) {
            Object ukColumnID = getColumnID(tableRow.get("TABLE_ID"), (String) ukColList.get(m), data);
            Row ukDefRow = new Row("UniqueKeyDefinition");
            ukDefRow.set(1, consId);
            ukDefRow.set(2, ukColumnID);
            data.addRow(ukDefRow);
        }
    }

    /**
     * Indexes are recorded the same way as unique keys: a ConstraintDefinition row carrying the
     * index name, then one IndexDefinition row per indexed column linked by the constraint ID.
     */
    private void addIndexInDO(IndexDefinition idxDef, Row tableRow, DataObject data) throws DataAccessException {

        Row constDefRow = new Row("ConstraintDefinition");
        constDefRow.set(2, idxDef.getName());
        constDefRow.set(3, tableRow.get("TABLE_ID"));
        Object consId = constDefRow.get(1);
        data.addRow(constDefRow);

        List idxColList = idxDef.getColumns();
        for (int m = 0; m < idxColList.size(); m++) {
            Object idxColId = getColumnID(tableRow.get("TABLE_ID"), (String) idxColList.get(m), data);
            Row idxDefRow = new Row("IndexDefinition");
            idxDefRow.set(1, consId);
            idxDefRow.set(2, idxColId);
            data.addRow(idxDefRow);
        }
    }

    /**
     * Records a foreign key as a ConstraintDefinition row, an FKDefinition row naming the master
     * table, delete rule, bidirectional flag and optional description, and one FKColumnDefinition
     * row per column pair. Both master and slave tables must already have TableDetails rows in
     * data, and their columns ColumnDetails rows, or the ID lookups fail.
     */
    private void addForeignKeyInDO(ForeignKeyDefinition fkDef, Row tableRow, DataObject data) throws DataAccessException {

        Row constDefRow = new Row("ConstraintDefinition");
        constDefRow.set(2, fkDef.getName());
        constDefRow.set(3, tableRow.get("TABLE_ID"));
        data.addRow(constDefRow);
        Object fkDefConstID = constDefRow.get(1);

        Row fkDefRow = new Row("FKDefinition");
        fkDefRow.set(1, fkDefConstID);
        fkDefRow.set(4, Boolean.valueOf(fkDef.isBidirectional()));

        String fkDesc = fkDef.getDescription();
        if (fkDesc != null) {
            fkDefRow.set(5, fkDesc);
        }

        // on-delete rule: 0 restrict, 1 cascade, 2 set null, 3 set default
        switch (fkDef.getConstraints()) {

            case 0:
                fkDefRow.set(3, "ON-DELETE-RESTRICT");
                break;

            case 1:
                fkDefRow.set(3, "ON-DELETE-CASCADE");
                break;

            case 2:
                fkDefRow.set(3, "ON-DELETE-SET-NULL");
                break;

            case 3:
                fkDefRow.set(3, "ON-DELETE-SET-DEFAULT");
                break;
            // A constraints value outside 0 to 3 leaves the delete-rule field unset.
            default:
                break;
        }

        //Adding the foreign key columns in FKColumnDefinition rows...
        String masterTableName = fkDef.getMasterTableName();
        String slaveTableName = fkDef.getSlaveTableName();

        Object masterId = getTableID(masterTableName, data);
        Object slaveId = getTableID(slaveTableName, data);

        fkDefRow.set(2, masterId);
        data.addRow(fkDefRow);

        List fkColumns = fkDef.getForeignKeyColumns();
        for (int m = 0; m < fkColumns.size(); m++) {
            ForeignKeyColumnDefinition fkDefColDef = (ForeignKeyColumnDefinition) fkColumns.get(m);
            ColumnDefinition colDef = fkDefColDef.getLocalColumnDefinition();
            // The local column belongs to the slave table and the referenced column to the master
            // table, so each side is looked up under its own table ID.
            Object localColId = getColumnID(slaveId, colDef.getColumnName(), data);
            colDef = fkDefColDef.getReferencedColumnDefinition();
            Object refColId = getColumnID(masterId, colDef.getColumnName(), data);

            Row fkColDefRow = new Row("FKColumnDefinition");
            fkColDefRow.set(1, fkDefConstID);
            fkColDefRow.set(2, localColId);
            fkColDefRow.set(3, refColId);
            // Positions are 1-based, so the first column pair is stored as 1.
            fkColDefRow.set(4, new Integer(m + 1));
            data.addRow(fkColDefRow);
        }
    }

    /**
     * Lists modules in deployment order as FILENAME/EARFILE strings; FILENAME F and EARFILE E give
     * "F/E". Module is left-joined to Application on APPLICATIONNAME and rows are sorted by
     * dependency weight, then application name, then module index, so lower-weight applications
     * come first. The data set and then the connection are closed in the finally block even when
     * the query throws.
     */
    private List getAllAppNames() throws QueryConstructionException, SQLException {

        List modulesInOrder = new ArrayList();
        Table t1 = Table.getTable("Module");
        Table t2 = Table.getTable("Application");
        SelectQuery sq = new SelectQueryImpl(t1);
        sq.addSelectColumn(Column.getColumn("Application", "FILENAME"));
        sq.addSelectColumn(Column.getColumn("Module", "EARFILE"));
        Join j = new Join(t1, t2, new String[]{"APPLICATIONNAME"}, new String[]{"APPLICATIONNAME"}, Join.LEFT_JOIN);
        sq.addJoin(j);
        sq.addSortColumn(new SortColumn("Application", "DEPWEIGHT", true));
        sq.addSortColumn(new SortColumn("Application", "APPLICATIONNAME", true));
        sq.addSortColumn(new SortColumn("Module", "MODULEINDEX", true));
        Connection c = null;
        DataSet ds = null;
        RelationalAPI r = RelationalAPI.getInstance();
        try {
            c = r.getConnection();
            ds = r.executeQuery(sq, c);
            while (ds.next()) {
                String fileName = ds.getString("FILENAME");
                String earFile = ds.getString("EARFILE");
                modulesInOrder.add(fileName + "/" + earFile);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (c != null) {
                c.close();
            }
        }
        return modulesInOrder;

    }
}
