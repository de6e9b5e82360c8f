// Stand-in for the framework's MySQL SQL generator (com.adventnet.db.adapter.mysql): MySQL's and MariaDB's quoting,
// types and ALTER TABLE forms.
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;

public class MysqlSQLGenerator extends SQLGenerator {

    @Override
    public String getDBSpecificTableName(String tableName) {
        return '`' + tableName + '`';
    }

    @Override
    public String getDBSpecificColumnName(String columnName) {
        return '`' + columnName + '`';
    }

    @Override
    protected String getSQLType(ColumnDefinition cd) {
        switch (DataTypeManager.getBaseType(cd.getDataType())) {
        case "CHAR": case "NCHAR": case "SCHAR":
            return cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "TEXT";
        case "TINYINT":
            return "TINYINT";
        case "FLOAT":
            return "FLOAT";
        case "DOUBLE":
            return "DOUBLE";
        case "TIMESTAMP": case "DATETIME":
            return "DATETIME";
        case "BLOB": case "SBLOB":
            return "LONGBLOB";
        default:
            return super.getSQLType(cd);
        }
    }

    @Override
    protected String literal(Object value) {
        return value instanceof String ? super.literal(((String) value).replace("\\", "\\\\")) : super.literal(value);
    }

    @Override
    protected String modifyColumn(String table, ColumnDefinition cd) {
        return "ALTER TABLE " + table + " MODIFY " + columnDefinition(cd);
    }

    @Override
    protected String alter(String tableName, com.adventnet.ds.query.AlterOperation operation) throws com.adventnet.ds.query.QueryConstructionException {
        String table = getDBSpecificTableName(tableName);
        switch (operation.getOperationType()) {
        case com.adventnet.ds.query.AlterOperation.REMOVE_UNIQUE_KEY:
        case com.adventnet.ds.query.AlterOperation.REMOVE_INDEX:
            return "ALTER TABLE " + table + " DROP INDEX " + getDBSpecificTableName((String) operation.getAlterObject());
        case com.adventnet.ds.query.AlterOperation.REMOVE_FOREIGN_KEY:
            return "ALTER TABLE " + table + " DROP FOREIGN KEY " + getDBSpecificTableName((String) operation.getAlterObject());
        default:
            return super.alter(tableName, operation);
        }
    }
}
