// Stand-in for the framework's query model (com.adventnet.ds.query): a DELETE of the rows of one table that meet a
// criteria, which may name the columns of joined tables.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery extends Query {

    String getTableName();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
