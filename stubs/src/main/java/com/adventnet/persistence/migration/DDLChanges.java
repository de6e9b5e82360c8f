// Stand-in for the framework's set of table changes between data dictionaries (com.adventnet.persistence.migration.DDLChanges).
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes that take the tables of the old data dictionaries to those of the new (MigrationUtil.generateDDDiff),
 * one list per kind, in the order they are applied. The lists are the same for every operation type asked: the
 * direction is that of the DataDictionariesInfo they were made from.
 */
public class DDLChanges {

    public enum DDLOperationType { INSTALL, REVERT }

    final List<AlterTableQuery> droppedForeignKeys = new ArrayList<>();
    final List<AlterTableQuery> droppedUniqueKeys = new ArrayList<>();
    final List<AlterTableQuery> droppedPrimaryKeys = new ArrayList<>();
    final List<AlterTableQuery> droppedIndexes = new ArrayList<>();
    final List<AlterTableQuery> addedColumns = new ArrayList<>();
    final List<AlterTableQuery> modifiedColumns = new ArrayList<>();
    final List<AlterTableQuery> modifiedPrimaryKeys = new ArrayList<>();
    final List<AlterTableQuery> addedIndexes = new ArrayList<>();
    final List<AlterTableQuery> addedPrimaryKeys = new ArrayList<>();
    final List<AlterTableQuery> addedUniqueKeys = new ArrayList<>();
    final List<TableDefinition> createdTables = new ArrayList<>();
    final List<AlterTableQuery> modifiedForeignKeys = new ArrayList<>();
    final List<AlterTableQuery> addedForeignKeys = new ArrayList<>();
    final List<TableDefinition> droppedTables = new ArrayList<>();
    final List<AlterTableQuery> droppedColumns = new ArrayList<>();

    public List<AlterTableQuery> getDroppedForeignKeys(DDLOperationType type) {
        return droppedForeignKeys;
    }

    public List<AlterTableQuery> getDroppedUniqueKeys(DDLOperationType type) {
        return droppedUniqueKeys;
    }

    public List<AlterTableQuery> getDroppedPrimaryKeys(DDLOperationType type) {
        return droppedPrimaryKeys;
    }

    public List<AlterTableQuery> getDroppedIndexes(DDLOperationType type) {
        return droppedIndexes;
    }

    public List<AlterTableQuery> getAddedColumns(DDLOperationType type) {
        return addedColumns;
    }

    public List<AlterTableQuery> getModifiedColumns(DDLOperationType type) {
        return modifiedColumns;
    }

    public List<AlterTableQuery> getModifiedPrimaryKeys(DDLOperationType type) {
        return modifiedPrimaryKeys;
    }

    public List<AlterTableQuery> getAddedIndexes(DDLOperationType type) {
        return addedIndexes;
    }

    public List<AlterTableQuery> getAddedPrimaryKeys(DDLOperationType type) {
        return addedPrimaryKeys;
    }

    public List<AlterTableQuery> getAddedUniqueKeys(DDLOperationType type) {
        return addedUniqueKeys;
    }

    public List<TableDefinition> getCreatedTables(DDLOperationType type) {
        return createdTables;
    }

    public List<AlterTableQuery> getModifiedForeignKeys(DDLOperationType type) {
        return modifiedForeignKeys;
    }

    public List<AlterTableQuery> getAddedForeignKeys(DDLOperationType type) {
        return addedForeignKeys;
    }

    public List<String> getDroppedTableNames(DDLOperationType type) {
        List<String> names = new ArrayList<>();
        droppedTables.forEach(td -> names.add(td.getTableName()));
        return names;
    }

    public List<AlterTableQuery> getDroppedColumns(DDLOperationType type) {
        return droppedColumns;
    }
}
