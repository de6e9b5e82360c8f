// Stand-in for the framework's schema difference (com.adventnet.persistence.migration.DDLChanges): the changes that
// take the database from one data-dictionary set to the other, grouped by kind, as MigrationUtil.generateDDDiff found
// them. The query model has no primary-key alteration, so the primary-key groups stay empty.
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

import java.util.ArrayList;
import java.util.List;

public class DDLChanges {

    public enum DDLOperationType { INSTALL, REVERT }

    final List<TableDefinition> createdTables = new ArrayList<>();
    final List<String> droppedTableNames = new ArrayList<>();
    final List<AlterTableQuery> addedColumns = new ArrayList<>(), droppedColumns = new ArrayList<>(), modifiedColumns = new ArrayList<>();
    final List<AlterTableQuery> addedUniqueKeys = new ArrayList<>(), droppedUniqueKeys = new ArrayList<>();
    final List<AlterTableQuery> addedForeignKeys = new ArrayList<>(), droppedForeignKeys = new ArrayList<>(), modifiedForeignKeys = new ArrayList<>();
    final List<AlterTableQuery> addedIndexes = new ArrayList<>(), droppedIndexes = new ArrayList<>();
    private final List<AlterTableQuery> primaryKeys = new ArrayList<>();

    public List<TableDefinition> getCreatedTables(DDLOperationType type) {
        return createdTables;
    }

    public List<String> getDroppedTableNames(DDLOperationType type) {
        return droppedTableNames;
    }

    public List<AlterTableQuery> getAddedColumns(DDLOperationType type) {
        return addedColumns;
    }

    public List<AlterTableQuery> getDroppedColumns(DDLOperationType type) {
        return droppedColumns;
    }

    public List<AlterTableQuery> getModifiedColumns(DDLOperationType type) {
        return modifiedColumns;
    }

    public List<AlterTableQuery> getAddedUniqueKeys(DDLOperationType type) {
        return addedUniqueKeys;
    }

    public List<AlterTableQuery> getDroppedUniqueKeys(DDLOperationType type) {
        return droppedUniqueKeys;
    }

    public List<AlterTableQuery> getAddedForeignKeys(DDLOperationType type) {
        return addedForeignKeys;
    }

    public List<AlterTableQuery> getDroppedForeignKeys(DDLOperationType type) {
        return droppedForeignKeys;
    }

    public List<AlterTableQuery> getModifiedForeignKeys(DDLOperationType type) {
        return modifiedForeignKeys;
    }

    public List<AlterTableQuery> getAddedIndexes(DDLOperationType type) {
        return addedIndexes;
    }

    public List<AlterTableQuery> getDroppedIndexes(DDLOperationType type) {
        return droppedIndexes;
    }

    public List<AlterTableQuery> getAddedPrimaryKeys(DDLOperationType type) {
        return primaryKeys;
    }

    public List<AlterTableQuery> getDroppedPrimaryKeys(DDLOperationType type) {
        return primaryKeys;
    }

    public List<AlterTableQuery> getModifiedPrimaryKeys(DDLOperationType type) {
        return primaryKeys;
    }
}
