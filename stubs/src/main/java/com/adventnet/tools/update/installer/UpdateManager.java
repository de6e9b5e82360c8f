// Stand-in for the update manager (com.adventnet.tools.update.installer.UpdateManager), the host that runs patches:
// its product stats, and its start: install or revert a patch folder on the server home (system property server.home).
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.XmlParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * {@code UpdateManager install <patch folder>}: the folder holds inf.xml (format: XmlParser) and the files it lists.
 * The validator must allow it; the pre-install classes run, the files the patch replaces are backed up under
 * {@code <server home>/Patch/<version>/<context>/} and its files copied in, then the post-install classes run.
 * {@code UpdateManager revert <version>} runs them back from the copy of inf.xml kept in Patch/<version>.
 * Each class's return code is printed; the first that is not 1 stops the run.
 */
public class UpdateManager {

    private static final Map<String, String> PRODUCT_STATS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int rc = "revert".equals(args[0]) ? revert(args[1]) : install(new File(args[1]));
        System.exit(rc);
    }

    /** Always the console: this host has no window. */
    public static boolean isGUI() {
        return false;
    }

    public static String getProductStat(String key) {
        return PRODUCT_STATS.get(key);
    }

    public static void setProductStats(String key, String value) {
        PRODUCT_STATS.put(key, value);
    }

    public static void removeProductStat(String key) {
        PRODUCT_STATS.remove(key);
    }

    /** Returns 0 when installed, 1 when the validator refuses, else the failing class's return code. */
    public static int install(File patchDir) throws Exception {
        File infXml = new File(patchDir, "inf.xml");
        XmlData data = new XmlParser(infXml.getPath()).getXmlData();
        if (data.getValidator() != null
                && !((PatchValidator) Class.forName(data.getValidator()).getDeclaredConstructor().newInstance()).allowPatchUpgrade(data)) {
            ConsoleOut.println("Patch " + data.getPatchVersion() + " refused by " + data.getValidator());
            return 1;
        }
        Path patchHome = patchHome(data.getPatchVersion());
        Files.createDirectories(patchHome);
        Files.copy(infXml.toPath(), patchHome.resolve("inf.xml"), StandardCopyOption.REPLACE_EXISTING);
        int rc = run(data.getPreInstallClasses(), true);
        if (rc != 1) {
            return rc;
        }
        copyFiles(data, patchHome, patchDir);
        rc = run(data.getPostInstallClasses(), true);
        return rc == 1 ? 0 : rc;
    }

    /** Returns 0 when reverted, else the failing class's return code. */
    public static int revert(String version) throws Exception {
        Path patchHome = patchHome(version);
        XmlData data = new XmlParser(patchHome.resolve("inf.xml").toString()).getXmlData();
        int rc = run(data.getPostInstallClasses(), false);
        if (rc != 1) {
            return rc;
        }
        copyFiles(data, patchHome, null);
        rc = run(data.getPreInstallClasses(), false);
        if (rc == 1) {
            FileUtils.deleteDirectory(patchHome.toFile());
        }
        return rc == 1 ? 0 : rc;
    }

    /**
     * Install (patchDir given): makes Patch/<version>/<context>/, backs up there each file the patch replaces and copies the
     * patch's file in. Revert (patchDir null): restores the backup, or deletes a file the patch added.
     */
    private static void copyFiles(XmlData data, Path patchHome, File patchDir) throws IOException {
        for (Map.Entry<String, UpdateData> context : data.getContextTable().entrySet()) {
            Files.createDirectories(patchHome.resolve(context.getKey()));
            for (FileGroup fg : context.getValue().getContextVector()) {
                for (String name : fg.getFileNameVector()) {
                    File target = Paths.get(UpdateManagerUtil.getHomeDirectory(), name).toFile();
                    File backup = patchHome.resolve(context.getKey()).resolve(name).toFile();
                    if (patchDir != null) {
                        if (target.exists()) {
                            FileUtils.copyFile(target, backup);
                        }
                        FileUtils.copyFile(new File(patchDir, name), target);
                    } else if (backup.exists()) {
                        FileUtils.copyFile(backup, target);
                    } else {
                        Files.deleteIfExists(target.toPath());
                    }
                }
            }
        }
    }

    private static Path patchHome(String version) {
        return Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", version);
    }

    /** Runs the classes (groups of four, see XmlData) forward to install, backward to revert. */
    private static int run(Object[] classes, boolean install) throws Exception {
        for (int n = 0; n < classes.length; n += 4) {
            int i = install ? n : classes.length - 4 - n;
            PrePostProcessInterface p = (PrePostProcessInterface) Class.forName((String) classes[i]).getDeclaredConstructor().newInstance();
            Properties props = new Properties();
            props.setProperty("context", (String) classes[i + 1]);
            props.setProperty("patchversion", (String) classes[i + 2]);
            props.setProperty("home", UpdateManagerUtil.getHomeDirectory());
            props.setProperty("mode", String.valueOf(isGUI()));
            int rc = install ? p.install(props) : p.revert(props);
            ConsoleOut.println(classes[i + 3] + " " + classes[i] + (install ? " install: " : " revert: ") + rc);
            if (rc != 1) {
                ConsoleOut.println(p.getErrorMsg());
                return rc;
            }
        }
        return 1;
    }
}
