// Stand-in for the update manager's database utilities (com.adventnet.updatemgr.util.ConfUtils): the server folder's database started for a patch plug-in and stopped after.
package com.adventnet.updatemgr.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;

public class ConfUtils {

    /**
     * Starts the database of the server folder home (its conf/, read by PersistenceInitializer: started when
     * StartDBServer is true), loads the framework's dictionaries with their tables, and gives DataAccess a transaction
     * manager when it has none.
     */
    public static void startDB(String home) throws Exception {
        PersistenceInitializer.initialize(home + File.separator + "conf");
        if (DataAccess.getTransactionManager() == null) {
            DataAccess.setTransactionManager(new TransactionManagerImpl());
        }
    }

    /** Stops the database that startDB started (when it started one). */
    public static void stopDB() throws Exception {
        PersistenceInitializer.stopDB();
    }
}
