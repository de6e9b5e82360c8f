/*
 * Runs a full upgrade-pack patch in a child update-manager JVM over a fresh backend_pki_new
 * database. The patch ships a PKI dictionary that adds a DN column to Ptrx_LDAPUsers, and it names
 * the pack's two listeners and its pre- and post-processor. Afterwards the test reads the
 * database, the update manager's log and the server's files. The two query helpers turn a result
 * into text and are shared with the other PKI tests.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.persistence.PKIDDChangeListener;
import com.calvodex.persistence.PKIDOXMLChangeListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Jobs 1 and 5 of the PKI upgrade pack (018): its pre- and post-processor run by the update manager, in its own JVM, on a
 * server folder, the patch naming the pack's listeners.
 */
class PKIUpgradePackTest extends PatchJob {

    /**
     * %s is filled with Ptrx_LDAPUsers' extra columns: nothing for the server's dictionary, and a
     * 200-wide DN column for the patch's.
     */
    private static final String DD = "<data-dictionary name=\"PKI\">"
            + "<table name=\"AaaLogin\"><columns><column name=\"LOGIN_ID\"><data-type>BIGINT</data-type><nullable>false</nullable></column>"
            + "<column name=\"USER_ID\"><data-type>BIGINT</data-type></column><column name=\"NAME\"><data-type>CHAR</data-type><max-size>100</max-size></column>"
            + "<column name=\"DOMAINNAME\"><data-type>CHAR</data-type><max-size>100</max-size></column></columns>"
            + "<primary-key name=\"AaaLogin_PK\"><primary-key-column>LOGIN_ID</primary-key-column></primary-key></table>"
            + "<table name=\"Ptrx_LDAPUsers\"><columns><column name=\"USERID\"><data-type>BIGINT</data-type><nullable>false</nullable></column>%s</columns>"
            + "<primary-key name=\"Ptrx_LDAPUsers_PK\"><primary-key-column>USERID</primary-key-column></primary-key></table></data-dictionary>";

    private static final String URL = TestDatabases.POSTGRES_URL.replace("backend_test", "backend_pki_new");

    /**
     * Opens a connection for the one query and closes it afterwards.
     */
    static String query(DataSource ds, String sql) throws Exception {
        try (Connection c = ds.getConnection()) {
            return query(c, sql);
        }
    }

