// Stand-in for the framework's query model (com.adventnet.ds.query): a column a select query groups its rows by.
package com.adventnet.ds.query;

import java.io.Serializable;

public class GroupByColumn implements Serializable {

    private final Column column;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
    }

    public Column getColumn() {
        return column;
    }
}
