package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.UpdateManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRemoverTest {

    @TempDir
    Path dir;

    @AfterEach
    void clearHome() {
        System.clearProperty("server.home");
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void patchMovesListedJarsAsideAndRevertRestoresThem() throws Exception {
        Path server = dir.resolve("server"), patch = dir.resolve("patch");
        write(server.resolve("lib/struts.jar"), "struts");
        write(server.resolve("lib/itext-1.2.jar"), "itext");
        write(server.resolve("lib/app.jar"), "app 1");
        write(patch.resolve("lib/app.jar"), "app 2");
        write(patch.resolve("lib/new.jar"), "new");
        write(patch.resolve("inf.xml"), "<patch version=\"2.1\"><context name=\"NewContext\">"
                + "<preinstall class=\"com.adventnet.persistence.FileRemover\"/>"
                + "<files><file name=\"lib/app.jar\"/><file name=\"lib/new.jar\"/></files></context></patch>");
        // FileRemover reads server.home once, when the update manager loads it.
        System.setProperty("server.home", server.toString());

        assertEquals(0, UpdateManager.install(patch.toFile()));
        Path backup = server.resolve("Patch/2.1/NewContext");
        assertFalse(Files.exists(server.resolve("lib/struts.jar")));
        assertEquals("struts", Files.readString(backup.resolve("removedFiles/lib/struts.jar")));
        assertEquals("itext", Files.readString(backup.resolve("removedFiles/lib/itext-1.2.jar")));
        assertEquals("app 2", Files.readString(server.resolve("lib/app.jar")));
        assertEquals("app 1", Files.readString(backup.resolve("lib/app.jar")));
        assertTrue(Files.exists(server.resolve("lib/new.jar")));

        assertEquals(0, UpdateManager.revert("2.1"));
        assertEquals("struts", Files.readString(server.resolve("lib/struts.jar")));
        assertEquals("itext", Files.readString(server.resolve("lib/itext-1.2.jar")));
        assertEquals("app 1", Files.readString(server.resolve("lib/app.jar")));
        assertFalse(Files.exists(server.resolve("lib/new.jar")));
        assertFalse(Files.exists(server.resolve("Patch/2.1")));
    }
}
