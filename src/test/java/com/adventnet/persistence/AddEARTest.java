/*
 * Drives a full install and revert of a patch through the update manager, run as a separate java
 * process, and reads the effects straight from the PostgreSQL schema. The test first builds a
 * server folder and brings its database to the post-start state: framework tables, module conf
 * data and the deployed Inventory application. It then writes a patch folder whose inf.xml lists
 * every patched file and names AddEAR as the post-install class. After install it checks the rows
 * the new module brings. After revert it checks that those rows are gone and the descriptor is
 * restored.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.j2ee.deployment.service.internal.ApplicationDescriptor;
import com.adventnet.j2ee.deployment.service.internal.XMLUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * AddEAR on a server whose application Inventory (module InvCore) is deployed, on PostgreSQL in a schema of its own
 * (add_ear, the framework's tables): a patch whose Inventory.eear adds the module InvExtra. AddEAR works in the
 * update manager's folder (relative paths): the update manager runs in its own JVM there, bin/ of the server folder.
 */
class AddEARTest extends PatchJob {

    private static final String SCHEMA = "add_ear";
    private static final String URL = TestDatabases.POSTGRES_URL + (TestDatabases.POSTGRES_URL.contains("?") ? "&" : "?") + "currentSchema=" + SCHEMA;
    /**
     * Left unclosed so the same prefix can be closed as-is for the deployed state or extended with
     * a second module for the patch.
     */
    private static final String INFO = "<application name=\"Inventory\" file=\"Inventory.eear\" depweight=\"10\">"
            + "<module name=\"InvCore\" ear=\"InvCore.ear\" order=\"10\"/>";

    @AfterAll
    static void unload() {
        // Removes the two dictionaries the setup leaves in the static registry, so later test
        // classes in this JVM start without them.
        Arrays.asList("MetaPersistence", "Persistence").forEach(MetaDataUtil::removeDataDictionaryConfiguration);
    }

