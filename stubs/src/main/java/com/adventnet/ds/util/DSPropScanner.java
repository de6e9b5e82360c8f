// Stand-in for the framework's reader of a JBoss data source's connection properties (com.adventnet.ds.util).
package com.adventnet.ds.util;

import com.adventnet.db.persistence.metadata.parser.ParserUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class DSPropScanner {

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
