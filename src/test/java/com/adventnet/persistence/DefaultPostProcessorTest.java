/*
 * Runs DefaultPostProcessor's jTDS conversion hook on a database_params.conf and then its revert
 * hook, checking the rewritten text and the restored original.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DefaultPostProcessorTest extends PatchJob {

    /** The configuration step's hook moves a jTDS database_params.conf to the JDBC driver; the revert's puts it back. */
    @Test
    void jtdsParamsMoveToTheJdbcDriverAndBack() throws Exception {
        Path server = dir.resolve("jtds");
        // The jTDS URL carries the database name as a path segment, "/app", before its ";"
        // properties.
        String params = "drivername=net.sourceforge.jtds.jdbc.Driver\nurl=jdbc:jtds:sqlserver://db.example:1433/app;ssl=request\nusername=sa\n";
        ServerFolder.write(server.resolve("conf/database_params.conf"), params);
        System.setProperty("server.home", server.toString());
        System.setProperty("server.dir", server.toString()); // as the update manager's init sets it
        // The processor reads these static fields for the server folder and its backup folder, so
        // they are set directly.
        DefaultPostProcessor.serverDir = server.toString();
        DefaultPostProcessor.backUpDir = "Patch/1.0/ctx";

        DefaultPostProcessor processor = new DefaultPostProcessor();
        processor.handleJtdsToJdbcConversion();
        // The driver class is replaced, and the database name moves from the path into a
        // databaseName property ahead of ssl.
        assertEquals("drivername=com.microsoft.sqlserver.jdbc.SQLServerDriver\nurl=jdbc:sqlserver://db.example:1433;databaseName=app;ssl=request\nusername=sa\n",
                Files.readString(server.resolve("conf/database_params.conf")));
        try {
            processor.handleRevertForJtdsToJdbcConversion();
        } finally {
            // server.dir is cleared even when the revert throws, so later tests do not inherit it.
            System.clearProperty("server.dir");
        }
        assertEquals(params, Files.readString(server.resolve("conf/database_params.conf")));
    }
}