    /**
     * Joins the first column of each row with a trailing ;, so two rows dn and userid give
     * dn;userid;. No rows give the empty string, and an SQL NULL gives null because StringBuilder
     * appends a null String as null. The caller keeps and closes the connection.
     */
    static String query(Connection c, String sql) throws Exception {
        StringBuilder text = new StringBuilder();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                text.append(rs.getString(1)).append(';');
            }
        }
        return text.toString();
    }

    @Test
    void upgradePackMigratesTheDictionaryAndMovesLdapLoginsOutOfTheDomain() throws Exception {
        try (Connection c = TestDatabases.use("postgres").getConnection(); Statement s = c.createStatement()) { // a database of its own
            s.execute("DROP DATABASE IF EXISTS backend_pki_new WITH (FORCE)");
            s.execute("CREATE DATABASE backend_pki_new");
        }
        Path server = ServerFolder.make(dir.resolve("server"), false, "<configuration name=\"CryptTag\" value=\"tag1\"/>",
                "<configuration name=\"cryptAlgo\" value=\"aes256\"/>");
        ServerFolder.write(server.resolve("conf/database_params.conf"), "url=" + URL + "\nusername=postgres\npassword=postgres\n");
        System.setProperty("server.home", server.toString());
        PersistenceInitializer.initialize(server.resolve("conf").toString());
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl(URL);
        ds.setUser("postgres");
        ds.setPassword("postgres");
        // Written after initializing, with build 6500, which the patch is expected to save into
        // Patch/oldbuild.conf.
        ServerFolder.write(server.resolve("conf/serverinfo.conf"), "server.buildnumber=6500\nkmp.buildnumber=6500\nserver.type=primary\n");
        ServerFolder.write(server.resolve("conf/module.xml"), "<modules><Module modulename=\"PKI\" moduleorder=\"1\"/></modules>");
        ServerFolder.write(server.resolve("conf/PKI/data-dictionary.xml"), String.format(DD, ""));
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE AaaLogin (LOGIN_ID BIGINT PRIMARY KEY, USER_ID BIGINT, NAME VARCHAR(100), DOMAINNAME VARCHAR(100))");
            s.execute("CREATE TABLE Ptrx_LDAPUsers (USERID BIGINT PRIMARY KEY)");
            s.execute("INSERT INTO Module (MODULEID, MODULEORDER, MODULENAME) VALUES (1, 1, 'PKI')");
            s.execute("INSERT INTO ServerStatus (SERVERID, STATUS) VALUES (1, 0)");
            // Both logins share the domain @MSP, but only ldapuser's USER_ID 2 is in
            // Ptrx_LDAPUsers; only that login's domain is expected to become -.
            s.execute("INSERT INTO AaaLogin VALUES (1, 1, 'admin', '@MSP'), (2, 2, 'ldapuser', '@MSP')");
            s.execute("INSERT INTO Ptrx_LDAPUsers VALUES (2)");
        }
        Path patch = dir.resolve("patch");
        ServerFolder.write(patch.resolve("conf/PKI/data-dictionary.xml"), String.format(DD, "<column name=\"DN\"><data-type>CHAR</data-type><max-size>200</max-size></column>"));
        // ddxml.listener and doxml.listener name the pack's listeners for dictionary and data
        // changes; the dictionary is the context's only file.
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"6600\"><property name=\"ddxml.listener\" value=\"" + PKIDDChangeListener.class.getName() + "\"/>"
                + "<property name=\"doxml.listener\" value=\"" + PKIDOXMLChangeListener.class.getName() + "\"/><context name=\"PKI\">"
                + "<preinstall class=\"com.calvodex.pki.upgradepack.PKIUpgradePackPreProcessor\"/>"
                + "<postinstall class=\"com.calvodex.pki.upgradepack.PKIUpgradePackPostProcessor\"/>"
                + "<files><file name=\"conf/PKI/data-dictionary.xml\"/></files></context></patch>");

        // Runs the update manager's own main class in a child JVM with this classpath and
        // server.home, from the server folder; its output goes to um.out for the failure message.
        Process um = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Dserver.home=" + server, "com.adventnet.tools.update.installer.UpdateManager", "install", patch.toString()))
                .directory(server.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("um.out").toFile()).start();
        assertEquals(0, um.waitFor(), Files.readString(dir.resolve("um.out")));
        // information_schema holds unquoted names in lower case, so the new DN column shows as dn.
        assertEquals("dn;userid;", query(ds, "SELECT column_name FROM information_schema.columns WHERE table_name = 'ptrx_ldapusers' ORDER BY 1"));
        assertEquals("@MSP;-;", query(ds, "SELECT DOMAINNAME FROM AaaLogin ORDER BY LOGIN_ID"));
        String log = Files.readString(server.resolve("logs/6600-updatemanagerlog0.txt"));
        // The log should name the dictionary listener in brackets and record the alteration of
        // Ptrx_LDAPUsers.
        assertTrue(log.contains("[" + PKIDDChangeListener.class.getName() + "]") && log.contains("INSTALL: altering table Ptrx_LDAPUsers"), log);
        assertTrue(Files.readString(server.resolve("Patch/oldbuild.conf")).contains("kmp.buildnumber=6500"));
        // The line breaks on both sides ensure the limit is a line of its own.
        assertTrue(Files.readString(server.resolve("conf/system_properties.conf")).contains("\nentrust.users.api.limit=1000\n"));
    }
}
