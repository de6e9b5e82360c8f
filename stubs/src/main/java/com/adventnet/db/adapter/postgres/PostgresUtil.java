// Stand-in for the framework's PostgreSQL utilities (com.adventnet.db.adapter.postgres): the members the PostgreSQL
// data upgrade (013 PostgresPreProcessor) calls.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBInitializer;

import java.io.File;
import java.io.FileNotFoundException;

public class PostgresUtil {

    /**
     * The passwords a bundled server's postgres superuser may still have: those of the system property
     * postgres.default.passwords (comma-separated), then the framework's default, "postgres".
     */
    public static String[] getDefaultPostgresPasswords() {
        String configured = System.getProperty("postgres.default.passwords");
        return configured == null ? new String[] {"postgres"} : (configured + ",postgres").split(",");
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
