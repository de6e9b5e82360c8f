package com.adventnet.persistence.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.RemoteMetaDataInfo;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.TestDatabases;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.internal.RemotePersistenceHandle;
import com.adventnet.persistence.personality.internal.RemotePCInfo;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import jboss.JBossHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The persistence service's jobs through the JBoss host and the MBeans, then the remote handles that reach the
 * framework through the EJB homes, on PostgreSQL in a schema of their own (persistence_service), made afresh once:
 * the first start is a cold start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PersistenceServiceTest {

    private static final String SCHEMA = "persistence_service";
    private static final String URL = TestDatabases.POSTGRES_URL + (TestDatabases.POSTGRES_URL.contains("?") ? "&" : "?") + "currentSchema=" + SCHEMA;
    private static final File MODULE = new File("src/test/resources/com/adventnet/persistence/service/inventory");
    private static final File PLAIN = new File("src/test/resources/com/adventnet/persistence/service/plain");
    private static final ObjectName CACHE = name("jboss:service=CacheController");

    private static ObjectName name(String name) {
        try {
            return new ObjectName(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static DataSource db() {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl(URL);
        ds.setUser("postgres");
        ds.setPassword("postgres");
        return ds;
    }

    @BeforeAll
    static void freshSchema() throws Exception {
        try (Connection c = TestDatabases.postgres().getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
            s.execute("CREATE SCHEMA " + SCHEMA);
        }
    }

    @AfterAll
    static void unload() {
        CacheManager.setCacheRepository(null);
        Arrays.asList("MetaPersistence", "Persistence", "Inventory", "Plain").forEach(MetaDataUtil::removeDataDictionaryConfiguration);
    }

    /** The rows of the query, each as its columns' values joined with "|"; none when the table does not exist. */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Connection c = db().getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        } catch (Exception e) {
            return rows;
        }
        return rows;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static JBossHost startHost() throws Exception {
        JBossHost host = new JBossHost(URL, "postgres", "postgres");
        host.start();
        return host;
    }

    @Test
    @Order(1)
    void startCreatesAndPopulatesTheFrameworkTablesWarmStartFindsThemStopUnbinds() throws Exception {
        JBossHost host = startHost();
        assertTrue(new InitialContext().lookup("PersistenceService") instanceof PersistenceService);
        assertEquals(Arrays.asList("MetaPersistence", "Persistence"), rows("SELECT ddname FROM sb_datadictionary ORDER BY ddname"));
        assertEquals(Arrays.asList("Persistence|1"), rows("SELECT modulename, moduleorder FROM module"));
        assertEquals(Arrays.asList("ConfFiles|ConfFileToModule"), rows("SELECT * FROM personalitytable"));
        assertEquals(3, rows("SELECT * FROM errorcode").size());
        List<String> confFiles = rows("SELECT fileid, handlerclass FROM conffile ORDER BY fileid");
        assertEquals(Arrays.asList("1|null", "101|com.adventnet.persistence.xml.DataAccessPopulationHandler"), confFiles);
        host.stop();
        assertThrows(NameNotFoundException.class, () -> new InitialContext().lookup("PersistenceService"));

        host = startHost();
        assertEquals(confFiles, rows("SELECT fileid, handlerclass FROM conffile ORDER BY fileid"));
        assertEquals(Arrays.asList("Persistence|1"), rows("SELECT modulename, moduleorder FROM module"));
        host.stop();
    }

    @Test
    @Order(2)
    void deployedModuleGetsItsTablesAndConfDataUndeployDropsThem() throws Exception {
        JBossHost host = startHost();
        try {
            host.deploy("Inventory", MODULE);
            waitFor(() -> rows("SELECT name FROM svcitem ORDER BY item_id").equals(Arrays.asList("bolt", "nut")));
            assertEquals(Arrays.asList("201|conf/items.xml"), rows("SELECT fileid, url FROM conffile WHERE fileid = 201"));
            assertEquals(Arrays.asList("201|Inventory"), rows("SELECT * FROM conffiletomodule"));
            // a module with a personality and no ConfFile row: one is made, its generated FILEID linked to the module
            host.deploy("Plain", PLAIN);
            waitFor(() -> rows("SELECT * FROM personality WHERE personalityname = 'PlainP'").size() == 1);
            String url = rows("SELECT c.url FROM conffile c JOIN conffiletomodule m USING (fileid) WHERE m.modulename = 'Plain'").get(0);
            assertTrue(url.endsWith("/plain/conf/personality-configuration.xml"), url);
            host.undeploy("Inventory", MODULE);
            waitFor(() -> rows("SELECT * FROM information_schema.tables WHERE table_schema = '" + SCHEMA + "' AND table_name = 'svcitem'").isEmpty());
        } finally {
            host.stop();
        }
    }

    @Test
    @Order(3)
    void dataModelNotificationDropsTheCachedReadsOfItsTablesClearCacheDropsAll() throws Exception {
        JBossHost host = startHost();
        try {
            host.getServer().setAttribute(CACHE, new Attribute("CacheingStatus", true));
            DataAccess.get("Module", null).set("Module", "MODULEORDER", 9); // changed, not written: the cached read keeps 1
            assertEquals(1, DataAccess.get("Module", null).getFirstValue("Module", "MODULEORDER"));
            DataAccess.get("ErrorCode", null);
            String summary = (String) host.getServer().invoke(CACHE, "getCacheSummary", new Object[] {false, false}, new String[] {"boolean", "boolean"});
            assertTrue(summary.startsWith("Cached entries: 2"), summary);

            host.publish("topic/DataModelTopic", new OperationInfo(Arrays.asList("Module")));
            waitFor(() -> CacheManager.getCacheRepository().getCacheSummary(false, false).startsWith("Cached entries: 1"));
            summary = (String) host.getServer().invoke(CACHE, "getCacheSummary", new Object[] {false, false}, new String[] {"boolean", "boolean"});
            assertTrue(summary.contains("tables=[ErrorCode]") && !summary.contains("tables=[Module]"), summary);
            assertTrue(((String) host.getServer().invoke(CACHE, "listRemovedTableSummary", null, null)).startsWith("Module removed=1"));
            Row added = new Row("ErrorCode"); // a write drops the cached reads of its table
            added.set("ERRORCODE", 1099);
            added.set("MESSAGE", "Added");
            DataObject codes = DataAccess.constructDataObject();
            codes.addRow(added);
            DataAccess.add(codes);
            assertEquals(4, DataAccess.get("ErrorCode", null).size("ErrorCode"));
            DataAccess.delete(added);
            assertEquals(3, DataAccess.get("ErrorCode", null).size("ErrorCode"));

            host.getServer().invoke(CACHE, "clearCache", null, null);
            summary = (String) host.getServer().invoke(CACHE, "getCacheSummary", new Object[] {true, true}, new String[] {"boolean", "boolean"});
            assertTrue(summary.startsWith("Cached entries: 0"), summary);
        } finally {
            host.getServer().setAttribute(CACHE, new Attribute("CacheingStatus", false));
            host.stop();
        }
    }

    @Test
    @Order(4)
    void remoteMetaDataInfoAnswersTheLoadedDefinitionsAndKeepsThem() throws Exception {
        JBossHost host = startHost();
        try {
            host.deploy("Inventory", MODULE);
            waitFor(() -> MetaDataUtil.getDataDictionary("Inventory") != null);
            RemoteMetaDataInfo info = new RemoteMetaDataInfo();
            assertEquals("ConfFileToModule_FK", ((com.adventnet.db.persistence.metadata.ForeignKeyDefinition) info.getForeignKeys("ConfFileToModule", "ConfFile").get(0)).getName());
            assertEquals("ConfFile", info.getDefinedTableName("conffile"));
            assertEquals("ITEM_ID", info.getDefinedColumnName("svcitem", "item_id"));
            TableDefinition item = info.getTableDefinitionByName("SvcItem");
            MetaDataUtil.removeDataDictionaryConfiguration("Inventory");
            assertSame(item, info.getTableDefinitionByName("SvcItem"));
            assertNull(new RemoteMetaDataInfo().getTableDefinitionByName("SvcItem"));
        } finally {
            host.stop();
        }
    }

    @Test
    @Order(5)
    void remotePersistenceHandleReadsTheRowsOfATable() throws Exception {
        JBossHost host = startHost();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ErrorCode"));
            query.addSelectColumn(Column.getColumn("ErrorCode", "*"));
            assertEquals(3, new RemotePersistenceHandle().get(query).size("ErrorCode"));
        } finally {
            host.stop();
        }
    }

    @Test
    @Order(6)
    void remotePCInfoAnswersFromThePersonalityConfigurationAndRefusesChanges() throws Exception {
        JBossHost host = startHost();
        try {
            RemotePCInfo pc = new RemotePCInfo();
            assertEquals(Arrays.asList("ConfFile", "ConfFileToModule"), pc.getConstituentTables("ConfFiles"));
            assertEquals("ConfFile", pc.getDominantTable("ConfFileToModule"));
            assertEquals(Arrays.asList("ConfFiles"), pc.getDominantPersonalities(Arrays.asList("ConfFile", "Module")));
            assertFalse(pc.isPartOfPersonality("Module"));
            DataObject confFiles = new RemotePersistenceHandle().get(pc.getSelectQuery("ConfFiles"));
            assertEquals(4, confFiles.size("ConfFile"));
            assertEquals("Inventory", confFiles.getFirstValue("ConfFileToModule", "MODULENAME"));
            DataAccessException refused = assertThrows(DataAccessException.class, () -> pc.removePersonalityConfiguration("Persistence"));
            assertEquals("This operation is not supported from Remote", refused.getMessage());
        } finally {
            host.stop();
        }
    }
}
