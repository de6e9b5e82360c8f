/*
 * Gives each test a server folder over this run's own PostgreSQL database, wiped and reloaded with
 * module MigTest's old dictionary and data. The update manager is then driven in child JVMs
 * through install and revert. server() builds the folder on top of database(), patch() assembles a
 * patch folder from the new resources or from given texts, and updateManager() runs one command
 * and keeps the logs when it fails. The tests check columns, rows, server status, logs and
 * configuration files between steps.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * The two jobs of the patch processors, each from the update manager's start in its own JVM on a server folder:
 * DefaultPreProcessor's fixes, and the schema and data migration of DefaultPostProcessor, then the revert.
 */
class PatchMigrationJobTest extends PatchJob {

    /**
     * Classpath folder holding the old and new MigTest files that resource() reads.
     */
    static final String PATCH = "/com/adventnet/persistence/migration/patch/";

    /**
     * A database of this test run's own on the PostgreSQL server of the tests (the framework's table names are the same
     * for every part, and other runs may use the server meanwhile), dropped when the run ends.
     */
    static final String DB = "backend_patchjobs_" + ProcessHandle.current().pid();
    /**
     * Replaces the last path segment of the shared URL with DB: a URL ending /backend_test becomes
     * one ending /backend_patchjobs_1234 for process 1234.
     */
    static final String URL = TestDatabases.POSTGRES_URL.replaceAll("/[^/]*$", "/" + DB);

    /**
     * Creates DB only if pg_database lacks it, so the shutdown hook that drops it is registered
     * once per run. Every call then empties the public schema, so each test starts with no tables
     * in public.
     */
    static DataSource database() throws Exception {
        if (TestDatabases.query(TestDatabases.postgres(), "SELECT 1 FROM pg_database WHERE datname = '" + DB + "'").isEmpty()) {
            try (Connection c = TestDatabases.postgres().getConnection(); Statement s = c.createStatement()) {
                s.execute("CREATE DATABASE " + DB);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (Connection c = TestDatabases.postgres().getConnection(); Statement s = c.createStatement()) {
                    s.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
        }
        org.postgresql.ds.PGSimpleDataSource ds = new org.postgresql.ds.PGSimpleDataSource();
        ds.setUrl(URL);
        ds.setUser("postgres");
        ds.setPassword("postgres");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA public CASCADE"); // every table of the test before
            s.execute("CREATE SCHEMA public");
            // citext is installed again after the schema is rebuilt.
            s.execute("CREATE EXTENSION citext");
        }
        return ds;
    }

    /**
     * Needs the resources to be plain files on the classpath, because a URI pointing into a jar
     * cannot become a File.
     */
    static Path resource(String name) throws Exception {
        return new File(PatchMigrationJobTest.class.getResource(PATCH + name).toURI()).toPath();
    }

    /** Runs the update manager's start on the server folder (its working folder); its exit code. */
    static int updateManager(Path server, String... args) throws Exception {
        // Builds the command from the java in java.home, this JVM's classpath and server.home set
        // to the folder, followed by the given arguments, for example install and a patch path, or
        // revert and a version.
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Dserver.home=" + server, "com.adventnet.tools.update.installer.UpdateManager"));
        command.addAll(List.of(args));
        // Output goes to um-<command>.out, so install and revert keep separate files and each run
        // overwrites the previous one of the same command.
        int rc = new ProcessBuilder(command).directory(server.toFile()).redirectErrorStream(true)
                .redirectOutput(server.resolve("um-" + args[0] + ".out").toFile()).start().waitFor();
        if (rc != 0) { // the update manager's log holds the processors' errors
            // Copied into target/update-manager-logs, relative to this JVM's working folder, over
            // any copies from earlier failures.
            org.apache.commons.io.FileUtils.copyDirectory(server.resolve("logs").toFile(), new File("target/update-manager-logs"));
        }
        return rc;
    }

    /** A server folder whose database has the framework's tables (less the columns DefaultPreProcessor adds) and module MigTest. */
    static DataSource server(Path server, String... configuration) throws Exception {
        // Called first, so the folder's database is the freshly emptied one.
        DataSource ds = database();
        ServerFolder.make(server, false, configuration);
        ServerFolder.write(server.resolve("conf/database_params.conf"), "url=" + URL + "\nusername=postgres\npassword=postgres\n");
        System.setProperty("server.home", server.toString());
        // Sets up persistence in this JVM from the folder's conf, whose database_params.conf was
        // written just above.
        PersistenceInitializer.initialize(server.resolve("conf").toString());
        ServerFolder.write(server.resolve("conf/module.xml"), "<modules><Module modulename=\"MigTest\" moduleorder=\"1\"/></modules>");
        Files.createDirectories(server.resolve("conf/MigTest"));
        // Files.copy without options fails if the target exists, so each test uses its own server
        // folder name.
        for (String f : new String[]{"data-dictionary.xml", "conf-files.xml", "mig-data.xml"}) {
            Files.copy(resource("old/" + f), server.resolve("conf/MigTest/" + f));
        }
        // Loads the old dictionary under module MigTest; its rows are then added from mig-data.xml
        // through DataAccess.
        MetaDataUtil.loadDataDictionary(server.resolve("conf/MigTest/data-dictionary.xml").toUri().toURL(), true, "MigTest");
        DataAccess.add(Xml2DoConverter.transform(server.resolve("conf/MigTest/mig-data.xml").toString()));
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // Removes the columns the pre-processor adds, so its test can see them come back.
            s.execute("ALTER TABLE TableDetails DROP COLUMN ISTEMPLATE");
            s.execute("ALTER TABLE RelationalCriteria DROP COLUMN VALUE_DATATYPE");
            s.execute("INSERT INTO Module (MODULEID, MODULEORDER, MODULENAME) VALUES (1, 1, 'MigTest')");
            s.execute("INSERT INTO ServerStatus (SERVERID, STATUS) VALUES (1, 0)");
        }
        // Unloads MigTest from this JVM's metadata once its tables and rows are in the database.
        MetaDataUtil.removeDataDictionaryConfiguration("MigTest");
        return ds;
    }

