// Stand-in for the framework's DO-XML change listener (com.adventnet.persistence.migration.DOXMLChangeListener).
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

/** Told of the row changes of each DO-XML file MigrationUtil applies. */
public interface DOXMLChangeListener {

    /** True: the file's changes are not applied. */
    boolean skipXML(String fileToBeUpdated) throws Exception;

    /** Before the file's changes are written; false keeps them from being written. */
    boolean preInvoke(String xmlFileName, XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception;

    /** After the file's changes were written. */
    void postInvoke(String xmlFileName, DataObject dataObject) throws Exception;
}
