/*
 * Applies and undoes the database side of a patch that adds new modules to existing eear
 * applications. The install and revert hooks each start the database from the parent directory
 * through initializeMickey, load the data dictionaries and read the current Application and Module
 * rows. They then walk every eear whose applicationinfo.xml appears under the patch backup
 * directory. install registers modules that are in the new eeartemp descriptor but not in the
 * backed-up one, and revert deletes modules that are in the current descriptor but not in the
 * backup, each module in its own transaction. Progress is shared through JVM system properties and
 * through a status column on the ServerContainer Application row, which checkForPPMRevert inspects
 * on the next startup.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.j2ee.deployment.service.internal.ApplicationDescriptor;
import com.adventnet.j2ee.deployment.service.internal.DeploymentObjectsHolder;
import com.adventnet.j2ee.deployment.service.internal.StartupParams;
import com.adventnet.j2ee.deployment.service.internal.XMLUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.XmlDoListener;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.updatemgr.util.ConfUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;

/**
 * Implements the update tool's PrePostProcessInterface; install and revert each return 1 when they
 * finish normally and 5 when they catch an exception.
 */
public class AddEAR implements PrePostProcessInterface
{
    /**
     * Codes accepted by updatePPMStatusInApplicationsTable, which turns each one into the string
     * of the same name and stores it in the Application status column.
     */
    public static final int PPM_STARTED = 1;
    public static final int PPM_FAILURE = 2;
    public static final int PPM_COMPLETED = 3;
    public static final int PPM_REVERTED = 4;
    
    private static final String CLASS_NAME = AddEAR.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Values of the ADDEAR_INSTALLATION_STATE system property. install sets them as it adds a
     * module, and revert reads them to decide whether undo is possible. Being system properties,
     * they last for the whole JVM and are not reset between calls.
     */
    static final String ADDEAR_INSTALLATION_STATE = "ADDEAR_INSTALLATION_STATE";
    static final String ADDEAR_INSTALLATION_STARTED = "ADDEAR_INSTALLATION_STARTED";
    static final String ADDEAR_SUCCESSFULLY_INSTALLED = "ADDEAR_SUCCESSFULLY_INSTALLED";
    static final String ADDEAR_CREATETABLES_COMPLETED = "ADDEAR_CREATETABLES_COMPLETED";
    static final String ADDEAR_DROPTABLES_STARTED = "ADDEAR_DROPTABLES_STARTED";
    static final String ADDEAR_EXCEPTION_CREATETABLES = "ADDEAR_EXCEPTION_CREATETABLES";
    static final String ADDEAR_EXCEPTION_REVERTED = "ADDEAR_EXCEPTION_REVERTED";
    
    /**
     * Values of the TRANSACTION_STATE system property, which install writes after it begins,
     * commits or rolls back each module's transaction.
     */
    static final String TRANSACTION_STATE = "TRANSACTION_STATE";
    static final String TRANSACTION_BEGIN = "TRANSACTION_BEGIN";
    static final String TRANSACTION_COMMIT = "TRANSACTION_COMMIT";
    static final String TRANSACTION_ROLLBACK = "TRANSACTION_ROLLBACK";
    
	/**
	 * Fixed message returned by getErrorMsg; nothing in this class changes it.
	 */
	String error = "Problem in post invocation";
	boolean result = false;
	String backupDir = null;
	boolean isCompleted;

    /**
     * Paths relative to the directory given to initializeMickey. Both are tried, and meta-dd.xml
     * is loaded from each one that exists and contains it.
     */
    private static final String ADVPERS_JAR = "server"+File.separator+"default"+File.separator+"lib"+File.separator+"AdventNetPersistence.jar";
    private static final String ADVPERS_UJAR = "server"+File.separator+"default"+File.separator+"lib"+File.separator+"AdventNetPersistence.ujar";
    private static final String META_DD_XML = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
    /**
     * The database records module and conf file locations under the extracted directory, while
     * install reads the files from the eeartemp tree. replaceAll swaps one prefix for the other,
     * and neither string contains regular-expression special characters.
     */
    private static final String EXTRACTED_DIR = "applications/extracted/";
    private static final String TEMP_APPLICATIONS = "eeartemp/applications/";
    
    /**
     * Dynamic value handler files that install loads before each new module's own file: the
     * persistence one from the class path, then the four container files from the extracted tree
     * when present.
     */
    private static final String PERSISTENCE_DVH = "com/adventnet/db/persistence/metadata/conf/dynamic-value-handlers.xml";
    private static final String CORE_DVH = EXTRACTED_DIR+"AdventNetServerContainer.eear/AdventNetCoreContainer.ear/conf/dynamic-value-handlers.xml";
    private static final String SECURITY_DVH = EXTRACTED_DIR+"AdventNetServerContainer.eear/AdventNetSecurity.ear/conf/dynamic-value-handlers.xml";
    private static final String REPORTING_DVH = EXTRACTED_DIR+"AdventNetServerContainer.eear/AdventNetReporting.ear/conf/dynamic-value-handlers.xml";
    private static final String WORKENGINE_DVH = EXTRACTED_DIR+"AdventNetServerContainer.eear/AdventNetWorkEngine.ear/conf/dynamic-value-handlers.xml";
    
