/*
 * Tests the upgrade pack's listeners by calling the framework's migration entry points directly in
 * this JVM, against a temporary server home. applyDDLChanges is given a data-dictionary change
 * listener, and applyDOChanges is given a data-file listener. The dd and server helpers write the
 * dictionary XML and the server's configuration files into that home. clear() unloads the PkiTest
 * dictionary and removes the system properties the tests set, so the next test starts without
 * them.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.migration.DataDictionariesInfo;
import com.adventnet.persistence.migration.MigrationUtil;
import com.calvodex.persistence.PKIDOXMLChangeListener;
import com.calvodex.pki.upgradepack.PKIDDChangeListener;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: the upgrade pack's listeners, told of the changes the framework's migration makes. */
class PKIListenersTest {

    @TempDir
    Path home;

    @AfterEach
    void clear() {
        MetaDataUtil.removeDataDictionaryConfiguration("PkiTest");
        System.clearProperty("server.home");
        System.clearProperty("UpdateOperation");
    }

    /**
     * Writes <name>.xml holding dictionary PkiTest with table PKI_ACME_SERVER, whose
     * Created_BY_USERNAME gets max-size size; more is placed after that table, for example a
     * second table. A repeated name overwrites the same file, and the file's URL is returned.
     */
    private URL dd(String name, int size, String more) throws Exception {
        Path file = home.resolve(name + ".xml");
        Files.writeString(file, "<data-dictionary name=\"PkiTest\"><table name=\"PKI_ACME_SERVER\"><columns>"
                + "<column name=\"ID\"><data-type>BIGINT</data-type><nullable>false</nullable></column>"
                + "<column name=\"Created_BY_USERNAME\"><data-type>CHAR</data-type><max-size>" + size + "</max-size></column></columns>"
                + "<primary-key name=\"PKI_ACME_SERVER_PK\"><primary-key-column>ID</primary-key-column></primary-key></table>" + more + "</data-dictionary>");
        return file.toUri().toURL();
    }

    /**
     * Writes serverinfo.conf as given and a persistence configuration naming postgres as DBName,
     * then points server.home at the home folder; calling it again rewrites these files, which is
     * how a test switches to a secondary server.
     */
    private void server(String serverInfo) throws Exception {
        Files.createDirectories(home.resolve("conf/Persistence"));
        Files.writeString(home.resolve("conf/serverinfo.conf"), serverInfo);
        Files.writeString(home.resolve("conf/Persistence/persistence-configurations.xml"),
                "<persistence-configurations><configuration name=\"DBName\" value=\"postgres\"/></persistence-configurations>");
        System.setProperty("server.home", home.toString());
    }

    /** From build 6610 the widened Created_BY_USERNAME of PKI_ACME_SERVER is first set to system; from others it is not. */
    @Test
    void acmeServerUserNameSetOnlyOverBuild6610() throws Exception {
        // Each build repeats the whole set-up and migration: the first build expects no value in
        // the column, the second expects system.
        for (String build : new String[] {"6600", "6610"}) {
            DataSource ds = TestDatabases.use("postgres", "PKI_ACME_SERVER");
            server("kmp.buildnumber=" + build + "\nserver.type=primary\n");
            MetaDataUtil.loadDataDictionary(dd("old", 50, ""), true);
            try (Connection c = ds.getConnection()) {
                // Only ID is set, so Created_BY_USERNAME starts as SQL NULL; query renders that as
                // null;, the result expected for build 6600.
                c.createStatement().execute("INSERT INTO PKI_ACME_SERVER (ID) VALUES (1)");
            }
            // The old dictionary's column is 50 wide and the new one's is 100; that widening is
            // the change the listener is told of.
            MigrationUtil.applyDDLChanges(new DataDictionariesInfo(new URL[] {dd("old", 50, "")}, new URL[] {dd("new", 100, "")}), new PKIDDChangeListener());
            assertEquals("6610".equals(build) ? "system;" : "null;", PKIUpgradePackTest.query(ds, "SELECT Created_BY_USERNAME FROM PKI_ACME_SERVER"));
            assertEquals("created_by_username,100;id,null;", TestDatabases.columns(ds, "pki_acme_server"));
            // Unloads PkiTest inside the loop, because clear() only runs after the whole test.
            MetaDataUtil.removeDataDictionaryConfiguration("PkiTest");
        }
    }

