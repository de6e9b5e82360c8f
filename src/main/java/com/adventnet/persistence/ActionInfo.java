package com.adventnet.persistence;

import java.io.Serializable;

/**
 * One insert, update or delete that a WritableDataObject recorded, with the row it was done to.
 */
public class ActionInfo implements Serializable {

    private final String operation;
    private final Row value;

    public ActionInfo(String operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    /** "insert", "update" or "delete". */
    public String getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }

    @Override
    public String toString() {
        return operation + " " + value;
    }
}
