// Stand-in for the framework's SQL generator of a table's dynamic columns (com.adventnet.db.adapter.DCSQLGenerator).
package com.adventnet.db.adapter;

/** Here a dynamic column is a plain column of its table (the generic SQL creates it), named as the generator names columns. */
public class DCSQLGenerator {

    private final SQLGenerator generator;

    public DCSQLGenerator(SQLGenerator generator) {
        this.generator = generator;
    }

    /** The column's name as the generator writes it, without the quotes it may have. */
    public String getDCSpecificColumnName(String columnName) {
        String name = generator.getDBSpecificColumnName(columnName);
        return name.equals(columnName) ? name : name.substring(1, name.length() - 1);
    }
}
