// Helper of the data-dictionary stand-ins: the name and column names shared by primary keys, unique keys and indexes.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public abstract class NamedColumns {

    private String name;
    private final List<String> columns = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addColumn(String columnName) {
        columns.add(columnName);
    }

    /** The column names in declared order. */
    public List<String> getColumns() {
        return columns;
    }
}
