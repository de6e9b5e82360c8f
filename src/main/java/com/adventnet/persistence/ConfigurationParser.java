/*
 * Reads a persistence configuration XML into two ordered maps by configuration name:
 * configurations that have property children become Properties sets, and the rest become single
 * values. The static writer builds a fresh parser on the existing extended file, overlays the
 * given values and sets, applies the removals, and rewrites the whole file.
 */
package com.adventnet.persistence;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a persistence configuration file (conf/Persistence/persistence-configurations.xml, or the extended file
 * customer-config.xml that overrides it):
 * <pre>
 * &lt;persistence-configurations&gt;
 *   &lt;configuration name="DBName" value="postgres"/&gt;
 *   &lt;configuration name="mssql"&gt;&lt;property name="password" value=".."/&gt;&lt;/configuration&gt;
 * &lt;/persistence-configurations&gt;
 * </pre>
 */
public class ConfigurationParser {

    /**
     * Single-valued configurations in document order; a repeated name keeps its first position but
     * takes the last value read.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, Properties> props = new LinkedHashMap<>();

    public ConfigurationParser(String fileName) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // With this feature set, parsing throws on any file that declares a DOCTYPE.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Matches configuration elements at any depth, in document order.
        NodeList configurations = dbf.newDocumentBuilder().parse(new File(fileName)).getElementsByTagName("configuration");
        for (int i = 0; i < configurations.getLength(); i++) {
            Element configuration = (Element) configurations.item(i);
            String name = configuration.getAttribute("name");
            NodeList properties = configuration.getElementsByTagName("property");
            // A configuration with even one property goes only into props, and its value attribute
            // is not read.
            if (properties.getLength() > 0) {
                Properties p = new Properties();
                for (int j = 0; j < properties.getLength(); j++) {
                    Element property = (Element) properties.item(j);
                    p.setProperty(property.getAttribute("name"), property.getAttribute("value"));
                }
                props.put(name, p);
            } else {
                values.put(name, configuration.getAttribute("value"));
            }
        }
    }

    /** The value of the configuration; null when the file has none. */
    public String getConfigurationValue(String name) {
        return values.get(name);
    }

    /**
     * Returns the live map, so a caller's changes alter this parser's state.
     */
    public Map<String, String> getConfigurationValues() {
        return values;
    }

    public Map<String, Properties> getConfigurationProps() {
        return props;
    }

    /**
     * Writes the values and the property sets into the extended configuration file (system property customer.config),
     * over what it held; the configurations named in removeConfigurations, and the properties named per configuration
     * in removeProps, are taken out (a configuration left with no property goes too). Null lists remove nothing.
     */
    public static void writeExtendedPersistenceConfFile(HashMap<String, String> confValues, HashMap<String, Properties> confProps,
            List<String> removeConfigurations, Map<String, List<String>> removeProps) throws Exception {
        File file = new File(System.getProperty("customer.config"));
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, Properties> props = new LinkedHashMap<>();
        // The existing file is read first so that the given values and sets are laid over it
        // rather than replacing it.
        if (file.exists()) {
            ConfigurationParser existing = new ConfigurationParser(file.getPath());
            values.putAll(existing.values);
            props.putAll(existing.props);
        }
        values.putAll(confValues);
        // Sets are merged key by key. For example, an existing mssql set {user, password} merged
        // with a given {password} keeps user and takes the new password.
        confProps.forEach((name, p) -> props.computeIfAbsent(name, n -> new Properties()).putAll(p));
        // Removal runs after merging, so a configuration that is both given and removed ends up
        // removed.
        for (String name : removeConfigurations == null ? new ArrayList<String>() : removeConfigurations) {
            values.remove(name);
            props.remove(name);
        }
        if (removeProps != null) {
            removeProps.forEach((name, keys) -> {
                // For a name that has no set, the keys are removed from a throwaway Properties,
                // which changes nothing.
                keys.forEach(key -> props.getOrDefault(name, new Properties()).remove(key));
                // Returning null from computeIfPresent drops the entry, so a set emptied by
                // removals is not written.
                props.computeIfPresent(name, (n, p) -> p.isEmpty() ? null : p);
            });
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("persistence-configurations");
        doc.appendChild(root);
        // All values are written before any property set, so interleaved input comes back
        // regrouped. A name present in both maps is written as two configuration elements.
        values.forEach((name, value) -> {
            Element configuration = doc.createElement("configuration");
            configuration.setAttribute("name", name);
            configuration.setAttribute("value", value);
            root.appendChild(configuration);
        });
        props.forEach((name, p) -> {
            Element configuration = doc.createElement("configuration");
            configuration.setAttribute("name", name);
            for (String key : p.stringPropertyNames()) {
                Element property = doc.createElement("property");
                property.setAttribute("name", key);
                property.setAttribute("value", p.getProperty(key));
                configuration.appendChild(property);
            }
            root.appendChild(configuration);
        });
        // Creates missing parent directories so that a first write into a new location can
        // succeed.
        file.getAbsoluteFile().getParentFile().mkdirs();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }
}
