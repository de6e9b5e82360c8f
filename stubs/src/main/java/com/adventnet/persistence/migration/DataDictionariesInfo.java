// Stand-in for the framework's pair of data-dictionary sets to compare (com.adventnet.persistence.migration.DataDictionariesInfo).
package com.adventnet.persistence.migration;

import java.net.URL;

/** The data dictionaries before (old) and after (new) a change, and how the change is being applied. */
public class DataDictionariesInfo {

    private final URL[] oldDDs;
    private final URL[] newDDs;
    private DDLChanges.DDLOperationType ddlOperationType = DDLChanges.DDLOperationType.INSTALL;
    private boolean ignoreMaxSizeReduction;

    public DataDictionariesInfo(URL[] oldDDs, URL[] newDDs) {
        this.oldDDs = oldDDs;
        this.newDDs = newDDs;
    }

    public URL[] getOldDDs() {
        return oldDDs;
    }

    public URL[] getNewDDs() {
        return newDDs;
    }

    public void setDDLOperationType(DDLChanges.DDLOperationType type) {
        ddlOperationType = type;
    }

    /** On a revert, a column whose max size would shrink keeps its size. */
    public void ignoreMaxSizeReductionOnRevert() {
        ignoreMaxSizeReduction = true;
    }

    public boolean isMaxSizeReductionIgnored() {
        return ignoreMaxSizeReduction && ddlOperationType == DDLChanges.DDLOperationType.REVERT;
    }
}
