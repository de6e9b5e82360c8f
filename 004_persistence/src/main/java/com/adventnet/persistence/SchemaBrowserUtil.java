package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The schema browser's view of the loaded modules: their dictionaries, and the TableDetails rows (TABLE_NAME,
 * MODULE_NAME, TABLE_ORDER) of meta-dd.xml that record each table.
 */
public class SchemaBrowserUtil {

    private static final Logger LOGGER = Logger.getLogger(SchemaBrowserUtil.class.getName());
    private static boolean ready = false;

    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    public static boolean isReady() {
        return ready;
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
                default:
                    td.getIndexes().removeIf(idx -> idx.getName().equals(alterObject));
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
