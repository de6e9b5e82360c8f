package com.adventnet.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What a data-model notification tells: the tables whose rows an operation changed. */
public class OperationInfo implements Serializable {

    private final List<String> tableNames;

    public OperationInfo(List<String> tableNames) {
        this.tableNames = new ArrayList<>(tableNames);
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public String toString() {
        return "OperationInfo" + tableNames;
    }
}
