// Stand-in for the PKI product's upgrade-pack utilities (com.calvodex.pki.util.PMPSPUtil), read from the server folder
// (the system property server.home when set, else home, the working directory at start):
//   conf/serverinfo.conf (java.util.Properties): server.buildnumber, kmp.buildnumber (the installed builds), server.type
//     (primary or secondary);
//   conf/Persistence/persistence-configurations.xml: the configuration DBName (postgres, mssql, mysql);
//   conf/Persistence/module-startstop-processors.xml: the fail-over service is configured when it names the processor FOS;
//   conf/system_properties.conf: the system properties of the server;
//   Patch/oldbuild.conf: the builds the pre-processor found, read back by the post-processor;
//   lib/crypto/*.jar: the custom crypto jars.
package com.calvodex.pki.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PMPSPUtil {

    private static final Logger LOGGER = Logger.getLogger(PMPSPUtil.class.getName());

    public static String home = System.getProperty("user.dir");
    public static boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
    public static boolean isPGSQL = "postgres".equals(getDBName());
    public static boolean isMSSQL = "mssql".equals(getDBName());

    private static String home() {
        return isValid(System.getProperty("server.home")) ? System.getProperty("server.home") : home;
    }

    public static boolean isValid(String value) {
        return value != null && !value.equals("null") && !value.equals("");
    }

    private static Properties read(Path file) {
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (Reader r = new FileReader(file.toFile())) {
                p.load(r);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
            }
        }
        return p;
    }

    private static String serverInfo(String key) {
        return read(Paths.get(home(), "conf", "serverinfo.conf")).getProperty(key);
    }

    public static String getServerNumber() {
        return serverInfo("server.buildnumber");
    }

    public static String getKMPServerNumber() {
        return serverInfo("kmp.buildnumber");
    }

    public static boolean isSecondaryServer() {
        return "secondary".equalsIgnoreCase(serverInfo("server.type"));
    }

    /** The configuration DBName of the server's persistence configuration; null when it names none. */
    public static String getDBName() {
        File conf = Paths.get(home(), "conf", "Persistence", "persistence-configurations.xml").toFile();
        if (!conf.exists()) {
            return null;
        }
        try {
            NodeList configurations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conf).getElementsByTagName("configuration");
            for (int i = 0; i < configurations.getLength(); i++) {
                Element c = (Element) configurations.item(i);
                if ("DBName".equals(c.getAttribute("name"))) {
                    return c.getAttribute("value");
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + conf + ": " + e.getMessage(), e);
        }
    }

    public static boolean isFailoverServiceConfigured() {
        Path file = Paths.get(home(), "conf", "Persistence", "module-startstop-processors.xml");
        try {
            return Files.exists(file) && Files.readString(file).replace(" ", "").contains("PROCESSOR_NAME=\"FOS\"");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /** Of a fail-over pair, the primary server is the master. */
    public static boolean isFOSMaster() {
        return isFailoverServiceConfigured() && !isSecondaryServer();
    }

    /** Sets the server's system properties (conf/system_properties.conf) and reads the database type again. */
    public static void loadSystemProperties() {
        System.getProperties().putAll(read(Paths.get(home(), "conf", "system_properties.conf")));
        isPGSQL = "postgres".equals(getDBName());
        isMSSQL = "mssql".equals(getDBName());
    }

    /** Makes the custom crypto jars (lib/crypto/*.jar) visible to the thread's class loader. */
    public static void setCustomCryptoJarsInClasspath() throws IOException {
        File[] jars = Paths.get(home(), "lib", "crypto").toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            return;
        }
        List<URL> urls = new ArrayList<>();
        for (File jar : jars) {
            urls.add(jar.toURI().toURL());
        }
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader()));
    }

    private static void recordOldBuild(String key, String build) throws IOException {
        Path file = Paths.get(home(), "Patch", "oldbuild.conf");
        Properties p = read(file);
        if (build != null) {
            p.setProperty(key, build);
        }
        Files.createDirectories(file.getParent());
        try (Writer w = new FileWriter(file.toFile())) {
            p.store(w, "builds before the upgrade");
        }
    }

    /** Records the server's build before the upgrade (Patch/oldbuild.conf). */
    public static void doDefaultPreProcessorTasks(String versionNumber) throws IOException {
        recordOldBuild("server.buildnumber", versionNumber);
    }

    public static void doDefaultPreProcessorTasksKMP(String kmpVersionNumber) throws IOException {
        recordOldBuild("kmp.buildnumber", kmpVersionNumber);
    }

    public static String getOldBuildVersionNo() {
        return read(Paths.get(home(), "Patch", "oldbuild.conf")).getProperty("server.buildnumber", getServerNumber());
    }

    public static String getOldBuildVersionNoKMP() {
        return read(Paths.get(home(), "Patch", "oldbuild.conf")).getProperty("kmp.buildnumber", getKMPServerNumber());
    }

    /** The upgrade is through: the record of the old builds goes. */
    public static void doDefaultPostProcessorTasks() throws IOException {
        Files.deleteIfExists(Paths.get(home(), "Patch", "oldbuild.conf"));
    }

    /** Removes the pages compiled by the old build (work/). */
    public static void doDefaultPostProcessorFileJobs() throws IOException {
        FileUtils.deleteDirectory(Paths.get(home(), "work").toFile());
    }

    public static void doDefaultPostProcessorFileJobsKMP() throws IOException {
        doDefaultPostProcessorFileJobs();
    }

    /** Deletes the default backup schedule (row DefaultBackup of Ptrx_BackupSchedule), when the table is defined. */
    public static void deleteDefaultBackupTask() throws Exception {
        if (MetaDataUtil.getTableDefinitionByName("Ptrx_BackupSchedule") != null) {
            int n = DataAccess.delete(new Criteria(Column.getColumn("Ptrx_BackupSchedule", "SCHEDULE_NAME"), "DefaultBackup", QueryConstants.EQUAL));
            LOGGER.info("Default backup task rows deleted: " + n);
        }
    }

    public static void deleteFile(String path) {
        FileUtils.deleteQuietly(new File(path));
    }
}
