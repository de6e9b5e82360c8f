// Stand-in for the framework's PostgreSQL adapter (com.adventnet.db.adapter.postgres), with the generic SQL generator.
// The server it starts and stops is the one of the server folder: PostgreSQL under <db.home> (its initializer's, else
// the system property's), by default <server.home>/pgsql, its programs in bin/ and its cluster in data/, listening on
// the port of the URL.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.adapter.SQLGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresDBAdapter extends DBAdapter {

    private static final Logger OUT = Logger.getLogger(PostgresDBAdapter.class.getName());
    private static final Pattern URL = Pattern.compile("jdbc:postgresql://([^:/]+)(?::(\\d+))?/([^?]+).*");

    private final DefaultPostgresDBInitializer initializer = new DefaultPostgresDBInitializer();

    public PostgresDBAdapter() {
        setSQLGenerator(new SQLGenerator());
    }

    /**
     * Starts the server on the URL's port (making its cluster first when data/ holds none, the user given as its
     * superuser with that password), unless it runs already, then creates the URL's database when missing.
     */
    @Override
    public void startDB(String connectionURL, String userName, String password) throws Exception {
        startServer(connectionURL, userName, password);
        createDatabase(connectionURL, userName, password);
    }

    /**
     * Starts the server (as startDB, without making the database); given the superuser's password as superuser_pass
     * (initialize), makes the user a login role that may create databases, when it is missing.
     */
    @Override
    public void setUpDB(String connectionURL, String userName, String password) throws IOException {
        try {
            Matcher url = startServer(connectionURL, userName, password);
            String superuserPassword = getDBProps().getProperty("superuser_pass");
            if (superuserPassword != null) {
                String server = "jdbc:postgresql://" + url.group(1) + ":" + port(url) + "/postgres";
                try (Connection c = DriverManager.getConnection(server, "postgres", superuserPassword);
                        PreparedStatement exists = c.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?");
                        PreparedStatement create = c.prepareStatement("SELECT format('CREATE ROLE %I LOGIN CREATEDB PASSWORD %L', ?, ?)")) {
                    exists.setString(1, userName);
                    try (ResultSet rs = exists.executeQuery()) {
                        if (!rs.next()) {
                            create.setString(1, userName);
                            create.setString(2, password);
                            try (ResultSet sql = create.executeQuery(); Statement st = c.createStatement()) {
                                sql.next();
                                st.execute(sql.getString(1));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot set up the database server of " + new File(pgHome(), "data") + ": " + e.getMessage(), e);
        }
    }

    /** Makes the URL's database, owned by the user, when it is missing; false when the server cannot be reached. */
    @Override
    public boolean createDB(String connectionURL, String userName, String password) {
        try {
            createDatabase(connectionURL, userName, password);
            return true;
        } catch (SQLException e) {
            OUT.warning("Cannot create the database of " + connectionURL + ": " + e.getMessage());
            return false;
        }
    }

    private Matcher startServer(String connectionURL, String userName, String password) throws Exception {
        Matcher url = url(connectionURL);
        File data = new File(pgHome(), "data");
        if (!new File(program("pg_ctl")).exists()) {
            throw new SQLException("Database creation failed: no PostgreSQL programs in " + new File(pgHome(), "bin"));
        }
        if (!new File(data, "PG_VERSION").exists()) {
            Path pwFile = Files.createTempFile("pgpw", ".txt");
            try {
                Files.writeString(pwFile, password == null ? "" : password);
                data.mkdirs();
                if (isRoot()) {
                    run("chown", "postgres", data.getPath(), pwFile.toString());
                }
                if (run(program("initdb"), "-D", data.getPath(), "-U", userName, "--pwfile=" + pwFile, "-A", "scram-sha-256") != 0) {
                    throw new SQLException("Database creation failed: initdb on " + data);
                }
            } finally {
                Files.deleteIfExists(pwFile);
            }
        }
        if (run(program("pg_ctl"), "status", "-D", data.getPath()) != 0) {
            OUT.info("Starting the database server of " + data + " on port " + port(url));
            if (run(program("pg_ctl"), "start", "-w", "-D", data.getPath(), "-l", new File(data, "server.log").getPath(),
                    "-o", "-p " + port(url) + " -c listen_addresses=" + url.group(1) + " -c unix_socket_directories=''") != 0) {
                throw new SQLException("Cannot start the database server of " + data + ": see " + new File(data, "server.log"));
            }
        }
        return url;
    }

    private static void createDatabase(String connectionURL, String userName, String password) throws SQLException {
        Matcher url = url(connectionURL);
        String server = "jdbc:postgresql://" + url.group(1) + ":" + port(url) + "/postgres";
        try (Connection c = DriverManager.getConnection(server, userName, password);
                PreparedStatement exists = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
            exists.setString(1, url.group(3));
            try (ResultSet rs = exists.executeQuery(); Statement create = c.createStatement()) {
                if (!rs.next()) {
                    create.execute("CREATE DATABASE \"" + url.group(3).replace("\"", "\"\"") + "\"");
                }
            }
        }
    }

    /** Stops the server of data/: at once (fast) when the system property stopscript is true, else once its clients left. */
    @Override
    public void stopDB(String connectionURL, String userName, String password) throws Exception {
        File data = new File(pgHome(), "data");
        if (!new File(data, "PG_VERSION").exists() || run(program("pg_ctl"), "status", "-D", data.getPath()) != 0) {
            OUT.info("The database server of " + data + " is not running");
            return;
        }
        String mode = Boolean.getBoolean("stopscript") ? "fast" : "smart";
        if (run(program("pg_ctl"), "stop", "-w", "-m", mode, "-D", data.getPath()) != 0) {
            throw new SQLException("Cannot stop the database server of " + data);
        }
    }

    @Override
    public void shutDownDB(String connectionURL, String userName, String password) throws SQLException {
        try {
            stopDB(connectionURL, userName, password);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public DBInitializer getDBInitializer() {
        return initializer;
    }

    /** Whether the server is the one bundled in a pgsql folder (its programs there), which this adapter runs. */
    public boolean isBundledDB() {
        return new File(pgHome(), "bin" + File.separator + "postgres").exists();
    }

    @Override
    protected int getDefaultPort() {
        return 5432;
    }

    /** The initializer's db.home, else the system property db.home, else <server.home>/pgsql. */
    private File pgHome() {
        return initializer.getDBHome() != null ? new File(initializer.getDBHome())
                : new File(System.getProperty("db.home", System.getProperty("server.home") + File.separator + "pgsql"));
    }

    private String program(String name) {
        return new File(pgHome(), "bin" + File.separator + name).getAbsolutePath();
    }

    private static Matcher url(String connectionURL) throws SQLException {
        Matcher m = URL.matcher(connectionURL);
        if (!m.matches()) {
            throw new SQLException("Not a PostgreSQL URL: " + connectionURL);
        }
        return m;
    }

    private static String port(Matcher url) {
        return url.group(2) == null ? "5432" : url.group(2);
    }

    private static boolean isRoot() {
        return "root".equals(System.getProperty("user.name"));
    }

    /** Runs the command (as the postgres user when this JVM runs as root, which PostgreSQL refuses); its exit code. */
    private static int run(String... command) throws IOException, InterruptedException {
        List<String> line = new ArrayList<>();
        if (isRoot() && !"chown".equals(command[0])) {
            line.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
        }
        line.addAll(Arrays.asList(command));
        Process p = new ProcessBuilder(line).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        int rc = p.waitFor();
        OUT.fine(line + " -> " + rc + ": " + output);
        return rc;
    }

    /** Creates the citext extension the CHAR columns take (in pg_catalog, seen from every schema), when the database lacks it. */
    @Override
    public void prepareDatabase(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE EXTENSION IF NOT EXISTS citext SCHEMA pg_catalog");
        }
    }

    /** Servers before PostgreSQL 9 are refused. */
    protected int getMinimumMajorVersion() {
        return 9;
    }
}