    /** The first two columns of the query's rows in the schema, joined with "|"; none when its table does not exist. */
    private static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = TestDatabases.postgres().getConnection(); Statement s = c.createStatement()) {
            // The connection comes from the shared data source rather than from URL, so the schema
            // is selected here.
            s.execute("SET search_path = " + SCHEMA);
            try (ResultSet rs = s.executeQuery(sql)) {
                while (rs.next()) {
                    // Values are read as text, so a row with itemid 1 and name bolt becomes
                    // "1|bolt".
                    rows.add(rs.getString(1) + "|" + rs.getString(2));
                }
            }
        } catch (SQLException e) {
            // A query on a table that revert dropped throws, and the list gathered so far is
            // returned. For a failed query that list is empty.
            return rows;
        }
        return rows;
    }

    private static int updateManager(Path bin, String... args) throws Exception {
        // Uses this JVM's java and class path, with server.home set to ".". The child process
        // therefore resolves paths against bin, its working folder.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dserver.home=.", "-cp", System.getProperty("java.class.path"), UpdateManager.class.getName()));
        command.addAll(Arrays.asList(args));
        // Output and errors go to updatemanager-<command>.txt in bin. waitFor blocks until the
        // process ends and returns its exit code.
        return new ProcessBuilder(command).directory(bin.toFile()).redirectErrorStream(true)
                .redirectOutput(bin.resolve("updatemanager-" + args[0] + ".txt").toFile()).start().waitFor();
    }

    @Test
    void addsTheNewModuleOfAnApplicationWithItsTablesAndConfDataThenRevertRemovesThem() throws Exception {
        try (Connection c = TestDatabases.postgres().getConnection(); Statement s = c.createStatement()) {
            // The schema is dropped and recreated so tables and rows from a previous run cannot
            // change the checks below.
            s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
            s.execute("CREATE SCHEMA " + SCHEMA);
        }
        Path server = ServerFolder.make(dir.resolve("server"), false), bin = server.resolve("bin"), patch = dir.resolve("patch");
        ServerFolder.write(server.resolve("conf/database_params.conf"), "url=" + URL + "\nusername=postgres\npassword=postgres\n");
        Path info = bin.resolve("applications/Inventory.eear/META-INF/applicationinfo.xml");
        ServerFolder.write(info, INFO + "</application>");
        // the server as after its start: the framework's tables and conf data, the application deployed
        PersistenceInitializer.initialize(server.resolve("conf").toString());
        DataAccess.add(Xml2DoConverter.transform(DataAccess.class.getResource("/com/adventnet/db/persistence/metadata/conf/module.xml"), true));
        // Built from the Inventory.eear folder, its extracted location and the validated
        // descriptor. Its application and module rows become the deployed state.
        ApplicationDescriptor deployed = new ApplicationDescriptor(bin.resolve("applications/Inventory.eear").toUri().toURL(),
                bin.resolve("applications/extracted/Inventory.eear").toUri().toURL(), XMLUtil.validateXML(new FileInputStream(info.toFile())));
        DataAccess.add(deployed.getAppVo());
        DataAccess.add(deployed.getModulesAndInstances());

        // The patched descriptor keeps InvCore and adds InvExtra with order 11.
        String newInfo = INFO + "<module name=\"InvExtra\" ear=\"InvExtra.ear\" order=\"11\"/></application>";
        // Collects every patched path, relative to the patch folder, for the files list in
        // inf.xml. The top-level descriptor is the first entry.
        StringBuilder files = new StringBuilder("<file name=\"applications/Inventory.eear/META-INF/applicationinfo.xml\"/>");
        ServerFolder.write(patch.resolve("applications/Inventory.eear/META-INF/applicationinfo.xml"), newInfo);
        // the new EEAR extracted (eeartemp, read by install) and where the server extracts it (read by revert)
        for (String eear : new String[] {"eeartemp/applications/Inventory.eear/", "applications/extracted/Inventory.eear/"}) {
            String module = eear + "InvExtra.ear/conf/";
            ServerFolder.write(patch.resolve(eear + "META-INF/applicationinfo.xml"), newInfo);
            // The new module's dictionary defines one table, AeItem, with a non-null integer key
            // and a name of up to 50 characters.
            ServerFolder.write(patch.resolve(module + "data-dictionary.xml"), "<data-dictionary name=\"InvExtra\"><table name=\"AeItem\"><columns>"
                    + "<column name=\"ITEMID\"><data-type>INTEGER</data-type><nullable>false</nullable></column>"
                    + "<column name=\"NAME\"><data-type>CHAR</data-type><max-size>50</max-size></column></columns>"
                    + "<primary-key name=\"AeItem_PK\"><primary-key-column>ITEMID</primary-key-column></primary-key></table></data-dictionary>");
            ServerFolder.write(patch.resolve(module + "conf-files.xml"), "<conf-files><ConfFile FILEID=\"501\" URL=\"conf/items.xml\"/></conf-files>");
            // Fills AeItem with two rows and adds a configuration record owned by InvExtra. These
            // are the rows the install checks expect and revert must remove.
            ServerFolder.write(patch.resolve(module + "items.xml"), "<items><AeItem ITEMID=\"1\" NAME=\"bolt\"/><AeItem ITEMID=\"2\" NAME=\"nut\"/>"
                    + "<ConfigurationRecord CRID=\"7001\" NAME=\"stock.unit\" VALUE=\"piece\"/><ModuleOwnedCR CRID=\"7001\" OWNERMODULENAME=\"InvExtra\"/></items>");
            for (String name : new String[] {"../../META-INF/applicationinfo.xml", "data-dictionary.xml", "conf-files.xml", "items.xml"}) {
                // normalize folds the "../.." step. For the first folder, the descriptor entry
                // becomes eeartemp/applications/Inventory.eear/META-INF/applicationinfo.xml, the
                // same path written above.
                files.append("<file name=\"").append(Path.of(module, name).normalize()).append("\"/>");
            }
        }
        // Version 4.0 is also the argument revert is given to undo this patch.
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"4.0\"><context name=\"AddEAR\">"
                + "<postinstall class=\"com.adventnet.persistence.AddEAR\"/><files>" + files + "</files></context></patch>");

        assertEquals(0, updateManager(bin, "install", patch.toString()));
        assertEquals(Arrays.asList("InvCore|Inventory", "InvExtra|Inventory", "Persistence|ServerContainer"),
                rows("SELECT modulename, applicationname FROM module ORDER BY 1"));
        // The new module's instance is recorded with tcid BE1, next to InvCore's BE.
        assertEquals(Arrays.asList("InvCore|BE", "InvExtra|BE1"), rows("SELECT modulename, tcid FROM moduleinstance ORDER BY 1"));
        assertEquals(Arrays.asList("1|bolt", "2|nut"), rows("SELECT itemid, name FROM aeitem ORDER BY 1"));
        assertEquals(Arrays.asList("stock.unit|InvExtra"), rows("SELECT name, ownermodulename FROM configurationrecord NATURAL JOIN moduleownedcr"));
        // Only ServerContainer has a status set, and after install it reads PPM_COMPLETED.
        assertEquals(Arrays.asList("ServerContainer|PPM_COMPLETED"), rows("SELECT applicationname, status FROM application WHERE status IS NOT NULL"));

        assertEquals(0, updateManager(bin, "revert", "4.0"));
        // Revert leaves only the modules that existed before. The tier, item and configuration
        // rows of InvExtra go with them.
        assertEquals(Arrays.asList("InvCore|Inventory", "Persistence|ServerContainer"), rows("SELECT modulename, applicationname FROM module ORDER BY 1"));
        assertEquals(Arrays.asList("InvCore|BE"), rows("SELECT modulename, tiertype FROM moduletier"));
        assertEquals(List.of(), rows("SELECT itemid, name FROM aeitem"));
        assertEquals(List.of(), rows("SELECT crid, name FROM configurationrecord"));
        // The descriptor is back to the deployed text, and the extracted files of the new module
        // are deleted.
        assertEquals(INFO + "</application>", Files.readString(info));
        assertFalse(Files.exists(bin.resolve("eeartemp/applications/Inventory.eear/InvExtra.ear/conf/items.xml")));
    }
}
