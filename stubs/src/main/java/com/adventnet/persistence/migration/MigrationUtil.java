// Stand-in for the framework's schema and data migration of a patch (com.adventnet.persistence.migration.MigrationUtil).
package com.adventnet.persistence.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.NamedColumns;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Data dictionaries: the tables of the old and new dictionaries are matched by name and compared (columns by name:
 * data type, max size, default, nullable, unique; primary key by its columns; unique keys, foreign keys and indexes
 * by name and columns). Each created, altered and dropped table is offered to the listener (preInvoke…), made through
 * RelationalAPI unless the listener refused it, then told to it (postInvoke…); the loaded dictionaries then follow the
 * new files, except for the tables whose change was refused.
 * <p>
 * DO-XML files: a module's conf-files.xml lists them (rows ConfFile, column URL, relative to the module's folder, or,
 * beginning with conf/, to the folder holding conf/); a revert takes them last to first.
 * The rows of the old and new file are matched by primary key (by all their columns when the file gives no key); the
 * rows to insert, to delete and to update (a copy of the old row with the differing columns set) go to the listener,
 * which may skip the file (skipXML) or refuse the change (preInvoke), then to the DO-change hook when one is set, then
 * to the database, then to postInvoke.
 * <p>
 * A revert leaves as it is (and logs) what a listener kept at install: a table to create that the listener lets through
 * and the database holds still, a row to insert whose primary key its table holds still.
 */