    /**
     * On Windows, turns each backslash into a forward slash so that the suffix checks written with
     * '/' in fillFilesInList and install match. For example,
     * applications\X.eear\META-INF\applicationinfo.xml becomes
     * applications/X.eear/META-INF/applicationinfo.xml. On other systems the string is returned
     * unchanged.
     */
    private static String rfs(String s) {
        if (System.getProperty("os.name").indexOf("Windows") != -1){
            s = s.replaceAll("\\\\","/");
        }
        return (s);
    }
    
    /**
     * Builds the native-separator form of an entry name, used as a second lookup in the jar. On
     * systems whose separator is '/', the name comes back unchanged.
     */
    private static String replaceSlashWithBackSlash(String s) {
    	return s.replace("/", File.separator);
    }
    
    /**
     * Prepares the database layer for install and revert. It starts the database from backupdir,
     * then loads the core data dictionary, every module dictionary and the persistence personality
     * configuration. The stored-status check runs after the dictionaries are loaded and before the
     * personality configuration. If that check throws, nothing after it is initialized.
     */
    public static void initializeMickey(String backupdir) throws Exception { 
        ConfUtils.startDB(backupdir);
        
        logger.log(Level.INFO, "database started");
        
        // When both jars exist and contain meta-dd.xml, the dictionary is loaded once from each.
        String[] jarURLs = { AddEAR.ADVPERS_JAR, AddEAR.ADVPERS_UJAR };
        for ( int i=0; i<jarURLs.length; i++ ) {
            File f = new File(backupdir+File.separator+jarURLs[i]);
            if ( f.exists() ) {
                // The zip is opened only to probe for the entry and is closed before the URL is
                // built.
                ZipFile jf = new ZipFile(f.getAbsoluteFile());
			
                ZipEntry entry = jf.getEntry(META_DD_XML);
                // A null entry means the '/' form of the name was not found, so the
                // native-separator form is tried next.
                if (entry == null) {
                	System.out.println("Getting the zip entry in windows format");
                	entry = jf.getEntry(replaceSlashWithBackSlash(META_DD_XML));
                }
                jf.close();
                
                if ( entry != null ) {
                    // The jar: URL always uses the '/' form of the entry name, even when only the
                    // native form was found in the zip.
                    URL metaDDURL = new URL("jar:"+f.toURL().toExternalForm()+"!/"+META_DD_XML);
                    System.out.println("metaDDURL :: "+metaDDURL);
                    MetaDataUtil.loadDataDictionary(metaDDURL, false);
                }
            }
        }
        System.out.println("Going to invoke SchemaBrowserUtil.loadAllModuleDD");
        SchemaBrowserUtil.loadAllModuleDD();
        SchemaBrowserUtil.setReady(true);
        System.out.println("All Module DDs has been loaded.");
        // Throws if an Application row still carries PPM_STARTED or PPM_FAILURE, stopping install
        // or revert before either writes to the database.
        checkForPPMRevert();
        PersonalityConfigurationUtil.initializePersonalityConfiguration("Persistence", null);
        System.out.println("Loaded the persistence personality-configurations");
    }
	
