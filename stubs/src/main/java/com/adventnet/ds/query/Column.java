// Stand-in for the framework's query model (com.adventnet.ds.query): a column of a table (or alias), "*" for all
// columns, or a function such as count over other columns.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;

public class Column implements Serializable, Cloneable {

    private final String tableAlias;
    private final String columnName;
    private String functionName;
    private Object[] functionArguments;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    /** A call of the SQL function functionName over the given columns or values. */
    public static Column createFunction(String functionName, Object[] arguments) {
        Column function = new Column(null, null);
        function.functionName = functionName;
        function.functionArguments = arguments;
        return function;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object[] getFunctionArguments() {
        return functionArguments;
    }

    /** Nothing reads the data type: the SQL generator writes the column as it is. */
    public void setDataType(String dataType) {
    }

    /** The java.sql.Types code of the column's values; nothing reads it, as the data type. */
    public void setType(int type) {
    }

    @Override
    public String toString() {
        if (functionName != null) {
            return functionName + Arrays.toString(functionArguments).replace('[', '(').replace(']', ')');
        }
        return tableAlias == null ? columnName : tableAlias + "." + columnName;
    }
}
