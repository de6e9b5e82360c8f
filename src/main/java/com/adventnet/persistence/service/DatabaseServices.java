package com.adventnet.persistence.service;

import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.PersistenceException;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/** The DatabaseFactory of each deployed module, by module name. */
public class DatabaseServices {

    private static final Map<String, DatabaseFactory> factories = new HashMap<>();

    private static String moduleName(ObjectMessage message) throws JMSException {
        return ((DeploymentNotificationInfo) message.getObject()).getModuleName();
    }

    /** Makes the module's factory and deploys it (its dictionary, tables and personality configuration). */
    public static void createDatabaseFactory(ObjectMessage message, String transactionManagerName) throws PersistenceException, JMSException {
        DatabaseFactory factory = DatabaseFactory.createInstance(message, transactionManagerName);
        factory.deploy(message, transactionManagerName);
        synchronized (factories) {
            factories.put(moduleName(message), factory);
        }
    }

    public static DatabaseFactory getDatabaseFactory(String moduleName) {
        synchronized (factories) {
            return factories.get(moduleName);
        }
    }

    /** Removes the module: its personality configuration and tables, then its factory. */
    public static void removeDatabaseFactory(ObjectMessage message) throws PersistenceException, JMSException {
        String moduleName = moduleName(message);
        getDatabaseFactory(moduleName).removeInstance(message);
        synchronized (factories) {
            factories.remove(moduleName);
        }
    }

    /** Marks the module's factory undeployed; its tables stay. */
    public static void undeploy(ObjectMessage message) throws PersistenceException, JMSException {
        getDatabaseFactory(moduleName(message)).undeploy((DeploymentNotificationInfo) message.getObject());
    }
}
