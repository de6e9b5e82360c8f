/*
 * Checks that StartDBPreProcessor and StopDBPostProcessor bracket a patch's work on the database.
 * Probe runs as a postinstall between them and records whether the server folder's database
 * answers a query. The test then checks that the cluster was made, the server was stopped
 * afterward, and the database answered during both install and revert.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.UpdateManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class StartDBPreProcessorTest extends PatchJob {

    /**
     * UpdateManager makes Probe from its class name, so results come back through this static
     * list; it is never cleared, so the final assertion expects exactly these two entries.
     */
    static final List<String> SEEN = new ArrayList<>();

    /** Between the start and the stop: records whether the database of the server folder answers. */
    public static class Probe implements PrePostProcessInterface {
        public int install(Properties p) {
            SEEN.add("install " + answers());
            return 1;
        }

        public int revert(Properties p) {
            SEEN.add("revert " + answers());
            return 1;
        }

        /**
         * Any failure to connect or query counts as false instead of failing the patch; the
         * connection is closed either way.
         */
        static boolean answers() {
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                return c.createStatement().executeQuery("SELECT 1").next();
            } catch (Exception e) {
                return false;
            }
        }

        public String getErrorMsg() {
            return null;
        }

        public Object[] getFilesToModify() {
            return null;
        }

        public boolean isFilesToBeBackedUp() {
            return false;
        }
    }

    @Test
    void databaseStartedForThePatchAndStoppedAfter() throws Exception {
        // With startDBServer true, database_params points at a free localhost port and the cluster
        // is made at the first start.
        Path server = ServerFolder.make(dir.resolve("server"), true), patch = dir.resolve("patch");
        System.setProperty("server.home", server.toString());
        ServerFolder.write(patch.resolve("bin/run.sh"), "echo 2");
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"3.0\"><context name=\"DB\">"
                + "<preinstall class=\"com.adventnet.persistence.StartDBPreProcessor\"/>"
                + "<postinstall class=\"" + Probe.class.getName() + "\"/>"
                + "<postinstall class=\"com.adventnet.persistence.StopDBPostProcessor\"/>"
                + "<files><file name=\"bin/run.sh\"/></files></context></patch>");

        assertEquals(0, UpdateManager.install(patch.toFile()));
        assertTrue(Files.exists(server.resolve("pgsql/data/PG_VERSION")));
        // No postmaster.pid means the server is down after the patch, and Probe.answers confirms
        // nothing is reachable.
        assertFalse(Files.exists(server.resolve("pgsql/data/postmaster.pid")));
        assertFalse(Probe.answers());

        assertEquals(0, UpdateManager.revert("3.0"));
        assertFalse(Files.exists(server.resolve("pgsql/data/postmaster.pid")));
        assertEquals(List.of("install true", "revert true"), SEEN);
    }
}
