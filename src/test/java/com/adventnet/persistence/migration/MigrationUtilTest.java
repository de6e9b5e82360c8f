package com.adventnet.persistence.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.TestDatabases;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationUtilTest {

    private static final String DIR = "/com/adventnet/persistence/migration/patch/";

    /** Records each call; refuses the changes of the table named. */
    static class Recorder extends DefaultDDChangeListener {
        final List<String> calls = new ArrayList<>();
        final String refuse;

        Recorder(String refuse) {
            this.refuse = refuse;
        }

        public boolean preInvokeForCreateTable(TableDefinition td) {
            calls.add("create " + td.getTableName());
            return !td.getTableName().equals(refuse);
        }

        public boolean preInvokeForAlterTable(AlterTableQuery atq) {
            calls.add("alter " + atq.getTableName());
            return !atq.getTableName().equals(refuse);
        }

        public boolean preInvokeForDropTable(TableDefinition td) {
            calls.add("drop " + td.getTableName());
            return !td.getTableName().equals(refuse);
        }

        public void postInvokeForCreateTable(TableDefinition td) {
            calls.add("created " + td.getTableName());
        }
    }

    @AfterEach
    void unload() {
        MetaDataUtil.removeDataDictionaryConfiguration("MigTest");
    }

    private static URL[] dd(String side) {
        return new URL[]{MigrationUtilTest.class.getResource(DIR + side + "/data-dictionary.xml")};
    }

    private static boolean exists(DataSource ds, String table) throws Exception {
        return !TestDatabases.query(ds, "SELECT 1 FROM information_schema.tables WHERE table_name = '" + table + "'").isEmpty();
    }

    @Test
    void patchAddsWidensAndDropsThenRevertBringsTheOldStateBack(@TempDir Path home) throws Exception {
        DataSource ds = TestDatabases.use("postgres", "MigC", "MigA", "MigB");
        MetaDataUtil.loadDataDictionary(dd("old")[0], true);
        Path backup = home.resolve("Patch/1.0/ctx/conf/MigTest");
        Path conf = home.resolve("conf/MigTest");
        Files.createDirectories(backup);
        Files.createDirectories(conf);
        for (String f : new String[]{"conf-files.xml", "mig-data.xml"}) {
            Files.copy(new File(getClass().getResource(DIR + "old/" + f).toURI()).toPath(), backup.resolve(f));
            Files.copy(new File(getClass().getResource(DIR + "new/" + f).toURI()).toPath(), conf.resolve(f));
        }
        MigrationUtil.populateDOXMLFiles(backup.resolve("conf-files.xml").toFile(), "MigTest", new DefaultDOXMLChangeListener());

        Recorder install = new Recorder(null);
        MigrationUtil.applyDDLChanges(new DataDictionariesInfo(dd("old"), dd("new")), install);
        MigrationUtil.applyDOChanges(backup.toString(), conf.toString(), new DefaultDOXMLChangeListener());
        assertEquals(List.of("alter MigA", "alter MigA", "alter MigA", "create MigC", "created MigC", "drop MigB", "alter MigA"), install.calls);
        assertTrue(exists(ds, "migc"));
        assertTrue(!exists(ds, "migb"));
        assertEquals("id,null;name,50;note,30;", TestDatabases.columns(ds, "miga"));
        assertEquals("1,one,null;2,a name longer than twenty,changed;4,four,null;", TestDatabases.query(ds, "SELECT * FROM MigA ORDER BY ID"));
        assertEquals("1,4;", TestDatabases.query(ds, "SELECT * FROM MigC"));

        Recorder revert = new Recorder(null);
        revert.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
        MigrationUtil.revertDOChanges(backup.toString(), conf.toString(), new DefaultDOXMLChangeListener());
        DataDictionariesInfo back = new DataDictionariesInfo(dd("new"), dd("old"));
        back.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
        MigrationUtil.applyDDLChanges(back, revert);
        assertTrue(exists(ds, "migb"));
        assertTrue(!exists(ds, "migc"));
        assertEquals("id,null;name,20;oldcol,null;", TestDatabases.columns(ds, "miga"));
        assertEquals("1,one,null;2,two,null;3,three,null;", TestDatabases.query(ds, "SELECT * FROM MigA ORDER BY ID"));
        assertNull(MetaDataUtil.getTableDefinitionByName("MigC"));
    }

    @Test
    void refusedChangeIsNotMade() throws Exception {
        DataSource ds = TestDatabases.use("postgres", "MigC", "MigA", "MigB");
        MetaDataUtil.loadDataDictionary(dd("old")[0], true);
        MigrationUtil.applyDDLChanges(new DataDictionariesInfo(dd("old"), dd("new")), new Recorder("MigB"));
        assertTrue(exists(ds, "migb"));
        assertTrue(exists(ds, "migc"));
        assertTrue(MetaDataUtil.getTableDefinitionByName("MigB") != null); // the dictionary keeps the table the listener kept
    }

    @Test
    void comparisonRules() throws Exception {
        DDLChanges changes = MigrationUtil.generateDDDiff(new DataDictionariesInfo(dd("old"), dd("new")));
        DDLChanges.DDLOperationType i = DDLChanges.DDLOperationType.INSTALL;
        assertEquals(AlterOperation.ADD_COLUMN, changes.getAddedColumns(i).get(0).getAlterOperations().get(0).getOperationType());
        assertEquals("OLDCOL", changes.getDroppedColumns(i).get(0).getAlterOperations().get(0).getAlterObject());
        assertEquals(1, changes.getModifiedColumns(i).get(0).getAlterOperations().size()); // NAME widened; ID unchanged
        assertEquals("MigA_UK1", changes.getDroppedUniqueKeys(i).get(0).getAlterOperations().get(0).getAlterObject());
        assertEquals(List.of("MigC"), names(changes.getCreatedTables(i)));
        assertEquals(List.of("MigB"), changes.getDroppedTableNames(i));
        // a changed primary key is dropped and added again
        DDLChanges pk = MigrationUtil.generateDDDiff(new DataDictionariesInfo(dd("new"), new URL[]{getClass().getResource(DIR + "pk-changed.xml")}));
        List<AlterOperation> ops = pk.getModifiedPrimaryKeys(i).get(0).getAlterOperations();
        assertEquals(List.of(AlterOperation.REMOVE_PRIMARY_KEY, AlterOperation.ADD_PRIMARY_KEY), List.of(ops.get(0).getOperationType(), ops.get(1).getOperationType()));
        assertTrue(pk.getModifiedForeignKeys(i).isEmpty());
        // on a revert that ignores max-size reduction, the narrowing of NAME is left out
        DataDictionariesInfo back = new DataDictionariesInfo(dd("new"), dd("old"));
        back.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
        back.ignoreMaxSizeReductionOnRevert();
        assertTrue(MigrationUtil.generateDDDiff(back).getModifiedColumns(i).isEmpty());
    }

    private static List<String> names(List<TableDefinition> tables) {
        List<String> names = new ArrayList<>();
        tables.forEach(td -> names.add(td.getTableName()));
        return names;
    }
}
