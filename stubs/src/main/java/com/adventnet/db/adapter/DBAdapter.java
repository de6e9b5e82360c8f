// Stand-in for the framework's database adapter (com.adventnet.db.adapter): what differs between the databases the
// framework runs on, and the JDBC calls made through it. The subclasses are the adapters of each database.
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public abstract class DBAdapter {

    private SQLGenerator sqlGenerator;

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    public void setSQLGenerator(SQLGenerator sqlGenerator) {
        this.sqlGenerator = sqlGenerator;
    }

    public ResultSet executeQuery(Statement statement, String sql) throws SQLException {
        return statement.executeQuery(sql);
    }

    public int executeUpdate(Statement statement, String sql) throws SQLException {
        return statement.executeUpdate(sql);
    }

    /** The names of the tables of the connection's database (its current schema). */
    public List<String> getTables(Connection connection) throws SQLException {
        List<String> tables = new ArrayList<>();
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet rs = metaData.getTables(connection.getCatalog(), connection.getSchema(), "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    /** Starts the database server of the URL; an adapter whose server this program does not run refuses. */
    public void startDB(String connectionURL, String userName, String password) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not start a database server");
    }

    /** Stops the database server of the URL; an adapter whose server this program does not run refuses. */
    public void stopDB(String connectionURL, String userName, String password) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not stop a database server");
    }
}
