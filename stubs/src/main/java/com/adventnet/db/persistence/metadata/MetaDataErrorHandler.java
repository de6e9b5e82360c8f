// Stand-in for the framework's error handler of dictionary XML: logs warnings and validity errors, stops at malformed XML.
package com.adventnet.db.persistence.metadata;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** Validity errors (e.g. a dictionary without a DTD parsed by a validating parser) are logged, not thrown. */
public class MetaDataErrorHandler implements ErrorHandler {

    private static final Logger OUT = Logger.getLogger(MetaDataErrorHandler.class.getName());

    public void warning(SAXParseException ex) {
        log(Level.FINE, ex);
    }

    public void error(SAXParseException ex) {
        log(Level.WARNING, ex);
    }

    public void fatalError(SAXParseException ex) throws SAXException {
        throw ex;
    }

    private static void log(Level level, SAXParseException ex) {
        OUT.log(level, "{0} line {1}: {2}", new Object[]{ex.getSystemId(), ex.getLineNumber(), ex.getMessage()});
    }
}
