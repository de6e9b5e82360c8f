package com.adventnet.persistence.xml;

/**
 * A dynamic value handler configured for a column (dynamic-value-handlers.xml): the class that turns the column's
 * values between their form in conf files and in the database. The handler itself is made when first used.
 */
public class DVHandlerTemplate {

    private final String tableName;
    private final String columnName;
    private final String handlerClassName;

    public DVHandlerTemplate(String tableName, String columnName, String handlerClassName) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.handlerClassName = handlerClassName;
    }

    public String toString() {
        return tableName + ":" + columnName + " -> " + handlerClassName;
    }
}
