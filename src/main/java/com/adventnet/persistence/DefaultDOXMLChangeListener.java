package com.adventnet.persistence;

/**
 * The default DO-XML change listener under the package name that 007 ViewConfigDOXMLChangeListener extends (it
 * names the class without an import); the listener itself is com.adventnet.persistence.migration's.
 */
public class DefaultDOXMLChangeListener extends com.adventnet.persistence.migration.DefaultDOXMLChangeListener {
}
