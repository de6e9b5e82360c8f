// Stand-in for the framework's query model (com.adventnet.ds.query): an ALTER TABLE made of AlterOperations.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.List;

public interface AlterTableQuery extends Query {

    String getTableName();

    void addColumn(ColumnDefinition columnDefinition) throws QueryConstructionException;

    void modifyColumn(String columnName, ColumnDefinition columnDefinition) throws QueryConstructionException;

    void removeColumn(String columnName) throws QueryConstructionException;

    void addUniqueKey(UniqueKeyDefinition uniqueKeyDefinition) throws QueryConstructionException;

    void removeUniqueKey(String uniqueKeyName) throws QueryConstructionException;

    void addForeignKey(ForeignKeyDefinition foreignKeyDefinition) throws QueryConstructionException;

    void removeForeignKey(String foreignKeyName) throws QueryConstructionException;

    void addIndex(IndexDefinition indexDefinition) throws QueryConstructionException;

    void dropIndex(String indexName) throws QueryConstructionException;

    List<AlterOperation> getAlterOperations();

    /** False when only the dictionary is to be changed, not the database. */
    boolean isExecutable();

    void setIsExecutable(boolean executable);
}
