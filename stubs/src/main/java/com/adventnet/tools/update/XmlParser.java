// Stand-in for the update manager's patch descriptor parser (com.adventnet.tools.update.XmlParser): reads a patch's
// inf.xml with the JDK's DOM parser.
package com.adventnet.tools.update;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The patch descriptor, {@code inf.xml} at the top of a patch folder:
 * <pre>
 * &lt;patch version="2.1" validator="com.example.MyPatchValidator"&gt;   (validator optional)
 *   &lt;property name="pgsql.patch.version" value="15.13"/&gt;   (any number: properties given to every class)
 *   &lt;context name="NewContext"&gt;
 *     &lt;preinstall class="com.adventnet.persistence.FileRemover"/&gt;    (any number, run in this order)
 *     &lt;postinstall class="..."/&gt;
 *     &lt;files&gt;&lt;file name="lib/app.jar"/&gt;&lt;/files&gt;   (paths relative to the patch folder and to the server home)
 *   &lt;/context&gt;
 * &lt;/patch&gt;
 * </pre>
 */
public class XmlParser {

    private final XmlData xmlData = new XmlData();

    public XmlParser(String fileName) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = dbf.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
            xmlData.patchVersion = root.getAttribute("version");
            xmlData.validator = root.hasAttribute("validator") ? root.getAttribute("validator") : null;
            NodeList properties = root.getElementsByTagName("property");
            for (int i = 0; i < properties.getLength(); i++) {
                Element property = (Element) properties.item(i);
                xmlData.properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
            }
            NodeList contexts = root.getElementsByTagName("context");
            for (int i = 0; i < contexts.getLength(); i++) {
                Element context = (Element) contexts.item(i);
                String name = context.getAttribute("name");
                addClasses(context, "preinstall", name, xmlData.preInstallClasses);
                addClasses(context, "postinstall", name, xmlData.postInstallClasses);
                UpdateData ud = new UpdateData();
                NodeList groups = context.getElementsByTagName("files");
                for (int j = 0; j < groups.getLength(); j++) {
                    FileGroup fg = new FileGroup();
                    NodeList files = ((Element) groups.item(j)).getElementsByTagName("file");
                    for (int k = 0; k < files.getLength(); k++) {
                        fg.getFileNameVector().add(((Element) files.item(k)).getAttribute("name"));
                    }
                    ud.getContextVector().add(fg);
                }
                xmlData.contexts.put(name, ud);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read patch descriptor " + fileName + ": " + e.getMessage(), e);
        }
    }

    private void addClasses(Element context, String tag, String contextName, java.util.List<Object> into) {
        NodeList classes = context.getElementsByTagName(tag);
        for (int i = 0; i < classes.getLength(); i++) {
            into.add(((Element) classes.item(i)).getAttribute("class"));
            into.add(contextName);
            into.add(xmlData.patchVersion);
            into.add(tag);
        }
    }

    public XmlData getXmlData() {
        return xmlData;
    }
}
