/*
 * Runs the ReinitializeDB command-line tool against a MariaDB database of its own, then checks the
 * tables left behind and the text it printed. Before each test it creates the database, two tables
 * joined by a foreign key, and both kinds of configuration file in a temporary folder. run
 * captures standard output around main, and tables lists what survives through the MySQL adapter.
 * The static flag in Status decides whether the tool sees the server as running.
 */
package com.adventnet.db.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.adapter.mysql.MysqlSQLGenerator;
import com.adventnet.persistence.TestDatabases;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ReinitializeDB drops every table of its database: it gets a database of its own, backend_reinit. */
class ReinitializeDBTest {

    private static final String URL = TestDatabases.MARIADB_URL.substring(0, TestDatabases.MARIADB_URL.lastIndexOf('/') + 1) + "backend_reinit";
    private static final String ADAPTER = MysqlDBAdapter.class.getName();
    private static final String GENERATOR = MysqlSQLGenerator.class.getName();

    @TempDir
    Path dir;

    /** The server status that SERVERSTATUS names in these tests. */
    public static class Status implements ServerStatusInterface {
        /**
         * Static because the tool is given only the class name, so the test cannot hand it an
         * instance. The value persists between tests, so each test sets it before use.
         */
        static boolean running;

        public boolean isServerRunning(Map properties) {
            return running;
        }
    }

    @BeforeEach
    void databaseWithTables() throws Exception {
        // Creates the database over the shared connection first, since URL cannot connect to a
        // database that does not yet exist.
        try (Connection c = TestDatabases.mariadb().getConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS backend_reinit");
        }
        try (Connection c = DriverManager.getConnection(URL, "backend", "backend"); Statement s = c.createStatement()) {
            // IF NOT EXISTS lets setup run before every test, even when an earlier test left the
            // tables behind.
            s.execute("CREATE TABLE IF NOT EXISTS RiDept (ID INT PRIMARY KEY)");
            s.execute("CREATE TABLE IF NOT EXISTS RiStaff (ID INT PRIMARY KEY, DEPT INT, FOREIGN KEY (DEPT) REFERENCES RiDept (ID))");
        }
        // The CONFDIR form reads database_params.conf from the folder, and the DSFILE form reads
        // backend-ds.xml. Both name the same URL and user.
        Files.writeString(dir.resolve("database_params.conf"), "url=" + URL + "\nusername=backend\npassword=backend\ndrivername=org.mariadb.jdbc.Driver\n");
        Files.writeString(dir.resolve("backend-ds.xml"), "<datasources><local-tx-datasource><connection-url>" + URL
                + "</connection-url><user-name>backend</user-name><password>backend</password></local-tx-datasource></datasources>");
    }

    private static List<String> tables() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "backend", "backend")) {
            return new MysqlDBAdapter().getTables(c);
        }
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a buffer and is restored in finally, so a main that throws does not leave
        // System.out redirected for later tests.
        System.setOut(new PrintStream(printed, true));
        try {
            ReinitializeDB.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void confDirDropsAllTables() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "backend", "backend"); Statement s = c.createStatement()) {
            // and two tables that refer to each other
            s.execute("CREATE TABLE IF NOT EXISTS RcA (ID INT PRIMARY KEY, B_ID INT)");
            s.execute("CREATE TABLE IF NOT EXISTS RcB (ID INT PRIMARY KEY, A_ID INT, FOREIGN KEY (A_ID) REFERENCES RcA (ID))");
            s.execute("ALTER TABLE RcA ADD FOREIGN KEY (B_ID) REFERENCES RcB (ID)");
        }
        // Empty output means success printed nothing. RcA and RcB refer to each other, so neither
        // can be dropped first while the other's key stands, yet every table must still be gone.
        assertEquals("", run("CONFDIR", dir.toString(), "DBADAPTER", ADAPTER, "SQLGENERATOR", GENERATOR));
        assertEquals(List.of(), tables());
    }

    @Test
    void argumentRules() throws Exception {
        // DBADAPTER with no value after it makes the tool print its usage text instead of running.
        assertTrue(run("CONFDIR", dir.toString(), "DBADAPTER").startsWith("Usage: java com.adventnet.db.tools.ReinitializeDB DSFILE <ds_file>"));
        // An adapter without SQLGENERATOR gets a message asking for both.
        assertTrue(run("CONFDIR", dir.toString(), "DBADAPTER", ADAPTER).startsWith("Configure DBAdapter , SQLGenerator"));
        String ds = dir.resolve("backend-ds.xml").toString();
        // With the server reported running, the tool refuses and the two setup tables remain.
        Status.running = true;
        assertTrue(run("dsfile", ds, "dbadapter", ADAPTER, "sqlgenerator", GENERATOR, "serverstatus", Status.class.getName())
                .contains("Server is still running"));
        assertEquals(2, tables().size());
        // keywords in any case; the DSFILE form; a server that is not running
        Status.running = false;
        run("dsfile", ds, "dbadapter", ADAPTER, "sqlgenerator", GENERATOR, "serverstatus", Status.class.getName());
        // The same arguments with the server stopped drop both tables.
        assertEquals(List.of(), tables());
    }
}
