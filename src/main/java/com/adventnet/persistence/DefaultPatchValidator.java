/*
 * Decides whether a patch may be installed, by running a fixed chain of checks that stops at the
 * first failure. allowPatchUpgrade sets server.home, then checks three things in order: no ppm.err
 * is left from an earlier run, the patch's pre- and post-install classes include the default
 * processors, and the server is stopped. Only after those pass does it set product.config and
 * customer.config, start persistence, and, if SeqGenState exists, load metadata and run the
 * database checks. A failed check calls displayError and returns false. Most unexpected errors
 * surface as IllegalArgumentException, but isFosReadyForUpgrade and isTomcatServerDown turn theirs
 * into false.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.slave.CoreMasterHealthDetector;
import com.adventnet.persistence.fos.slave.MasterHealthDetector;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.PatchValidator;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.net.handshake.HandShakeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * allowPatchUpgrade is final, so the order of the checks stays fixed, while the protected checks
 * and the public allowProductUpgrade can be overridden to change single steps.
 */
public class DefaultPatchValidator implements PatchValidator {

    private static final Logger LOGGER = Logger.getLogger(DefaultPatchValidator.class.getName());
    /**
     * Read once per instance, so every message from this validator goes to the same place, either
     * a dialog or the console.
     */
    private final boolean isGUI = UpdateManager.isGUI();

