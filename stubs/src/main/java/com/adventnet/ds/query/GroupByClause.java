// Stand-in for the framework's query model (com.adventnet.ds.query): the GROUP BY columns of a select query and the
// criteria (HAVING) its groups must meet.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public class GroupByClause implements Serializable {

    private final List<GroupByColumn> groupByColumns;
    private final Criteria criteria;

    public GroupByClause(List<GroupByColumn> groupByColumns, Criteria criteria) {
        this.groupByColumns = groupByColumns;
        this.criteria = criteria;
    }

    public List<GroupByColumn> getGroupByColumns() {
        return groupByColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
