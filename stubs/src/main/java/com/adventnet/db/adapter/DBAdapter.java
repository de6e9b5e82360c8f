// Stand-in for the framework's database adapter (com.adventnet.db.adapter): what differs between the databases the
// framework runs on, and the JDBC calls made through it. The subclasses are the adapters of each database.
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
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

    /** The oldest major version of the database server that the adapter's SQL runs on. */
    protected int getMinimumMajorVersion() {
        return 0;
    }

    /** Whether the database server of the connection is recent enough for the adapter. */
    public boolean validateVersion(Connection connection) throws SQLException {
        return connection.getMetaData().getDatabaseMajorVersion() >= getMinimumMajorVersion();
    }

    /** Readies the database for the framework before its tables are made; the generic SQL needs nothing. */
    public void prepareDatabase(Connection connection) throws SQLException {
    }

    /** Sets up the files of an embedded database server; a server of its own (as here) has none. */
    public void setUpDB(String connectionURL, String userName, String password) {
    }

    /** Whether the database of the URL can be reached with the user, i.e. is there for the framework. */
    public boolean createDB(String connectionURL, String userName, String password) {
        try (Connection connection = DriverManager.getConnection(connectionURL, userName, password)) {
            return connection.isValid(10);
        } catch (SQLException e) {
            return false;
        }
    }

    /** Stops an embedded database server; a server of its own (as here) goes on running. */
    public void shutDownDB(String connectionURL, String userName, String password) {
    }
}
