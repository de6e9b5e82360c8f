/*
 * Checks that the pre-check starts the database under pgsql for a server folder with a second
 * module, Sales, and loads that module's dictionary. It also checks that a second start does
 * nothing and that stopping reverses the start.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DBHealthPreCheckTest extends PatchJob {

    @Test
    void startsTheDatabaseWithTheModulesOnceAndStopsIt() throws Exception {
        Path server = ServerFolder.make(dir.resolve("server"), true);
        ServerFolder.write(server.resolve("conf/module.xml"), "<modules><module modulename=\"Persistence\" moduleorder=\"1\"/>"
                + "<module modulename=\"Sales\" moduleorder=\"2\"/></modules>");
        ServerFolder.write(server.resolve("conf/Sales/data-dictionary.xml"), "<data-dictionary name=\"Sales\"><table name=\"SalesOrder\">"
                + "<columns><column name=\"ID\"><data-type>BIGINT</data-type></column></columns>"
                + "<primary-key name=\"SalesOrder_PK\"><primary-key-column>ID</primary-key-column></primary-key></table></data-dictionary>");
        // Both properties point at the new folder, so the pre-check finds its conf and database
        // there.
        System.setProperty("server.home", server.toString());
        System.setProperty("server.dir", server.toString());
        Path pid = server.resolve("pgsql/data/postmaster.pid");

        DBHealthPreCheck check = DBHealthPreCheck.getInstance();
        check.startDB();
        assertEquals("true", System.getProperty("dbInitialized"));
        assertTrue(Files.exists(pid));
        assertNotNull(MetaDataUtil.getTableDefinitionByName("SalesOrder"));
        // An unchanged pid-file time after the second startDB shows the database was not started
        // again.
        long started = Files.getLastModifiedTime(pid).toMillis();
        check.startDB();
        assertEquals(started, Files.getLastModifiedTime(pid).toMillis());

        check.stopDB();
        // stopDB removes the pid file and clears the dbInitialized property that startDB set.
        assertFalse(Files.exists(pid));
        assertNull(System.getProperty("dbInitialized"));
    }
}
