// Stand-in for the framework's fail-over service (com.adventnet.persistence.fos.FOS): two nodes, each a server folder,
// both recorded in the FOSNodeDetails table (IP, BUILD_NUMBER, SERVING_TIME). This node is the one of server.home; the
// other is the row of another IP, its folder the setting repl.remoteinstallationDir. A node is alive while the port
// its bin/.lock names is listened on.
package com.adventnet.persistence.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.fos.slave.CoreMasterHealthDetector;
import com.adventnet.persistence.fos.slave.MasterHealthDetector;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FOS {

    private FOSConfig config;
    private final List<MasterHealthDetector> detectors = new ArrayList<>();

    /** Enabled when conf/Persistence/module-startstop-processors.xml names a ModuleStartStopProcessor FOS. */
    public static boolean isEnabled() throws Exception {
        File file = new File(System.getProperty("server.home"), "conf/Persistence/module-startstop-processors.xml");
        if (!file.exists()) {
            return false;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList processors = dbf.newDocumentBuilder().parse(file).getElementsByTagName("ModuleStartStopProcessor");
        for (int i = 0; i < processors.getLength(); i++) {
            if ("FOS".equals(((Element) processors.item(i)).getAttribute("PROCESSOR_NAME"))) {
                return true;
            }
        }
        return false;
    }

    /** True when the other node is alive. */
    public static boolean standAloneMasterHealthCheck() throws Exception {
        FOS fos = new FOS();
        fos.initialize();
        return !isDown(fos.config.peerHome());
    }

    public void initialize() throws Exception {
        String file = PersistenceInitializer.getConfigurationValue("fos.conf.file");
        File conf = file != null ? new File(System.getProperty("server.dir"), file) : new File(System.getProperty("server.home"), "conf/fos.conf");
        config = new FOSConfig(FileUtils.readPropertyFile(conf));
    }

    public void initializeMasterHealthDetectors() {
        detectors.clear();
        detectors.add(new CoreMasterHealthDetector(config.peerHome()));
    }

    public FOSConfig getFOSConfig() {
        return config;
    }

    public List<MasterHealthDetector> getMasterHealthDetectors() {
        return detectors;
    }

    /** The IP of the other node's FOSNodeDetails row; null when only this node is recorded. */
    public String getOtherNode() throws Exception {
        Criteria other = new Criteria(Column.getColumn("FOSNodeDetails", "IP"), config.ipaddr(), QueryConstants.NOT_EQUAL);
        Row row = DataAccess.get("FOSNodeDetails", other).getRow("FOSNodeDetails");
        return row == null ? null : (String) row.get("IP");
    }

    /** The other node when it is alive, else null. */
    public String getOtherAliveNode() throws Exception {
        String peer = getOtherNode();
        return peer != null && !isDown(config.peerHome()) ? peer : null;
    }

    /** True when this node served last (its SERVING_TIME is the latest). */
    public boolean isLastServingNode() throws Exception {
        DataObject nodes = DataAccess.get("FOSNodeDetails", null);
        long latest = Long.MIN_VALUE;
        String last = null;
        for (Iterator it = nodes.getRows("FOSNodeDetails"); it.hasNext();) {
            Row row = (Row) it.next();
            Number time = (Number) row.get("SERVING_TIME");
            if (time != null && time.longValue() > latest) {
                latest = time.longValue();
                last = (String) row.get("IP");
            }
        }
        return config.ipaddr().equals(last);
    }

    /** A node is down when its folder has no bin/.lock, or the port it names is free. */
    public static boolean isDown(String nodeHome) throws Exception {
        File lock = new File(nodeHome, "bin/.lock");
        if (!lock.exists()) {
            return true;
        }
        String port = Files.readAllLines(lock.toPath()).stream().findFirst().orElse("").trim();
        return port.isEmpty() || Starter.isPortFree(Integer.parseInt(port));
    }
}
