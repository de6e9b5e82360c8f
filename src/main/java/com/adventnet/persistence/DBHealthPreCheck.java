/*
 * Brings the database and persistence layer up and down, using the system property "dbInitialized"
 * as a shared flag so repeated start or stop calls do nothing. startDB initializes persistence
 * from the server's conf directory, then loads non-persistence modules. On failure it warns the
 * user and exits the JVM. stopDB shuts the database down and clears the flags startDB set.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class DBHealthPreCheck {

    private static final Logger LOGGER = Logger.getLogger(DBHealthPreCheck.class.getName());
    private static DBHealthPreCheck dbHealthCheckProcess = null;

    private DBHealthPreCheck() {
    }

    /**
     * The second null test inside the lock keeps two threads that both passed the outer test from
     * building two instances.
     */
    public static DBHealthPreCheck getInstance() {
        if (dbHealthCheckProcess == null) {
            synchronized (DBHealthPreCheck.class) {
                dbHealthCheckProcess = dbHealthCheckProcess == null ? new DBHealthPreCheck() : dbHealthCheckProcess;
            }
        }
        return dbHealthCheckProcess;
    }

    public void startDB() {
        boolean dbInitialized = isDbInitialized();
        LOGGER.log(Level.INFO, "DBHealthPreCheck.startDB(). dbInitialized :: " + dbInitialized);
        if (dbInitialized) {
            return;
        }
        try {
            // Cleared again on failure or in stopDB, so it stays set only while the database is
            // up.
            System.setProperty("skipOpmPreProcessor", "true");
            LOGGER.log(Level.INFO, "DBHealthPreCheck.startDB() :: Going to start the DB Server");
            String confPath = System.getProperty("server.home") + File.separator + "conf";
            PersistenceInitializer.initialize(confPath);
            UpdateManagerUtil.loadNonPersistenceModule();
            // Set only after both steps succeed, so any exception above leaves isDbInitialized
            // false.
            System.setProperty("dbInitialized", "true");
            LOGGER.log(Level.INFO, "DBHealthPreCheck.startDB() :: initialized DB and mickey");
        } catch (Exception e) {
            e.printStackTrace();
            System.clearProperty("skipOpmPreProcessor");
            LOGGER.log(Level.INFO, "Failed to initalize database", e);
            warningMessageDisplayer("Failed to initialize database. Please contact support@helpdesk.example.");
            stopDB();
            System.exit(-1);
        }
    }

    public void stopDB() {
        boolean dbInitialized = isDbInitialized();
        LOGGER.log(Level.INFO, "DBHealthPreCheck.stopDB(). dbInitialized :: " + dbInitialized);
        if (dbInitialized) {
            try {
                // The flags are cleared only if this returns normally; if it throws,
                // isDbInitialized still reports true.
                PersistenceInitializer.stopDB();
                System.clearProperty("skipOpmPreProcessor");
                System.clearProperty("dbInitialized");
                LOGGER.log(Level.INFO, "DBHealthPreCheck.stopDB() success..!!");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "DBHealthPreCheck.stopDB(). Error occurred.", e);
            }
        }
    }

    private void warningMessageDisplayer(String warningMssge) {
        // Boolean.valueOf accepts "true" in any case; any other or absent value falls back to
        // console output.
        if (Boolean.valueOf(System.getProperty("mode", "false"))) {
            JOptionPane.showMessageDialog(null, warningMssge, "Warning", JOptionPane.WARNING_MESSAGE);
        } else {
            ConsoleOut.println(warningMssge);
        }
    }

    private boolean isDbInitialized() {
        // Only the exact string "true" counts as initialized.
        return "true".equals(System.getProperty("dbInitialized", "false"));
    }

}
