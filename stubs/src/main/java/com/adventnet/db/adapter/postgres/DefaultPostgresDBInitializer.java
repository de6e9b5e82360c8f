// Stand-in for the framework's PostgreSQL initializer (com.adventnet.db.adapter.postgres): which pgsql folder the
// adapter starts (db.home), and whether a server answers on a port.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBInitializer;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class DefaultPostgresDBInitializer implements DBInitializer {

    private static final Logger OUT = Logger.getLogger(DefaultPostgresDBInitializer.class.getName());
    private String dbHome;

    /** Takes db.home: the pgsql folder (bin/, data/) whose server the adapter starts and stops from now on. */
    @Override
    public void initialize(Properties props) {
        dbHome = props.getProperty("db.home");
    }

    public String getDBHome() {
        return dbHome;
    }

    /**
     * True when a PostgreSQL server answers on the host and port within DBStartupRetries seconds (default 30): a
     * connection as the user, or a refusal of the user's login (the server runs, whatever the password).
     */
    public boolean isServerStarted(int port, String host, String userName, String password) throws InterruptedException {
        String url = "jdbc:postgresql://" + host + ":" + port + "/postgres";
        for (int i = Integer.getInteger("DBStartupRetries", 30); i > 0; i--) {
            try {
                DriverManager.getConnection(url, userName, password).close();
                return true;
            } catch (SQLException e) {
                if (e.getSQLState() != null && e.getSQLState().startsWith("28")) { // invalid authorization: it answered
                    return true;
                }
                OUT.fine("No server on " + host + ":" + port + " yet: " + e.getMessage());
            }
            Thread.sleep(1000);
        }
        return false;
    }
}
