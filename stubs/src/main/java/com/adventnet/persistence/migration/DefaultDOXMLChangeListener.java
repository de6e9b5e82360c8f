// Stand-in for the framework's default DO-XML change listener (com.adventnet.persistence.migration.DefaultDOXMLChangeListener).
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

/** Lets the changes of every file be written, and logs them. */
public class DefaultDOXMLChangeListener implements DOXMLChangeListener {

    private static final Logger LOGGER = Logger.getLogger(DefaultDOXMLChangeListener.class.getName());

    public boolean skipXML(String fileToBeUpdated) throws Exception {
        return false;
    }

    public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception {
        LOGGER.info("Changes of " + xmlFileName + ": " + doXmlChangeNotifyObject.getXMLDiffDO());
        return true;
    }

    public void postInvoke(String xmlFileName, DataObject dataObject) throws Exception {
    }
}
