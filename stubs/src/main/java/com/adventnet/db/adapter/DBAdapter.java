// Stand-in for the framework's database adapter (com.adventnet.db.adapter): what differs between the databases the
// framework runs on, and the JDBC calls made through it. The subclasses are the adapters of each database.
package com.adventnet.db.adapter;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DBAdapter {

    private static final Pattern URL = Pattern.compile("jdbc:[^:]+://([^:/]+)(?::(\\d+))?/([^?;]+).*");

    private SQLGenerator sqlGenerator;
    private Properties dbProps = new Properties();

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    public void setSQLGenerator(SQLGenerator sqlGenerator) {
        this.sqlGenerator = sqlGenerator;
    }

    public ResultSetAdapter executeQuery(Statement statement, String sql) throws SQLException {
        return ResultSetAdapter.of(statement.executeQuery(sql));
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

    /** The database server runs on its own (no adapter here bundles one): there is none to start. */
    public void setUpDB(String connectionURL, String userName, String password) throws IOException {
    }

    /** The database server runs on its own (no adapter here bundles one): there is none to stop. */
    public void shutDownDB(String connectionURL, String userName, String password) throws IOException, SQLException {
    }

    /**
     * Drops every table of the database that the properties name (ConnectionURL, UserName, Password; DriverClass is
     * loaded when given) with the SQL generator's DROP; a table that another table refers to goes after that one, and
     * tables that refer to each other in a ring lose their foreign keys (the generator's ALTER) before they go.
     */
    public void dropAllTables(Map properties) throws SQLException, ClassNotFoundException, QueryConstructionException {
        if (properties.get("DriverClass") != null) {
            Class.forName((String) properties.get("DriverClass"));
        }
        try (Connection connection = DriverManager.getConnection((String) properties.get("ConnectionURL"),
                (String) properties.get("UserName"), (String) properties.get("Password"));
                Statement statement = connection.createStatement()) {
            List<String> tables = getTables(connection);
            while (!tables.isEmpty()) {
                List<String> referred = new ArrayList<>();
                Set<List<String>> foreignKeys = new LinkedHashSet<>();
                for (String table : tables) {
                    try (ResultSet rs = connection.getMetaData().getImportedKeys(connection.getCatalog(), connection.getSchema(), table)) {
                        while (rs.next()) {
                            if (!table.equals(rs.getString("PKTABLE_NAME"))) {
                                referred.add(rs.getString("PKTABLE_NAME"));
                                foreignKeys.add(List.of(table, rs.getString("FK_NAME")));
                            }
                        }
                    }
                }
                List<String> drop = new ArrayList<>(tables);
                drop.removeAll(referred);
                if (drop.isEmpty()) { // tables that refer to each other in a ring
                    for (List<String> fk : foreignKeys) {
                        AlterTableQuery atq = new AlterTableQueryImpl(fk.get(0));
                        atq.removeForeignKey(fk.get(1));
                        executeUpdate(statement, getSQLGenerator().getSQLForAlterTable(atq));
                    }
                    drop.addAll(tables);
                }
                for (String table : drop) {
                    executeUpdate(statement, getSQLGenerator().getSQLForDrop(table, false));
                }
                tables.removeAll(drop);
            }
        }
    }

    /** Starts the database server of the URL; an adapter whose server this program does not run refuses. */
    public void startDB(String connectionURL, String userName, String password) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not start a database server");
    }

    /** Stops the database server of the URL; an adapter whose server this program does not run refuses. */
    public void stopDB(String connectionURL, String userName, String password) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not stop a database server");
    }

    /** Keeps the database properties the adapter was set up with (database_params.conf and the configuration). */
    public void initialize(Properties dbProps) throws Exception {
        this.dbProps = dbProps;
    }

    public Properties getDBProps() {
        return dbProps;
    }

    /** What prepares the database server's files before it starts; only a bundled server has one. */
    public DBInitializer getDBInitializer() {
        return null;
    }

    /** The parts of a JDBC URL {@code jdbc:<db>://host[:port]/name}: Server, Port (an Integer, the default when absent) and DBName. */
    public Properties splitConnectionURL(String connectionURL) {
        Properties parts = new Properties();
        Matcher m = URL.matcher(connectionURL);
        if (m.matches()) {
            parts.put("Server", m.group(1));
            parts.put("Port", m.group(2) == null ? getDefaultPort() : Integer.valueOf(m.group(2)));
            parts.put("DBName", m.group(3));
        }
        return parts;
    }

    protected int getDefaultPort() {
        return 0;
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

    /** Whether the database of the URL can be reached with the user, i.e. is there for the framework. */
    public boolean createDB(String connectionURL, String userName, String password) {
        try (Connection connection = DriverManager.getConnection(connectionURL, userName, password)) {
            return connection.isValid(10);
        } catch (SQLException e) {
            return false;
        }
    }
}
