/*
 * Drives three patch jobs through the update manager's entry points in this JVM, each on a server
 * folder under the per-test temporary folder. The first patch starts and then stops the folder's
 * database. The second checks whether the validator refuses while Patch/ppm.err exists. The third
 * checks which heap setting the launcher gives the JVM it starts, read from the jvm.txt file that
 * the JvmOptions preinstall writes.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.pki.upgradepack.PKICustomPatchValidator;
import com.calvodex.pki.upgradepack.PKIUMPreInvoke;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: the database stopped after a patch, the patch validator (Patch/ppm.err), the update manager's launcher (the -Xmx of its JVM). */
class PKIPatchJobsTest {

    @TempDir
    Path dir;

    /** Writes the update manager's JVM options to <server>/jvm.txt. */
    public static class JvmOptions extends StartDBPreProcessorTest.Probe {
        /**
         * Runs in whichever JVM applies the patch, so jvm.txt records that JVM's options; it
         * returns 1 once the file is written and 9 if writing fails.
         */
        public int install(Properties p) {
            try {
                Files.writeString(Path.of(System.getProperty("server.home"), "jvm.txt"), ManagementFactory.getRuntimeMXBean().getInputArguments().toString());
                return 1;
            } catch (Exception e) {
                return 9;
            }
        }
    }

    @AfterEach
    void clearHome() {
        System.clearProperty("server.home");
    }

    /**
     * Each version gets its own folder, patch<version>, and a repeated version rewrites the same
     * inf.xml; the validator and the JvmOptions preinstall are named by class name.
     */
    private Path patch(String version) throws Exception {
        Path patch = dir.resolve("patch" + version);
        Files.createDirectories(patch);
        Files.writeString(patch.resolve("inf.xml"), "<patch version=\"" + version + "\" validator=\"" + PKICustomPatchValidator.class.getName() + "\">"
                + "<context name=\"PKI\"><preinstall class=\"" + JvmOptions.class.getName() + "\"/></context></patch>");
        return patch;
    }

    @Test
    void stopDBPostProcessorStopsTheServerFoldersDatabase() throws Exception {
        Path server = ServerFolder.make(dir.resolve("db-server"), true), patch = dir.resolve("db-patch");
        System.setProperty("server.home", server.toString());
        // Postinstall steps are listed so that the Probe runs after the database start and before
        // the stop post-processor.
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"7.3\"><context name=\"PKI\">"
                + "<preinstall class=\"com.adventnet.persistence.StartDBPreProcessor\"/>"
                + "<postinstall class=\"" + StartDBPreProcessorTest.Probe.class.getName() + "\"/>"
                + "<postinstall class=\"com.calvodex.pki.upgradepack.PKIStopDBPostProcessor\"/></context></patch>");
        assertEquals(0, UpdateManager.install(patch.toFile()));
        assertTrue(StartDBPreProcessorTest.SEEN.contains("install true"));
        // postmaster.pid exists while PostgreSQL runs on that data folder, so its absence shows
        // the database was stopped.
        assertFalse(Files.exists(server.resolve("pgsql/data/postmaster.pid")));
        // This class does not extend PatchJob, so the StartDBServer property is cleared here.
        System.clearProperty("StartDBServer");
    }

    @Test
    void validatorRefusesWhilePpmErrIsThere() throws Exception {
        // server is the Patch folder; its parent is server.home, under which the validator looks
        // for Patch/ppm.err.
        Path server = Files.createDirectories(dir.resolve("server/Patch"));
        System.setProperty("server.home", server.getParent().toString());
        Files.writeString(server.resolve("ppm.err"), "");
        // The same patch is expected to return 1 while the empty ppm.err exists and 0 once it is
        // deleted.
        assertEquals(1, UpdateManager.install(patch("7.1").toFile()));
        Files.delete(server.resolve("ppm.err"));
        assertEquals(0, UpdateManager.install(patch("7.1").toFile()));
    }

    @Test
    void preInvokeStartsTheUpdateManagerWith256m() throws Exception {
        Path server = Files.createDirectories(dir.resolve("server"));
        System.setProperty("server.home", server.toString());
        assertEquals(0, new PKIUMPreInvoke().invoke(new Properties(), "install", patch("7.2").toString()));
        // jvm.txt is written by the JvmOptions preinstall, so it shows the arguments of the JVM
        // the launcher started, not this test's.
        String options = Files.readString(server.resolve("jvm.txt"));
        assertTrue(options.contains("-Xmx256m") && !options.contains("-Xmx100m"), options);
    }
}
