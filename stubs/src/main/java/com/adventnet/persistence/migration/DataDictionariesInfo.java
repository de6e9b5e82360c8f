// Stand-in for the framework's pair of data-dictionary sets a migration compares
// (com.adventnet.persistence.migration.DataDictionariesInfo): the old and the new files, and which way it goes.
package com.adventnet.persistence.migration;

import java.net.URL;

public class DataDictionariesInfo {

    private final URL[] oldDDs;
    private final URL[] newDDs;
    private boolean ignoreMaxSizeReductionOnRevert;
    private DDLChanges.DDLOperationType operationType = DDLChanges.DDLOperationType.INSTALL;

    public DataDictionariesInfo(URL[] oldDDs, URL[] newDDs) {
        this.oldDDs = oldDDs;
        this.newDDs = newDDs;
    }

    /** On revert, a column whose max size the patch widened keeps its width. */
    public void ignoreMaxSizeReductionOnRevert() {
        ignoreMaxSizeReductionOnRevert = true;
    }

    public void setDDLOperationType(DDLChanges.DDLOperationType operationType) {
        this.operationType = operationType;
    }

    URL[] getOldDDs() {
        return oldDDs;
    }

    URL[] getNewDDs() {
        return newDDs;
    }

    boolean isMaxSizeReductionIgnoredOnRevert() {
        return ignoreMaxSizeReductionOnRevert;
    }

    DDLChanges.DDLOperationType getDDLOperationType() {
        return operationType;
    }
}