    /** On a secondary server (an update operation on postgres) the new table is made by the listener itself. */
    @Test
    void secondaryServerCreatesTablesItself() throws Exception {
        DataSource ds = TestDatabases.use("postgres", "PkiNew", "PKI_ACME_SERVER");
        server("server.type=secondary\n");
        System.setProperty("UpdateOperation", "1");
        MetaDataUtil.loadDataDictionary(dd("old", 50, ""), true);
        String table = "<table name=\"PkiNew\"><columns><column name=\"ID\"><data-type>BIGINT</data-type></column></columns>"
                + "<primary-key name=\"PkiNew_PK\"><primary-key-column>ID</primary-key-column></primary-key></table>";
        MigrationUtil.applyDDLChanges(new DataDictionariesInfo(new URL[] {dd("old", 50, "")}, new URL[] {dd("new", 50, table)}),
                new com.calvodex.persistence.PKIDDChangeListener());
        // PostgreSQL folds the unquoted name PkiNew to lower case, hence pkinew.
        assertEquals("pkinew;", PKIUpgradePackTest.query(ds, "SELECT table_name FROM information_schema.tables WHERE table_name = 'pkinew'"));
    }

    /** The product's own data files are left as they are; a secondary server leaves every file. */
    @Test
    void doXmlListenerSkipsTheProductsFiles() throws Exception {
        DataSource ds = TestDatabases.use("postgres", "PKI_ACME_SERVER");
        server("server.type=primary\n");
        MetaDataUtil.loadDataDictionary(dd("old", 50, ""), true);
        // backup stands for the files before the change, and conf.getParent().getParent(), that is
        // conf/PkiTest, for the files after it; both get the same two-file conf-files.xml.
        Path backup = Files.createDirectories(home.resolve("Patch/1.0/ctx/conf/PkiTest")), conf = Files.createDirectories(home.resolve("conf/PkiTest/conf/PassTrix"));
        String files = "<conf-files><ConfFile URL=\"pki-data.xml\"/><ConfFile URL=\"conf/PassTrix/passtrix-data.xml\"/></conf-files>";
        for (Path dir : new Path[] {backup, conf.getParent().getParent()}) {
            Files.writeString(dir.resolve("conf-files.xml"), files);
            Files.createDirectories(dir.resolve("conf/PassTrix"));
            // The backup copies are empty and the current ones hold one row each, ID 1 in
            // pki-data.xml and ID 2 in passtrix-data.xml, so every row is an addition.
            Files.writeString(dir.resolve("pki-data.xml"), "<d>" + (dir == backup ? "" : "<PKI_ACME_SERVER ID=\"1\"/>") + "</d>");
            Files.writeString(dir.resolve("conf/PassTrix/passtrix-data.xml"), "<d>" + (dir == backup ? "" : "<PKI_ACME_SERVER ID=\"2\"/>") + "</d>");
        }
        MigrationUtil.applyDOChanges(backup.toString(), conf.getParent().getParent().toString(), new PKIDOXMLChangeListener());
        // Only ID 1 arrives; the row from the PassTrix file is not applied.
        assertEquals("1;", PKIUpgradePackTest.query(ds, "SELECT ID FROM PKI_ACME_SERVER"));

        server("server.type=secondary\n");
        // Adds ID 3 to the current pki-data.xml; the expected result is still 1;, so nothing is
        // applied on a secondary server.
        Files.writeString(conf.getParent().getParent().resolve("pki-data.xml"), "<d><PKI_ACME_SERVER ID=\"1\"/><PKI_ACME_SERVER ID=\"3\"/></d>");
        MigrationUtil.applyDOChanges(backup.toString(), conf.getParent().getParent().toString(), new PKIDOXMLChangeListener());
        assertEquals("1;", PKIUpgradePackTest.query(ds, "SELECT ID FROM PKI_ACME_SERVER"));
    }
}
