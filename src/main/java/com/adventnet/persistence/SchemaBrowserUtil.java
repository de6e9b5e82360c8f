package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The schema browser: the loaded modules' dictionaries and the TableDetails rows (TABLE_NAME, MODULE_NAME,
 * TABLE_ORDER) that record each table; the data dictionaries recorded in SB_DataDictionary, SB_Table and SB_Column,
 * and the personality configurations waiting to be stored with them (tables of meta-dd.xml).
 */
public class SchemaBrowserUtil {

    private static final Logger LOGGER = Logger.getLogger(SchemaBrowserUtil.class.getName());

    private static boolean ready;
    /** The names of the recorded dictionaries, as last read from SB_DataDictionary; null: not read yet. */
    private static Set<String> recorded;
    private static final List<DataDictionary> tempData = new ArrayList<>();
    private static final List<DataObject> pendingPCData = new ArrayList<>();

    /** Starts afresh: what the tables record is read again on the next question. */
    public static synchronized void init() {
        recorded = null;
        ready = false;
        tempData.clear();
        pendingPCData.clear();
    }

    public static synchronized void clearCache() {
        recorded = null;
    }

    public static synchronized void setReady(boolean isReady) {
        ready = isReady;
        LOGGER.log(Level.FINE, "Schema browser ready: {0}", isReady);
    }

    private static Set<String> recorded() throws DataAccessException {
        if (recorded == null) {
            Set<String> names = new LinkedHashSet<>();
            for (Iterator<?> it = DataAccess.get("SB_DataDictionary", null).getRows("SB_DataDictionary"); it.hasNext();) {
                names.add((String) ((Row) it.next()).get("DDNAME"));
            }
            recorded = names;
        }
        return recorded;
    }

    public static synchronized boolean isDDExists(String ddName) throws DataAccessException {
        return recorded().contains(ddName);
    }

    /** The dictionaries to be recorded first by the next dumpData. */
    public static synchronized void setTempSBData(DataDictionary[] dataDictionaries) {
        tempData.clear();
        tempData.addAll(Arrays.asList(dataDictionaries));
    }

