// Stand-in for the framework's updater of the persistence configuration files (com.adventnet.persistence.migration.ConfigurationUpdater).
package com.adventnet.persistence.migration;

/** Applies a patch's changes to the persistence configuration files and takes them back. */
public interface ConfigurationUpdater {

    void applyPersistenceConfChanges(String confDir, String backupConfDir, String configChangeListener) throws Exception;

    void revertPersistenceConfChanges(String backUpDir) throws Exception;

    void revertDBParamsChanges(String backUpDir) throws Exception;
}