    /**
     * Adds to the database each module that the patch introduces. Returns 1 when no eear
     * descriptor is found, in which case the database is never started, and also when every module
     * is added. Returns 5 when any step throws. Modules committed before the failure stay
     * committed, because each has its own transaction. Whenever proceed is true, the finally block
     * stops the database, even if starting it failed.
     */
    public int install(Properties p)
    {
    	logger.log(Level.SEVERE, "Entered AddEAR install method :: {0}", p);

        //get the backup directory
		String backupDir = "Patch"+File.separator+p.getProperty("patchversion")+File.separator+p.getProperty("context")+File.separator;
		logger.log(Level.INFO, "backupDir :: [{0}]", backupDir);
        
        //get the list of new ears
        List<String> appsFileList = new ArrayList();
        // With patchversion p1 and context ctx, backupDir is Patch/p1/ctx/ with the native
        // separator, and the list is filled from Patch/p1/ctx//applications. proceed is true only
        // if some file there ends in eear/META-INF/applicationinfo.xml.
        boolean proceed = fillFilesInList(new File(backupDir+"/applications"), appsFileList);
        
        logger.log(Level.INFO, "appsFileList :: [{0}]", appsFileList);
        logger.log(Level.INFO, "proceed :: [{0}]", proceed);
        
        if ( proceed ) {
            try
            {
                // Both properties are set before the database starts and remain set for the rest
                // of the JVM.
                System.setProperty("tier-type","BE");
                System.setProperty("server.home","." + File.separator);
                initializeMickey("..");
                
                // Maps each application name to the module names already in the database; it is
                // used below to skip modules that are registered even though the old descriptor
                // lacks them.
                Map<String, List> appNameVsModuleNames = new HashMap();
                HashMap dependencyWeights = new HashMap();
                
                // Column 1 of an Application row is its name and column 8 its dependency weight.
                // Every application gets an empty module list here so that the Module loop below
                // can append to it.
                DataObject appDO = DataAccess.get("Application",(Criteria) null);
                Iterator rows = appDO.getRows("Application");
                
                while(rows.hasNext()) {
                    Row row = (Row) rows.next();
                    String appName = (String) row.get(1);
                    dependencyWeights.put(appName,row.get(8));
                    appNameVsModuleNames.put(appName, new ArrayList());
                }
                logger.log(Level.INFO, "dependencyWeights :: [{0}]", dependencyWeights);
                DeploymentObjectsHolder.setDependencyWeights(dependencyWeights);
                
                // Column 3 of a Module row names its application and column 1 names the module.
                DataObject moduleDOFromDB = DataAccess.get("Module",(Criteria) null);
                Iterator iterator = moduleDOFromDB.getRows("Module");
                while(iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String appName = (String) row.get(3);
                    String modName = (String) row.get(1);
                    appNameVsModuleNames.get(appName).add(modName);
                }
                logger.log(Level.INFO, "appNameVsModuleNames :: {0}", appNameVsModuleNames);
                
                for(int index=0; index < appsFileList.size(); index++) {
                    String fileName = appsFileList.get(index);
                    // Only eear descriptors drive the work, and every other collected file is
                    // skipped. getEEARName takes the eear directory name from the path.
                    if(fileName.endsWith("eear/META-INF/applicationinfo.xml")) {                        
                        String eearname = getEEARName(fileName);
                        URL appURL = new File("applications/"+eearname).toURL();
                        URL extractedURL = new File("eeartemp/applications/"+eearname+"/").toURL();
                        
                        // The new descriptor is read from the eeartemp tree and the old one from
                        // the patch backup. Both descriptors are built with the same application
                        // and extracted URLs, so only their XML roots differ.
                        URL appinfoURL = new File(TEMP_APPLICATIONS+eearname+"/META-INF/applicationinfo.xml").toURL();
                        URL oldAppinfoURL = new File(backupDir+"/applications/"+eearname+"/META-INF/applicationinfo.xml").toURL();
                        // Static field set for each eear before its descriptors are built; it
                        // points at that eear's directory under eeartemp.
                        StartupParams.extractDir = TEMP_APPLICATIONS+eearname+"/";
                        
                        logger.log(Level.INFO, "appURL :: [{0}]", appURL);
                        logger.log(Level.INFO, "extractedURL :: [{0}]", extractedURL);
                        
                        ApplicationDescriptor appDesc = null;
                        ApplicationDescriptor oldAppDesc = null;
                        
                        InputStream is = null, oldIs = null;
                        // The old stream is opened first. The finally block closes whichever
                        // streams were opened, including when validation throws.
                        try {
                            oldIs = oldAppinfoURL.openStream();
                            Element oldRoot = XMLUtil.validateXML(oldIs);
                            
                            is = appinfoURL.openStream();
                            Element root = XMLUtil.validateXML(is);
                            
                            appDesc = new ApplicationDescriptor(appURL, extractedURL,root);
                            oldAppDesc = new ApplicationDescriptor(appURL, extractedURL,oldRoot);
                        } 
                        finally {
                            if ( is != null ) {
                                is.close();
                            }
                            if ( oldIs != null ) {
                                oldIs.close();
                            }
                        }
                        logger.log(Level.INFO, "appDesc.getAppVo() :: {0}", appDesc.getAppVo());
                        // The application name comes from the new descriptor and selects the
                        // module list read from the database.
                        String applname = getApplName(appDesc.getAppVo());
                       
                        logger.log(Level.INFO, "appDesc.getModulesAndInstances :: {0}", appDesc.getModulesAndInstances());
                        List<String> newModuleNames = getModuleNames(appDesc.getModulesAndInstances());
                        logger.log(Level.INFO, "newModuleNames from new applicationinfo.xml :: {0}", newModuleNames);
                        List<String> oldModuleNames = getModuleNames(oldAppDesc.getModulesAndInstances());
                        logger.log(Level.INFO, "oldModuleNames from old applicationinfo.xml :: {0}", oldModuleNames);
                        List<String> existingModuleNames = appNameVsModuleNames.get(applname);
                        logger.log(Level.INFO, "ModuleNames from DB :: {0}", existingModuleNames);
                        // A module is added only when it is in the new descriptor, not in the old
                        // one, and not already in the database. Example: old {A,B}, new {A,B,C,D}
                        // and database {A,B,D} add only C.
                        for(int i=0; i < newModuleNames.size(); i++) {
                            if(!oldModuleNames.contains(newModuleNames.get(i))) {
                                if(!existingModuleNames.contains(newModuleNames.get(i))) {
                                    String modulename = newModuleNames.get(i);
                                    logger.log(Level.INFO, "Going to add the new EAR :: [{0}]", modulename);

                                    DataObject modulesDO = appDesc.getModulesAndInstances();
                                    String earname= getEARName(modulename, modulesDO);
                                    
                                    // Takes, across all tables of the descriptor's data object,
                                    // the part reached from this module's Module row, so the add
                                    // below inserts this module's rows.
                                    DataObject newModuleDO = ((WritableDataObject)modulesDO).getDataObject(modulesDO.getTableNames(),modulesDO.getRow("Module", new Criteria(new Column("Module","MODULENAME"), modulename, QueryConstants.EQUAL)));
                                    Row moduleInstanceRow = newModuleDO.getRow("ModuleInstance");
                                    // point the module instance at the extracted location instead of the temporary one
                                    moduleInstanceRow.set(5, moduleInstanceRow.get(5).toString().replaceAll(TEMP_APPLICATIONS, EXTRACTED_DIR));
                                    // TCID on the new ModuleInstance row is set to BE1 whatever
                                    // the descriptor held.
                                    newModuleDO.set("ModuleInstance", "TCID",  "BE1");
                                    logger.log(Level.INFO, "newModuleDO :: {0}", newModuleDO);

                                    // The started status is stored before the transaction begins,
                                    // so a rollback leaves it in place and the next
                                    // initializeMickey refuses to go on. It becomes PPM_COMPLETED
                                    // only on the commit path.
                                    updatePPMStatusInApplicationsTable(AddEAR.PPM_STARTED);

                                    DataAccess.getTransactionManager().begin();
                                    System.setProperty(TRANSACTION_STATE, TRANSACTION_BEGIN);
                                    boolean commitTransaction = false;
                                    try
                                    {
                                        
                                        // Marks the start of this module's work so that revert, if
                                        // run later in the same JVM, can tell how far install got.
                                        System.setProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_INSTALLATION_STARTED);
                                        
                                        DataAccess.add(newModuleDO);
                                        
                                        // The module's dictionary lives at
                                        // eeartemp/applications/<eear>/<ear>/conf/data-dictionary.xml,
                                        // where <ear> is column 4 of the module's Module row. When
                                        // the file is absent, no dictionary is loaded and the
                                        // state stays ADDEAR_INSTALLATION_STARTED.
                                        File ddFile = new File(TEMP_APPLICATIONS+eearname+"/"+earname+"/conf/data-dictionary.xml");
                                        if(ddFile.exists()) {
                                            try
                                            {
                                                // After the dictionary loads with true,
                                                // CREATETABLES_COMPLETED is recorded; the outer
                                                // catch uses that state to decide whether to drop
                                                // the module's tables.
                                                MetaDataAccess.loadDataDictionary(ddFile.toURL(), true);
                                                System.setProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_CREATETABLES_COMPLETED);
                                            }
                                            catch (Exception e)
                                            {
                                                // On a dictionary failure, the state is
                                                // EXCEPTION_CREATETABLES while the tables are
                                                // dropped and EXCEPTION_REVERTED once dropping is
                                                // done. If dropTables itself throws, the state
                                                // remains EXCEPTION_CREATETABLES, which revert
                                                // refuses to clean up.
                                                e.printStackTrace();
                                                System.setProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_EXCEPTION_CREATETABLES);
                                                DataAccess.dropTables(modulename);
                                                System.setProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_EXCEPTION_REVERTED);
                                                throw e;
                                            }
                                            
                                        }
                                        else {
                                            logger.log(Level.INFO, "ddFile [{0}] does not exists", ddFile);
                                        }
                                        // Each module gets a fresh listener. It collects handlers
                                        // from the persistence file first, then from each
                                        // container file present, and last from the module's own
                                        // file just before its conf files are populated.
                                        XmlDoListener xmldolistener = new XmlDoListener();
                                        URL url = XmlDoListener.class.getClassLoader().getResource(PERSISTENCE_DVH);
                                        xmldolistener.populateDynamicValueGenerators(url);

                                        File dvhFile = new File(CORE_DVH);
                                        loadDVH(xmldolistener, dvhFile, "CoreContainer");

                                        dvhFile = new File(SECURITY_DVH);
                                        loadDVH(xmldolistener, dvhFile, "Security");

                                        dvhFile = new File(REPORTING_DVH);
                                        loadDVH(xmldolistener, dvhFile, "Reporting");

                                        dvhFile = new File(WORKENGINE_DVH);
                                        loadDVH(xmldolistener, dvhFile, "WorkEngine");

                                        File persFile = new File(TEMP_APPLICATIONS+eearname+"/"+earname+"/conf/personality-configuration.xml");
                                        if ( persFile.exists() ) 
                                        {
                                            // Builds the personality configuration from the
                                            // module's file and stores it. It then creates the
                                            // index tables that updateSBWithPCData returns for it.
                                            DataObject persDO = PersonalityConfigurationUtil.initializePersonalityConfiguration(modulename, persFile.toURL());
                                            DataAccess.add(persDO);
                                            logger.log(Level.INFO, "persDO :: {0}", persDO);
                                            List idxTableNames = SchemaBrowserUtil.updateSBWithPCData(persDO);
                                            DataAccess.createTables(idxTableNames);
                                        }
                                        else
                                            logger.log(Level.INFO, "persFile [{0}] does not exists", persFile);
                                                
                                        DeploymentNotificationInfo depInfo = new DeploymentNotificationInfo(applname, modulename, new File(TEMP_APPLICATIONS+eearname+"/"+earname+"/").toURL(),false);
                                        dvhFile = new File(TEMP_APPLICATIONS+eearname+"/"+earname+"/conf/dynamic-value-handlers.xml");
                                        loadDVH(xmldolistener, dvhFile, modulename);
                                        xmldolistener.populateConfFiles(depInfo);
                                        // Finds every ConfFile row whose URL contains /eeartemp/,
                                        // not only this module's rows, and rewrites column 2 to
                                        // the extracted location. For example,
                                        // .../eeartemp/applications/X.eear/... becomes
                                        // .../applications/extracted/X.eear/...
                                        DataObject confFileDO = DataAccess.get("ConfFile", new Criteria(new Column("ConfFile","URL"), "*/eeartemp/*",QueryConstants.LIKE));
                                        iterator = confFileDO.getRows("ConfFile", (Criteria) null);
                                        while(iterator.hasNext()) {
                                            Row row = (Row) iterator.next();
                                            String confURL = (String) row.get(2);
                                            confURL = confURL.replaceAll(TEMP_APPLICATIONS, EXTRACTED_DIR);
                                            row.set(2, confURL);
                                            confFileDO.updateRow(row);
                                        }
                                        DataAccess.update(confFileDO);
                                        // Reached only when every step above succeeded; the
                                        // finally block commits when this flag is set and rolls
                                        // back otherwise.
                                        commitTransaction = true;
                                    } 
                                    catch(Exception e) {
                                        commitTransaction = false;
                                        e.printStackTrace();
                                        // Tables created before a later failure are dropped here.
                                        // If the failure came before or during table creation, the
                                        // state is STARTED or EXCEPTION_REVERTED and nothing is
                                        // dropped here. The exception is rethrown, so install
                                        // returns 5.
                                        if(System.getProperty(ADDEAR_INSTALLATION_STATE).equals(ADDEAR_CREATETABLES_COMPLETED)) {
                                            System.setProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_DROPTABLES_STARTED);
                                            DataAccess.dropTables(modulename);
                                            System.setProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_EXCEPTION_REVERTED);
                                        }
                                        throw e;
                                    }
                                    finally {
                                        if(commitTransaction) {
                                            // The completed status is written between begin and
                                            // commit, after the module's changes.
                                            updatePPMStatusInApplicationsTable(AddEAR.PPM_COMPLETED);
                                            DataAccess.getTransactionManager().commit();
                                            System.setProperty(TRANSACTION_STATE, TRANSACTION_COMMIT);
                                            System.setProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_SUCCESSFULLY_INSTALLED);
                                        }
                                        else {
                                            // The rollback undoes this module's transaction; the
                                            // PPM_STARTED status written before begin is left as
                                            // it is.
                                            DataAccess.getTransactionManager().rollback();
                                            System.setProperty(TRANSACTION_STATE, TRANSACTION_ROLLBACK);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
    		} catch(Exception e) {
                // Any failure, including a rethrown module error, ends the whole loop, so later
                // eears and modules are not processed.
                e.printStackTrace();
                return 5;
        	} finally {
                try {
                    // The wait setting is put in place before stopDB. A failure to stop the
                    // database is only printed, so the return value is not affected.
                    System.setProperty("waitAfterDBStop","60");
                    ConfUtils.stopDB();
                } catch(Exception e) {
                e.printStackTrace();
                }
            }
    	}
        System.out.println("Coming out of AddEAR install method.");
        return 1;
    }
    
