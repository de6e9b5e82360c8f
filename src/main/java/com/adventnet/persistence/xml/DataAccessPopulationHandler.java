package com.adventnet.persistence.xml;

import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.URL;
import java.util.Iterator;

/**
 * Stores a conf file's ConfFile row and the rows tied to it (those the database does not hold yet), then the rows of
 * the file itself, a DO-XML file read against the loaded dictionaries.
 */
public class DataAccessPopulationHandler implements ConfigurationPopulationHandler {

    public void populate(DeploymentNotificationInfo info, DataObject data) throws ConfigurationPopulationException {
        String url = null;
        try {
            DataAccess.addNew(data);
            for (Iterator<?> it = data.getRows("ConfFile"); it.hasNext();) {
                url = (String) ((Row) it.next()).get("URL");
                URL fileURL = info.getResource(url);
                if (fileURL == null) {
                    throw new ConfigurationPopulationException("No conf file " + url + " in " + info, null);
                }
                DataAccess.add(Xml2DoConverter.transform(fileURL, true));
            }
        } catch (ConfigurationPopulationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationPopulationException("Cannot populate " + url + " of " + info + ": " + e.getMessage(), e);
        }
    }
}
