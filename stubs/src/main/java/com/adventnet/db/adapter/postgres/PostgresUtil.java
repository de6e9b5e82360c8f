// Stand-in for the framework's PostgreSQL helpers (com.adventnet.db.adapter.postgres.PostgresUtil): the member the patch pre-processor calls.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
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
}