    /**
     * Takes the directory that follows the first 'applications/' in a slash-separated path. For
     * Patch/p1/ctx//applications/X.eear/META-INF/applicationinfo.xml, skipping the 13 characters
     * of applications/ leaves X.eear/META-INF/..., and cutting at the next '/' gives X.eear.
     */
    public static String getEEARName(String fileName) {
        fileName = fileName.substring(fileName.indexOf("applications/")+13);
        fileName = fileName.substring(0,fileName.indexOf("/"));
        return fileName;
        
    }
    
    /**
     * Recursively adds every regular file under f to list and returns true if any of them is an
     * eear's META-INF/applicationinfo.xml. A missing or unreadable f adds nothing and gives false.
     */
    public static boolean fillFilesInList(File f, List list) {
        boolean proceed = false;
        File[] file = f.listFiles();
        if (file == null) {
            return proceed;
        }
        for (int i = 0; i < file.length; i++) {
            if (file[i].isDirectory()) {
                // The recursive call comes first in the ||, so every subdirectory is still walked
                // after proceed is already true.
                proceed = fillFilesInList(file[i], list) || proceed;
            }
            else {
                // Paths are normalised to '/' on Windows before both the suffix test and storing,
                // so callers can match them using '/'.
                String name = rfs(file[i].toString());
                logger.log(Level.INFO, "name :: [{0}]", name);
                if(name.endsWith("eear/META-INF/applicationinfo.xml")) {
                    proceed = true;
                }
                list.add(name);
            }
        }
        return proceed;

    }

