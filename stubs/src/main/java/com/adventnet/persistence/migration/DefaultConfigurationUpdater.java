// Stand-in for the framework's default configuration updater (com.adventnet.persistence.migration.DefaultConfigurationUpdater).
package com.adventnet.persistence.migration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

/**
 * Keeps the site's database settings: a database_params.conf that the patch replaced is put back over the patch's
 * copy (the patch's copy is kept beside the backup as database_params.conf.patch); revert puts back the files the
 * backup holds.
 */
public class DefaultConfigurationUpdater implements ConfigurationUpdater {

    private static final Logger LOGGER = Logger.getLogger(DefaultConfigurationUpdater.class.getName());

    public void applyPersistenceConfChanges(String confDir, String backupConfDir, String configChangeListener) throws Exception {
        Path site = Paths.get(backupConfDir, "database_params.conf");
        Path patched = Paths.get(confDir, "database_params.conf");
        if (Files.exists(site) && Files.exists(patched)) {
            LOGGER.info("Keeping the site's " + patched);
            Files.copy(patched, Paths.get(backupConfDir, "database_params.conf.patch"), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(site, patched, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void revertPersistenceConfChanges(String backUpDir) throws Exception {
        restore(backUpDir, Paths.get("conf", "Persistence", "persistence-configurations.xml"));
    }

    public void revertDBParamsChanges(String backUpDir) throws Exception {
        restore(backUpDir, Paths.get("conf", "database_params.conf"));
    }

    private static void restore(String backUpDir, Path file) throws Exception {
        String home = System.getProperty("server.dir", System.getProperty("server.home", "."));
        Path backup = Paths.get(home, backUpDir).resolve(file);
        if (backup.toFile().exists()) {
            LOGGER.info("Restoring " + file + " from " + backup);
            Files.copy(backup, Paths.get(home).resolve(file), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
