// Stand-in for the framework's PostgreSQL helpers (com.adventnet.db.adapter.postgres.PostgresUtil): the members the patch
// pre-processors (006 DefaultPreProcessor, 013 PostgresPreProcessor) and the PKI upgrade pack call.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class PostgresUtil {

    private static final Logger LOGGER = Logger.getLogger(PostgresUtil.class.getName());

    /**
     * Moves the installed extensions that can be moved (as citext) into pg_catalog, so that their types are seen
     * from every schema of the database.
     */
    public static void changeSchemaForExtensions() throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            List<String> extensions = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery("SELECT e.extname FROM pg_extension e JOIN pg_namespace n ON n.oid = e.extnamespace"
                    + " WHERE e.extrelocatable AND n.nspname <> 'pg_catalog'")) {
                while (rs.next()) {
                    extensions.add(rs.getString(1));
                }
            }
            for (String extension : extensions) {
                LOGGER.info("Moving extension " + extension + " to pg_catalog");
                statement.execute("ALTER EXTENSION \"" + extension.replace("\"", "\"\"") + "\" SET SCHEMA pg_catalog");
            }
        }
    }

    /** The postgres superuser's password kept in the framework's table DBCredentialsAudit; "" when it holds none. */
    public static String getSuperUserPasswordFromDB() throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            if (!RelationalAPI.getInstance().getDBAdapter().getTables(connection).stream().anyMatch("DBCredentialsAudit"::equalsIgnoreCase)) {
                return "";
            }
            try (PreparedStatement ps = connection.prepareStatement("SELECT PASSWORD FROM DBCredentialsAudit WHERE USERNAME = ?")) {
                ps.setString(1, "postgres");
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
                }
            }
        }
    }

    /** The password a bundled server's postgres superuser has until it is changed: the framework's default, "postgres". */
    public static String[] getDefaultPostgresPasswords() {
        return new String[] {"postgres"};
    }

    /** pg_isready is needed to tell when the initializer's server is ready: refuses a pgsql folder that lacks it. */
    public static void checkForPgIsReadybinary(DBInitializer initializer) throws FileNotFoundException {
        String home = ((DefaultPostgresDBInitializer) initializer).getDBHome();
        File pgIsReady = new File(home == null ? System.getProperty("server.home") + File.separator + "pgsql" : home,
                "bin" + File.separator + "pg_isready");
        if (!pgIsReady.exists()) {
            throw new FileNotFoundException("pg_isready not found: " + pgIsReady);
        }
    }
}
