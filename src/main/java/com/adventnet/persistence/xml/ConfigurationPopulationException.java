package com.adventnet.persistence.xml;

/** A conf file of a module could not be read into the database. */
public class ConfigurationPopulationException extends Exception {

    public ConfigurationPopulationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationPopulationException(Throwable cause) {
        super(cause);
    }
}
