// Stand-in for the framework's entity resolver of dictionary XML: DTDs are read from the metadata conf package, never fetched.
package com.adventnet.db.persistence.metadata;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * A DOCTYPE's system id resolves by its file name to com/adventnet/db/persistence/metadata/conf/&lt;name&gt;;
 * one not shipped there reads as empty, so parsing never goes to the network.
 */
public class MetaDataEntityResolver implements EntityResolver {

    public InputSource resolveEntity(String publicId, String systemId) throws IOException {
        String fileName = systemId == null ? "" : systemId.substring(systemId.lastIndexOf('/') + 1);
        URL local = fileName.isEmpty() ? null : DataDictionary.class.getResource("conf/" + fileName);
        InputSource source = local != null ? new InputSource(local.openStream()) : new InputSource(new StringReader(""));
        source.setSystemId(systemId);
        return source;
    }
}
