// Stand-in for the framework's query model (com.adventnet.ds.query): an UPDATE of the rows of one table that meet a
// criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    /** The columns to set (Column of the table), in the order they were given, with their new values. */
    Map<Column, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
