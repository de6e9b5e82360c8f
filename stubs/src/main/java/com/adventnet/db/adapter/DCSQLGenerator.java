// Stand-in for the framework's SQL generator of a table's dynamic columns (com.adventnet.db.adapter.DCSQLGenerator).
package com.adventnet.db.adapter;

/** Here a dynamic column is a plain column of its table (the generic SQL creates it), named as the generator names columns. */
public class DCSQLGenerator {

    private final SQLGenerator generator;

    public DCSQLGenerator(SQLGenerator generator) {
        this.generator = generator;
    }

    /** The column's name in the database, unquoted. */
    public String getDCSpecificColumnName(String columnName) {
        String quoted = generator.getDBSpecificColumnName(columnName);
        return quoted.substring(1, quoted.length() - 1);
    }
}
