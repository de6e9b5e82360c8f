// Stand-in for the framework's query model (com.adventnet.ds.query): one change of an ALTER TABLE, with the
// definition it adds or changes, or the name of what it removes.
package com.adventnet.ds.query;

import java.io.Serializable;

public class AlterOperation implements Serializable {

    public static final int ADD_COLUMN = 1;
    public static final int MODIFY_COLUMN = 2;
    public static final int REMOVE_COLUMN = 3;
    public static final int ADD_UNIQUE_KEY = 4;
    public static final int REMOVE_UNIQUE_KEY = 5;
    public static final int ADD_FOREIGN_KEY = 6;
    public static final int REMOVE_FOREIGN_KEY = 7;
    public static final int ADD_INDEX = 8;
    public static final int REMOVE_INDEX = 9;
    /** The alter object is the new PrimaryKeyDefinition, or the name of the key to remove. */
    public static final int ADD_PRIMARY_KEY = 10;
    public static final int REMOVE_PRIMARY_KEY = 11;

    private final String tableName;
    private final int operationType;
    private final Object alterObject;

    public AlterOperation(String tableName, int operationType, Object alterObject) {
        this.tableName = tableName;
        this.operationType = operationType;
        this.alterObject = alterObject;
    }

    public String getTableName() {
        return tableName;
    }

    public int getOperationType() {
        return operationType;
    }

    /** The ColumnDefinition, UniqueKeyDefinition, ForeignKeyDefinition or IndexDefinition added or changed, or the removed one's name. */
    public Object getAlterObject() {
        return alterObject;
    }

    @Override
    public String toString() {
        return operationType + ":" + alterObject;
    }
}
