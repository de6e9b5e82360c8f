// Stand-in for the framework's query model (com.adventnet.ds.query): the values of a sub-query, used as a column.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    private final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery) {
        super(null, columnName);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return "(" + subQuery + ")";
    }
}
