/*
 * Tests the PostgreSQL data upgrade that a patch's DB preinstall step runs. One fixture patch
 * carrying a 15.13 build is made before all tests, and each test builds its own server folder with
 * PgUpgradeFolders, at 14.18 or 15.12, under the inherited dir. UpdateManager installs the patch
 * over that folder and, in two tests, reverts it. The tests then check the rows served, the
 * reported server version and what is left under Patch/2.0. versionRules calls the version checks
 * directly.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.UpdateManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

@EnabledIfSystemProperty(named = "os.arch", matches = "amd64|x86_64",
        disabledReason = "the PostgreSQL 14.18, 15.12 and 15.13 builds it runs are served for x86-64 only")
class PostgresPreProcessorTest extends PatchJob {

    /**
     * What PgUpgradeFolders.rows gives for the three PgStaff rows the fixture inserts, joined to
     * PgDept and ordered by staff ID; rows then appends " on " and the major version.
     */
    static final String ROWS = "10 Ada Sales, 11 Grace Support, 12 Linus Support";
    static Path patch;

    /** The data upgrade that leaves PgStaff's rows behind (migrated schema only). */
    public static class SkipStaff extends PostgresPreProcessor {
        /**
         * The skip test writes this class's name into inf.xml in place of PostgresPreProcessor, so
         * only this override differs.
         */
        @Override
        protected List<String> getTablesToBeSkipped(Connection connection) {
            return List.of("PgStaff");
        }
    }

    @BeforeAll
    static void patch() throws Exception {
        // These are JVM-wide system properties, so they are set before any install and cleared in
        // clearRetries to keep them from reaching other test classes.
        System.setProperty("pbretrycount", "1");
        System.setProperty("batch.delay", "0");
        // Built once and shared; the skip test works on a copy so this patch and its inf.xml stay
        // unchanged.
        patch = PgUpgradeFolders.patch(dir.resolve("patch"), "15.13.0", "2.0");
    }

    @AfterAll
    static void clearRetries() {
        System.clearProperty("pbretrycount");
        System.clearProperty("batch.delay");
    }

    private static Path server(String name, String superuserPassword) throws Exception {
        // 14.18 against the patch's 15.13 makes the install a major-version upgrade.
        return server(name, "14.18.0", superuserPassword);
    }

    private static Path server(String name, String version, String superuserPassword) throws Exception {
        Path server = PgUpgradeFolders.server(dir.resolve(name), version, superuserPassword);
        // server.home is set only after the folder exists, and each test overwrites it, so
        // UpdateManager acts on that test's folder.
        System.setProperty("server.home", server.toString());
        return server;
    }

    @Test
    void installServesTheDataFromTheNewServerAndRevertBringsBackTheOld() throws Exception {
        Path server = server("server", "postgres");

        assertEquals(0, UpdateManager.install(patch.toFile()));
        assertEquals(ROWS + " on 15", PgUpgradeFolders.rows(server));
        // After a major upgrade the old build and its data stay under Patch/2.0/pgsql_old, which
        // revert removes along with all of Patch/2.0.
        assertTrue(Files.exists(server.resolve("Patch/2.0/pgsql_old/data/PG_VERSION")));

        assertEquals(0, UpdateManager.revert("2.0"));
        assertEquals(ROWS + " on 14", PgUpgradeFolders.rows(server));
        assertFalse(Files.exists(server.resolve("Patch/2.0")));
    }

    @Test
    void newerMinorVersionTakesTheDataFolderAndRevertGivesItBack() throws Exception {
        // 15.12 to 15.13 keeps the major version, so no old data folder is kept aside, and after
        // revert the rows are still served on 15.
        Path server = server("minor", "15.12.0", "postgres");
        String pgsql = server.resolve("pgsql").toString();

        assertEquals(0, UpdateManager.install(patch.toFile()));
        assertEquals("postgres (PostgreSQL) 15.13", UpdateManagerUtil.getPostgresVersion(pgsql));
        assertEquals(ROWS + " on 15", PgUpgradeFolders.rows(server));
        assertFalse(Files.exists(server.resolve("Patch/2.0/pgsql_old/data")));

        assertEquals(0, UpdateManager.revert("2.0"));
        assertEquals("postgres (PostgreSQL) 15.12", UpdateManagerUtil.getPostgresVersion(pgsql));
        assertEquals(ROWS + " on 15", PgUpgradeFolders.rows(server));
    }

    @Test
    void failedMinorUpgradePutsTheDataFolderBack() throws Exception {
        Path server = server("minorfail", "15.12.0", "postgres");
        // A failing initPgsql.sh must make the install return 9 and leave the 15.12 build and its
        // data folder in place.
        ServerFolder.write(server.resolve("bin/initPgsql.sh"), "exit 1\n");

        assertEquals(9, UpdateManager.install(patch.toFile()));
        assertEquals("postgres (PostgreSQL) 15.12", UpdateManagerUtil.getPostgresVersion(server.resolve("pgsql").toString()));
        assertTrue(Files.exists(server.resolve("pgsql/data/PG_VERSION")));
    }

    @Test
    void wrongSuperuserPasswordStopsTheUpgradeBeforeTheFoldersMove() throws Exception {
        // The superuser password differs from the "postgres" the other tests use.
        Path server = server("wrongpw", "NotTheDefault");
        List<String> errors = new ArrayList<>();
        // Collects the message of every exception logged through PostgresPreProcessor's logger, so
        // the test can check exactly why the install stopped.
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                if (r.getThrown() != null) {
                    errors.add(r.getThrown().getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        UpdateManagerUtil.initLog(dir.toString(), new Properties()); // logging set up before the handler is added
        Logger logger = Logger.getLogger(PostgresPreProcessor.class.getName());
        logger.addHandler(handler);
        try {
            assertEquals(9, UpdateManager.install(patch.toFile()));
        } finally {
            logger.removeHandler(handler);
        }
        // Exactly one exception must be logged, and no folder may have moved, so the 14 server
        // still serves the rows.
        assertEquals(List.of("Postgres upgrade can not be proceeded. Since super user password not given"), errors);
        assertFalse(Files.exists(server.resolve("Patch/2.0/pgsql_old")));
        assertEquals(ROWS + " on 14", PgUpgradeFolders.rows(server));
    }

    @Test
    void skippedTablesMoveWithoutTheirRows() throws Exception {
        Path server = server("skip", "postgres");
        Path skipPatch = dir.resolve("skippatch");
        // cp -r copies the shared patch before its inf.xml is rewritten to name SkipStaff.
        PgUpgradeFolders.run(null, "cp", "-r", patch.toString(), skipPatch.toString());
        ServerFolder.write(skipPatch.resolve("inf.xml"), Files.readString(patch.resolve("inf.xml"))
                .replace(PostgresPreProcessor.class.getName(), SkipStaff.class.getName()));

        assertEquals(0, UpdateManager.install(skipPatch.toFile()));
        // PgStaff moved without rows, so the join yields nothing and only the version suffix
        // remains, while PgDept kept both its rows.
        assertEquals(" on 15", PgUpgradeFolders.rows(server));
        assertEquals("2 rows of PgDept", PgUpgradeFolders.count(server, "PgDept"));
    }

    @Test
    void versionRules() throws Exception {
        PostgresPreProcessor p = new PostgresPreProcessor();
        String v = "postgres (PostgreSQL) ";
        // String.valueOf lets each result compare as text. A higher major in the first argument
        // gives MAJOR, the same 9.6 with a higher minor gives MINOR, a lower major gives LOWER,
        // and null gives INVALID.
        assertEquals("MAJOR", String.valueOf(p.validatePgVersion(v + "9.6.22", v + "9.5.3")));
        assertEquals("MINOR", String.valueOf(p.validatePgVersion(v + "9.6.22", v + "9.6.20")));
        assertEquals("LOWER", String.valueOf(p.validatePgVersion(v + "14.18", v + "15.13")));
        assertEquals("INVALID", String.valueOf(p.validatePgVersion(null, v + "15.13")));

        Properties props = new Properties();
        // Equal versions return false. With db.pgsql.migrate.versions set, migration goes ahead
        // only when the installed major (14) is listed: "9.6,13" refuses and "9.6,14" accepts.
        assertFalse(p.proceedMigration(v + "15.13", "15.13", props)); // already migrated
        props.setProperty("db.pgsql.migrate.versions", "9.6,13");
        assertFalse(p.proceedMigration(v + "14.18", "15.13", props));
        props.setProperty("db.pgsql.migrate.versions", "9.6,14");
        assertTrue(p.proceedMigration(v + "14.18", "15.13", props));
    }
}
