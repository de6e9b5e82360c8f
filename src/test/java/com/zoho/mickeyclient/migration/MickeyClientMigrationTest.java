package com.zoho.mickeyclient.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ServerFolder;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.installer.UpdateManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A patch of the client framework (src/test/resources/com/zoho/mickeyclient/migration: the server's conf before it, the
 * patch's files) installed and reverted by the update manager on the server folder's own PostgreSQL, with
 * MickeyClientPreProcessor and MickeyClientPostProcessor (StopDBPostProcessor after it: on revert, which runs the
 * post-processors first, it starts the database again for the pre-processor); the client tables as they are after each.
 */
class MickeyClientMigrationTest {

    static final String[] TABLES = {"SelectColumn", "DynamicColumnConfiguration", "ACColumnConfiguration", "ACTableColumns", "ACTableViewConfig",
        "ViewConfiguration", "OpenViewInContentArea", "WebViewConfig", "ACTabChildConfig", "ViewConfiguration_PIDX", "UIComponent_PIDX",
        "EmberColumnConfiguration", "EmberNavigationConfiguration", "EmberUIComponent", "EmberViewConfiguration", "EmberMenuItem"};

    @TempDir
    static Path dir;
    static Map<String, List<String>> installed;
    static Map<String, List<String>> reverted;

    @BeforeAll
    static void installAndRevert() throws Exception {
        Path resources = Paths.get(MickeyClientMigrationTest.class.getResource("server").toURI()).getParent();
        Path server = ServerFolder.make(dir.resolve("server"), true,
                "<configuration name=\"CryptTag\" value=\"Mc1Tag\"/>", "<configuration name=\"ECTag\" value=\"Mc1Key\"/>",
                "<configuration name=\"cryptAlgo\" value=\"aes256\"/>"), patch = dir.resolve("patch");
        FileUtils.copyDirectory(resources.resolve("server").toFile(), server.toFile());
        FileUtils.copyDirectory(resources.resolve("patch").toFile(), patch.toFile());
        ServerFolder.onDatabase(server, () -> {
            MetaDataUtil.loadDataDictionary(server.resolve("conf/ClientFramework/data-dictionary.xml").toUri().toURL(), true, "ClientFramework");
            MetaDataUtil.loadDataDictionary(server.resolve("conf/ClientComponents/tabledd.xml").toUri().toURL(), true, "ClientComponents");
            List<String> files = new ArrayList<>(List.of("conf/module.xml"));
            for (String module : List.of("ClientComponents", "MickeyClientTutorial")) {
                Xml2DoConverter.transform(server.resolve("conf/" + module + "/conf-files.xml").toUri().toURL(), false).getRows("ConfFile")
                        .forEachRemaining(r -> files.add((String) ((Row) r).get("URL")));
            }
            for (String file : files) {
                DataAccess.add(Xml2DoConverter.transform(server.resolve(file).toUri().toURL()));
            }
            WritableDataObject dob = new WritableDataObject();
            dob.addRow(row("EmberColumnConfiguration", "CONFIGNAME", 50L, "COLUMNALIAS", "LOCATION", "WIDTH", 120, "ISCHOOSABLE", true,
                    "ISEXPORTABLE", false, "PROPERTIES", "{\"wrap\":true}"));
            dob.addRow(row("ViewConfiguration_PIDX", "TABLE_NAME", "DynamicColumnConfiguration", "PIDX", 1L));
            dob.addRow(row("UIComponent_PIDX", "TABLE_NAME", "UIComponent", "PIDX", 1L));
            DataAccess.add(dob);
            return null;
        });
        StringBuilder files = new StringBuilder();
        try (Stream<Path> walk = Files.walk(patch.resolve("conf"))) {
            walk.filter(Files::isRegularFile).forEach(f -> files.append("<file name=\"").append(patch.relativize(f)).append("\"/>"));
        }
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"4.0\"><context name=\"Client\">"
                + "<preinstall class=\"" + MickeyClientPreProcessor.class.getName() + "\"/>"
                + "<postinstall class=\"" + MickeyClientPostProcessor.class.getName() + "\"/>"
                + "<postinstall class=\"com.adventnet.persistence.StopDBPostProcessor\"/>"
                + "<files>" + files + "</files></context></patch>");

        assertEquals(0, updateManager(server, "install", patch.toString()));
        installed = ServerFolder.onDatabase(server, MickeyClientMigrationTest::tables);
        assertEquals(0, updateManager(server, "revert", "4.0"));
        reverted = ServerFolder.onDatabase(server, MickeyClientMigrationTest::tables);
    }

    @AfterAll
    static void clear() {
        System.clearProperty("server.home");
        System.clearProperty("StartDBServer");
        MetaDataUtil.removeDataDictionaryConfiguration("ClientFramework");
        MetaDataUtil.removeDataDictionaryConfiguration("ClientComponents");
    }

    /** The update manager's start in a process of its own in the server folder, as it runs on a server; its exit code. */
    static int updateManager(Path server, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dserver.home=" + server, "-cp", System.getProperty("java.class.path"), UpdateManager.class.getName()));
        command.addAll(List.of(args));
        Files.createDirectories(server.resolve("logs"));
        return new ProcessBuilder(command).directory(server.toFile()).redirectErrorStream(true).redirectOutput(server.resolve("logs/" + args[0] + ".txt").toFile()).start().waitFor();
    }

    static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    /** Each table's rows, its values joined by '|' in the table's column order, sorted; "no table" for a table that is not there. */
    static Map<String, List<String>> tables() throws SQLException {
        Map<String, List<String>> tables = new HashMap<>();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(true);
            for (String table : TABLES) {
                List<String> rows = new ArrayList<>();
                try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM \"" + table.toLowerCase() + "\"")) {
                    while (rs.next()) {
                        StringBuilder line = new StringBuilder();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            line.append(i > 1 ? "|" : "").append(rs.getObject(i));
                        }
                        rows.add(line.toString());
                    }
                } catch (SQLException e) {
                    rows.add("no table");
                }
                rows.sort(null);
                tables.put(table, rows);
            }
        }
        return tables;
    }

    @Test
    void installMovesDynamicSelectColumnsToTheViewsAndRevertMovesThemBack() {
        assertEquals(List.of("1|1|McAsset|NAME|NAME"), installed.get("SelectColumn"));
        assertEquals(List.of("100|LOCATION|LOCATION|McAsset|LOCATION", "101|LOCATION|LOCATION|McAsset|LOCATION"), installed.get("DynamicColumnConfiguration"));
        assertEquals(List.of("1|1|McAsset|NAME|NAME", "1|2|McAsset|LOCATION|LOCATION"), reverted.get("SelectColumn"));
        assertEquals(List.of(), reverted.get("DynamicColumnConfiguration"));
    }

    @Test
    void emberTablesDroppedWithTheirDynamicColumnDataMovedAndCreatedAgainOnRevert() throws Exception {
        List<String> ember = List.of("EmberColumnConfiguration", "EmberNavigationConfiguration", "EmberUIComponent", "EmberViewConfiguration", "EmberMenuItem");
        ember.forEach(table -> assertEquals(List.of("no table"), installed.get(table), table));
        assertEquals("50|LOCATION|Location|true|true|120|true|false|{\"wrap\":true}", installed.get("ACColumnConfiguration").get(0));
        assertEquals(List.of(), installed.get("UIComponent_PIDX"));
        assertEquals(List.of(), installed.get("ViewConfiguration_PIDX"));
        ember.forEach(table -> assertEquals(List.of(), reverted.get(table), table));
        // the post-processor made them again; the DD migration's listener refuses to create them on revert
        String log = Files.readString(dir.resolve("server/logs/4.0-updatemanagerlog0.txt"));
        assertEquals(5, log.split("Skipping EmberUIComponent/EmberViewConfiguration table creation on revert", -1).length - 1);
    }

    @Test
    void rowsWithheldFromOneFileAndWrittenWithALaterOne() {
        // install: the CVCreation views go with menuconfiguration.xml, after the rows that refer to them
        assertEquals(List.of("3|203"), installed.get("OpenViewInContentArea"));
        assertEquals(List.of("203|Home|901|null|null", "301|TutorialHome|901|null|null"), installed.get("ViewConfiguration").subList(4, 6));
        // revert: menuconfiguration.xml's rows wait for viewconfigurations.xml's views, the FetchTable view for ACFetchTable
        assertEquals(List.of("1|200", "2|201", "3|203"), reverted.get("OpenViewInContentArea"));
        assertEquals(List.of("200|CVCreationAddViewForm|901|null", "201|CVCreationEditViewForm|901|null", "202|OldDashboard|901|null",
                "203|Home|901|null", "300|FetchTableExample|900|null"), reverted.get("ViewConfiguration").subList(4, 9));
        assertEquals(List.of("300|203"), reverted.get("ACTabChildConfig"));
        assertEquals("300|/fetch", reverted.get("WebViewConfig").get(2));
    }

    @Test
    void viewconfigurationsThatOnlyAddsViewsIsInstalled() throws Exception {
        System.setProperty("UpdateOperation", "1");
        try {
            WritableDataObject added = new WritableDataObject();
            added.addRow(row("ViewConfiguration", "VIEWNAME_NO", 400L, "VIEWNAME", "NewView", "COMPONENTNAME", 901L));
            assertTrue(new MickeyClientDOXMLChangeListener().preInvoke("conf/ClientComponents/viewconfigurations.xml",
                    new XmlChangeNotifyObject(new WritableDataObject(), added)));
        } finally {
            System.clearProperty("UpdateOperation");
        }
    }

    @Test
    void changesOfTheOriginalViewCarriedToItsPersonalizedView() {
        // OWNER added (hidden, last) to both views of configuration 50, PRICE gone from both of 60
        assertEquals(List.of("100|LOCATION|2|Location|true", "100|NAME|1|Asset name|true", "100|OWNER|3|Owner|false", "101|LOCATION|2|Location|true",
                "101|NAME|1|Name|true", "101|OWNER|3|Owner|false", "120|NAME|1|Name|true", "121|NAME|1|Name|true"), installed.get("ACTableColumns"));
        // 101: the page length taken over, its own sort kept; 121, sorted by the deleted PRICE: the sort of 120
        assertEquals(List.of("100|10|50|null|NAME|DESC|25|NONE", "101|10|50|null|LOCATION|ASC|25|NONE", "120|null|60|null|NAME|DESC|50|NONE",
                "121|null|60|null|NAME|DESC|50|NONE"), installed.get("ACTableViewConfig"));
        assertEquals(List.of(), installed.get("WebViewConfig"));
        assertEquals(List.of("100|LOCATION|2|Location|true", "100|NAME|1|Name|true", "101|LOCATION|2|Location|true", "101|NAME|1|Name|true",
                "120|NAME|1|Name|true", "120|PRICE|2|Price|false", "121|NAME|1|Name|true", "121|PRICE|2|Price|false"), reverted.get("ACTableColumns"));
        assertEquals("101|10|50|null|LOCATION|ASC|10|NONE", reverted.get("ACTableViewConfig").get(1));
        assertEquals(List.of("100|/assets", "101|/assets", "300|/fetch"), reverted.get("WebViewConfig"));
    }
}
