/*
 * Installs and reverts a patch through the FOS pre- and post-processors on a server folder set up
 * as one of two failover nodes. The FOSNodeDetails table holds each node's IP and build number.
 * The nested Build class supplies this node's build number from conf/build.txt, and fosServer
 * writes that file, fos.conf naming an empty peer folder, and both node rows. The tests check the
 * recorded push to the peer, the build numbers before and after a revert, and a refusal when the
 * peer's build is higher.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class FOSProcessorTest extends PatchJob {

    /** The product's build number: conf/build.txt of the server folder. */
    public static class Build implements VersionHandler {
        public long getCurrentBuildNumber() throws Exception {
            // The file text is trimmed before parsing; anything other than a number makes
            // parseLong throw.
            return Long.parseLong(Files.readString(Path.of(System.getProperty("server.home"), "conf/build.txt")).trim());
        }
    }

    /** Two nodes on this machine: this server folder (127.0.0.1) and the peer's (127.0.0.2), both at build 100. */
    private static Path fosServer(String name, long peerBuild) throws Exception {
        // The extra configuration names Build as the VersionHandler, so the build number comes
        // from conf/build.txt.
        Path server = ServerFolder.make(dir.resolve(name), true,
                "<configuration name=\"VersionHandler\" value=\"" + Build.class.getName() + "\"/>");
        Path peer = Files.createDirectories(dir.resolve(name + "-peer"));
        ServerFolder.write(server.resolve("conf/build.txt"), "100");
        ServerFolder.write(server.resolve("conf/Persistence/module-startstop-processors.xml"),
                "<processors><ModuleStartStopProcessor PROCESSOR_NAME=\"FOS\"/></processors>");
        // Gives this node's address and the peer's installation folder, an empty local folder
        // here.
        ServerFolder.write(server.resolve("conf/fos.conf"), "ipaddr=127.0.0.1\nrepl.remoteinstallationDir=" + peer + "\n");
        ServerFolder.onDatabase(server, () -> {
            WritableDataObject nodes = new WritableDataObject();
            for (Object[] node : new Object[][] {{"127.0.0.1", 100L}, {"127.0.0.2", peerBuild}}) {
                Row row = new Row("FOSNodeDetails");
                row.set("IP", node[0]);
                row.set("BUILD_NUMBER", node[1]);
                nodes.addRow(row);
            }
            DataAccess.add(nodes);
            return null;
        });
        return server;
    }

    private static Path patch(String version) throws Exception {
        Path patch = dir.resolve("patch-" + version);
        ServerFolder.write(patch.resolve("conf/build.txt"), "101");
        // The database is started before FOSPreProcessor runs and stopped after FOSPostProcessor,
        // in the order of the preinstall and postinstall entries; the patch raises build.txt to
        // 101.
        ServerFolder.write(patch.resolve("inf.xml"), "<patch version=\"" + version + "\"><context name=\"FOS\">"
                + "<preinstall class=\"com.adventnet.persistence.StartDBPreProcessor\"/>"
                + "<preinstall class=\"com.adventnet.persistence.FOSPreProcessor\"/>"
                + "<postinstall class=\"com.adventnet.persistence.FOSPostProcessor\"/>"
                + "<postinstall class=\"com.adventnet.persistence.StopDBPostProcessor\"/>"
                + "<files><file name=\"conf/build.txt\"/></files></context></patch>");
        return patch;
    }

    private static long build(Path server, String ip) throws Exception {
        return ServerFolder.onDatabase(server, () -> (Long) DataAccess.get("FOSNodeDetails",
                new Criteria(Column.getColumn("FOSNodeDetails", "IP"), ip, 0)).getFirstValue("FOSNodeDetails", "BUILD_NUMBER"));
    }

    @Test
    void patchRecordsThePushToThePeerAndItsBuildAndRevertBringsBothNodesBack() throws Exception {
        Path server = fosServer("server", 100);
        System.setProperty("server.home", server.toString());
        assertEquals(0, UpdateManager.install(patch("3.1").toFile()));
        // The install records the peer's IP, its installation folder and the files to exclude in
        // pushChanges.txt under the patch's folder.
        Properties pushed = FileUtils.readPropertyFile(server.resolve("patch/3.1/pushChanges.txt").toFile());
        assertEquals("127.0.0.2", pushed.getProperty("peerIP"));
        assertEquals(dir.resolve("server-peer").toString(), pushed.getProperty("remoteInstallationDir"));
        assertEquals("jre.lock,", pushed.getProperty("toExcludeFiles"));
        assertFalse(Files.exists(server.resolve("sync_patch_dir")));
        // the copy itself (robocopy to \\peer\folder) is made on Windows only
        assertFalse(Files.exists(dir.resolve("server-peer/conf/build.txt")));
        // Only this node's row moves to 101; the peer's row stays at 100.
        assertEquals(101L, build(server, "127.0.0.1"));
        assertEquals(100L, build(server, "127.0.0.2"));

        System.setProperty("StartDBServer", "true");
        // After the revert, build.txt and this node's row are both back at 100.
        assertEquals(0, UpdateManager.revert("3.1"));
        assertEquals("100", Files.readString(server.resolve("conf/build.txt")));
        assertEquals(100L, build(server, "127.0.0.1"));
        assertEquals(100L, build(server, "127.0.0.2"));
    }

    @Test
    void patchRefusedWhenThePeerHasAHigherBuild() throws Exception {
        Path server = fosServer("behind", 102);
        System.setProperty("server.home", server.toString());
        // With the peer at 102, above this node's 100, the install returns 9 and neither build.txt
        // nor this node's row changes.
        assertEquals(9, UpdateManager.install(patch("3.2").toFile()));
        assertEquals("100", Files.readString(server.resolve("conf/build.txt")));
        assertEquals(100L, build(server, "127.0.0.1"));
    }
}
