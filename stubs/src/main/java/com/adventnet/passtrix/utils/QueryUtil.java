// Stand-in for the product's SQL helper (com.adventnet.passtrix.utils.QueryUtil): the caller's SQL text run on one
// connection of the framework's relational API, held until safeClose.
package com.adventnet.passtrix.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class QueryUtil {

    private Connection connection;
    private final List<Statement> statements = new ArrayList<>();

    private Statement statement() throws SQLException {
        if (connection == null) {
            connection = RelationalAPI.getInstance().getConnection();
        }
        Statement s = connection.createStatement();
        statements.add(s);
        return s;
    }

    public boolean execute(String sql) throws SQLException {
        return statement().execute(sql);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        return statement().executeQuery(sql);
    }

    public int executeUpdate(String sql) throws SQLException {
        return statement().executeUpdate(sql);
    }

    public void safeClose(ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            // closing: nothing left to do
        }
        safeClose();
    }

    public void safeClose() {
        try {
            for (Statement s : statements) {
                s.close();
            }
            statements.clear();
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // closing: nothing left to do
        }
        connection = null;
    }
}
