// Stand-in for the framework's query model (com.adventnet.ds.query): a sub-query used as a table under an alias.
package com.adventnet.ds.query;

public class DerivedTable extends Table {

    private final Query subQuery;

    public DerivedTable(String tableAlias, Query subQuery) {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }
}