    /**
     * Holds the personality configuration to be stored by the next dumpData; returns the tables its personalities are
     * made of (Personality.DOMINANTTABLE, PersonalityTable.TABLENAME) that a loaded dictionary defines, which the
     * caller creates.
     */
    public static synchronized List<String> updateSBWithPCData(DataObject pcData) throws DataAccessException {
        pendingPCData.add(pcData);
        List<String> tables = new ArrayList<>();
        for (String[] column : new String[][] {{"Personality", "DOMINANTTABLE"}, {"PersonalityTable", "TABLENAME"}}) {
            for (Iterator<?> it = pcData.get(column[0], column[1]); it.hasNext();) {
                String table = (String) it.next();
                if (table != null && MetaDataUtil.getTableDefinitionByName(table) != null && !tables.contains(table)) {
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    /**
     * Records every loaded dictionary not recorded yet (the ones of setTempSBData first) with its tables and columns,
     * then stores the personality configurations held by updateSBWithPCData.
     */
    public static synchronized void dumpData() throws DataAccessException {
        List<DataDictionary> dictionaries = new ArrayList<>(tempData);
        for (String name : MetaDataUtil.getAllDataDictionarNames()) {
            DataDictionary dd = MetaDataUtil.getDataDictionary(name);
            if (!dictionaries.contains(dd)) {
                dictionaries.add(dd);
            }
        }
        for (DataDictionary dd : dictionaries) {
            if (recorded().contains(dd.getName())) {
                continue;
            }
            WritableDataObject sb = new WritableDataObject();
            Row ddRow = new Row("SB_DataDictionary");
            ddRow.set("DDNAME", dd.getName());
            ddRow.set("DESCRIPTION", dd.getDescription());
            sb.addRow(ddRow);
            for (TableDefinition td : dd.getTableDefinitions()) {
                Row tableRow = new Row("SB_Table");
                tableRow.set("TABLENAME", td.getTableName());
                tableRow.set("DDNAME", dd.getName());
                sb.addRow(tableRow);
                for (ColumnDefinition cd : td.getColumnList()) {
                    Row columnRow = new Row("SB_Column");
                    columnRow.set("TABLENAME", td.getTableName());
                    columnRow.set("COLUMNNAME", cd.getColumnName());
                    columnRow.set("DATATYPE", cd.getDataType());
                    sb.addRow(columnRow);
                }
            }
            DataAccess.add(sb);
            recorded.add(dd.getName());
            LOGGER.log(Level.FINE, "Recorded data dictionary {0}", dd.getName());
        }
        tempData.clear();
        for (DataObject pcData : pendingPCData) {
            DataAccess.add(pcData);
        }
        pendingPCData.clear();
    }

    /**
     * Loads the data dictionary of each module of the Module table, in MODULEORDER, from
     * server.home/conf/module/data-dictionary.xml, when that module's dictionary is not loaded yet.
     */
    public static void loadAllDDs() throws Exception {
        DataObject modules = DataAccess.get("Module", null);
        java.util.TreeMap<Integer, String> ordered = new java.util.TreeMap<Integer, String>();
        for (Iterator it = modules.getRows("Module"); it.hasNext();) {
            Row module = (Row) it.next();
            ordered.put(((Number) module.get("MODULEORDER")).intValue(), (String) module.get("MODULENAME"));
        }
        for (String moduleName : ordered.values()) {
            File dd = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml");
            if (MetaDataUtil.getDataDictionary(moduleName) == null && dd.exists()) {
                MetaDataUtil.loadDataDictionary(dd.toURI().toURL(), false, moduleName);
                LOGGER.log(Level.INFO, "Loaded the data dictionary of module {0}", moduleName);
            }
            if (MetaDataUtil.getDataDictionary(moduleName) == null) {
                UpdateManagerUtil.loadDDFiles(dd.getParentFile(), dd.getParentFile(), moduleName);
            }
        }
    }

    /**
     * Loads the data dictionary of each module that is not loaded yet: first those whose folder (the URL of its
     * ModuleInstance) holds conf/data-dictionary.xml, then the others as loadAllDDs does.
     */
    public static void loadAllModuleDD() throws Exception {
        DataObject instances = DataAccess.get("ModuleInstance", null);
        for (Iterator it = instances.getRows("ModuleInstance"); it.hasNext();) {
            Row instance = (Row) it.next();
            String moduleName = (String) instance.get("MODULENAME");
            if (instance.get("URL") != null && MetaDataUtil.getDataDictionary(moduleName) == null) {
                java.net.URL dd = new java.net.URL(new java.net.URL((String) instance.get("URL")), "conf/data-dictionary.xml");
                if (new File(dd.toURI()).exists()) {
                    MetaDataUtil.loadDataDictionary(dd, false, moduleName);
                    LOGGER.log(Level.INFO, "Loaded the data dictionary of module {0}", moduleName);
                }
            }
        }
        loadAllDDs();
    }

    /**
     * Applies the alter operations to the loaded definition of the table. TableDetails keeps one row per table,
     * which an alteration leaves as it is: the rows returned to be updated are none.
     */
    public static DataObject alterTableDefinition(AlterTableQuery atq) throws DataAccessException, MetaDataException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(atq.getTableName());
        if (td == null) {
            throw new MetaDataException("No data dictionary defines the table " + atq.getTableName());
        }
        for (AlterOperation op : atq.getAlterOperations()) {
            Object alterObject = op.getAlterObject();
            switch (op.getOperationType()) {
                case AlterOperation.ADD_COLUMN:
                    td.addColumnDefinition((ColumnDefinition) alterObject);
                    break;
                case AlterOperation.MODIFY_COLUMN:
                    td.getColumnList().remove(td.getColumnDefinitionByName(((ColumnDefinition) alterObject).getColumnName()));
                    td.addColumnDefinition((ColumnDefinition) alterObject);
                    break;
                case AlterOperation.REMOVE_COLUMN:
                    td.getColumnList().remove(td.getColumnDefinitionByName((String) alterObject));
                    break;
                case AlterOperation.ADD_UNIQUE_KEY:
                    td.addUniqueKey((UniqueKeyDefinition) alterObject);
                    break;
                case AlterOperation.REMOVE_UNIQUE_KEY:
                    td.getUniqueKeys().remove(td.getUniqueKeyDefinitionByName((String) alterObject));
                    break;
                case AlterOperation.ADD_FOREIGN_KEY:
                    td.addForeignKey((ForeignKeyDefinition) alterObject);
                    break;
                case AlterOperation.REMOVE_FOREIGN_KEY:
                    td.getForeignKeyList().removeIf(fk -> fk.getName().equals(alterObject));
                    break;
                case AlterOperation.ADD_INDEX:
                    td.addIndex((IndexDefinition) alterObject);
                    break;
                case AlterOperation.REMOVE_INDEX:
                    td.getIndexes().removeIf(idx -> idx.getName().equals(alterObject));
                    break;
                case AlterOperation.ADD_PRIMARY_KEY:
                    td.setPrimaryKey((PrimaryKeyDefinition) alterObject);
                    break;
                default:
                    td.setPrimaryKey(null);
            }
        }
        return DataAccess.constructDataObject();
    }

    /** Adds the TableDetails row of the table to the DataObject. */
    public static void addTableDefinitionInDO(String moduleName, TableDefinition td, DataObject dataObject) throws DataAccessException {
        Row row = new Row("TableDetails");
        row.set("TABLE_NAME", td.getTableName());
        row.set("MODULE_NAME", moduleName);
        dataObject.addRow(row);
    }

    /** Numbers the new TableDetails rows of the DataObject after the tables already recorded. */
    public static void fillTableOrderInDO(DataObject dataObject) throws DataAccessException {
        int order = DataAccess.get("TableDetails", null).size("TableDetails");
        for (Iterator it = dataObject.getRows("TableDetails"); it.hasNext();) {
            ((Row) it.next()).set("TABLE_ORDER", ++order);
        }
    }
}
