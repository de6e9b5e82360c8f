// Stand-in for the framework's query model (com.adventnet.ds.query): a join of a query's table with another table, on
// pairs of columns or on a criteria.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this(Table.getTable(baseTableName), Table.getTable(referencedTableName), baseTableColumns, referencedTableColumns, joinType);
    }

    /** A join of the tables under the aliases given. */
    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this(Table.getTable(baseTableName, baseTableAlias), Table.getTable(referencedTableName, referencedTableAlias), baseTableColumns,
                referencedTableColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(String baseTableName, String referencedTableName, Criteria criteria, int joinType) {
        this.baseTable = Table.getTable(baseTableName);
        this.referencedTable = Table.getTable(referencedTableName);
        this.baseTableColumns = null;
        this.referencedTableColumns = null;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    /** The join condition when the join was made on a criteria, else null. */
    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }
}
