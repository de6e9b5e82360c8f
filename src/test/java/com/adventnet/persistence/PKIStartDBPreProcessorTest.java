/*
 * Builds a server folder over a fresh PostgreSQL database seeded with faults, then runs a patch
 * whose only preinstall is PKIStartDBPreProcessor in a child JVM started through OnWindows. The
 * run is expected to end with code 9 at the duplicate check, because the extension it needs is
 * absent. The test then checks what the pre-processor did before stopping: parameter lines
 * commented out, the orphan password row removed, ^Z removed from audit text, and the old function
 * and trigger dropped.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.pki.util.PMPSPUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 2 of the PKI upgrade pack (018): PKIStartDBPreProcessor run by the update manager, in its own JVM, on a server folder. */
class PKIStartDBPreProcessorTest extends PatchJob {

    /**
     * The shared test URL pointed at backend_pki_old, a database the test drops and creates afresh
     * on each run.
     */
    private static final String URL = TestDatabases.POSTGRES_URL.replace("backend_test", "backend_pki_old");

    /** The update manager's start as on Windows, where the pre-processor also clears ^Z characters and looks for duplicates. */
    public static class OnWindows {
        /**
         * Runs as the child JVM's main class, so the isWindows flag set here is seen by the update
         * manager and the pre-processor in that JVM.
         */
        public static void main(String[] args) throws Exception {
            PMPSPUtil.isWindows = true;
            UpdateManager.main(args);
        }
    }

