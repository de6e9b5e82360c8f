package com.adventnet.persistence.internal;

/**
 * The handler that the data-access operations of this JVM are handed to, by its name.
 */
public class Operation {

    private static String operationHandler;

    public static void setOperationHandler(String handlerName) {
        operationHandler = handlerName;
    }
}
