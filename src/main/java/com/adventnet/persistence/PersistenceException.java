package com.adventnet.persistence;

/**
 * Thrown when the persistence framework cannot be set up or used.
 */
public class PersistenceException extends Exception {

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