    @Test
    void preProcessorCleansTheOldDatabaseAndStopsAtTheMissingExtension() throws Exception {
        try (Connection c = TestDatabases.use("postgres").getConnection(); Statement s = c.createStatement()) {
            // FORCE ends other sessions on the database, so a leftover connection cannot make the
            // drop fail.
            s.execute("DROP DATABASE IF EXISTS backend_pki_old WITH (FORCE)");
            s.execute("CREATE DATABASE backend_pki_old");
        }
        Path server = ServerFolder.make(dir.resolve("server"), false, "<configuration name=\"CryptTag\" value=\"tag1\"/>",
                "<configuration name=\"cryptAlgo\" value=\"aes256\"/>");
        ServerFolder.write(server.resolve("conf/database_params.conf"), "url=" + URL + "\nusername=postgres\npassword=postgres\n");
        ServerFolder.write(server.resolve("conf/serverinfo.conf"), "server.buildnumber=6500\nkmp.buildnumber=6500\nserver.type=primary\n");
        // The same line goes into both files; afterwards each file is expected to start with it
        // behind a leading #.
        String paramsLine = "databaseparams.file=./../conf/database_params.conf\n";
        ServerFolder.write(server.resolve("conf/system_properties.conf"), paramsLine);
        ServerFolder.write(server.resolve("conf/configuration.properties"), paramsLine);
        ServerFolder.write(server.resolve("conf/module.xml"), "<modules><Module modulename=\"PKI\" moduleorder=\"1\"/></modules>");
        // The dictionary declares Ptrx_Password's foreign key to Ptrx_Resource, while the tables
        // created below lack it; that gap is what lets an orphan row in.
        ServerFolder.write(server.resolve("conf/PKI/data-dictionary.xml"), "<data-dictionary name=\"PKI\">"
                + "<table name=\"Ptrx_OrganizationDetails\"><columns><column name=\"ORGANIZATIONID\"><data-type>BIGINT</data-type></column></columns>"
                + "<primary-key name=\"Ptrx_OrganizationDetails_PK\"><primary-key-column>ORGANIZATIONID</primary-key-column></primary-key></table>"
                + "<table name=\"Ptrx_Resource\"><columns><column name=\"RESOURCEID\"><data-type>BIGINT</data-type></column></columns>"
                + "<primary-key name=\"Ptrx_Resource_PK\"><primary-key-column>RESOURCEID</primary-key-column></primary-key></table>"
                + "<table name=\"Ptrx_Password\"><columns><column name=\"PASSWORDID\"><data-type>BIGINT</data-type></column>"
                + "<column name=\"RESOURCEID\"><data-type>BIGINT</data-type></column></columns>"
                + "<primary-key name=\"Ptrx_Password_PK\"><primary-key-column>PASSWORDID</primary-key-column></primary-key>"
                + "<foreign-keys><foreign-key name=\"Ptrx_Password_FK\" reference-table-name=\"Ptrx_Resource\"><fk-columns><fk-column>"
                + "<fk-local-column>RESOURCEID</fk-local-column><fk-reference-column>RESOURCEID</fk-reference-column></fk-column></fk-columns>"
                + "</foreign-key></foreign-keys></table>"
                + "<table name=\"Ptrx_UserAudit\"><columns><column name=\"AUDITID\"><data-type>BIGINT</data-type></column>"
                + "<column name=\"OPERATION\"><data-type>CHAR</data-type><max-size>200</max-size></column></columns>"
                + "<primary-key name=\"Ptrx_UserAudit_PK\"><primary-key-column>AUDITID</primary-key-column></primary-key></table></data-dictionary>");
        System.setProperty("server.home", server.toString());
        // Sets up persistence in this JVM from the folder's conf, whose database_params.conf names
        // backend_pki_old.
        PersistenceInitializer.initialize(server.resolve("conf").toString());
        // the old database: a password row whose resource is gone (no foreign key in the database), a ^Z in an audit
        // row, an old function and a replication trigger
        try (Connection c = DriverManager.getConnection(URL, "postgres", "postgres"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE Ptrx_OrganizationDetails (ORGANIZATIONID BIGINT PRIMARY KEY)");
            s.execute("CREATE TABLE Ptrx_Resource (RESOURCEID BIGINT PRIMARY KEY)");
            s.execute("CREATE TABLE Ptrx_Password (PASSWORDID BIGINT PRIMARY KEY, RESOURCEID BIGINT)");
            s.execute("CREATE TABLE Ptrx_UserAudit (AUDITID BIGINT PRIMARY KEY, OPERATION VARCHAR(200))");
            s.execute("INSERT INTO Ptrx_OrganizationDetails VALUES (1)");
            s.execute("INSERT INTO Ptrx_Resource VALUES (1)");
            // Row 1 points to resource 1, row 2 to the missing resource 99, and row 3 to none; the
            // expected 1;3; keeps the null reference and drops only the orphan.
            s.execute("INSERT INTO Ptrx_Password VALUES (1, 1), (2, 99), (3, NULL)");
            // chr(26) is ^Z; the text log^Zin^Z should come out as login.
            s.execute("INSERT INTO Ptrx_UserAudit VALUES (1, 'log' || chr(26) || 'in' || chr(26))");
            s.execute("INSERT INTO TableDetails (TABLE_NAME, MODULE_NAME, ISTEMPLATE) VALUES ('Ptrx_UserAudit', 'PKI', false), ('Ptrx_Password', 'PKI', false)");
            // Creates the function getownerids and the trigger rr_ptrx_resource with its
            // same-named function; both functions are expected to be gone from pg_proc and the
            // trigger from pg_trigger.
            s.execute("CREATE FUNCTION getownerids(bigint) RETURNS bigint AS 'SELECT $1' LANGUAGE sql");
            s.execute("CREATE FUNCTION rr_ptrx_resource() RETURNS trigger AS 'BEGIN RETURN NEW; END' LANGUAGE plpgsql");
            s.execute("CREATE TRIGGER rr_ptrx_resource AFTER INSERT ON Ptrx_Resource FOR EACH ROW EXECUTE FUNCTION rr_ptrx_resource()");
        }
        // the folder the duplicate check copies its PostgreSQL extension from: it holds none (none is served)
        Files.createDirectories(dir.resolve("patch/PKI/PreInstall/pgsql_extension/64"));
        ServerFolder.write(dir.resolve("patch/inf.xml"), "<patch version=\"6600\"><context name=\"PKI\">"
                + "<preinstall class=\"com.calvodex.pki.upgradepack.PKIStartDBPreProcessor\"/></context></patch>");

        // Starts a child JVM with the same java, classpath and server.home as this one, using the
        // server folder as its working folder; all its output goes to um.out, which the failure
        // message shows.
        Process um = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Dserver.home=" + server, OnWindows.class.getName(), "install", dir.resolve("patch").toString()))
                .directory(server.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("um.out").toFile()).start();
        // the duplicate check needs the pg_verify_uniq extension, which this PostgreSQL lacks: the patch stops there
        assertEquals(9, um.waitFor(), Files.readString(dir.resolve("um.out")));
        // The log file is named after the patch version, 6600.
        String log = Files.readString(server.resolve("logs/6600-updatemanagerlog0.txt"));
        assertTrue(log.contains("extension \"pg_verify_uniq\" is not available"), log);
        assertTrue(Files.readString(server.resolve("conf/system_properties.conf")).startsWith("#" + paramsLine));
        assertTrue(Files.readString(server.resolve("conf/configuration.properties")).startsWith("#" + paramsLine));
        // A direct connection, opened after the child JVM has exited, sees the state the
        // pre-processor left behind.
        try (Connection c = DriverManager.getConnection(URL, "postgres", "postgres")) {
            assertEquals("1;3;", PKIUpgradePackTest.query(c, "SELECT PASSWORDID FROM Ptrx_Password ORDER BY 1"));
            assertEquals("login;", PKIUpgradePackTest.query(c, "SELECT OPERATION FROM Ptrx_UserAudit"));
            assertEquals("", PKIUpgradePackTest.query(c, "SELECT proname FROM pg_proc WHERE proname IN ('getownerids', 'rr_ptrx_resource')"));
            assertEquals("", PKIUpgradePackTest.query(c, "SELECT tgname FROM pg_trigger WHERE tgname = 'rr_ptrx_resource'"));
        }
    }
}
