package com.calvodex.pki.upgradepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PKIJREUpdatorTest {

    @TempDir
    Path home;

    private static void run(Path dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        assertEquals(0, p.waitFor(), () -> read(dir.resolve("out.txt")));
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return e.toString();
        }
    }

    private void keystore(String jre, String alias) throws Exception {
        Files.createDirectories(home.resolve(jre + "/lib/security"));
        run(home, Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", alias, "-dname", "CN=" + alias,
                "-keyalg", "EC", "-keystore", jre + "/lib/security/cacerts", "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit");
    }

    @Test
    void mainMergesOldCacertsIntoTheNewJreAndCopiesTheDlls() throws Exception {
        Files.createDirectories(home.resolve("jre/bin"));
        Files.createDirectories(home.resolve("jre_new/bin"));
        Files.createSymbolicLink(home.resolve("jre/bin/keytool"), Paths.get(System.getProperty("java.home"), "bin", "keytool"));
        keystore("jre", "old-ca");
        keystore("jre_new", "new-ca");
        Files.writeString(home.resolve("jre/bin/DotNetWindows.dll"), "dll 1");
        Files.writeString(home.resolve("jre/bin/System.Management.Automation.dll"), "dll 3");

        run(home, Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                PKIJREUpdator.class.getName());

        KeyStore merged = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(home.resolve("jre_new/lib/security/cacerts").toFile())) {
            merged.load(in, "changeit".toCharArray());
        }
        assertTrue(merged.containsAlias("old-ca"));
        assertTrue(merged.containsAlias("new-ca"));
        assertEquals("dll 1", Files.readString(home.resolve("jre_new/bin/DotNetWindows.dll")));
        assertEquals("dll 3", Files.readString(home.resolve("jre_new/bin/System.Management.Automation.dll")));
    }
}
