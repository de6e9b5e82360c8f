// Stand-in for the framework's query model (com.adventnet.ds.query): the DeleteQuery the callers build.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery, Serializable {

    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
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

    @Override
    public String toString() {
        return "DELETE FROM " + tableName + (joins.isEmpty() ? "" : " " + joins.size() + " join(s)") + (criteria == null ? "" : " WHERE " + criteria);
    }
}
