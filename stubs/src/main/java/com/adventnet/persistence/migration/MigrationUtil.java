// Stand-in for the framework's migration utilities (com.adventnet.persistence.migration.MigrationUtil): the
// difference of two data-dictionary sets, table by table (created, dropped), column by column (added, dropped, changed
// type, size, nullability or default) and key by key (unique and foreign keys, indexes, by name).
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.NamedColumns;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MigrationUtil {

    /** The changes from the old set to the new one; for a REVERT, from the new set back to the old. */
    public static DDLChanges generateDDDiff(DataDictionariesInfo info) throws Exception {
        boolean revert = info.getDDLOperationType() == DDLChanges.DDLOperationType.REVERT;
        Map<String, TableDefinition> from = tables(revert ? info.getNewDDs() : info.getOldDDs());
        Map<String, TableDefinition> to = tables(revert ? info.getOldDDs() : info.getNewDDs());
        DDLChanges changes = new DDLChanges();
        for (TableDefinition td : to.values()) {
            if (!from.containsKey(td.getTableName())) {
                changes.createdTables.add(td);
            }
        }
        for (TableDefinition old : from.values()) {
            TableDefinition td = to.get(old.getTableName());
            if (td == null) {
                changes.droppedTableNames.add(old.getTableName());
                continue;
            }
            String table = td.getTableName();
            for (ColumnDefinition cd : td.getColumnList()) {
                ColumnDefinition was = old.getColumnDefinitionByName(cd.getColumnName());
                if (was == null) {
                    atq(table, changes.addedColumns).addColumn(cd);
                } else if (!cd.getDataType().equals(was.getDataType()) || cd.isNullable() != was.isNullable()
                        || !Objects.equals(cd.getDefaultValue(), was.getDefaultValue())
                        || cd.getMaxLength() != was.getMaxLength() && !(revert && info.isMaxSizeReductionIgnoredOnRevert() && cd.getMaxLength() < was.getMaxLength())) {
                    atq(table, changes.modifiedColumns).modifyColumn(cd.getColumnName(), cd);
                }
            }
            for (ColumnDefinition was : old.getColumnList()) {
                if (td.getColumnDefinitionByName(was.getColumnName()) == null) {
                    atq(table, changes.droppedColumns).removeColumn(was.getColumnName());
                }
            }
            List<AlterTableQuery> dropUKs = changes.droppedUniqueKeys, addUKs = changes.addedUniqueKeys;
            diff(old.getUniqueKeys(), td.getUniqueKeys(), name -> atq(table, dropUKs).removeUniqueKey(name), uk -> atq(table, addUKs).addUniqueKey(uk));
            Map<String, ForeignKeyDefinition> oldFKs = new LinkedHashMap<>();
            old.getForeignKeyList().forEach(fk -> oldFKs.put(fk.getName(), fk));
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                ForeignKeyDefinition was = oldFKs.remove(fk.getName());
                if (was == null) {
                    atq(table, changes.addedForeignKeys).addForeignKey(fk);
                } else if (!was.getMasterTableName().equals(fk.getMasterTableName()) || !was.getFkColumns().equals(fk.getFkColumns())
                        || !was.getFkRefColumns().equals(fk.getFkRefColumns())) {
                    AlterTableQuery atq = atq(table, changes.modifiedForeignKeys);
                    atq.removeForeignKey(fk.getName());
                    atq.addForeignKey(fk);
                }
            }
            for (String name : oldFKs.keySet()) {
                atq(table, changes.droppedForeignKeys).removeForeignKey(name);
            }
            List<AlterTableQuery> dropIDXs = changes.droppedIndexes, addIDXs = changes.addedIndexes;
            diff(old.getIndexes(), td.getIndexes(), name -> atq(table, dropIDXs).dropIndex(name), idx -> atq(table, addIDXs).addIndex(idx));
        }
        return changes;
    }

    interface Change<T> {
        void apply(T t) throws QueryConstructionException;
    }

    /** Keys by name: one gone or changed in columns is dropped, one new or changed is added. */
    private static <K extends NamedColumns> void diff(List<K> oldKeys, List<K> newKeys, Change<String> drop, Change<K> add)
            throws QueryConstructionException {
        Map<String, K> old = new LinkedHashMap<>();
        oldKeys.forEach(key -> old.put(key.getName(), key));
        for (K key : newKeys) {
            K was = old.remove(key.getName());
            if (was != null && !was.getColumns().equals(key.getColumns())) {
                drop.apply(key.getName());
            }
            if (was == null || !was.getColumns().equals(key.getColumns())) {
                add.apply(key);
            }
        }
        for (String name : old.keySet()) {
            drop.apply(name);
        }
    }

    private static Map<String, TableDefinition> tables(URL[] urls) throws Exception {
        Map<String, TableDefinition> tables = new LinkedHashMap<>();
        for (URL url : urls) {
            DataDictionary dd = DataDictionaryParser.getDataDictionary(url);
            dd.getTableDefinitions().forEach(td -> tables.put(td.getTableName(), td));
        }
        return tables;
    }

    /** The table's query in the group (one per table and group), made when the group has none yet. */
    private static AlterTableQuery atq(String table, List<AlterTableQuery> group) {
        for (AlterTableQuery atq : group) {
            if (atq.getTableName().equals(table)) {
                return atq;
            }
        }
        AlterTableQuery atq = new AlterTableQueryImpl(table);
        group.add(atq);
        return atq;
    }
}
