// Stand-in for the deployer's application descriptor (com.adventnet.j2ee.deployment.service.internal.ApplicationDescriptor): an EEAR's META-INF/applicationinfo.xml read into Application, Module, ModuleInstance and ModuleTier rows.
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The descriptor of an application (an EEAR) and its modules (the EARs in it):
 * <pre>
 * &lt;application name="Inventory" file="Inventory.eear" depweight="10" version="1.0" description=".."&gt;
 *   &lt;module name="InvCore" ear="InvCore.ear" index="1" order="10" tiers="BE"/&gt;
 * &lt;/application&gt;
 * </pre>
 * Each module gets one instance (named after it) of the tier of the system property tier-type (default BE), whose URL
 * is the module's folder in the extracted EEAR; "tiers" (comma separated, default the tier-type) are its ModuleTier rows.
 */
public class ApplicationDescriptor {

    private final DataObject appVo = new WritableDataObject();
    private final DataObject modulesAndInstances = new WritableDataObject();

    /** appURL: the EEAR; extractedURL: the folder it is extracted to; root: its applicationinfo.xml. */
    public ApplicationDescriptor(URL appURL, URL extractedURL, Element root) throws Exception {
        String appName = root.getAttribute("name");
        Row app = new Row("Application");
        app.set("APPLICATIONNAME", appName);
        app.set("FILENAME", root.hasAttribute("file") ? root.getAttribute("file") : new java.io.File(appURL.getPath()).getName());
        app.set("VERSION", attribute(root, "version"));
        app.set("DESCRIPTION", attribute(root, "description"));
        app.set("DEPWEIGHT", root.hasAttribute("depweight") ? Integer.valueOf(root.getAttribute("depweight")) : 0);
        appVo.addRow(app);
        String tier = System.getProperty("tier-type", "BE");
        NodeList modules = root.getElementsByTagName("module");
        for (int i = 0; i < modules.getLength(); i++) {
            Element module = (Element) modules.item(i);
            String name = module.getAttribute("name");
            Row row = new Row("Module");
            row.set("MODULENAME", name);
            row.set("MODULEINDEX", module.hasAttribute("index") ? Integer.valueOf(module.getAttribute("index")) : i + 1);
            row.set("APPLICATIONNAME", appName);
            row.set("EARFILE", module.getAttribute("ear"));
            row.set("MODULEORDER", Integer.valueOf(module.getAttribute("order")));
            modulesAndInstances.addRow(row);
            Row instance = new Row("ModuleInstance");
            instance.set("MODULENAME", name);
            instance.set("INSTANCENAME", name);
            instance.set("TCID", tier);
            instance.set("TIERTYPE", tier);
            String folder = extractedURL.toString().endsWith("/") ? extractedURL.toString() : extractedURL + "/";
            instance.set("URL", folder + module.getAttribute("ear") + "/");
            modulesAndInstances.addRow(instance);
            for (String tierType : (module.hasAttribute("tiers") ? module.getAttribute("tiers") : tier).split(",")) {
                Row moduleTier = new Row("ModuleTier");
                moduleTier.set("MODULENAME", name);
                moduleTier.set("TIERTYPE", tierType.trim());
                modulesAndInstances.addRow(moduleTier);
            }
        }
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The Application row. */
    public DataObject getAppVo() {
        return appVo;
    }

    /** The Module rows, each with its ModuleInstance and ModuleTier rows. */
    public DataObject getModulesAndInstances() {
        return modulesAndInstances;
    }
}