public class MigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(MigrationUtil.class.getName());

    /** Told of a DO-XML file's changes once the listener let them through, before they are written; may add to them. */
    public interface DOChangeHook {
        void beforeWrite(String fileName, DataObject diffDO) throws Exception;
    }

    private static DOChangeHook doChangeHook;

    /** The hook for the DO-XML changes that follow (IAMPostProcessor's table-level handlers); null for none. */
    public static void setDOChangeHook(DOChangeHook hook) {
        doChangeHook = hook;
    }

    // ---- data dictionaries

    public static DDLChanges generateDDDiff(DataDictionariesInfo info) throws Exception {
        Map<String, TableDefinition> oldTables = tables(info.getOldDDs());
        Map<String, TableDefinition> newTables = tables(info.getNewDDs());
        DDLChanges changes = new DDLChanges();
        for (TableDefinition td : newTables.values()) {
            TableDefinition old = oldTables.get(td.getTableName());
            if (old == null) {
                changes.createdTables.add(td);
            } else {
                compare(old, td, info.isMaxSizeReductionIgnored(), changes);
            }
        }
        for (TableDefinition td : oldTables.values()) {
            if (!newTables.containsKey(td.getTableName())) {
                changes.droppedTables.add(td);
            }
        }
        sortByReference(changes.createdTables, newTables);
        sortByReference(changes.droppedTables, oldTables);
        java.util.Collections.reverse(changes.droppedTables);
        return changes;
    }

    private static Map<String, TableDefinition> tables(URL[] urls) throws Exception {
        Map<String, TableDefinition> tables = new LinkedHashMap<>();
        for (URL url : urls) {
            for (TableDefinition td : DataDictionaryParser.getDataDictionary(url).getTableDefinitions()) {
                tables.put(td.getTableName(), td);
            }
        }
        return tables;
    }

    /** Masters before the tables that refer to them. */
    private static void sortByReference(List<TableDefinition> tables, Map<String, TableDefinition> all) {
        List<String> order = new ArrayList<>();
        for (TableDefinition td : tables) {
            addInOrder(td.getTableName(), all, order, new ArrayList<>());
        }
        tables.sort((a, b) -> Integer.compare(order.indexOf(a.getTableName()), order.indexOf(b.getTableName())));
    }

    private static void addInOrder(String tableName, Map<String, TableDefinition> all, List<String> order, List<String> visiting) {
        if (order.contains(tableName) || visiting.contains(tableName) || !all.containsKey(tableName)) {
            return;
        }
        visiting.add(tableName);
        all.get(tableName).getForeignKeyList().forEach(fk -> addInOrder(fk.getMasterTableName(), all, order, visiting));
        order.add(tableName);
    }

    private static void compare(TableDefinition old, TableDefinition td, boolean keepMaxSize, DDLChanges changes) throws Exception {
        String table = td.getTableName();
        for (ColumnDefinition cd : td.getColumnList()) {
            ColumnDefinition oldCd = old.getColumnDefinitionByName(cd.getColumnName());
            if (oldCd == null) {
                alter(table, changes.addedColumns).addColumn(cd);
            } else {
                ColumnDefinition target = cd;
                if (keepMaxSize && cd.getMaxLength() >= 0 && (oldCd.getMaxLength() < 0 || cd.getMaxLength() < oldCd.getMaxLength())) {
                    target = (ColumnDefinition) cd.clone();
                    target.setMaxLength(oldCd.getMaxLength());
                }
                if (!sameColumn(oldCd, target)) {
                    alter(table, changes.modifiedColumns).modifyColumn(cd.getColumnName(), target);
                }
            }
        }
        for (ColumnDefinition oldCd : old.getColumnList()) {
            if (td.getColumnDefinitionByName(oldCd.getColumnName()) == null) {
                alter(table, changes.droppedColumns).removeColumn(oldCd.getColumnName());
            }
        }
        PrimaryKeyDefinition oldPk = old.getPrimaryKey();
        PrimaryKeyDefinition pk = td.getPrimaryKey();
        if (oldPk != null && pk != null && !oldPk.getColumnList().equals(pk.getColumnList())) {
            AlterTableQuery atq = alter(table, changes.modifiedPrimaryKeys);
            atq.getAlterOperations().add(new AlterOperation(table, AlterOperation.REMOVE_PRIMARY_KEY, oldPk.getName()));
            atq.getAlterOperations().add(new AlterOperation(table, AlterOperation.ADD_PRIMARY_KEY, pk));
        } else if (oldPk == null && pk != null) {
            alter(table, changes.addedPrimaryKeys).getAlterOperations().add(new AlterOperation(table, AlterOperation.ADD_PRIMARY_KEY, pk));
        } else if (oldPk != null && pk == null) {
            alter(table, changes.droppedPrimaryKeys).getAlterOperations().add(new AlterOperation(table, AlterOperation.REMOVE_PRIMARY_KEY, oldPk.getName()));
        }
        compareKeys(table, old.getUniqueKeys(), td.getUniqueKeys(), changes.droppedUniqueKeys, changes.addedUniqueKeys,
                (atq, name) -> atq.removeUniqueKey(name), (atq, uk) -> atq.addUniqueKey(uk));
        compareKeys(table, old.getIndexes(), td.getIndexes(), changes.droppedIndexes, changes.addedIndexes,
                (atq, name) -> atq.dropIndex(name), (atq, idx) -> atq.addIndex(idx));
        Map<String, ForeignKeyDefinition> oldFks = new LinkedHashMap<>();
        old.getForeignKeyList().forEach(fk -> oldFks.put(fk.getName(), fk));
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            ForeignKeyDefinition oldFk = oldFks.remove(fk.getName());
            if (oldFk == null) {
                alter(table, changes.addedForeignKeys).addForeignKey(fk);
            } else if (!oldFk.getMasterTableName().equals(fk.getMasterTableName()) || !oldFk.getFkColumns().equals(fk.getFkColumns())
                    || !oldFk.getFkRefColumns().equals(fk.getFkRefColumns())) {
                AlterTableQuery atq = alter(table, changes.modifiedForeignKeys);
                atq.removeForeignKey(fk.getName());
                atq.addForeignKey(fk);
            }
        }
        for (String name : oldFks.keySet()) {
            alter(table, changes.droppedForeignKeys).removeForeignKey(name);
        }
    }

    private interface KeyChange<T> {
        void apply(AlterTableQuery atq, T key) throws Exception;
    }

    /** Keys (unique keys, indexes) by name: a new one is added, a gone one dropped, one whose columns changed both. */
    private static <T extends NamedColumns> void compareKeys(String table, List<T> oldKeys, List<T> newKeys, List<AlterTableQuery> dropped,
            List<AlterTableQuery> added, KeyChange<String> drop, KeyChange<T> add) throws Exception {
        Map<String, T> olds = named(oldKeys);
        Map<String, T> news = named(newKeys);
        for (T key : news.values()) {
            T oldKey = olds.get(key.getName());
            if (oldKey != null && !oldKey.getColumns().equals(key.getColumns())) {
                drop.apply(alter(table, dropped), key.getName());
            }
            if (oldKey == null || !oldKey.getColumns().equals(key.getColumns())) {
                add.apply(alter(table, added), key);
            }
        }
        for (String name : olds.keySet()) {
            if (!news.containsKey(name)) {
                drop.apply(alter(table, dropped), name);
            }
        }
    }

    private static boolean sameColumn(ColumnDefinition a, ColumnDefinition b) {
        return Objects.equals(a.getDataType(), b.getDataType()) && a.getMaxLength() == b.getMaxLength()
                && Objects.equals(a.getDefaultValue(), b.getDefaultValue()) && a.isNullable() == b.isNullable() && a.isUnique() == b.isUnique();
    }

    private static <T extends NamedColumns> Map<String, T> named(List<T> list) {
        Map<String, T> byName = new LinkedHashMap<>();
        if (list != null) {
            list.forEach(k -> byName.put(k.getName(), k));
        }
        return byName;
    }

    /** The one query of the list that alters the table, made when there is none yet. */
    private static AlterTableQuery alter(String tableName, List<AlterTableQuery> queries) {
        for (AlterTableQuery atq : queries) {
            if (atq.getTableName().equals(tableName)) {
                return atq;
            }
        }
        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
        queries.add(atq);
        return atq;
    }

    /** Applies the changes between the dictionaries in the database, then loads the new dictionaries. */
    public static void applyDDLChanges(DataDictionariesInfo info, DDChangeListener listener) throws Exception {
        DDLChanges changes = generateDDDiff(info);
        List<String> refused = apply(changes, listener);
        List<String> newNames = new ArrayList<>();
        for (URL url : info.getNewDDs()) {
            DataDictionary dd = DataDictionaryParser.getDataDictionary(url);
            newNames.add(dd.getName());
            dd.getTableDefinitions().removeIf(td -> refused.contains(td.getTableName()));
            for (URL oldUrl : info.getOldDDs()) {
                for (TableDefinition td : DataDictionaryParser.getDataDictionary(oldUrl).getTableDefinitions()) {
                    if (refused.contains(td.getTableName()) && (dd.getName().equals(td.getModuleName()) || !contains(info.getNewDDs(), td.getTableName()))) {
                        dd.addTableDefinition(td);
                    }
                }
            }
            MetaDataUtil.removeDataDictionaryConfiguration(dd.getName());
            MetaDataUtil.addDataDictionaryConfiguration(dd);
        }
        for (URL oldUrl : info.getOldDDs()) {
            DataDictionary dd = DataDictionaryParser.getDataDictionary(oldUrl);
            if (!newNames.contains(dd.getName())) {
                MetaDataUtil.removeDataDictionaryConfiguration(dd.getName());
                dd.getTableDefinitions().removeIf(td -> !refused.contains(td.getTableName()));
                if (!dd.getTableDefinitions().isEmpty()) {
                    MetaDataUtil.addDataDictionaryConfiguration(dd);
                }
            }
        }
    }

    private static boolean contains(URL[] urls, String tableName) throws Exception {
        return tables(urls).containsKey(tableName);
    }

    /** Makes each change the listener lets through; the names of the tables whose change it refused. */
    static List<String> apply(DDLChanges changes, DDChangeListener listener) throws Exception {
        List<String> refused = new ArrayList<>();
        RelationalAPI api = RelationalAPI.getInstance();
        List<List<AlterTableQuery>> beforeCreate = List.of(changes.droppedForeignKeys, changes.droppedUniqueKeys, changes.droppedPrimaryKeys,
                changes.droppedIndexes, changes.addedColumns, changes.modifiedColumns, changes.modifiedPrimaryKeys, changes.addedIndexes,
                changes.addedPrimaryKeys, changes.addedUniqueKeys);
        for (List<AlterTableQuery> queries : beforeCreate) {
            alterTables(queries, listener, refused);
        }
        List<String> held = new ArrayList<>();
        if (listener.getMigrationType() == DDChangeListener.MigrationType.UNINSTALL) {
            try (Connection connection = api.getConnection()) {
                held.addAll(api.getDBAdapter().getTables(connection));
            }
        }
        for (TableDefinition td : changes.createdTables) {
            if (!listener.preInvokeForCreateTable(td)) {
                refuse(refused, td.getTableName());
            } else if (held.stream().anyMatch(td.getTableName()::equalsIgnoreCase)) {
                LOGGER.info("Revert: table " + td.getTableName() + " is in the database still, left as it is");
            } else {
                api.createTable(td, null);
                listener.postInvokeForCreateTable(td);
            }
        }
        alterTables(changes.modifiedForeignKeys, listener, refused);
        alterTables(changes.addedForeignKeys, listener, refused);
        for (TableDefinition td : changes.droppedTables) {
            if (listener.preInvokeForDropTable(td)) {
                api.execute(api.getDBAdapter().getSQLGenerator().getSQLForDrop(td.getTableName(), true));
                listener.postInvokeForDropTable(td);
            } else {
                refuse(refused, td.getTableName());
            }
        }
        alterTables(changes.droppedColumns, listener, refused);
        return refused;
    }

    private static void alterTables(List<AlterTableQuery> queries, DDChangeListener listener, List<String> refused) throws Exception {
        for (AlterTableQuery atq : queries) {
            if (listener.preInvokeForAlterTable(atq)) {
                DataAccess.alterTable(atq);
                listener.postInvokeForAlterTable(atq);
            } else {
                refuse(refused, atq.getTableName());
            }
        }
    }

    private static void refuse(List<String> refused, String tableName) {
        LOGGER.info("The listener refused the change of table " + tableName);
        if (!refused.contains(tableName)) {
            refused.add(tableName);
        }
    }

    /** The changes of the framework's meta-dd.xml between the two AdvPersistence.jar files, in the direction asked. */
    public static void applyMetaDDChanges(String oldJarPath, String newJarPath, DDChangeListener listener, boolean isInstall) throws Exception {
        String entry = "!/com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
        URL oldDD = new URL("jar:file:" + oldJarPath + entry);
        URL newDD = new URL("jar:file:" + newJarPath + entry);
        DataDictionariesInfo info = isInstall ? new DataDictionariesInfo(new URL[]{oldDD}, new URL[]{newDD}) : new DataDictionariesInfo(new URL[]{newDD}, new URL[]{oldDD});
        if (!isInstall) {
            listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
            info.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
        }
        applyDDLChanges(info, listener);
    }

    /** Loads the custom table attributes (extended_dd.attr) the patch brings, or, on revert, those it replaced. */
    public static void applyExtendedDDChanges(DDChangeListener listener, boolean ignoreMaxSizeReduction) throws Exception {
        MetaDataUtil.loadCustomAttributes(ExtendedDDAggregator.getNewExtendedDDs(), false, true);
    }

    // ---- DO-XML files

    public static void applyDOChanges(String backupModuleDir, String existingModuleDir, DOXMLChangeListener listener) throws Exception {
        applyDOChanges(backupModuleDir, existingModuleDir, listener, false);
    }

    /** Takes the data of the module's DO-XML files back from the patch's files to those of the backup. */
    public static void revertDOChanges(String backupModuleDir, String existingModuleDir, DOXMLChangeListener listener) throws Exception {
        applyDOChanges(existingModuleDir, backupModuleDir, listener, true);
    }

    /**
     * From the files of fromDir to those of toDir. A conf-files.xml or DO-XML file that the patch did not bring (none
     * in the backup folder) is the same on both sides; a file listed on one side only is compared with no rows.
     */
    private static void applyDOChanges(String fromDir, String toDir, DOXMLChangeListener listener, boolean revert) throws Exception {
        String backupDir = revert ? toDir : fromDir;
        String existingDir = revert ? fromDir : toDir;
        List<String> existing = confFiles(new File(existingDir, "conf-files.xml"));
        List<String> backup = new File(backupDir, "conf-files.xml").exists() ? confFiles(new File(backupDir, "conf-files.xml")) : existing;
        List<String> fromFiles = revert ? existing : backup;
        List<String> toFiles = revert ? backup : existing;
        List<String> all = new ArrayList<>(toFiles);
        fromFiles.stream().filter(f -> !all.contains(f)).forEach(all::add);
        if (revert) {
            // taken back last to first, as the modules are (a file's rows may refer to those of the files before it)
            java.util.Collections.reverse(all);
        }
        for (String name : all) {
            if (!confFile(backupDir, name).exists() && fromFiles.contains(name) && toFiles.contains(name)) {
                continue;
            }
            DataObject oldDO = fromFiles.contains(name) ? Xml2DoConverter.transform(file(fromDir, toDir, name).toURI().toURL()) : new WritableDataObject();
            DataObject newDO = toFiles.contains(name) ? Xml2DoConverter.transform(file(toDir, fromDir, name).toURI().toURL()) : new WritableDataObject();
            notifyAndApply(name, new XmlChangeNotifyObject(oldDO, newDO), listener, revert);
        }
    }

    /** The file of the folder; that of the other folder when this one lacks it. */
    private static File file(String dir, String otherDir, String name) {
        return confFile(dir, name).exists() ? confFile(dir, name) : confFile(otherDir, name);
    }

    /** A file of conf-files.xml: relative to the module's folder, or, named from conf/ (conf/<module>/…), to the folder holding conf/. */
    private static File confFile(String moduleDir, String name) {
        File file = new File(moduleDir, name);
        return file.exists() || !name.startsWith("conf/") ? file : new File(new File(moduleDir).getParentFile().getParentFile(), name);
    }

    /** Adds the rows of every DO-XML file of the module's conf-files.xml. */
    public static void populateDOXMLFiles(File confFilesXml, String moduleName, DOXMLChangeListener listener) throws Exception {
        for (String name : confFiles(confFilesXml)) {
            File file = confFile(confFilesXml.getParent(), name);
            notifyAndApply(name, new XmlChangeNotifyObject(new WritableDataObject(), Xml2DoConverter.transform(file.toURI().toURL())), listener, false);
        }
    }

    /**
     * Deletes the rows of the DO-XML files of a module: on install one the patch removed (its files are in the
     * backup), on revert one the patch added (its files are in the server's conf).
     */
    public static void removeDOXMLFiles(String existingModuleDir, String backupModuleDir, DOXMLChangeListener listener, boolean isInstall) throws Exception {
        String first = isInstall ? backupModuleDir : existingModuleDir;
        String second = isInstall ? existingModuleDir : backupModuleDir;
        List<String> names = confFiles(file(first, second, "conf-files.xml"));
        for (int i = names.size() - 1; i >= 0; i--) {
            File file = file(first, second, names.get(i));
            notifyAndApply(names.get(i), new XmlChangeNotifyObject(Xml2DoConverter.transform(file.toURI().toURL()), new WritableDataObject()), listener, false);
        }
    }

    private static boolean isHeld(Row row) throws Exception {
        Criteria key = null;
        for (String column : MetaDataUtil.getTableDefinitionByName(row.getTableName()).getPrimaryKey().getColumnList()) {
            Criteria part = new Criteria(Column.getColumn(row.getTableName(), column), row.get(column), QueryConstants.EQUAL);
            key = key == null ? part : key.and(part);
        }
        return !DataAccess.get(row.getTableName(), key).isEmpty();
    }

    private static List<String> confFiles(File confFilesXml) throws Exception {
        List<String> names = new ArrayList<>();
        if (confFilesXml.exists()) {
            DataObject dobj = Xml2DoConverter.transform(confFilesXml.toURI().toURL(), false);
            for (Iterator<?> it = dobj.getRows("ConfFile"); it.hasNext();) {
                names.add((String) ((Row) it.next()).get("URL"));
            }
        }
        return names;
    }

    private static void notifyAndApply(String fileName, XmlChangeNotifyObject change, DOXMLChangeListener listener, boolean revert) throws Exception {
        if (listener.skipXML(fileName)) {
            LOGGER.info("The listener skips " + fileName);
            return;
        }
        WritableDataObject diff = (WritableDataObject) change.getXMLDiffDO();
        if (diff.getModifiedTables().isEmpty()) {
            return;
        }
        if (listener.preInvoke(fileName, change)) {
            Map<String, List<ActionInfo>> inserts = revert ? diff.getActionsFor("insert") : null;
            if (inserts != null) {
                for (List<ActionInfo> actions : inserts.values()) {
                    for (ActionInfo insert : new ArrayList<>(actions)) {
                        if (isHeld(insert.getValue())) {
                            LOGGER.info("Revert: row " + insert.getValue() + " is in the database still, left as it is");
                            actions.remove(insert);
                        }
                    }
                }
            }
            if (doChangeHook != null) {
                doChangeHook.beforeWrite(fileName, diff);
            }
            LOGGER.info("Applying the changes of " + fileName + ": " + diff);
            DataAccess.update(diff);
            listener.postInvoke(fileName, diff);
        } else {
            LOGGER.info("The listener refused the changes of " + fileName);
        }
    }
}
