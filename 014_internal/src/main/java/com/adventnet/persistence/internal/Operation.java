package com.adventnet.persistence.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The data operations of the framework; the handler that carries them out is named by the service configuration. */
public class Operation {

    private static final Logger OUT = Logger.getLogger(Operation.class.getName());

    private static String operationHandlerName;

    /** Names the operation handler (the name attribute of the service's OperationHandler element). */
    public static synchronized void setOperationHandler(String handlerName) {
        OUT.log(Level.FINE, "Operation handler: {0}", handlerName);
        operationHandlerName = handlerName;
    }
}
