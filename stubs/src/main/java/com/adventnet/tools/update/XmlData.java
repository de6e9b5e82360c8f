// Stand-in for the update manager's parsed patch descriptor (com.adventnet.tools.update.XmlData): what XmlParser
// read from inf.xml.
package com.adventnet.tools.update;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XmlData {

    String patchVersion;
    String validator;
    final Map<String, UpdateData> contexts = new LinkedHashMap<>();
    final List<Object> preInstallClasses = new ArrayList<>();
    final List<Object> postInstallClasses = new ArrayList<>();
    final java.util.Properties properties = new java.util.Properties();

    public String getPatchVersion() {
        return patchVersion;
    }

    /** The PatchValidator class the descriptor names, or null. */
    public String getValidator() {
        return validator;
    }

    /** Context name to its UpdateData, in the descriptor's order. */
    public Map<String, UpdateData> getContextTable() {
        return contexts;
    }

    /** Groups of four: class name, context name, patch version, "preinstall". */
    public Object[] getPreInstallClasses() {
        return preInstallClasses.toArray();
    }

    /** Groups of four: class name, context name, patch version, "postinstall". */
    public Object[] getPostInstallClasses() {
        return postInstallClasses.toArray();
    }

    /** The patch's properties ({@code <property name=".." value=".."/>} under {@code <patch>}), given to each class. */
    public java.util.Properties getProperties() {
        return properties;
    }
}
