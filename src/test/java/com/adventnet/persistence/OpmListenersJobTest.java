/*
 * Sets up server folders for module OpManager on a shared database and runs the update manager's
 * install and revert on them with the Opm DD and DO-XML listeners. Helpers build the dictionary
 * XML, the server folder with its rows, and a patch from (file, text) pairs. One test checks which
 * table drops and creations the DD listener allows, and that a secondary server gets no changes.
 * The other checks which DO-XML rows and files the DO-XML listener withholds, and what the revert
 * restores.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * The NMS product's listeners (011) named as the DD and DO-XML listeners of a patch, from the update manager's start
 * on a server folder whose module OpManager holds the tables below.
 */
class OpmListenersJobTest extends PatchJob {

    /**
     * Writes one table's XML. ID and TABID become BIGINT, every other column becomes CHAR(100),
     * all are non-null, and the first column is the primary key. For example, table("OpmOld",
     * "ID") gives a single BIGINT column ID with key OpmOld_PK.
     */
    static String table(String name, String... columns) {
        StringBuilder text = new StringBuilder("<table name=\"" + name + "\"><columns>");
        for (String column : columns) {
            boolean number = column.equals("ID") || column.equals("TABID");
            text.append("<column name=\"").append(column).append("\"><data-type>").append(number ? "BIGINT" : "CHAR")
                    .append("</data-type>").append(number ? "" : "<max-size>100</max-size>").append("<nullable>false</nullable></column>");
        }
        return text + "</columns><primary-key name=\"" + name + "_PK\"><primary-key-column>" + columns[0] + "</primary-key-column></primary-key></table>";
    }

    /**
     * Both dictionaries share these four tables. The old one also has JespaConfiguration and
     * OpmOld, and the new one has OpmNew instead, so the patch drops two tables and creates one.
     */
    static final String TABLES = table("MenuTabToRole", "TABID", "ROLENAME") + table("OpmMenu", "ID", "NAME")
            + table("AaaAuthorizedRole", "ACCOUNT_ID", "ROLE") + table("OpmSkip", "ID", "NAME");
    static final String OLD_DD = "<data-dictionary name=\"OpManager\">" + TABLES + table("JespaConfiguration", "ID") + table("OpmOld", "ID") + "</data-dictionary>";
    static final String NEW_DD = "<data-dictionary name=\"OpManager\">" + TABLES + table("OpmNew", "ID") + "</data-dictionary>";
    static final String MENU = "conf/OpManager/do/MenuTabs.xml";
    static final String AUTH = "conf/Authorization/auth-policy.xml";
    static final String SKIPPED = "conf/OpManager/do/Skipped.xml";

