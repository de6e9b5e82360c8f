// Stand-in for the framework's query model (com.adventnet.ds.query): the rows a query returned, read one at a time.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {

    private final ResultSet resultSet;
    private final Statement statement;

    public DataSet(ResultSet resultSet, Statement statement) {
        this.resultSet = resultSet;
        this.statement = statement;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** The value of the index-th selected column (from 1) of the current row. */
    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }
}
