// Stand-in for the framework's personality configuration (com.adventnet.persistence.personality): each module's
// personality-configuration.xml, read as a DataObject (Xml2DoConverter) and kept by module.
package com.adventnet.persistence.personality;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PersonalityConfigurationUtil {

    private static final Map<String, DataObject> CONFIGURATIONS = new HashMap<>();

    /** Reads the module's file (none: an empty configuration) and keeps it; returns it. */
    public static DataObject initializePersonalityConfiguration(String moduleName, URL url) throws Exception {
        DataObject configuration = url == null ? DataAccess.constructDataObject() : Xml2DoConverter.transform(url);
        CONFIGURATIONS.put(moduleName, configuration);
        return configuration;
    }

    public static void removePersonalityConfiguration(String moduleName) {
        CONFIGURATIONS.remove(moduleName);
    }

    public static void unloadAllPersonalities() {
        CONFIGURATIONS.clear();
    }
}
