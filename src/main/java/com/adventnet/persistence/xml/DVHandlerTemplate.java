package com.adventnet.persistence.xml;

/**
 * A dynamic value handler configured for a column (dynamic-value-handlers.xml): the class that turns the column's
 * values between their form in conf files and in the database. A handler object may be set in its place.
 */
public class DVHandlerTemplate {

    private Object dynamicValueHandler;

    public void setDynamicValueHandler(Object dynamicValueHandler) {
        this.dynamicValueHandler = dynamicValueHandler;
    }
}
