// Stand-in for the framework's query model (com.adventnet.ds.query): a SELECT over a table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    Table getTable();

    void addSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();
}
