package com.adventnet.persistence;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

/** A class of patch jobs: its folder for server folders and patches; the settings a job leaves cleared after. */
abstract class PatchJob {

    @TempDir
    static Path dir;

    @AfterAll
    static void clear() {
        System.clearProperty("server.home");
        System.clearProperty("StartDBServer");
        System.clearProperty("server.dir");
    }
}
