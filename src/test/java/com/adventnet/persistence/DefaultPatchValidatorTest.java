/*
 * Checks when DefaultPatchValidator refuses or accepts a patch, either through a full
 * UpdateManager.install or by calling allowPatchUpgrade on a parsed descriptor. Helpers build a
 * server folder and point server.home at it, write a patch folder whose inf.xml names the
 * validator and a pre- and post-processor, and add rows to the server's database with a module's
 * dictionary loaded. The tests cover a leftover failure marker, processors other than the default
 * ones, duplicate login names and a server that still appears to be running.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.UpdateManager;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DefaultPatchValidatorTest extends PatchJob {

    /**
     * These are the two processor classes the validator expects; each refusal test swaps one of
     * them for another class.
     */
    private static final String PRE = "com.adventnet.persistence.DefaultPreProcessor", POST = "com.adventnet.persistence.DefaultPostProcessor";

    private static Path server(String name) throws Exception {
        Path server = ServerFolder.make(dir.resolve(name), true);
        ServerFolder.write(server.resolve("conf/server.xml"), "<Server/>");
        // server.home is set so that the validator and the update manager act on this folder.
        System.setProperty("server.home", server.toString());
        return server;
    }

    private static Path patch(String version, String pre, String post) throws Exception {
        Path patch = dir.resolve("patch-" + version);
        ServerFolder.write(patch.resolve("bin/run.sh"), "echo " + version);
        // Writes an inf.xml that names DefaultPatchValidator, with one context "V" holding the
        // given processors and the single file bin/run.sh.
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"" + version + "\" validator=\"com.adventnet.persistence.DefaultPatchValidator\">"
                + "<context name=\"V\"><preinstall class=\"" + pre + "\"/><postinstall class=\"" + post + "\"/>"
                + "<files><file name=\"bin/run.sh\"/></files></context></patch>");
        return patch;
    }

    private static XmlData descriptor(String version) throws Exception {
        // Parsing the inf.xml gives the XmlData that allowPatchUpgrade takes, so the validator can
        // be called without running an install.
        return new XmlParser(patch(version, PRE, POST).resolve("inf.xml").toString()).getXmlData();
    }

    /** Adds the row (its table's module loaded, with its tables), the module's generated values filled. */
    private static void add(String module, String table, Object... columnsAndValues) throws Exception {
        // Runs against the database of the folder in server.home. The module is loaded first so
        // that its table's definition, including generated values, is known before the row is
        // added.
        ServerFolder.onDatabase(Path.of(System.getProperty("server.home")), () -> {
            PersistenceInitializer.loadModule(module);
            Row row = new Row(table);
            // The arguments alternate column name and value. An odd count fails on
            // columnsAndValues[i + 1].
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
            }
            WritableDataObject rows = new WritableDataObject();
            rows.addRow(row);
            DataAccess.add(rows);
            return null;
        });
    }

    @Test
    void patchRefusedAfterAFailedPatch() throws Exception {
        Path server = server("ppmerr");
        // A Patch/ppm.err file left by a failed patch makes install return 1 before the patch's
        // file is copied or a database folder is created.
        ServerFolder.write(server.resolve("Patch/ppm.err"), "failed");
        assertEquals(1, UpdateManager.install(patch("4.1", PRE, POST).toFile()));
        assertFalse(Files.exists(server.resolve("bin/run.sh")));
        assertFalse(Files.exists(server.resolve("pgsql/data")));
    }

    @Test
    void patchRefusedWithoutTheDefaultProcessors() throws Exception {
        Path server = server("classes");
        // Replacing either default processor, pre or post, gets the patch refused with 1, and
        // nothing is copied.
        assertEquals(1, UpdateManager.install(patch("4.2", "com.adventnet.persistence.StartDBPreProcessor", POST).toFile()));
        assertEquals(1, UpdateManager.install(patch("4.3", PRE, "com.adventnet.persistence.StopDBPostProcessor").toFile()));
        assertFalse(Files.exists(server.resolve("bin/run.sh")));
    }

    /** A server whose framework tables exist: the dictionaries of its modules (Module table) loaded, then its logins checked. */
    @Test
    void patchAcceptedWhileEveryLoginNameIsOnce() throws Exception {
        Path server = server("logins");
        ServerFolder.write(server.resolve("conf/module.xml"), "<modules><module modulename=\"Persistence\" moduleorder=\"1\"/></modules>");
        ServerFolder.write(server.resolve("conf/Auth/data-dictionary.xml"), "<data-dictionary name=\"Auth\"><table name=\"AaaLogin\"><columns>"
                + "<column name=\"LOGIN_ID\"><data-type>BIGINT</data-type><uniquevalue-generation/></column>"
                + "<column name=\"NAME\"><data-type>CHAR</data-type><max-size>100</max-size></column>"
                + "<column name=\"DOMAINNAME\"><data-type>CHAR</data-type><max-size>100</max-size></column></columns>"
                + "<primary-key name=\"AaaLogin_PK\"><primary-key-column>LOGIN_ID</primary-key-column></primary-key></table></data-dictionary>");
        // Registers the Auth module at order 2 in the Module table, so that its AaaLogin
        // dictionary is loaded when the validator runs.
        add("Persistence", "Module", "MODULEORDER", 2, "MODULENAME", "Auth");
        add("Auth", "AaaLogin", "NAME", "admin", "DOMAINNAME", "-");
        add("Auth", "AaaLogin", "NAME", "guest", "DOMAINNAME", "-");
        System.clearProperty("StartDBServer");
        assertTrue(new DefaultPatchValidator().allowPatchUpgrade(descriptor("4.4")));
        // The check leaves no running database behind: there is no postmaster.pid.
        assertFalse(Files.exists(server.resolve("pgsql/data/postmaster.pid")));

        // A second "guest" in the same domain makes a login name appear twice, and the same check
        // now refuses.
        add("Auth", "AaaLogin", "NAME", "guest", "DOMAINNAME", "-");
        System.clearProperty("StartDBServer");
        assertFalse(new DefaultPatchValidator().allowPatchUpgrade(descriptor("4.4")));
    }

    @Test
    void serverStillRunningRefusesBeforeTheDatabaseIsStarted() throws Exception {
        Path server = server("running");
        DefaultPatchValidator validator = new DefaultPatchValidator();
        // A socket bound to a free port stands for a running server. It is found first through the
        // port in bin/.lock, then, with the lock gone, through the Connector port in server.xml.
        try (ServerSocket running = new ServerSocket(0)) {
            ServerFolder.write(server.resolve("bin/.lock"), String.valueOf(running.getLocalPort()));
            assertFalse(validator.allowPatchUpgrade(descriptor("4.5")));
            Files.delete(server.resolve("bin/.lock"));
            ServerFolder.write(server.resolve("conf/server.xml"), "<Server><Connector port=\"" + running.getLocalPort() + "\"/></Server>");
            assertFalse(validator.allowPatchUpgrade(descriptor("4.5")));
        }
        // Both refusals came before any database was started, since no pgsql/data folder exists.
        assertFalse(Files.exists(server.resolve("pgsql/data")));
        ServerFolder.write(server.resolve("bin/.lock"), "");
        // An empty lock file names no port, so the server counts as down.
        assertTrue(validator.isServerDown());
    }
}