    /** A server folder with module OpManager (the old dictionary and DO-XML files, their tables and rows). */
    static DataSource server(Path server, String menu, String auth, String skipped) throws Exception {
        // The database comes from PatchMigrationJobTest, and database_params.conf below points the
        // server folder at the same URL.
        DataSource ds = PatchMigrationJobTest.database();
        ServerFolder.make(server, false);
        ServerFolder.write(server.resolve("conf/database_params.conf"), "url=" + PatchMigrationJobTest.URL + "\nusername=postgres\npassword=postgres\n");
        System.setProperty("server.home", server.toString());
        PersistenceInitializer.initialize(server.resolve("conf").toString());
        ServerFolder.write(server.resolve("conf/module.xml"), "<modules><Module modulename=\"OpManager\" moduleorder=\"1\"/></modules>");
        ServerFolder.write(server.resolve("conf/OpManager/data-dictionary.xml"), OLD_DD);
        ServerFolder.write(server.resolve("conf/OpManager/conf-files.xml"), "<conf-files><ConfFile URL=\"" + MENU + "\"/><ConfFile URL=\"" + AUTH
                + "\"/><ConfFile URL=\"" + SKIPPED + "\"/></conf-files>");
        ServerFolder.write(server.resolve(MENU), menu);
        ServerFolder.write(server.resolve(AUTH), auth);
        ServerFolder.write(server.resolve(SKIPPED), skipped);
        // Lists Skipped.xml as a file the patches leave alone, for the DO-XML listener test.
        ServerFolder.write(server.resolve("conf/SkipPPMDOXMLList.conf"), "# files the patches leave alone\n" + SKIPPED + "\n");
        // The old dictionary is loaded so that the rows of the three DO-XML files can be added
        // through DataAccess.
        MetaDataUtil.loadDataDictionary(server.resolve("conf/OpManager/data-dictionary.xml").toUri().toURL(), true, "OpManager");
        for (String file : new String[] {MENU, AUTH, SKIPPED}) {
            DataAccess.add(Xml2DoConverter.transform(server.resolve(file).toString()));
        }
        // The Module and ServerStatus rows are written with plain SQL.
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO Module (MODULEID, MODULEORDER, MODULENAME) VALUES (1, 1, 'OpManager')");
            s.execute("INSERT INTO ServerStatus (SERVERID, STATUS) VALUES (1, 0)");
        }
        // The dictionary is removed again, leaving only the files and the database for the update
        // manager to start from.
        MetaDataUtil.removeDataDictionaryConfiguration("OpManager");
        return ds;
    }

    /** A patch naming both listeners, with the given (file, text) pairs. */
    static Path patch(Path patch, String... files) throws Exception {
        // files alternates path and text; each file is written into the patch and listed in its
        // context.
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < files.length; i += 2) {
            ServerFolder.write(patch.resolve(files[i]), files[i + 1]);
            list.append("<file name=\"").append(files[i]).append("\"/>");
        }
        // The two listener classes are named through the ddxml.listener and doxml.listener
        // properties, alongside the default pre- and post-processors.
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"3.0\">"
                + "<property name=\"ddxml.listener\" value=\"com.adventnet.persistence.OpmPatchDDChangeListener\"/>"
                + "<property name=\"doxml.listener\" value=\"com.adventnet.persistence.OpmDOXMLChangeListener\"/><context name=\"OpManager\">"
                + "<preinstall class=\"com.adventnet.persistence.DefaultPreProcessor\"/><postinstall class=\"com.adventnet.persistence.DefaultPostProcessor\"/>"
                + "<files>" + list + "</files></context></patch>");
        return patch;
    }

    static final String MENU_ROWS = "<do><OpmMenu ID=\"1\" NAME=\"a\"/><OpmMenu ID=\"2\" NAME=\"b\"/><MenuTabToRole TABID=\"1\" ROLENAME=\"admin\"/>"
            + "<MenuTabToRole TABID=\"2\" ROLENAME=\"user\"/></do>";
    /**
     * The trialuserlogin/System account row is the one the patch tries to change and must stay as
     * it is.
     */
    static final String AUTH_ROWS = "<do><AaaAuthorizedRole ACCOUNT_ID=\"trialuserlogin/System\" ROLE=\"X\"/><AaaAuthorizedRole ACCOUNT_ID=\"other/1\" ROLE=\"Y\"/></do>";
    static final String SKIPPED_ROWS = "<do><OpmSkip ID=\"1\" NAME=\"kept\"/></do>";

    @Test
    void ddListenerKeepsProtectedTablesRecordsCreatedOnesAndChangesNothingOnASecondaryServer() throws Exception {
        Path server = dir.resolve("opm-dd");
        DataSource ds = server(server, MENU_ROWS, AUTH_ROWS, SKIPPED_ROWS);
        Path patch = patch(dir.resolve("opm-dd-patch"), "conf/OpManager/data-dictionary.xml", NEW_DD);

        // The update manager's captured output is the assertion message, shown if the exit code is
        // not 0.
        assertEquals(0, PatchMigrationJobTest.updateManager(server, "install", patch.toString()), Files.readString(server.resolve("um-install.out")));
        assertTrue(!TestDatabases.columns(ds, "jespaconfiguration").isEmpty()); // a protected table is not dropped
        // columns gives "" for a table that does not exist and "column,value;" pairs otherwise.
        assertEquals("", TestDatabases.columns(ds, "opmold"));
        assertEquals("id,null;", TestDatabases.columns(ds, "opmnew"));
        // The DD listener logs the tables it creates.
        assertTrue(Files.readString(server.resolve("logs/3.0-updatemanagerlog0.txt")).contains("Creating table :: OpmNew"));
        assertEquals(0, PatchMigrationJobTest.updateManager(server, "revert", "3.0"), Files.readString(server.resolve("um-revert.out")));
        assertEquals("id,null;", TestDatabases.columns(ds, "opmold")); // the protected table kept at install is left as it is
        assertEquals("", TestDatabases.columns(ds, "opmnew"));

        Path secondary = dir.resolve("opm-secondary");
        ds = server(secondary, MENU_ROWS, AUTH_ROWS, SKIPPED_ROWS);
        // An empty primaryserver.properties in the module folder is what sets this second folder
        // apart. Its install still returns 0, but the dictionary changes are not made.
        ServerFolder.write(secondary.resolve("conf/OpManager/primaryserver.properties"), "");
        assertEquals(0, PatchMigrationJobTest.updateManager(secondary, "install", patch.toString()), Files.readString(secondary.resolve("um-install.out")));
        assertEquals("id,null;", TestDatabases.columns(ds, "opmold")); // every change refused on a secondary server
        assertEquals("", TestDatabases.columns(ds, "opmnew"));
    }

    @Test
    void doXmlListenerWithholdsTheFilteredRowsAndSkippedFilesAndAppliesTheOthers() throws Exception {
        Path server = dir.resolve("opm-do");
        DataSource ds = server(server, MENU_ROWS, AUTH_ROWS, SKIPPED_ROWS);
        // The patch drops OpmMenu 2 and adds 3, drops MenuTabToRole 2, changes both roles and adds
        // new/2, and renames the skipped row.
        Path patch = patch(dir.resolve("opm-do-patch"),
                MENU, "<do><OpmMenu ID=\"1\" NAME=\"a\"/><OpmMenu ID=\"3\" NAME=\"c\"/><MenuTabToRole TABID=\"1\" ROLENAME=\"admin\"/></do>",
                AUTH, "<do><AaaAuthorizedRole ACCOUNT_ID=\"trialuserlogin/System\" ROLE=\"Z\"/><AaaAuthorizedRole ACCOUNT_ID=\"other/1\" ROLE=\"W\"/>"
                        + "<AaaAuthorizedRole ACCOUNT_ID=\"new/2\" ROLE=\"V\"/></do>",
                SKIPPED, "<do><OpmSkip ID=\"1\" NAME=\"changed\"/></do>");

        assertEquals(0, PatchMigrationJobTest.updateManager(server, "install", patch.toString()), Files.readString(server.resolve("um-install.out")));
        // OpmMenu's changes are applied in full.
        assertEquals("1,a;3,c;", TestDatabases.query(ds, "SELECT * FROM OpmMenu ORDER BY ID"));
        assertEquals("1,admin;2,user;", TestDatabases.query(ds, "SELECT * FROM MenuTabToRole ORDER BY TABID")); // its deletes withheld
        // other/1 takes W and new/2 is added, but trialuserlogin/System keeps X.
        assertEquals("new/2,V;other/1,W;trialuserlogin/System,X;", TestDatabases.query(ds, "SELECT * FROM AaaAuthorizedRole ORDER BY ACCOUNT_ID"));
        // The skipped file's row is not changed.
        assertEquals("1,kept;", TestDatabases.query(ds, "SELECT * FROM OpmSkip"));
        assertEquals(0, PatchMigrationJobTest.updateManager(server, "revert", "3.0"), Files.readString(server.resolve("um-revert.out")));
        // The revert brings OpmMenu back to rows 1 and 2.
        assertEquals("1,a;2,b;", TestDatabases.query(ds, "SELECT * FROM OpmMenu ORDER BY ID"));
        assertEquals("1,admin;2,user;", TestDatabases.query(ds, "SELECT * FROM MenuTabToRole ORDER BY TABID")); // the withheld row left as it is
    }
}
