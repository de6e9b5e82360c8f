/*
 * Tests two install-time handlers against PostgreSQL. The first is the view-configuration
 * listener, applied to the differences between an old and a new folder of DO-XML files. The second
 * is DataTypeHandler, run on a CHAR column whose check constraint and type were taken away. Both
 * tests read their results back as one string, with values joined by commas and each row ended by
 * a semicolon.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The view-config DO-XML listener and the CHAR-type handler of DefaultPostProcessor's install, on the data that needs them. */
class ChangeListenersTest extends PatchJob {

    /**
     * The resource folder holding the dictionary, the views, and the old and new files compared
     * below.
     */
    static final String DIR = "/com/adventnet/persistence/views/";

    @AfterEach
    void unload() {
        // Unregisters the dictionary the first test loads, so it does not stay in the static
        // registry.
        MetaDataUtil.removeDataDictionaryConfiguration("ViewTest");
    }

    @Test
    void viewColumnsFollowTheChangedColumnConfiguration() throws Exception {
        DataSource ds = PatchMigrationJobTest.database();
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // The four tables are dropped first, so the rows checked below come only from what
            // this test adds.
            for (String table : new String[]{"ACColumnConfiguration", "ViewConfiguration", "ACTableViewConfig", "ACTableColumns"}) {
                s.execute("DROP TABLE IF EXISTS " + table);
            }
        }
        // The relational API and DataAccess are both pointed at this data source before the
        // dictionary and rows are loaded.
        new RelationalAPI(new PostgresDBAdapter(), ds);
        DataAccess.setDataSource(ds);
        MetaDataUtil.loadDataDictionary(getClass().getResource(DIR + "data-dictionary.xml"), true);
        DataAccess.add(Xml2DoConverter.transform(getClass().getResource(DIR + "views.xml")));
        DataAccess.add(Xml2DoConverter.transform(getClass().getResource(DIR + "old/columns.xml")));

        // Compares the files of the old and new folders and hands each change to the listener,
        // which rewrites the stored view columns.
        MigrationUtil.applyDOChanges(new File(getClass().getResource(DIR + "old").toURI()).toString(),
                new File(getClass().getResource(DIR + "new").toURI()).toString(), new ViewConfigDOXMLChangeListener());
        // a's display name follows, b's column goes, c's comes hidden after the last
        assertEquals("100,1,a,A2,t;100,3,c,C,f;", TestDatabases.query(ds, "SELECT * FROM ACTableColumns ORDER BY COLUMNINDEX"));
        assertEquals("10,a,A2,t;10,c,C,t;", TestDatabases.query(ds, "SELECT * FROM ACColumnConfiguration ORDER BY COLUMNALIAS"));
    }

    @Test
    void charColumnsGetTheirLengthCheckWhereTheDatabaseLacksIt() throws Exception {
        DataSource ds = PatchMigrationJobTest.database();
        // server4 gets its own conf, pointing at the same database as the first test. Both
        // server.home and the initialiser use this folder.
        Path server = ServerFolder.make(dir.resolve("server4"), false);
        ServerFolder.write(server.resolve("conf/database_params.conf"), "url=" + PatchMigrationJobTest.URL + "\nusername=postgres\npassword=postgres\n");
        System.setProperty("server.home", server.toString());
        PersistenceInitializer.initialize(server.resolve("conf").toString());
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) { // SEQNAME as a database made before has it
            s.execute("ALTER TABLE SeqGenState DROP CONSTRAINT SeqGenState_SEQNAME_C, ALTER COLUMN SEQNAME TYPE VARCHAR(200)");
        }

        DataTypeHandler.start();
        // After the handler, seqname is citext again and has its check constraint under the
        // lower-case name PostgreSQL gives it.
        assertEquals("citext,seqgenstate_seqname_c;", TestDatabases.query(ds, "SELECT udt_name, conname FROM information_schema.columns, pg_constraint"
                + " WHERE table_name = 'seqgenstate' AND column_name = 'seqname' AND conname = 'seqgenstate_seqname_c'"));
        DataTypeHandler.start(); // a second patch in the same JVM: the first closed its connection
    }
}
