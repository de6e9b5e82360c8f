// Stand-in for the framework's dictionary transformer: a data-dictionary XML file read into a DataDictionary, without registering it.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ElementTransformer {

    /** A file that breaks the dictionary's rules (DataDictionaryParser) fails with a SAXException. */
    public static DataDictionary getDataDictionary(URL url) throws IOException, ParserConfigurationException, SAXException {
        DataDictionaryParser parser = new DataDictionaryParser(DataDictionaryParser.getDocument(url), url.toString());
        try {
            parser.parseDocument();
        } catch (MetaDataException ex) {
            throw new SAXException(ex.getMessage(), ex);
        }
        return parser.getDataDictionary();
    }
}
