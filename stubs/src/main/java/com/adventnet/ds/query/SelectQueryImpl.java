// Stand-in for the framework's query model (com.adventnet.ds.query): the SelectQuery the callers build.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, Serializable {

    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;
    private boolean distinct;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public String toString() {
        return "SELECT " + (distinct ? "DISTINCT " : "") + selectColumns + " FROM " + table + (joins.isEmpty() ? "" : " " + joins.size() + " join(s)")
                + (criteria == null ? "" : " WHERE " + criteria);
    }
}
