package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;
import org.postgresql.ds.PGSimpleDataSource;

/** The databases .ci/databases starts: PostgreSQL and MariaDB on localhost, database backend_test. */
public final class TestDatabases {

    public static final String POSTGRES_URL = System.getProperty("test.postgres.url", "jdbc:postgresql://localhost:5432/backend_test");
    public static final String MARIADB_URL = System.getProperty("test.mariadb.url", "jdbc:mariadb://localhost:3306/backend_test");

    private TestDatabases() {
    }

    public static DataSource postgres() {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl(POSTGRES_URL);
        ds.setUser("postgres");
        ds.setPassword("postgres");
        return ds;
    }

    public static DataSource mariadb() throws SQLException {
        MariaDbDataSource ds = new MariaDbDataSource(MARIADB_URL);
        ds.setUser("backend");
        ds.setPassword("backend");
        return ds;
    }

    /** Starts DataAccess and RelationalAPI on the database ("postgres" or "mariadb"), prepared by its adapter, with the given tables dropped. */
    public static DataSource use(String database, String... dropTables) throws SQLException {
        DataSource ds = "postgres".equals(database) ? postgres() : mariadb();
        DBAdapter adapter = "postgres".equals(database) ? new PostgresDBAdapter() : new MysqlDBAdapter();
        new RelationalAPI(adapter, ds);
        DataAccess.setDataSource(ds);
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            adapter.prepareDatabase(c);
            for (String table : dropTables) {
                s.execute(adapter.getSQLGenerator().getSQLForDrop(table, false));
            }
        }
        return ds;
    }

    /** The rows of the query, each as its values joined by "," and ended by ";". */
    public static String query(DataSource ds, String sql) throws SQLException {
        StringBuilder text = new StringBuilder();
        try (Connection c = ds.getConnection(); java.sql.ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    text.append(i == 1 ? "" : ",").append(rs.getString(i));
                }
                text.append(';');
            }
        }
        return text.toString();
    }

    /** The columns of the PostgreSQL table (name in lower case) with their maximum lengths (a CITEXT column's from its check), by name. */
    public static String columns(DataSource ds, String table) throws SQLException {
        return query(ds, "SELECT column_name, COALESCE(character_maximum_length::text, (SELECT substring(pg_get_constraintdef(oid) FROM '<= (\\d+)')"
                + " FROM pg_constraint WHERE conname = table_name || '_' || column_name || '_c')) FROM information_schema.columns WHERE table_name = '"
                + table + "' ORDER BY column_name");
    }
}
