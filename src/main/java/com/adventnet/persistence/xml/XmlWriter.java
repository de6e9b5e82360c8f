package com.adventnet.persistence.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

class XmlWriter {

    private static final String CLASS_NAME = XmlWriter.class.getName();
    private static Logger LOGGER = Logger.getLogger(CLASS_NAME);
    String xmlVersion = "1.0";

    /**
     * Default constructor.
     */
    XmlWriter() {
    }

    /**
     * Set the version of the xml that needs to be written
     * @param xmlVersion the xml version written in the output declaration
     */
    void setXmlVersion(String xmlVersion){
        this.xmlVersion = xmlVersion;
    }

    /**
     * Write the specified element, recursively.
     *
     * @param rootElement element to write
     * @param oStream stream the xml is written to
     * @param encodingString encoding of the output
     * @throws TransformerException - If an un-recoverable error occurs during the course of the transformation.
     * @throws TransformerFactoryConfigurationError - thrown when the TransformerFactory cannot be created
     * @throws IllegalArgumentException - If an output property is not supported.
     * @throws IOException - declared for writing to the output stream
     */
    void write(Element rootElement, OutputStream oStream, String encodingString)
            throws TransformerException, TransformerFactoryConfigurationError, IllegalArgumentException, IOException {
        LOGGER.entering(CLASS_NAME, "write", new Object[]{rootElement});
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(rootElement);
        StreamResult result = new StreamResult(oStream);
        Properties prop = new Properties();
        // encodingString must not be null: Properties rejects null values with a
        // NullPointerException before any output is written.
        prop.setProperty(OutputKeys.ENCODING,encodingString);
        prop.setProperty(OutputKeys.INDENT, "yes");
        prop.setProperty(OutputKeys.METHOD, "xml");
        // The key is namespace-qualified, so a transformer that does not recognise it ignores it
        // instead of throwing; INDENT alone may break lines without adding spaces.
        prop.put("{http://xml.apache.org/xslt}indent-amount", "4");
        // Same as OutputKeys.VERSION; a null xmlVersion from setXmlVersion fails here.
        prop.setProperty("version", xmlVersion);
        transformer.setOutputProperties(prop);
        // The stream is neither flushed nor closed here; the caller keeps ownership of it.
        transformer.transform(source, result);
        LOGGER.exiting(CLASS_NAME, "write");
    }
}
