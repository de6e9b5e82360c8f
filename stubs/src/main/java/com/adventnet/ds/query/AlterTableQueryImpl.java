// Stand-in for the framework's query model (com.adventnet.ds.query): the AlterTableQuery the callers build.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery, Serializable {

    private final String tableName;
    private final List<AlterOperation> alterOperations = new ArrayList<>();
    private boolean executable = true;

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    private void add(int operationType, Object alterObject) throws QueryConstructionException {
        if (alterObject == null) {
            throw new QueryConstructionException("Nothing given for alter operation " + operationType + " of " + tableName);
        }
        alterOperations.add(new AlterOperation(tableName, operationType, alterObject));
    }

    public void addColumn(ColumnDefinition columnDefinition) throws QueryConstructionException {
        add(AlterOperation.ADD_COLUMN, columnDefinition);
    }

    public void modifyColumn(String columnName, ColumnDefinition columnDefinition) throws QueryConstructionException {
        add(AlterOperation.MODIFY_COLUMN, columnDefinition);
    }

    public void removeColumn(String columnName) throws QueryConstructionException {
        add(AlterOperation.REMOVE_COLUMN, columnName);
    }

    public void addUniqueKey(UniqueKeyDefinition uniqueKeyDefinition) throws QueryConstructionException {
        add(AlterOperation.ADD_UNIQUE_KEY, uniqueKeyDefinition);
    }

    public void removeUniqueKey(String uniqueKeyName) throws QueryConstructionException {
        add(AlterOperation.REMOVE_UNIQUE_KEY, uniqueKeyName);
    }

    public void addForeignKey(ForeignKeyDefinition foreignKeyDefinition) throws QueryConstructionException {
        add(AlterOperation.ADD_FOREIGN_KEY, foreignKeyDefinition);
    }

    public void removeForeignKey(String foreignKeyName) throws QueryConstructionException {
        add(AlterOperation.REMOVE_FOREIGN_KEY, foreignKeyName);
    }

    public void addIndex(IndexDefinition indexDefinition) throws QueryConstructionException {
        add(AlterOperation.ADD_INDEX, indexDefinition);
    }

    public void dropIndex(String indexName) throws QueryConstructionException {
        add(AlterOperation.REMOVE_INDEX, indexName);
    }

    public List<AlterOperation> getAlterOperations() {
        return alterOperations;
    }

    public boolean isExecutable() {
        return executable;
    }

    public void setIsExecutable(boolean executable) {
        this.executable = executable;
    }

    @Override
    public String toString() {
        return "ALTER TABLE " + tableName + " " + alterOperations;
    }
}
