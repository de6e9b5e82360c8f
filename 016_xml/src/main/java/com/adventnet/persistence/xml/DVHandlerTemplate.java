package com.adventnet.persistence.xml;

/**
 * A dynamic value handler configured for a column (dynamic-value-handlers.xml): the class that turns the column's
 * values between their form in conf files and in the database. A handler object may be set in its place.
 */
public class DVHandlerTemplate {

    private final String tableName;
    private final String columnName;
    private final String handlerClassName;
    private Object dynamicValueHandler;

    public DVHandlerTemplate(String tableName, String columnName, String handlerClassName) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.handlerClassName = handlerClassName;
    }

    public void setDynamicValueHandler(Object dynamicValueHandler) {
        this.dynamicValueHandler = dynamicValueHandler;
    }

    public String toString() {
        return tableName + ":" + columnName + " -> " + (dynamicValueHandler != null ? dynamicValueHandler.getClass().getName() : handlerClassName);
    }
}
