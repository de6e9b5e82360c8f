// Stand-in for the framework's relational API (com.adventnet.db.api): SQL run on the data source of the database the
// framework was started on, through its adapter. Made once at start (the last one made is the instance).
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class RelationalAPI {

    private static final Logger OUT = Logger.getLogger(RelationalAPI.class.getName());
    private static RelationalAPI instance;

    private final DBAdapter dbAdapter;
    private final DataSource dataSource;

    public RelationalAPI(DBAdapter dbAdapter, DataSource dataSource) {
        this.dbAdapter = dbAdapter;
        this.dataSource = dataSource;
        instance = this;
    }

    /** As the two-argument form; the data source's name and its database properties are not needed here. */
    public RelationalAPI(DBAdapter dbAdapter, DataSource dataSource, String dataSourceName, Properties dbProps) {
        this(dbAdapter, dataSource);
    }

    public static RelationalAPI getInstance() {
        return instance;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /** Runs one SQL statement on a connection of its own. */
    public void execute(String sql) throws SQLException {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            OUT.fine(sql);
            dbAdapter.executeUpdate(statement, sql);
        }
    }

    /** Runs the query on the given connection; the caller closes the DataSet. */
    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        Statement statement = connection.createStatement();
        return new DataSet(dbAdapter.executeQuery(statement, sql), statement);
    }

    /** Creates the table and its indexes. The properties are not read. */
    public void createTable(TableDefinition td, Properties properties) throws SQLException, QueryConstructionException {
        execute(dbAdapter.getSQLGenerator().getSQLForCreateTable(td));
        for (String createIndex : dbAdapter.getSQLGenerator().getSQLForCreateIndexes(td)) {
            execute(createIndex);
        }
    }

    /** Alters the table, and sets the length checks of the CITEXT columns it modifies anew. */
    public void alterTable(AlterTableQuery atq) throws SQLException, QueryConstructionException {
        String sql = dbAdapter.getSQLGenerator().getSQLForAlterTable(atq) + dbAdapter.getSQLGenerator().getSQLForLengthChecks(atq);
        for (String statement : sql.split(";\n")) {
            execute(statement);
        }
    }
}
