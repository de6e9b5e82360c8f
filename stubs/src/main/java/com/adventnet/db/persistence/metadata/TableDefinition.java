// Stand-in for the framework's table definition: the table's columns in declared order and its keys and indexes.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {

    private String tableName;
    private String moduleName;
    private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    private PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<ForeignKeyDefinition>();
    /** Null while the table has none, as callers expect. */
    private List<UniqueKeyDefinition> uniqueKeys;
    private List<IndexDefinition> indexes;

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        cd.setTableName(tableName);
        columns.add(cd);
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    /** Null when the table has no such column (names match exactly). */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName().equals(columnName)) {
                return cd;
            }
        }
        return null;
    }

    /** The column's name as the dictionary declares it, matched regardless of case; null when none matches. */
    public String getDefinedColumnName(String columnName) {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd.getColumnName();
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    /** The key's columns are NOT NULL, whatever their definitions said. */
    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
        for (String column : primaryKey == null ? new ArrayList<String>() : primaryKey.getColumnList()) {
            getColumnDefinitionByName(column).setNullable(false);
        }
    }

    public void addForeignKey(ForeignKeyDefinition fk) {
        foreignKeys.add(fk);
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public void addUniqueKey(UniqueKeyDefinition uk) {
        if (uniqueKeys == null) {
            uniqueKeys = new ArrayList<UniqueKeyDefinition>();
        }
        uniqueKeys.add(uk);
    }

    /** Null when the table has no unique key. */
    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
        if (uniqueKeys != null) {
            for (UniqueKeyDefinition uk : uniqueKeys) {
                if (uk.getName().equals(name)) {
                    return uk;
                }
            }
        }
        return null;
    }

    public void addIndex(IndexDefinition index) {
        if (indexes == null) {
            indexes = new ArrayList<IndexDefinition>();
        }
        indexes.add(index);
    }

    /** Null when the table has no index. */
    public List<IndexDefinition> getIndexes() {
        return indexes;
    }
}