    @Override
    public final boolean allowPatchUpgrade(XmlData xmlData) {
        // Set before any check because getModuleNames and loadMetaData build their paths from this
        // property rather than from UpdateManagerUtil.
        System.setProperty("server.home", UpdateManagerUtil.getHomeDirectory());
        // The && short-circuits, so only the first failing check shows its error and later checks
        // never run; an IllegalArgumentException thrown by isServerDown escapes here, outside the
        // try below.
        if (isPreviousPatchAppliedSucessfully() && isPrePostClassesDefinedProperly(xmlData) && isServerDown()) {
            try {
                // Find system_properties.conf
                Path propsFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "system_properties.conf");
                File propsFile = propsFilePath.toFile();
                // Falls back to the name without an underscore; if neither file exists, the
                // properties stay empty and both configs below take their defaults under conf.
                if (!propsFile.exists()) {
                    propsFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "systemproperties.conf");
                    propsFile = propsFilePath.toFile();
                }
                Properties systemProperties = new Properties();
                // A missing file is not an error: systemProperties then has no keys and the else
                // branches run.
                if (propsFile.exists()) {
                    try (FileInputStream propsStream = new FileInputStream(propsFile)) {
                        systemProperties.load(propsStream);
                    }
                }

                // Setup product-config and customer-config paths and system properties
                Path updateManagerRelativePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "bin");
                // A configured value is joined to the bin directory, so
                // product.config=../conf/p.xml becomes <home>/bin/../conf/p.xml.
                if (systemProperties.containsKey("product.config")) {
                    System.setProperty("product.config", Paths.get(updateManagerRelativePath.toString(), systemProperties.getProperty("product.config")).toString());
                } else {
                    System.setProperty("product.config", Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "product-config.xml").toString());
                }

                if (systemProperties.containsKey("customer.config")) {
                    System.setProperty("customer.config", Paths.get(updateManagerRelativePath.toString(), systemProperties.getProperty("customer.config")).toString());
                } else {
                    System.setProperty("customer.config", Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "customer-config.xml").toString());
                }
                //Initializing Persistence Services
                PersistenceInitializer.initializeDB(Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf").toString());
                // Opened only after initializeDB; the inner finally closes it before the outer
                // finally stops the database.
                Connection con = null;
                try {
                    con = RelationalAPI.getInstance().getConnection();
                    // No SeqGenState table is taken as an empty database, so metadata loading and
                    // every database check are skipped and the upgrade is allowed.
                    if (isDBHasTables(con, "SeqGenState")) {
                        loadMetaData();
                        // Runs the duplicate-login check, then the FOS check, then the product
                        // hook, stopping at the first one that blocks.
                        return !areLoginNamesDuplicated(con) && isFosReadyForUpgrade() && allowProductUpgrade(con, xmlData);
                    }
                    LOGGER.info("NO Table exists in DB.");
                    return true;
                } finally {
                    if (con != null) {
                        con.close();
                    }
                }
            } catch (Exception e) {
                // Every checked failure from config loading, database start or the checks becomes
                // an IllegalArgumentException for the caller.
                e.printStackTrace();
                throw new IllegalArgumentException(e.getMessage(), e);
            } finally {
                // This runs on every path through the try, including the early returns; an
                // exception thrown here replaces the try block's return value or exception.
                try {
                    PersistenceInitializer.stopDB();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new IllegalArgumentException(ex.getMessage(), ex);
                }
            }
        }
        return false;
    }

    /**
     * Returns true, after reporting, when at least one login row is returned. The inner query
     * groups AaaLogin by NAME and DOMAINNAME and keeps groups whose count(NAME) is above 1. Those
     * groups become derived table b, and AaaLogin a is joined to b on NAME. For example, two rows
     * (admin, local) form a group with count 2, so both rows come back and are logged.
     */
    protected boolean areLoginNamesDuplicated(Connection con) {
        SelectQuery duplicateGroupsQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
        Column name = Column.getColumn("AaaLogin", "NAME");
        Column domain = Column.getColumn("AaaLogin", "DOMAINNAME");
        GroupByColumn byName = new GroupByColumn(name, false);
        GroupByColumn byDomain = new GroupByColumn(domain, false);
        List<GroupByColumn> list = new ArrayList<>();
        list.add(byName);
        list.add(byDomain);
        Column counting = Column.createFunction("count", new Object[]{name});
        // The count is typed INTEGER so the criteria below can compare it with the integer 1.
        counting.setDataType("INTEGER");
        // The criteria is attached to the GROUP BY clause, so it filters groups after counting
        // rather than single rows.
        GroupByClause gbcl = new GroupByClause(list, new Criteria(counting, 1, QueryConstants.GREATER_THAN, false));
        duplicateGroupsQuery.setGroupByClause(gbcl);
        duplicateGroupsQuery.addSelectColumn(name);
        duplicateGroupsQuery.addSelectColumn(domain);
        // The alias "b" must differ from the outer alias "a" so both copies of AaaLogin can be
        // joined in one statement.
        DerivedTable duplicateGroups = new DerivedTable("b", (Query) duplicateGroupsQuery);
        Table logins = Table.getTable("AaaLogin", "a");
        SelectQuery sq = new SelectQueryImpl(logins);
        sq.addSelectColumn(Column.getColumn("a", "NAME"));
        sq.addSelectColumn(Column.getColumn("a", "DOMAINNAME"));
        sq.addJoin(new Join(logins, duplicateGroups, new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));

        DataSet ds = null;
        try {
            RelationalAPI rel = RelationalAPI.getInstance();
            // The query object is turned into SQL by the current database adapter's generator and
            // run on the caller's connection, which this method does not close.
            ds = rel.executeQuery(rel.getDBAdapter().getSQLGenerator().getSQLForSelect((Query) sq), con);

            // The first row is consumed here, so it is logged before the loop, which then logs the
            // remaining rows.
            if (ds.next() == false) {
                return false;
            } else {
                LOGGER.severe("duplicate login names available, please correct these login names :: ");
                LOGGER.severe("LOGIN NAME :: " + ds.getValue(1) + " || DOMAIN NAME :: " + ds.getValue(2));
                while (ds.next()) {
                    LOGGER.severe("(LOGIN NAME :: " + ds.getValue(1) + " || DOMAIN NAME) :: " + ds.getValue(2));
                }
                displayError("Build contains duplicate login names.. Kindly modify them before proceeding with upgrade. Refer logs for more information");
            }
            return true;
        } catch (QueryConstructionException | SQLException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } finally {
            // The result set is closed on every path; a failure to close replaces the method's
            // result with an IllegalArgumentException.
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new IllegalArgumentException(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Loads schema metadata in a set order. First come each module's
     * conf/<module>/extended_dd.attr files, in module order; then meta-dd.xml and the persistence
     * data dictionary. UDTs load only when conf/udt is a directory. After that come the sequence
     * generator, the preprocessor, schema browser loading and the operation handler. Any failure
     * is shown and rethrown, and allowPatchUpgrade wraps it again.
     */
    protected void loadMetaData() {
        try {
            String serverHome = UpdateManagerUtil.getHomeDirectory();
            List<String> moduleNames = getModuleNames();
            List<URL> extFilePaths = new ArrayList<>();
            for (String moduleName : moduleNames) {
                File confFilePath = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator + "extended_dd.attr");
                // Modules without this file are skipped, and if no module has one,
                // loadCustomAttributes is not called at all.
                if (confFilePath.exists() && confFilePath.isFile()) {
                    extFilePaths.add(confFilePath.toURI().toURL());
                }
            }
            if (!extFilePaths.isEmpty()) {
                MetaDataUtil.loadCustomAttributes(extFilePaths, false, false);
            }

            // A relative resource name is resolved against DataDictionary's package, so these
            // files are looked up next to that class on the classpath.
            URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
            MetaDataAccess.loadDataDictionary(metaDDURL, false);
            LOGGER.log(Level.INFO, "Loaded the meta-dd.xml.");

            URL persistenceDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml");
            MetaDataAccess.loadDataDictionary(persistenceDDURL, false);
            LOGGER.log(Level.INFO, "Loaded the Persistence data-dictionary.xml.");

            Path udtDirectoryPath = Paths.get(serverHome, "conf", "udt");
            File udtDirectory = udtDirectoryPath.toFile();
            if (udtDirectory.isDirectory()) {
                LOGGER.log(Level.INFO, "Loading UDTs from directory :: {0}", udtDirectory.getCanonicalPath());
                DataTypeManager.initialize();
            } else {
                LOGGER.info("UDT directory not exists.");
            }

            LOGGER.log(Level.INFO, "Going to initialize SeqGenerator.");
            PersistenceInitializer.initializeSeqGenerator();

            LOGGER.log(Level.INFO, "Going to initialize Preprocessor for SAS setup.");
            PersistenceInitializer.initializePreprocessor();

            // Marked ready before loadAllDDs is called on it.
            SchemaBrowserUtil.setReady(true);
            SchemaBrowserUtil.loadAllDDs();

            LOGGER.info("All Modules loaded successfully...");
            Operation.setOperationHandler("OperationHandler");
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(DefaultPatchValidator.class.getName()).log(Level.SEVERE, null, ex);
            displayError(ex.getMessage());
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns the modulename of every element child of module.xml's root, sorted by its numeric
     * moduleorder. For example, children with orders 2 "B" and 1 "A" give [A, B]. Two children
     * with the same order keep only the later one. A missing or non-numeric moduleorder reads as a
     * string Integer.parseInt rejects, so a NumberFormatException reaches loadMetaData.
     */
    private List<String> getModuleNames() throws SAXException, IOException, ParserConfigurationException {
        List<String> moduleNames = new ArrayList<>();
        File moduleXml = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "module.xml");
        DocumentBuilderFactory moduleDbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        moduleDbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // With both external entity features off and expansion disabled, entity references in
        // module.xml are not fetched or expanded.
        moduleDbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        moduleDbf.setExpandEntityReferences(false);
        Document doc = moduleDbf.newDocumentBuilder().parse(moduleXml);
        NodeList nList = doc.getDocumentElement().getChildNodes();
        TreeMap<Integer, String> moduleOrderVsModuleName = new TreeMap<>();
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);
            // Text and comment nodes between elements are skipped; only elements carry the
            // attributes.
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                moduleOrderVsModuleName.put(Integer.parseInt(eElement.getAttribute("moduleorder")), eElement.getAttribute("modulename"));
            }
        }

        // TreeMap iterates keys in ascending order, which fixes the load order of the extended
        // attribute files.
        for (Integer key : moduleOrderVsModuleName.keySet()) {
            moduleNames.add(moduleOrderVsModuleName.get(key));
        }
        return moduleNames;
    }

    /**
     * Returns true when FOS is off. Otherwise this node must hold the highest build number, and
     * any other alive node must be confirmed down by every master health detector. Every exception
     * is logged, shown and turned into false rather than thrown.
     */
    protected boolean isFosReadyForUpgrade() {
        try {
            if (!isFOSEnabled()) {
                LOGGER.info("FOS is not enabled in the current system. Hence skipping the handling");
                return true;
            }
            LOGGER.info("FOS is enabled.Initializing FOS for preValidation");
            FOS fos = new FOS();
            fos.initialize();
            fos.initializeMasterHealthDetectors();

            DataObject maxDO = DBUtil.getMaxBuildNumberDO();
            // Matches the FOSNodeDetails row whose IP equals this node's configured address.
            Criteria cr = new Criteria(new Column("FOSNodeDetails", "IP"), fos.getFOSConfig().ipaddr(), QueryConstants.EQUAL);
            if (maxDO.isEmpty()) {
                displayError("Fos node details are missing");
                return false;
            }
            // BUILD_NUMBER is read through toString and parsed, so any numeric column type gives
            // the same long.
            Long latestBuildNumber = Long.parseLong(maxDO.getFirstValue("FOSNodeDetails", "BUILD_NUMBER").toString());
            LOGGER.log(Level.INFO, "Latest build number in DB {0}", new Object[]{latestBuildNumber});
            // PPM can be applied only if this node holds the latest build number
            if (maxDO.getRow("FOSNodeDetails", cr) == null) {
                String ip = (String) maxDO.getFirstValue("FOSNodeDetails", "IP");
                displayError("Other node :[" + ip + "]" + "in the system has higher build number :[" + latestBuildNumber + "]. PPM can be applied only to latest node");
                return false;
            }

            String peerIP = fos.getOtherAliveNode();
            // With no other alive node there is nothing left to check, so the upgrade may go on.
            if (peerIP == null) {
                LOGGER.info("No other live node present in the system");
                return true;
            }
            List<MasterHealthDetector> detectorList = fos.getMasterHealthDetectors();
            // The first detector is cast to CoreMasterHealthDetector; if it is another type, the
            // ClassCastException is caught below and reported as a failure.
            CoreMasterHealthDetector detector = (CoreMasterHealthDetector) detectorList.get(0);
            if (!detector.checkMasterStatus(peerIP, true)) {
                displayError("Other node : [" + peerIP + "] is alive. PPM can be applied only if both nodes are down");
                return false;
            }

            // Starts at 1 because index 0 was already checked; each remaining detector must report
            // the peer down, and the first one that does not blocks the upgrade.
            for (int index = 1; index < detectorList.size(); index++) {
                if (!detectorList.get(index).isMasterDown(peerIP)) {
                    LOGGER.log(Level.INFO, "Master Health Detector: [ {0} ] isMasterDown:[ false ]", detectorList.get(index).getName());
                    displayError("Other node : [" + peerIP + "] is alive. PPM can be applied only if both nodes are down");
                    return false;
                }
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            displayError(ex.getMessage());
            return false;
        }

        return true;
    }

    /**
     * FOS counts as enabled only when module-startstop-processors.xml exists and any
     * ModuleStartStopProcessor element at any depth has PROCESSOR_NAME exactly "FOS".
     */
    private boolean isFOSEnabled() throws SAXException, IOException {
        Path moduleProcessorsXmlPath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "Persistence", "module-startstop-processors.xml");
        if (!moduleProcessorsXmlPath.toFile().exists()) {
            return false;
        }

        // Parsing goes through SecurityUtil's builder; its exceptions reach isFosReadyForUpgrade,
        // which reports them and returns false.
        DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
        Document doc;
        doc = docBuilder.parse(moduleProcessorsXmlPath.toFile());
        Element root = doc.getDocumentElement();

        NodeList connList = root.getElementsByTagName("ModuleStartStopProcessor");
        int length = connList.getLength();

        if (length > 0) {
            for (int i = 0; i < length; i++) {
                Element connectorEl = (Element) connList.item(i);
                if (connectorEl.getAttribute("PROCESSOR_NAME").equals("FOS")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both arrays are flat, with four entries per class and the class name first, so the name sits
     * at every fourth index; a length of 8 gives names at 0 and 4. Each named class is loaded and
     * built with its no-argument constructor, so its constructor runs here. Classes that cannot be
     * loaded or built are logged and skipped. Both a DefaultPreProcessor and a
     * DefaultPostProcessor must be found.
     */
    protected boolean isPrePostClassesDefinedProperly(XmlData xmlData) {
        List<String> preProcessorClassNames = new ArrayList<>();
        List<String> postProcessorClassNames = new ArrayList<>();
        Object[] preInstallClasses = xmlData.getPreInstallClasses();
        if (preInstallClasses.length != 0) {
            for (int i = 0; i < preInstallClasses.length; i += 4) {
                String className = (String) preInstallClasses[i];
                preProcessorClassNames.add(className);
            }
        }
        Object[] postInstallClasses = xmlData.getPostInstallClasses();
        if (postInstallClasses.length != 0) {
            for (int i = 0; i < postInstallClasses.length; i += 4) {
                String className = (String) postInstallClasses[i];
                postProcessorClassNames.add(className);
            }
        }
        boolean isDefaultPreProcessorDefined = false;
        boolean isDefaultPostProcessorDefined = false;
        for (String className : preProcessorClassNames) {
            try {
                // instanceof also accepts subclasses, and the loop stops at the first match, so
                // later classes are not instantiated.
                if (Class.forName(className).newInstance() instanceof DefaultPreProcessor) {
                    isDefaultPreProcessorDefined = true;
                    break;
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        for (String className : postProcessorClassNames) {
            try {
                if (Class.forName(className).newInstance() instanceof DefaultPostProcessor) {
                    isDefaultPostProcessorDefined = true;
                    break;
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        if (!isDefaultPreProcessorDefined || !isDefaultPostProcessorDefined) {
            displayError("The patch must run a DefaultPreProcessor before and a DefaultPostProcessor after its files.");
            return false;
        }
        return true;
    }

    protected boolean isPreviousPatchAppliedSucessfully() {
        // Any ppm.err under Patch blocks the patch, whatever the file holds.
        Path ppmErrorFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", "ppm.err");
        File ppmErrorFile = ppmErrorFilePath.toFile();
        if (ppmErrorFile.exists()) {
            displayError("Some exception occurred during previous patch installation / uninstallation. Please contact support team.");
            return false;
        }
        return true;
    }

    /**
     * The .lock file in bin is read for a port number on its first line. An empty file, or a port
     * with nothing listening on bindaddress (default localhost), counts as stopped. A non-numeric
     * first line throws IllegalArgumentException rather than returning false. Without a lock file,
     * the decision falls to the server.xml connector ports.
     */
    protected boolean isServerDown() {
        Path lockFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "bin", ".lock");
        File lockFile = lockFilePath.toFile();
        if (lockFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(lockFile));
                String fileContent = br.readLine();
                if (fileContent == null) {
                    return true;
                }
                int port = Integer.parseInt(fileContent);
                if (!HandShakeUtil.isServerListening(System.getProperty("bindaddress", "localhost"), port)) {
                    return true;
                } else {
                    displayError("Please shutdown/stop the server before applying the patch.");
                    return false;
                }
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                throw new IllegalArgumentException(e.getMessage(), e);
            } finally {
                // The reader is closed on every path; a close failure becomes an
                // IllegalArgumentException too.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                        throw new IllegalArgumentException(ex.getMessage(), ex);
                    }
                }
            }
        } else {
            return isTomcatServerDown();
        }
    }

    /**
     * Each Connector element's port in conf/server.xml must be free; the first busy port stops the
     * check. A missing file, unreadable XML or a missing or non-numeric port is reported and gives
     * false, so the upgrade is blocked rather than assumed safe.
     */
    protected boolean isTomcatServerDown() {
        try {
            Path serverXmlPath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "server.xml");
            File serverXmlFile = serverXmlPath.toFile();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(serverXmlFile);
            Element rootElement = doc.getDocumentElement();
            NodeList connList = rootElement.getElementsByTagName("Connector");
            for (int i = 0; i < connList.getLength(); i++) {
                Element conElement = (Element) connList.item(i);
                String portStr = conElement.getAttribute("port");
                int port = Integer.parseInt(portStr);
                if (!Starter.isPortFree(port)) {
                    displayError("Tomcat Server still running in " + port + ".Please stop the server before upgrade.");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            displayError("Unable to verify that the server is stopped: " + e.getMessage());
            return false;
        }
    }

    /**
     * Looks for the exact name first and then its lower-case form, so SeqGenState is found if it
     * is stored as SeqGenState or as seqgenstate.
     */
    private boolean isDBHasTables(Connection con, String tableName) {
        // Stays true when the exact name matches; otherwise it takes the lower-case result.
        boolean returnVal = true;
        try {
            List tables = RelationalAPI.getInstance().getDBAdapter().getTables(con);
            if (!tables.contains(tableName)) {
                returnVal = tables.contains(tableName.toLowerCase(Locale.ENGLISH));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to list tables is rethrown, so the caller does not treat it as a
            // database without the table.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return returnVal;
    }

    /**
     * The default always allows the upgrade; it is called last, only when the database has tables,
     * on a connection that allowPatchUpgrade closes afterwards.
     */
    public boolean allowProductUpgrade(Connection con, XmlData xmlData) {
        return true;
    }

    /**
     * The message is always logged. In GUI mode it is then shown in a modal error dialog, which
     * blocks the calling check until it is closed; otherwise it is printed to the console.
     */
    protected void displayError(String message) {
        LOGGER.severe(message);
        if (isGUI) {
            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message, "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            ConsoleOut.println(message);
        }
    }
}
