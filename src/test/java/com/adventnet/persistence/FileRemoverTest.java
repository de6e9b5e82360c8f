/*
 * Installs and reverts patches whose only preinstall step is FileRemover, on a shared server
 * folder. FileRemover moves listed jars out of lib into the patch's removedFiles backup, and the
 * revert moves them back. The tests check a full round trip, a revert stopped by a jar that
 * reappeared, and a rerun after a failed install.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.UpdateManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRemoverTest {

    // FileRemover reads server.home once, when the update manager first loads it: one server folder for all tests.
    @TempDir
    static Path dir;

    /**
     * Both folders sit under the one static temporary folder, so every test uses the same server
     * path.
     */
    private final Path server = dir.resolve("server"), patch = dir.resolve("patch");

    @BeforeEach
    void emptyServer() throws Exception {
        // Both folders are emptied before each test, since earlier tests leave their files and
        // Patch backups in them.
        FileUtils.deleteDirectory(server.toFile());
        FileUtils.deleteDirectory(patch.toFile());
        System.setProperty("server.home", server.toString());
    }

    @AfterAll
    static void clearHome() {
        // Clears server.home after the last test, so that other test classes do not pick it up.
        System.clearProperty("server.home");
    }

    @Test
    void patchMovesListedJarsAsideAndRevertRestoresThem() throws Exception {
        // struts.jar and itext-1.2.jar are not in the patch, yet FileRemover removes them. app.jar
        // is replaced by the patch, and new.jar is added.
        ServerFolder.write(server.resolve("lib/struts.jar"), "struts");
        ServerFolder.write(server.resolve("lib/itext-1.2.jar"), "itext");
        ServerFolder.write(server.resolve("lib/app.jar"), "app 1");
        ServerFolder.write(patch.resolve("lib/app.jar"), "app 2");
        ServerFolder.write(patch.resolve("lib/new.jar"), "new");
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"2.1\"><context name=\"NewContext\">"
                + "<preinstall class=\"com.adventnet.persistence.FileRemover\"/>"
                + "<files><file name=\"lib/app.jar\"/><file name=\"lib/new.jar\"/></files></context></patch>");

        assertEquals(0, UpdateManager.install(patch.toFile()));
        // The backup lives in Patch/<version>/<context>: removed jars under removedFiles, replaced
        // files at their own paths.
        Path backup = server.resolve("Patch/2.1/NewContext");
        assertFalse(Files.exists(server.resolve("lib/struts.jar")));
        assertEquals("struts", Files.readString(backup.resolve("removedFiles/lib/struts.jar")));
        assertEquals("itext", Files.readString(backup.resolve("removedFiles/lib/itext-1.2.jar")));
        assertEquals("app 2", Files.readString(server.resolve("lib/app.jar")));
        assertEquals("app 1", Files.readString(backup.resolve("lib/app.jar")));
        assertTrue(Files.exists(server.resolve("lib/new.jar")));

        // The revert restores removed and replaced files, deletes added ones and removes the
        // version's backup folder.
        assertEquals(0, UpdateManager.revert("2.1"));
        assertEquals("struts", Files.readString(server.resolve("lib/struts.jar")));
        assertEquals("itext", Files.readString(server.resolve("lib/itext-1.2.jar")));
        assertEquals("app 1", Files.readString(server.resolve("lib/app.jar")));
        assertFalse(Files.exists(server.resolve("lib/new.jar")));
        assertFalse(Files.exists(server.resolve("Patch/2.1")));
    }

    @Test
    void revertStopsWhenAJarWasPutBackMeanwhile() throws Exception {
        ServerFolder.write(server.resolve("lib/struts.jar"), "struts");
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"2.2\"><context name=\"NewContext\">"
                + "<preinstall class=\"com.adventnet.persistence.FileRemover\"/></context></patch>");
        assertEquals(0, UpdateManager.install(patch.toFile()));
        // A new struts.jar appears after the install, where the removed one would be restored.
        ServerFolder.write(server.resolve("lib/struts.jar"), "struts 2");

        // The revert returns 9 and overwrites nothing: the new jar and the backed-up copy both
        // stay.
        assertEquals(9, UpdateManager.revert("2.2"));
        assertEquals("struts 2", Files.readString(server.resolve("lib/struts.jar")));
        assertEquals("struts", Files.readString(server.resolve("Patch/2.2/NewContext/removedFiles/lib/struts.jar")));
    }

    @Test
    void patchRunAgainAfterAFailedOneKeepsTheJarsAlreadyMovedAside() throws Exception {
        ServerFolder.write(server.resolve("lib/struts-core-1.3.10.jar"), "core");
        Files.createDirectories(server.resolve("lib/struts.jar")); // not a file: its move fails
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"2.3\"><context name=\"NewContext\">"
                + "<preinstall class=\"com.adventnet.persistence.FileRemover\"/></context></patch>");
        // The failed move makes the first install return 9, after struts-core-1.3.10.jar may
        // already have been moved aside.
        assertEquals(9, UpdateManager.install(patch.toFile()));
        Files.delete(server.resolve("lib/struts.jar"));

        assertEquals(0, UpdateManager.install(patch.toFile()));
        assertEquals(0, UpdateManager.revert("2.3"));
        // The rerun and its revert still restore the core jar, so the copy moved aside by the
        // failed run was kept.
        assertEquals("core", Files.readString(server.resolve("lib/struts-core-1.3.10.jar")));
    }
}
