// Stand-in for the framework's data-source file reader (com.adventnet.ds.util.DSPropScanner): the connection properties
// of a JBoss data source, from a data-source file (*-ds.xml) read with the JDK's DOM parser, or from a managed
// connection factory's properties element.
//   <datasources>
//     <local-tx-datasource>
//       <connection-url>jdbc:mariadb://localhost:3306/backend_test</connection-url>
//       <driver-class>org.mariadb.jdbc.Driver</driver-class>
//       <user-name>backend</user-name>
//       <password>backend</password>
//     </local-tx-datasource>
//   </datasources>
package com.adventnet.ds.util;

import com.adventnet.db.persistence.metadata.parser.ParserUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DSPropScanner {

    private static final String[][] KEYS = {{"connection-url", "ConnectionURL"}, {"driver-class", "DriverClass"},
            {"user-name", "UserName"}, {"password", "Password"}};

    /** ConnectionURL, DriverClass, UserName and Password of the file's first data source (those it names). */
    public Map parseDS(String dsFile) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dsFile)).getDocumentElement();
        Map<String, String> properties = new HashMap<>();
        for (Node ds = root.getFirstChild(); ds != null; ds = ds.getNextSibling()) {
            if (ds.getNodeType() == Node.ELEMENT_NODE) {
                for (String[] key : KEYS) {
                    Node value = ((Element) ds).getElementsByTagName(key[0]).item(0);
                    if (value != null) {
                        properties.put(key[1], value.getTextContent().trim());
                    }
                }
                break;
            }
        }
        return properties;
    }

    /**
     * The &lt;config-property name="ConnectionURL"&gt;jdbc:...&lt;/config-property&gt; children of a managed
     * connection factory's properties element, by name (ConnectionURL, UserName, Password, ...), with the
     * security domain's JNDI name under "SecurityDomainJndiName" when there is one.
     */
    public Map<String, String> parseDSElement(Element properties, String securityDomainJndiName) {
        Map<String, String> props = new HashMap<>();
        for (Element property : ParserUtil.getChildElements(properties, "config-property")) {
            props.put(ParserUtil.getAttribute(property, "name"), property.getTextContent().trim());
        }
        if (securityDomainJndiName != null) {
            props.put("SecurityDomainJndiName", securityDomainJndiName);
        }
        return props;
    }
}
