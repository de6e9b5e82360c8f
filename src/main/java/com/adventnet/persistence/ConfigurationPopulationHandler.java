package com.adventnet.persistence;

import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.xml.ConfigurationPopulationException;

/**
 * Populates the database from one conf file of a module: data holds the file's ConfFile row (its URL relative to the
 * module, or absolute) and the rows tied to it.
 */
public interface ConfigurationPopulationHandler {

    void populate(DeploymentNotificationInfo info, DataObject data) throws ConfigurationPopulationException;
}