    /** A patch of the processors with the module's new files, or (name, text) pairs of other files. */
    static Path patch(Path patch, String version, String... files) throws Exception {
        // Reads files in turn. A bare name such as mig-data.xml is copied from new/ to
        // conf/MigTest/mig-data.xml. A name containing a slash is a path whose text is the next
        // argument, so it takes two entries. Each file gets a file line in inf.xml.
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].contains("/") ? files[i] : "conf/MigTest/" + files[i];
            if (files[i].contains("/")) {
                ServerFolder.write(patch.resolve(name), files[++i]);
            } else {
                Files.createDirectories(patch.resolve("conf/MigTest"));
                Files.copy(resource("new/" + files[i]), patch.resolve(name));
            }
            list.append("<file name=\"").append(name).append("\"/>");
        }
        // Both default processors run in context MigTest over the listed files.
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"" + version + "\"><context name=\"MigTest\">"
                + "<preinstall class=\"com.adventnet.persistence.DefaultPreProcessor\"/>"
                + "<postinstall class=\"com.adventnet.persistence.DefaultPostProcessor\"/>"
                + "<files>" + list + "</files></context></patch>");
        return patch;
    }

    /** The TemplateMetaHandler the pre-processor test's configuration names: ConfFile is a template. */
    public static class Templates implements TemplateMetaHandler {
        /**
         * Only ConfFile counts as a template; every other table, Module included, does not.
         */
        public boolean isTemplate(String tableName) {
            return "ConfFile".equals(tableName);
        }
    }

    @Test
    void preProcessorAddsTheColumnsTheFrameworkTablesLackAndRevertRecordsTheStatus() throws Exception {
        Path server = dir.resolve("server1");
        // The configuration names Templates, so only ConfFile should come out as a template in the
        // restored ISTEMPLATE column.
        DataSource ds = server(server, "<configuration name=\"TemplateMetaHandler\" value=\"" + Templates.class.getName() + "\"/>");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // ISTEMPLATE was dropped by server(), so these rows are inserted without it.
            s.execute("INSERT INTO TableDetails (TABLE_NAME, MODULE_NAME) VALUES ('ConfFile', 'Persistence'), ('Module', 'Persistence')");
        }
        // Version 1.5 holds only the pre-processor and no files; it is used below for both install
        // and revert.
        ServerFolder.write(dir.resolve("patch1/inf.xml"), "<patch version=\"1.5\"><context name=\"Fixes\">"
                + "<preinstall class=\"com.adventnet.persistence.DefaultPreProcessor\"/><files></files></context></patch>");

        assertEquals(0, updateManager(server, "install", dir.resolve("patch1").toString()), Files.readString(server.resolve("um-install.out")));
        assertEquals("ConfFile;", TestDatabases.query(ds, "SELECT TABLE_NAME FROM TableDetails WHERE ISTEMPLATE"));
        assertTrue(TestDatabases.columns(ds, "relationalcriteria").contains("value_datatype"));
        assertEquals(0, updateManager(server, "install", dir.resolve("patch1").toString())); // the columns there: nothing to do
        assertEquals("6;", TestDatabases.query(ds, "SELECT STATUS FROM ServerStatus")); // MIGRATION_INVOKED
        // Reverts by version, 1.5, not by patch folder.
        assertEquals(0, updateManager(server, "revert", "1.5"), Files.readString(server.resolve("um-revert.out")));
        assertEquals("7;", TestDatabases.query(ds, "SELECT STATUS FROM ServerStatus")); // MIGRATION_COMPLETED
    }

    @Test
    void patchMigratesSchemaAndDataAndRevertBringsTheOldStateBack() throws Exception {
        Path server = dir.resolve("server");
        DataSource ds = server(server, "<configuration name=\"CryptTag\" value=\"tag1\"/>");
        // Version 2.0 carries MigTest's new dictionary and data.
        Path patch = patch(dir.resolve("patch"), "2.0", "data-dictionary.xml", "mig-data.xml");

        assertEquals(0, updateManager(server, "install", patch.toString()), Files.readString(server.resolve("um-install.out")));
        // MigA's NAME grows from 20 to 50, NOTE is added at width 30 and OLDCOL is removed, as the
        // columns expected after the revert show.
        assertEquals("id,null;name,50;note,30;", TestDatabases.columns(ds, "miga"));
        assertEquals("", TestDatabases.columns(ds, "migb"));
        assertEquals("1,4;", TestDatabases.query(ds, "SELECT * FROM MigC"));
        // Row 3 is gone, row 4 is added and row 2 is changed; its new name is longer than 20
        // characters and fits only the widened column.
        assertEquals("1,one,null;2,a name longer than twenty,changed;4,four,null;", TestDatabases.query(ds, "SELECT * FROM MigA ORDER BY ID"));
        assertEquals("7;", TestDatabases.query(ds, "SELECT STATUS FROM ServerStatus"));
        // The log is named after the patch version, 2.0, and lists each table change.
        String log = Files.readString(server.resolve("logs/2.0-updatemanagerlog0.txt"));
        for (String change : new String[]{"INSTALL: altering table MigA", "INSTALL: creating table MigC", "INSTALL: dropping table MigB"}) {
            assertTrue(log.contains(change), change);
        }

        assertEquals(0, updateManager(server, "revert", "2.0"), Files.readString(server.resolve("um-revert.out")));
        assertEquals("id,null;name,20;oldcol,null;", TestDatabases.columns(ds, "miga"));
        assertEquals("", TestDatabases.columns(ds, "migc"));
        assertTrue(!TestDatabases.columns(ds, "migb").isEmpty());
        assertEquals("1,one,null;2,two,null;3,three,null;", TestDatabases.query(ds, "SELECT * FROM MigA ORDER BY ID"));
        // After the revert, the server's dictionary file must match the old resource exactly.
        assertEquals(Files.readString(resource("old/data-dictionary.xml")), Files.readString(server.resolve("conf/MigTest/data-dictionary.xml")));
        assertEquals(0, updateManager(server, "install", patch.toString()), Files.readString(server.resolve("um-install.out"))); // a second patch
    }

    @Test
    void newCryptTagAndAlgorithmReEncryptTheDatabasePasswordAndRevertPutsTheFilesBack() throws Exception {
        Path server = dir.resolve("server3");
        server(server, "<configuration name=\"CryptTag\" value=\"oldtag\"/>");
        // The tag is set in this JVM before encrypting, so the password in database_params.conf is
        // encrypted under oldtag.
        EnDecryptUtil.setCryptTag("oldtag");
        String params = "url=" + URL + "\nusername=postgres\npassword=" + CryptoUtil.encrypt("postgres", 0) + "\n";
        ServerFolder.write(server.resolve("conf/database_params.conf"), params);
        // The patch's only file is the persistence configuration, which changes CryptTag to newtag
        // and cryptAlgo to aes256.
        Path patch = patch(dir.resolve("patch3"), "2.1", "conf/Persistence/persistence-configurations.xml", "<persistence-configurations>"
                + "<configuration name=\"DBName\" value=\"postgres\"/><configuration name=\"StartDBServer\" value=\"false\"/>"
                + "<configuration name=\"CryptTag\" value=\"newtag\"/><configuration name=\"cryptAlgo\" value=\"aes256\"/></persistence-configurations>");

        assertEquals(0, updateManager(server, "install", patch.toString()), Files.readString(server.resolve("um-install.out")));
        // The install is expected to record the new tag in customer-config.xml.
        ConfigurationParser customer = new ConfigurationParser(server.resolve("conf/customer-config.xml").toString());
        assertEquals("newtag", customer.getConfigurationValue("CryptTag"));
        String password = FileUtils.readPropertyFile(server.resolve("conf/database_params.conf").toFile()).getProperty("password");
        // Decrypting needs the new tag set in this JVM as well.
        EnDecryptUtil.setCryptTag("newtag");
        assertEquals("postgres", CryptoUtil.decrypt(password, 2)); // AES-256, the patch's cryptAlgo
        assertEquals("null", CryptoUtil.decrypt(customer.getConfigurationValue("ECTag"), 2)); // the warned-of key "null"

        assertEquals(0, updateManager(server, "revert", "2.1"), Files.readString(server.resolve("um-revert.out")));
        // The revert must restore the old text exactly, including the password under oldtag.
        assertEquals(params, Files.readString(server.resolve("conf/database_params.conf")));
        assertTrue(!Files.exists(server.resolve("conf/customer-config.xml")));
        assertTrue(Files.readString(server.resolve("conf/Persistence/persistence-configurations.xml")).contains("oldtag"));
    }
}