    /**
     * A missing file is skipped silently; moduleName is used only as the label in the log line.
     */
    private static void loadDVH( XmlDoListener xmldolistener, File dvhFile, String moduleName) throws Exception 
    {
        if ( dvhFile.exists() ) 
        {
            URL url = dvhFile.toURL();
            xmldolistener.populateDynamicValueGenerators(url);
            logger.log(Level.INFO, "[{0}] DVH xml loaded successfully.", moduleName);
        }
    }
    
    /**
     * Returns column 1 of the first Application row in the descriptor's application data.
     */
    public static String getApplName(DataObject dataObject) throws Exception {
        return (String) dataObject.getRow("Application").get(1);
    }
    
    /**
     * get(table, 1) iterates the column 1 values over all Module rows; the list keeps their order
     * and any repeats.
     */
    public static List<String> getModuleNames(DataObject dataObject) throws Exception {
        List<String> names = new ArrayList();
        Iterator iterator = dataObject.get("Module", 1);
        while(iterator.hasNext()) {
            names.add((String) iterator.next());
        }
        return names;
    }
    
    /**
     * Returns column 4 of the first Module row whose MODULENAME equals moduleName, or null when no
     * row matches. install uses the result as the module's directory under the eear.
     */
    public static String getEARName(String moduleName, DataObject dataObject) throws Exception
    {
        Criteria c = new Criteria(new Column("Module","MODULENAME"), moduleName, QueryConstants.EQUAL);
        Iterator iterator = dataObject.getRows("Module", c);
        if(iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String earname= (String) row.get(4);
            return earname;
        }
        return null;
    }
    
