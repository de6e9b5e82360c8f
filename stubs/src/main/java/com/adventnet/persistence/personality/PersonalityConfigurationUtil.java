// Stand-in for the framework's personality configuration (com.adventnet.persistence.personality): a dictionary's
// personality-configuration.xml, a DO-XML file (Xml2DoConverter's format) of the personalities' rows, read and kept
// under the dictionary's name.
package com.adventnet.persistence.personality;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PersonalityConfigurationUtil {

    private static final Map<String, DataObject> configurations = new HashMap<>();

    /** Reads the file's rows and keeps them as the dictionary's personality configuration; returns them. */
    public static synchronized DataObject initializePersonalityConfiguration(String ddName, URL url) throws Exception {
        DataObject configuration = Xml2DoConverter.transform(url);
        configurations.put(ddName, configuration);
        return configuration;
    }
}