    public String getErrorMsg() {
		return error;
	}

	/**
	 * Returns null, while isFilesToBeBackedUp always answers true.
	 */
	public Object[] getFilesToModify() {
		return null;
	}
	
	public boolean isFilesToBeBackedUp()
	{
		return true;
	}
	
   /**
    * Removes modules that are present in the current eeartemp descriptor but absent from the
    * backed-up one. An unset or SUCCESSFULLY_INSTALLED state runs the full revert, and
    * EXCEPTION_CREATETABLES or DROPTABLES_STARTED throws. Any other state returns 1 without
    * touching the database. Returns 5 when the revert itself fails.
    */
   public int revert(Properties p)
   {
        logger.log(Level.SEVERE, "Entered AddEAR revert method :: {0}", p);

        //get the backup directory
		boolean proceed = false;
		String backupDir = "Patch"+File.separator+p.getProperty("patchversion")+File.separator+p.getProperty("context")+File.separator;
		logger.log(Level.INFO, "backupDir :: [{0}]", backupDir);
        
        // The default applies when install has not run in this JVM, so a revert in a separate
        // process takes the full path.
        String state = System.getProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_SUCCESSFULLY_INSTALLED);
        logger.log(Level.INFO, "state :: [{0}]", state);
        if(state.equals(ADDEAR_SUCCESSFULLY_INSTALLED)) {
        
            // proceed stays false when the backup holds no eear descriptor; revert then skips the
            // database and returns 1.
            List<String> appsFileList = new ArrayList();
            //get the list of commited ears
            proceed = fillFilesInList(new File(backupDir+File.separator+"applications"), appsFileList);

            logger.log(Level.INFO, "appsFileList :: {0}", appsFileList);

            logger.log(Level.INFO, "proceed :: [{0}]", proceed);
            
            if ( proceed ) 
            {
                try 
                {
                    System.setProperty("tier-type","BE");
                    System.setProperty("server.home","./");
                    initializeMickey("..");

                    Map<String, List> appNameVsModuleNames = new HashMap();
                    HashMap dependencyWeights = new HashMap();

                    DataObject appDO = DataAccess.get("Application",(Criteria) null);
                    Iterator rows = appDO.getRows("Application");
                    while(rows.hasNext()) {
                        Row row = (Row) rows.next();
                        String appName = (String) row.get(1);
                        dependencyWeights.put(appName,row.get(8));
                        appNameVsModuleNames.put(appName, new ArrayList());
                    }
                    logger.log(Level.INFO, "dependencyWeights :: [{0}]", dependencyWeights);
                    DeploymentObjectsHolder.setDependencyWeights(dependencyWeights);

                    // ModuleInstance and ModuleTier rows are fetched along with Module; the Module
                    // rows fill the per-application lists as they do in install.
                    List<String> moduleTableList = new ArrayList();
                    moduleTableList.add("Module");
                    moduleTableList.add("ModuleInstance");
                    moduleTableList.add("ModuleTier");
                    
                    DataObject moduleDOFromDB = DataAccess.get(moduleTableList,(Criteria) null);
                    Iterator iterator = moduleDOFromDB.getRows("Module");
                    while(iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        String appName = (String) row.get(3);
                        String modName = (String) row.get(1);
                        appNameVsModuleNames.get(appName).add(modName);
                    }
                    logger.log(Level.INFO, "appNameVsModuleNames :: {0}", appNameVsModuleNames);
                    for(int index=0; index < appsFileList.size(); index++) {
                        String fileName = appsFileList.get(index);
                        if(fileName.endsWith("eear/META-INF/applicationinfo.xml")) {
                            String eearname = getEEARName(fileName);
                            URL appURL = new File("applications/"+eearname).toURL();
                            URL extractedURL = new File(TEMP_APPLICATIONS+eearname+"/").toURL();

                            // The roles are reversed compared with install: the patch backup holds
                            // the old descriptor and eeartemp holds the current one.
                            URL appinfoURL = new File(backupDir+"/applications/"+eearname+"/META-INF/applicationinfo.xml").toURL(); //patch
                            URL curAppinfoURL = new File(TEMP_APPLICATIONS+eearname+"/META-INF/applicationinfo.xml").toURL(); //eeartemp
                            StartupParams.extractDir = TEMP_APPLICATIONS+eearname+"/";

                            logger.log(Level.INFO, "appURL :: [{0}]", appURL);
                            logger.log(Level.INFO, "extractedURL :: [{0}]", extractedURL);

                            ApplicationDescriptor appDesc = null;
                            ApplicationDescriptor curAppDesc = null;


                            InputStream is = null, curIs = null;
                            try {
                                curIs = curAppinfoURL.openStream();
                                Element curRoot = XMLUtil.validateXML(curIs);

                                is = appinfoURL.openStream();
                                Element root = XMLUtil.validateXML(is);

                                appDesc = new ApplicationDescriptor(appURL, extractedURL,root);
                                curAppDesc = new ApplicationDescriptor(appURL, extractedURL,curRoot);
                            } 
                            finally {
                                if ( is != null ) {
                                    is.close();
                                }
                                if ( curIs != null ) {
                                    curIs.close();
                                }
                            }
                            logger.log(Level.INFO, "appDesc.getAppVo() :: {0}", appDesc.getAppVo());
                            String applname = getApplName(appDesc.getAppVo());

                            logger.log(Level.INFO, "appDesc.getModulesAndInstances :: {0}", appDesc.getModulesAndInstances());
                            List<String> oldModuleNames = getModuleNames(appDesc.getModulesAndInstances());
                            logger.log(Level.INFO, "oldModuleNames from old (patch) applicationinfo.xml :: {0}", oldModuleNames);
                            List<String> curModuleNames = getModuleNames(curAppDesc.getModulesAndInstances());
                            logger.log(Level.INFO, "curModuleNames from current (eeartemp) applicationinfo.xml :: {0}", curModuleNames);
                            List<String> existingModuleNames = appNameVsModuleNames.get(applname);
                            logger.log(Level.INFO, "existingModuleNames :: {0}", existingModuleNames);
                            // Each module named in the current descriptor but not in the backup
                            // one is removed. Example: backup {A,B} and current {A,B,C} remove
                            // only C.
                            for(int i=0; i < curModuleNames.size(); i++) {
                                String modulename = curModuleNames.get(i);
                                logger.log(Level.INFO, "Processing the module :: [{0}]", modulename);
                                
                                if(!oldModuleNames.contains(modulename)) {
                                logger.log(Level.INFO, "Deleting the module :: [{0}]", modulename);
                                    DataObject modulesDO = moduleDOFromDB;
                                    getEARName(modulename, modulesDO);

                                    // As in install, the started status is stored before the
                                    // transaction and replaced with PPM_COMPLETED only on the
                                    // commit path.
                                    updatePPMStatusInApplicationsTable(AddEAR.PPM_STARTED);
                                    DataAccess.getTransactionManager().begin();
                                    boolean commitTransaction = false;
                                    try
                                    {
                                    // The module's configuration records are read first, while its
                                    // Module row still exists. They are deleted last, after its
                                    // tables are dropped.
                                    DataObject crData = DataAccess.get("ConfigurationRecord",new Criteria(new Column("ModuleOwnedCR", "OWNERMODULENAME"), modulename, QueryConstants.EQUAL));
                                    DataObject modDO = DataAccess.get("Module",new Criteria(new Column("Module", "MODULENAME"), modulename, QueryConstants.EQUAL));
                                    logger.log(Level.INFO, "modDO :: {0}", modDO);
                                    // Deleting the Module rows in the fetched object and then
                                    // calling update removes them from the database.
                                    modDO.deleteRows("Module", (Criteria) null);
                                    logger.log(Level.INFO, "modDO after modification :: {0}", modDO);
                                    DataAccess.update(modDO);
                                    logger.log(Level.INFO, "modDO after updating in DB :: {0}", modDO);
                                        // The personality configuration is removed and the tables
                                        // are dropped inside the same transaction as the row
                                        // deletions.
                                        PersonalityConfigurationUtil.removePersonalityConfiguration(modulename);
                                        logger.log(Level.INFO, "removed PersonalityConfiguration");
                                        DataAccess.dropTables(modulename);
                                        logger.log(Level.INFO, "Dropped all the tables pertaining to this modulename :: [{0}]", modulename);
                                        logger.log(Level.INFO, "crData :: {0}", crData);
                                        crData.deleteRows("ConfigurationRecord", (Criteria) null);
                                        DataAccess.update(crData);
                                        logger.log(Level.INFO, "crData after updating the DB :: {0}", crData);
                                        commitTransaction = true;
                                    }
                                    catch (Exception e)
                                    {
                                        // The failure is logged, rolled back and rethrown, so
                                        // revert returns 5.
                                        e.printStackTrace();
                                        commitTransaction = false;
                                        throw e;
                                    }
                                    finally {
                                        // On commit, the completed status is written first. On
                                        // rollback, the earlier PPM_STARTED remains stored.
                                        if(commitTransaction) {
                                            updatePPMStatusInApplicationsTable(AddEAR.PPM_COMPLETED);
                                            DataAccess.getTransactionManager().commit();
                                        }
                                        else {
                                            DataAccess.getTransactionManager().rollback();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    return 5;
                }
                finally {
                    try {
                        System.setProperty("waitAfterDBStop","60");
                        ConfUtils.stopDB();
                    }
                    catch(Exception e) {
                    e.printStackTrace();
                    }
                }
            } 
        } 
        else {
            // A failure while creating or dropping tables leaves partial tables that revert does
            // not clean up, so it throws instead of returning. Unlike exceptions in the branch
            // above, this one is not caught here.
            if(state.equals(ADDEAR_EXCEPTION_CREATETABLES) || state.equals(ADDEAR_DROPTABLES_STARTED)) {
                throw new RuntimeException("Exception occurred while dropping the partially created tables, hence cannot be cleaned up in revert.");
            } 
            else if(state.equals(ADDEAR_EXCEPTION_REVERTED)) {
                //No cleaning required as the state after caught exception is reverted 
            }
        }
        // Also reached by the states that need no work: STARTED, CREATETABLES_COMPLETED and
        // EXCEPTION_REVERTED.
        System.out.println("Coming out of AddEAR revert method.");
        return 1;
    }
    
    /**
     * Runs at most once per JVM while it keeps passing. The checkForPPMRevert property defaults to
     * true and is set to false only after no Application row has STATUS PPM_STARTED or
     * PPM_FAILURE. When such a row exists, a message goes to the console stream and an exception
     * stops initialization. The property then stays true, so the next call checks again.
     */
    private static void checkForPPMRevert() throws Exception
    {
        if(System.getProperty("checkForPPMRevert", "true").equals("true")) {
            Criteria c = new Criteria(new Column("Application", "STATUS"), new String[] {"PPM_STARTED","PPM_FAILURE"},QueryConstants.IN);
            DataObject appDO = DataAccess.get("Application",c);
            System.out.println("appDO :: ["+appDO+"]");
            if(appDO.size("Application") > 0) {
                out.println("PPM Installation failed. Please contact the support team.");
                throw new RuntimeException("PPM Installation has not been successfully applied/reverted. Please contact the support team.") ;
            }
            System.setProperty("checkForPPMRevert","false");
        }
    }
    
    /**
     * Console stream on the process's standard output descriptor, independent of System.out.
     * Autoflush pushes each println out at once despite the 128-byte buffer.
     */
    private static FileOutputStream fdOut = new FileOutputStream(FileDescriptor.out);
    public static PrintStream out = new PrintStream(new BufferedOutputStream(fdOut, 128), true);
    
    /**
     * Writes the status text for one of the four codes into column 6 of the ServerContainer
     * Application row, then updates the database; any other code stores null. Called around each
     * module change in install and revert.
     */
    public static void updatePPMStatusInApplicationsTable(int status) throws Exception {
        String statusStr = null;
        switch(status) {
            case PPM_STARTED: statusStr = "PPM_STARTED";
               break;
           case PPM_FAILURE: statusStr = "PPM_FAILURE";
               break;
           case PPM_COMPLETED: statusStr = "PPM_COMPLETED";
               break;
           case PPM_REVERTED: statusStr = "PPM_REVERTED";
           break;
        }
        DataObject appDO = DataAccess.get("Application",new Criteria(new Column("Application", "APPLICATIONNAME"), "ServerContainer", QueryConstants.EQUAL));
        Row appRow = appDO.getRow("Application");
        appRow.set(6, statusStr);
        appDO.updateRow(appRow);
        System.out.println("appDO :: ["+appDO+"]");
        DataAccess.update(appDO);
    }
    
    /**
     * print and println write to the console stream above rather than to System.out.
     */
    public static void print(String msg) {
        out.print(msg);
    }
    
    public static void println(String msg) {
        out.println(msg);
    }
    
	/**
	 * Prints args[0] padded with spaces to 50 columns, then args[1] on the same line; a
	 * 12-character first argument, for example, gets 38 spaces. A first argument of 50 or more
	 * characters gets no padding, and fewer than two arguments throw.
	 */
	public static void main(String[] args)
	{
        out.print(args[0]);
        for(int i=args[0].length(); i < 50; i++) {
            out.print(" ");
        }
        out.println(args[1]);
	}

}
