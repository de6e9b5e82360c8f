/*
 * Prepares and runs a patch install or revert against the persistence layer and its database, with
 * helpers for files, external processes, PostgreSQL settings and crypt settings.
 * initializeForInstall or initializeForRevert sets UpdateOperation, runs init (paths, file
 * logging, defaults from the patch properties), refuses to go on while the server runs or an
 * earlier run left Patch/ppm.err, then calls initializeMicKey. initializeMicKey starts the
 * database, loads the dictionaries and, on install, migrates the metadata when the backed-up jar's
 * meta-dd.xml differs. State lives in static fields and system properties, so most getters only
 * mean something after that setup. halt records an unrecoverable failure for later runs.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DDLChanges;
import com.adventnet.persistence.migration.DataDictionariesInfo;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.util.OSCheckUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Not instantiable, since the constructor is private, and every member is static, so all state
 * lasts as long as the JVM and is shared by every caller.
 */
public class UpdateManagerUtil {

    /**
     * Values of the UpdateOperation system property: initializeForInstall stores "1",
     * initializeForRevert stores "2", and isInstall and the step code compare against these as
     * strings.
     */
    public static final int INSTALL = 1;
    public static final int REVERT = 2;

    // installing steps
    public static final int INSTALL_STARTED = 1;
    /**
     * Step numbers passed to setProcessorState; init, initLog and initializeMicKey record
     * INSTALL_INIT, INSTALL_INIT_LOGS and INSTALL_INITIALIZE_MICKEY, or their REVERT_
     * counterparts, as each begins.
     */
    public static final int INSTALL_INIT = 2;
    public static final int INSTALL_INIT_LOGS = 3;
    public static final int INSTALL_INITIALIZE_MICKEY = 4;
    public static final int INSTALL_UPDATE_META_DD = 5;
    public static final int INSTALL_PERS_XML_GENERATION = 6;
    public static final int INSTALL_UPDATE_DD = 7;
    public static final int INSTALL_UPDATE_DVH = 8;
    public static final int INSTALL_UPDATE_PERS_XMLS = 9;
    public static final int INSTALL_UPDATE_DOXMLS = 10;
    public static final int INSTALL_COMPLETED = 11;
    public static final int INSTALL_STOPDB = 12;

    // revert steps
    public static final int REVERT_STARTED = 12;
    /**
     * The revert steps run from 13 to 21, one for each install step apart from persistence-XML
     * generation and stopping the database.
     */
    public static final int REVERT_INIT = 13;
    public static final int REVERT_INIT_LOGS = 14;
    public static final int REVERT_INITIALIZE_MICKEY = 15;
    public static final int REVERT_UPDATE_META_DD = 16;
    public static final int REVERT_UPDATE_DD = 17;
    public static final int REVERT_UPDATE_DVH = 18;
    public static final int REVERT_UPDATE_PERS_XMLS = 19;
    public static final int REVERT_UPDATE_DOXMLS = 20;
    public static final int REVERT_COMPLETED = 21;
    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());
    /**
     * Set by initializeMicKey when the backup jar's meta-dd.xml differs from the current jar's,
     * whether or not the changes are applied in this run.
     */
    private static boolean isMetaDDModified = false;
    /**
     * Set by initializeMicKey when the backup jar's data-dictionary.xml differs from the current
     * jar's.
     */
    private static boolean isPersistenceDDModified = false;
    /**
     * The AdvPersistence.jar kept in the backup folder; initializeMicKey sets it, and it is null
     * before that.
     */
    private static  File oldPersistenceJar = null;
    /**
     * The AdvPersistence.jar now in <server.dir>/lib; initializeMicKey sets it, and it is null
     * before that.
     */
    private static File newPersistenceJar = null;
    /**
     * File names from the patch's inf.xml for its context. loadPPMFileList appends to this list on
     * each call and nothing here clears it.
     */
    private static List<String> filesInPPM = new ArrayList<String>();
    /**
     * This field and the defaults below it are read from the patch properties by
     * setXMLsDefaultConfigurations. Until that has run, the ints are 0, the boolean is false and
     * the strings are null.
     */
    private static int doXMLDefaultPreference;
    private static int dbPropsDefaultPreference;
    private static boolean enableExtendedPersConfFiles;
    private static String configChangeListener = null;
    private static String doXMLDefaultListener = null;
    private static String defaultConfigurationUpdator = null;
    private static String ddXMLDefaultListener = null;
    private static String metaDDListener = null;
    private static String patchVersionName = null;
    private static String patchContext = null;
    /**
     * Set only after initializeMicKey finishes without error and finds tables. It keeps
     * initializeForInstall, initializeForRevert and initializeMicKey from repeating the setup.
     */
    private static boolean isMickeyInitialized = false;
    private static final String OSNAME = System.getProperty("os.name").trim();
    private static boolean isWindows = false;
    /**
     * The last percent passed to showProgressMessage.
     */
    private static int currentCompletedPercentage = 0;
    
    static {
        // Any os.name that does not contain "windows" ends with isWindows false, whether or not it
        // is one of the names the next test lists.
        if(OSNAME.toLowerCase(Locale.ENGLISH).contains("windows")) {
            isWindows = true;
        } else if(OSNAME.toLowerCase(Locale.ENGLISH).equals("linux") || OSNAME.toLowerCase(Locale.ENGLISH).equalsIgnoreCase("sunos") || OSNAME.toLowerCase(Locale.ENGLISH).contains("mac os")) {
            isWindows = false;
        }
    }
    
    private UpdateManagerUtil() {

    }

    /**
     * Package-private access to the live list itself, not a copy, so changes made through it show
     * in isExistInPPM.
     */
    static List<String> getFilesInPPM() {
        return filesInPPM;
    }

    /**
     * Undoes the redirection that initLog makes by sending both standard output and standard error
     * back to ConsoleOut.out.
     */
    public static void revertToConsoleLog() {
        System.setOut(ConsoleOut.out);
        System.setErr(ConsoleOut.out);
    }

    /**
     * This getter and those that follow log the value on every call and return the field as
     * setXMLsDefaultConfigurations left it.
     */
    public static String getPatchVersion(){
       LOGGER.log(Level.INFO, "Returning Patch version [{0}]", patchVersionName);
       return patchVersionName; 
    }
    public static String getPatchContext(){
       LOGGER.log(Level.INFO, "Returning Patch context [{0}]", patchContext);
       return patchContext; 
    }
    public static String getDefaultDDListener() {
        LOGGER.log(Level.INFO, "Returning default Listener class [{0}] ", ddXMLDefaultListener);
        return ddXMLDefaultListener;
    }
    public static int getDefaultDBPropsPreference(){
        LOGGER.log(Level.INFO, "Returning default DB props preference [{0}]", dbPropsDefaultPreference);
        return dbPropsDefaultPreference;
    }
    
    public static boolean getExtendedPersConfFilePreference(){
        LOGGER.log(Level.INFO, "Returning preference for enabling extended persistence conf files [{0}]", enableExtendedPersConfFiles);
        return enableExtendedPersConfFiles;
    }
    public static String getDefaultDoListener(){
        LOGGER.log(Level.INFO, "Returning default Listener class [{0}] ", doXMLDefaultListener);
        return doXMLDefaultListener;
    }

    /**
     * The same preference comes back for every file and the name is only logged; 1 means overwrite
     * and 2 means ignore, as getPreferenceConstant maps them.
     */
    public static int getDefaultDoPreference(String fileName) {
        LOGGER.log(Level.INFO, "Returning default preference [{0}] for [{1}]", new Object[] {doXMLDefaultPreference, fileName});
        return doXMLDefaultPreference;
    }

    public static String getDefaultConfigurationUpdator() {
        LOGGER.log(Level.INFO, "Returning default configuration updator class [{0}] ", defaultConfigurationUpdator);
        return defaultConfigurationUpdator;
    }


    public static String getDefaultConfigChangeListener() {
        LOGGER.log(Level.INFO, "Returning Config Change Listener class [{0}] ", configChangeListener);
        return configChangeListener;
    }



    /**
     * Copies the patch properties into the static defaults. init calls it after initLog, so these
     * lines reach the update manager log. Missing listener and updater keys fall back to the named
     * framework classes. An unknown preference word throws IllegalArgumentException and leaves
     * every field assigned after it unchanged.
     */
    private static void setXMLsDefaultConfigurations(Properties prop) {
        patchVersionName = prop.getProperty("patchversion");
        LOGGER.log(Level.INFO, "Patch version name [{0}]", patchVersionName);
        patchContext = prop.getProperty("context");
        LOGGER.log(Level.INFO, "context name [{0}]", patchContext);
        ddXMLDefaultListener = prop.getProperty("ddxml.listener", "com.adventnet.persistence.DefaultDDChangeListener");
        LOGGER.log(Level.INFO, "DD-XMLs default Listener class [{0}] ", ddXMLDefaultListener);
        metaDDListener = prop.getProperty("metadd.listener", "com.adventnet.persistence.migration.MetaDDListener");
        LOGGER.log(Level.INFO, "Meta-dd.xml Listener class [{0}] ", metaDDListener);
        doXMLDefaultPreference = getPreferenceConstant(prop.getProperty("doxml.defaultpreference"));
        dbPropsDefaultPreference = getDBPreferenceConstant(prop.getProperty("dbprops.defaultpreference", "ignore"));
        // Boolean.parseBoolean gives true only for "true" in any case, so any other text, such as
        // "yes", is false.
        enableExtendedPersConfFiles = Boolean.parseBoolean(prop.getProperty("enableextended.conffiles", "false"));
        doXMLDefaultListener = prop.getProperty("doxml.listener", "com.adventnet.persistence.DefaultDOXMLChangeListener");
        LOGGER.log(Level.INFO, "DO-XMLs default Listener class [{0}] ", doXMLDefaultListener);
        defaultConfigurationUpdator = prop.getProperty("config.updater", "com.adventnet.persistence.migration.DefaultConfigurationUpdater");
        LOGGER.log(Level.INFO, "default Configuration Updator class [{0}] ", defaultConfigurationUpdator);        
        configChangeListener = prop.getProperty("configchange.listener", "com.adventnet.persistence.migration.DefaultConfigChangeListener");
        LOGGER.log(Level.INFO, "Config Change Listener class [{0}] ", configChangeListener);
                
    }

    // 1 = overwrite, 2 = ignore
    private static int getDBPreferenceConstant(String defaultPref){
        // Matching ignores case, so "Overwrite" gives 1; null gives 2, although
        // setXMLsDefaultConfigurations already passes "ignore" as the default.
        if (defaultPref != null) {
            if (defaultPref.equalsIgnoreCase("overwrite")) {
                return 1;
            } else if (defaultPref.equalsIgnoreCase("ignore")) {
                return 2;
            } else {
                throw new IllegalArgumentException("Invalid property value set for DBPropsDefaultPreference :: " + defaultPref);
            }
        } else {
            return 2;
        }
        
    }

    // 1 = overwrite, 2 = ignore
    private static int getPreferenceConstant(String defaultPref) {
        // Example: "IGNORE" gives 2, a missing property (null) gives 2, and "skip" throws
        // IllegalArgumentException.
        if (defaultPref != null) {
            if (defaultPref.equalsIgnoreCase("overwrite")) {
                return 1;
            } else if (defaultPref.equalsIgnoreCase("ignore")) {
                return 2;
            } else {
                throw new IllegalArgumentException("Invalid property value set for DoXmlDefaultPreference :: " + defaultPref);
            }
        } else {
            return 2;
        }
    }

    /**
     * Every row of the Module table, because the null criteria applies no filter; the database
     * must already be up, as initializeMicKey leaves it.
     */
    public static DataObject getAllModuleDO() throws Exception {
        return DataAccess.get("Module", (Criteria) null);
    }

    /**
     * Builds one handler repository from the framework's own conf/dynamic-value-handlers.xml on
     * the classpath. It then adds each module's file from server.home/conf/<module>/, in the order
     * the Module rows come back, and skips modules that have no such file.
     */
    public static void loadAllDVH() throws Exception {
        DynamicValueHandlerRepositry dvhrep = new DynamicValueHandlerRepositry();

        URL url = DataDictionary.class.getResource("conf/dynamic-value-handlers.xml");
        dvhrep.parse(url);


        Iterator moduleItr = getAllModuleDO().getRows("Module");

        while(moduleItr.hasNext()) {
            Row moduleRow = (Row) moduleItr.next();
            // The module's name is its directory name under conf.
            String moduleName = (String) moduleRow.get("MODULENAME");
            String moduleDir = System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator;
            File f = new File(moduleDir + "dynamic-value-handlers.xml");
            if(f.exists()) {
                URL dvhurl = f.toURL();
                dvhrep.parse(dvhurl);
            }
        }
    }

    /**
     * Loads the framework's personality configuration under the name Persistence, then has
     * PersistenceInitializer load the personality of each module from its conf folder. Unlike
     * loadAllDVH, this is called for every module without checking for a file first.
     */
    public static void loadPersonalities() throws Exception {
        URL persURL = DataDictionary.class.getResource("conf/personality-configuration.xml");
        PersonalityConfigurationUtil.initializePersonalityConfiguration("Persistence", persURL);

        Iterator moduleItr = getAllModuleDO().getRows("Module");

        while(moduleItr.hasNext()) {
            Row moduleRow = (Row) moduleItr.next();
            String moduleName = (String) moduleRow.get("MODULENAME");
            String moduleDir = System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator;
            PersistenceInitializer.loadPersonality(moduleName, moduleDir);
        }

    }
    
    /**
     * Sends java.util.logging to rotating files under <homeDir>/logs and redirects System.out and
     * System.err into it. The file setup happens once per JVM: log.enabled becomes "true" in the
     * finally block even when writing the settings fails, so later calls skip it. The settings are
     * stored to upmgrlog.props and read back because LogManager.readConfiguration takes a stream
     * in properties format.
     */
    public static void initLog(String homeDir, Properties properties) throws Exception {
        // UpdateOperation defaults to install here, so a call made before initializeForInstall or
        // initializeForRevert records the install step.
        if (System.getProperty("UpdateOperation",String.valueOf(UpdateManagerUtil.INSTALL)).equals(String.valueOf(UpdateManagerUtil.REVERT))) {
            setProcessorState(REVERT_INIT_LOGS);
        } else {
            setProcessorState(INSTALL_INIT_LOGS);
        }

        if (System.getProperty("log.enabled", "false").equals("false")) {
            new File(homeDir + "/logs").mkdirs();

            // umlog.file overrides the name. Otherwise, with patchversion P, the pattern is
            // <homeDir>/logs/P-updatemanagerlog%g.txt, and without one it is
            // updatemanagerlog%g.txt; FileHandler puts the generation number, 0 to 19, in place of
            // %g.
            String logFile = System.getProperty("umlog.file");
            if(logFile == null) {
                String patchVersion = properties.getProperty("patchversion");
                if (patchVersion != null) {
                    patchVersion += "-";
                } else {
                    patchVersion = "";
                }
                logFile = homeDir + "/logs/" + patchVersion + "updatemanagerlog%g.txt";
            }
            Properties props = new Properties();
            props.setProperty("handlers", "java.util.logging.FileHandler");
            props.setProperty(".level", "INFO");
            props.setProperty("java.util.logging.FileHandler.pattern", logFile);
            // Each file rotates at 10,000,000 bytes and 20 generations are kept, so the log holds
            // at most about 200,000,000 bytes.
            props.setProperty("java.util.logging.FileHandler.limit", "10000000");
            props.setProperty("java.util.logging.FileHandler.count", "20");
            props.setProperty("java.util.logging.FileHandler.formatter", "java.util.logging.SimpleFormatter");

            FileOutputStream fos = null;
            InputStream in = null;
            try {
                fos = new FileOutputStream(homeDir + "/logs/" + "upmgrlog.props");
                props.store(fos, "Logger for UpdateManager");

                in = new FileInputStream(homeDir + "/logs/" + "upmgrlog.props");
                // readConfiguration resets the whole logging configuration of the JVM, so handlers
                // set up earlier are dropped and these settings take over.
                LogManager.getLogManager().readConfiguration(in);
                LOGGER.log( Level.INFO, "\n\n");
            } finally {
                if (in != null) {
                    in.close();
                }
                if (fos != null) {
                    fos.close();
                }
                System.setProperty("log.enabled", "true");
            }
        }

        // Runs on every call, whether or not the log files were set up just now; anything printed
        // afterwards becomes INFO records of the SYSOUT and SYSERR loggers.
        System.setOut(new DummyLogger(true));
        System.setErr(new DummyLogger(false));

    }    

    /**
     * Uses server.conf, which init sets, so init has to run first.
     */
    public static void initializeDB() throws Exception {
        PersistenceInitializer.initializeDB(System.getProperty("server.conf"));
    }

    /**
     * Starts the database and loads the persistence metadata for the migration. Returns false when
     * SeqGenState is not found and leaves the database running; the callers then stop it. An
     * exception thrown after the status update stops the database and is rethrown, and the
     * initialized flag stays false, so a retry runs the whole setup again. UpdateOperation must
     * already be set, because it is read without a default.
     */
    public static boolean initializeMicKey() throws Exception {
        if (isMickeyInitialized) {
            LOGGER.log(Level.WARNING, "mickey already initialized.");
            return true;
        }

        if (System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.REVERT))) {
            setProcessorState(REVERT_INITIALIZE_MICKEY);
        } else {
            setProcessorState(INSTALL_INITIALIZE_MICKEY);
        }
        initializeDB();

        // isDBHasTables matches the name as given and then lowercased; a failing lookup also
        // counts as no tables.
        if (!isDBHasTables("SeqGenState")) {
            LOGGER.log( Level.INFO, "\n\nNO TABLES EXISTS IN DB. Hence, ignoring migration process.\n\n");
            return false;
        }
        LOGGER.log( Level.INFO, "Updating Migration Status");            
        
       

        // Writes 6 to STATUS of ServerStatus, the value the next log line reports as
        // MIGRATION_INVOKED.
        updateStatus(6);
        LOGGER.log( Level.INFO, "Updated Migration Status :: MIGRATION_INVOKED");
        

        try
        {
        // With backUpDir "Patch/V/C/", the backup jar is
        // <server.dir>/Patch/V/C//lib/AdvPersistence.jar. With no backUpDir both paths are equal,
        // and the comparisons below are skipped.
        String existingJarFileLocation = getServerDir() + File.separator + "lib" + File.separator + "AdvPersistence.jar";
        String backUpJarFileLocation = getServerDir() + (getBackUpDir() != null ? File.separator + getBackUpDir() : "") + File.separator + "lib" + File.separator + "AdvPersistence.jar";
        oldPersistenceJar = new File(backUpJarFileLocation);
        newPersistenceJar = new File(existingJarFileLocation);
        
        String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
        String persDDEntry = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";

        boolean isMetaDDLoaded = false;
        // The backup jar must hold the entry and its text must differ from the current jar's copy;
        // isDataDictionaryModified also gives false when either jar file is missing.
        if (!existingJarFileLocation.equals(backUpJarFileLocation) && isExistsInJar(oldPersistenceJar.getCanonicalPath(),metaDDEntry) && isDataDictionaryModified(oldPersistenceJar, newPersistenceJar, metaDDEntry)) {
           
            isMetaDDModified = true;
            // The changes are applied only on install and only once per JVM, because
            // applyMetaDDChanges sets META_DD_XML_CHANGES_DONE when it finishes. The backup jar's
            // meta-dd.xml is loaded first, so the metadata in memory is the old one while the diff
            // is applied.
            if (isInstall() && !isMetaDDChangesApplied()) {
                LOGGER.log( Level.INFO, "meta-dd.xml modified in AdvPersistence.jar. So loading it from backup jar.");
                String metaDDURLPath = "jar:file:" + oldPersistenceJar.getCanonicalPath() + "!/" + metaDDEntry;
                URL metaDDURL = new URL(metaDDURLPath);
                MetaDataAccess.loadDataDictionary(metaDDURL, false);
                isMetaDDLoaded = true;
                applyMetaDDChanges(oldPersistenceJar.getCanonicalPath(), newPersistenceJar.getCanonicalPath());
            }
        }

        // Revert, an unchanged file, or changes already applied all lead here, and meta-dd.xml is
        // then loaded from the current classpath.
        if (!isMetaDDLoaded) {
            URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
            MetaDataAccess.loadDataDictionary(metaDDURL, false);
            LOGGER.log( Level.INFO, "Loaded the meta-dd of persistence from existing jar.");
        }

        boolean isPersDDLoaded = false;
        if (!existingJarFileLocation.equals(backUpJarFileLocation) && isExistsInJar(oldPersistenceJar.getCanonicalPath(),persDDEntry) && isDataDictionaryModified(oldPersistenceJar, newPersistenceJar, persDDEntry)) {
            isPersistenceDDModified = true;
            // On install, a changed data-dictionary.xml is loaded through
            // PersistenceInitializer.loadModule instead of plain metadata loading, unless the
            // PERS_DD_XML_CHANGES_DONE system property is "true".
            if (isInstall() && !isPersistenceDDChangesApplied()) {
                LOGGER.log( Level.INFO, "data-dictionary.xml modified in AdvPersistence.jar. So loading Persistence dd via PersistenceInitializer.loadModule API");
                PersistenceInitializer.loadModule("Persistence");
                isPersDDLoaded = true;
            }
        }
        if (!isPersDDLoaded) {
            LOGGER.log( Level.INFO, "Loading Persistence dd via MetaDataAccess.loadDataDictionary API");
            URL persistenceDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml");

            MetaDataAccess.loadDataDictionary(persistenceDDURL, false);
        }

        // An IllegalAccessError from either initializer is logged and the setup goes on; any other
        // throwable propagates.
        try {
            LOGGER.log( Level.INFO, "Going to initialize SeqGenerator.");
            PersistenceInitializer.initializeSeqGenerator();
            LOGGER.log( Level.INFO, "Going to initialize Preprocessor for SAS setup.");
            
            PersistenceInitializer.initializePreprocessor();
        } catch (IllegalAccessError accessError) {
        	LOGGER.log( Level.SEVERE, accessError.getMessage());
        }

        SchemaBrowserUtil.setReady(true);
        SchemaBrowserUtil.loadAllDDs();
        LOGGER.info("All Modules loaded successfully...");

        Operation.setOperationHandler("OperationHandler");
        }
        catch (Exception e)
        {
            // Any Exception from the jar comparison onward stops the database before it is
            // rethrown. stopDB itself only acts when StartDBServer is true in both the
            // configuration and the system property.
            stopDB();
            throw e;
        }
        // Reached only on success, so a false return above leaves the flag unset.
        isMickeyInitialized = true;
        return true;
    }


    /**
     * Sets server.home (default "."), server.dir and server.conf, starts file logging and reads
     * the patch defaults. Unless both are already set, it then points product.config and
     * customer.config at their files. Paths taken from conf/system_properties.conf, or from
     * systemproperties.conf when that file is missing, are relative to server.home/bin. With
     * neither file present, FileInputStream throws FileNotFoundException.
     */
    public static void init(Properties properties) throws Exception {
        if (System.getProperty("UpdateOperation",String.valueOf(UpdateManagerUtil.INSTALL)).equals(String.valueOf(UpdateManagerUtil.REVERT))) {
            setProcessorState(REVERT_INIT);
        } else{
            setProcessorState(INSTALL_INIT);
        }

        if(System.getProperty("server.home") == null) {
            System.setProperty("server.home", ".");
        }

        // Canonical path with backslashes turned into forward slashes; the regex "\\\\" matches a
        // single backslash, so a path such as C:\srv becomes C:/srv.
        System.setProperty("server.dir", new File(System.getProperty("server.home")).getCanonicalPath().replaceAll("\\\\", "/"));
       
        System.setProperty("server.conf", new File(System.getProperty("server.dir") + "/" + "conf" + "/").getAbsolutePath());
       
        // Logging starts before setXMLsDefaultConfigurations, so its messages reach the log file.
        initLog(System.getProperty("server.dir"), properties);
 
        setXMLsDefaultConfigurations(properties);
        
        LOGGER.log(Level.INFO, "server.home{0}", new Object[] {System.getProperty("server.home")});
        LOGGER.log(Level.INFO, "server.dir{0}", new Object[] {System.getProperty("server.dir")});
        LOGGER.log(Level.INFO, "server.conf{0}", new Object[] {System.getProperty("server.conf")});

        // When both are already set, the system properties file is not read at all; when only one
        // is set, both are assigned again below.
        if (System.getProperty("customer.config") != null && System.getProperty("product.config") != null) {
            return ;
        }
        
        File propsFile  = new File(System.getProperty("server.home")+File.separator+ "conf" + File.separator +"system_properties.conf");
        
        if( !propsFile.exists() ) {
        	propsFile  = new File(System.getProperty("server.home")+File.separator+ "conf" + File.separator +"systemproperties.conf");
        }
        Properties systemProperties = new Properties();
        FileInputStream propsIn = new FileInputStream(propsFile);
        try {
            systemProperties.load(propsIn);
        } finally {
            propsIn.close();
        }
        
        // Example: product.config = ../conf/p.xml in the file becomes
        // <server.home>/bin/../conf/p.xml.
        String updateManagerRelativePath = System.getProperty("server.home")+File.separator+ "bin"+ File.separator;
        if (systemProperties.containsKey("product.config")) {
            System.setProperty("product.config",updateManagerRelativePath + systemProperties.getProperty("product.config"));
        } else {
            System.setProperty("product.config", System.getProperty("server.home")+File.separator+  "conf" + File.separator + "product-config.xml");
        }
    
        if (systemProperties.containsKey("customer.config")) {
            System.setProperty("customer.config",updateManagerRelativePath + systemProperties.getProperty("customer.config"));
        } else {
            System.setProperty("customer.config", System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml");
        }

    }

    
    /**
     * Stores the step as text in the STARTING_TO_PROCESS system property, where all code in the
     * JVM can read it.
     */
    public static void setProcessorState(int state){
        System.setProperty("STARTING_TO_PROCESS", ""+state);
    }

    /**
     * Returns -1 when no step has been recorded; a non-numeric value throws NumberFormatException.
     */
    public static int getProcessorState(){
        String s = System.getProperty("STARTING_TO_PROCESS");
        return (s == null) ? -1 : Integer.parseInt(s);
    }

    /**
     * True only if the file existed and is gone after File.delete. A missing file gives false, and
     * so does a non-empty directory, which File.delete cannot remove.
     */
    public static boolean delete(String fileName) throws Exception{
        File file = new File(fileName);
        if(!file.exists()){
            return false;
        }
        file.delete();
        if(!file.exists()){
            return true;
        }
        return false;
    }

    /**
     * Moves by copying, then deleting. A directory is recreated at dest, its children are moved
     * one by one, and the directory is deleted last, once it is empty. Only one directory level is
     * created at each step, so the parent of dest must exist. A copy that throws leaves its source
     * file in place, because deletion only follows a finished copy.
     */
    public static void moveFolder(File src, File dest) throws Exception {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
            }
            String[] files = src.list();

            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                moveFolder(srcFile, destFile);
            }
            src.delete();
        } else {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    throw ioe;
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    throw ioe;
                }
            }
            src.delete();
        }
    }

    
    /**
     * Reads the entry as text in the platform charset and joins its lines with no separator, so
     * files that differ only in line endings give the same string.
     */
    private static String getFileContent(JarFile jarFile, JarEntry entry) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            InputStream ip = jarFile.getInputStream(entry);
            bufferedReader = new BufferedReader(new InputStreamReader(ip));
            String line;
            while((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            if(bufferedReader != null){
                bufferedReader.close();
            }
        }
        return builder.toString();
    }

    /**
     * True only when both jars exist and the entry's text differs; line endings do not count (see
     * getFileContent), but any other whitespace change does.
     */
    static boolean isDataDictionaryModified(File oldFile, File newFile, String entryNameWithPackage) throws Exception {
        if (oldFile.exists() && newFile.exists()) {

            JarFile oldJarFile = new JarFile(oldFile);
            JarFile newJarFile = null;
            try {
                newJarFile = new JarFile(newFile);

                JarEntry oldEntry = oldJarFile.getJarEntry(entryNameWithPackage);
                JarEntry newEntry = newJarFile.getJarEntry(entryNameWithPackage);

                String oldFileContent = getFileContent(oldJarFile, oldEntry);
                String newFileContent = getFileContent(newJarFile, newEntry);

                return !oldFileContent.equals(newFileContent);
            } finally {
                oldJarFile.close();
                if (newJarFile != null) {
                    newJarFile.close();
                }
            }
        }
        return false;
    }

    /**
     * False when the jar file is missing or has no such entry; the jar is closed before the method
     * returns.
     */
    public static boolean isExistsInJar(String jarNameWithFullPath, String entryNameWithPackage) throws Exception {
        File jarFile = new File(jarNameWithFullPath);

        if(!jarFile.exists()) {
            return false;
        }

        JarFile jar = new JarFile(jarFile);
        if(jar == null) {
            return false;
        }

        try {
            JarEntry entry = jar.getJarEntry(entryNameWithPackage);
            if(entry == null) {
                return false;
            }
            return true;
        } finally {
            jar.close();
        }

    }

    /**
     * Unlike isExistsInJar, this does not check for the file first, so a missing zip makes the
     * ZipFile constructor throw an IOException.
     */
    public static boolean isExistsInZip(String zipNameWithFullPath, String entryNameWithPackage) throws Exception {
        ZipFile zip = new ZipFile(zipNameWithFullPath);
        if(zip == null) {
            return false;
        }

        try {
            ZipEntry entry = zip.getEntry(entryNameWithPackage);
            if(entry == null) {
                return false;
            }
            return true;
        } finally {
            zip.close();
        }
    }


    /**
     * Looks the name up in the adapter's table list, first as given and then lowercased, so
     * "SeqGenState" is also found as "seqgenstate". Any exception counts as absent, and the
     * connection is closed whenever one was opened.
     */
    public static boolean isDBHasTables(String tableName) {
        Connection conn = null;
        boolean returnVal = true;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            List tables = RelationalAPI.getInstance().getDBAdapter().getTables(conn);
            if(!tables.contains(tableName)) {
                returnVal = tables.contains(tableName.toLowerCase(Locale.ENGLISH)); // for postgres support
            }
        } catch (Exception e) {
            e.printStackTrace();
            returnVal = false;
        } finally {
            if ( conn != null ) {
                try {
                    conn.close();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
        return returnVal;
    }

    /**
     * Stops the database only when StartDBServer is "true", in any case, both in the persistence
     * configuration and in the system property, which defaults to "true". Failures are printed and
     * swallowed, so halt and the error path of initializeMicKey carry on after it.
     */
    public static void stopDB() {
        if (PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true") && System.getProperty("StartDBServer", "true").equalsIgnoreCase("true")) {
        try {
            LOGGER.info("Going to stop DB forcefully.");
            Properties dbProps = PersistenceInitializer.getDefaultDBProps();
            // The port comes from the JDBC URL through getPort, and the user and password from the
            // default DB properties.
            int port = getPort(dbProps.getProperty("url"));
            String user = dbProps.getProperty("username");
            String password = dbProps.getProperty("password");
            stopDBServer(port, user, password);
        } catch (Exception ee) {
            System.out.println("Error occured While StopDB :: ");
            ee.printStackTrace();

        }
        } else {
            String confValue = PersistenceInitializer.getConfigurationValue("StartDBServer");
            String propValue = System.getProperty("StartDBServer");
            LOGGER.info("Either confValue [" + confValue + "] or propValue [" + propValue + "] is false.So, not stopping the DB.");
        }
    }

    public static int getPort(String urlstr) {
        return getPort(urlstr, Pattern.compile("(.*url=.*)(jdbc.*):([0-9]*)(.*)"));
    }

    public static int getPort(String urlstr, Pattern pat) {
        int toReturn = 0;
        String patstr = "url=" + urlstr;
        Matcher mat = pat.matcher(patstr);
        if(mat.matches()) {
            try {
                toReturn = Integer.parseInt(mat.group(3));
            } catch(Exception e) {
            }
        }
        return toReturn;
    }


    /**
     * Throws when the running server still holds the port recorded in bin/.lock
     * (checkServerStatus) or when Patch/ppm.err exists (checkForPPMErrors); otherwise it returns
     * normally.
     */
    public static void isDBPortFree() throws Exception {
        checkServerStatus();
        checkForPPMErrors();
    }

    /**
     * Reads the port from the first line of server.home/bin/.lock; a missing file or an empty file
     * passes. When the port is in use, the message goes to a dialog, or to the console when
     * headless, and a RuntimeException stops the patch. A non-numeric line throws
     * NumberFormatException, which is printed and rethrown.
     */
    public static void checkServerStatus() throws Exception {

        java.io.File lockFile = new java.io.File(System.getProperty("server.home") + "/bin/.lock");
        BufferedReader br = null;
        if (lockFile.exists()) {
            try {
                br = new BufferedReader(new FileReader(lockFile));
                String fileContent = br.readLine();
                if (fileContent != null) {
                    int port = Integer.parseInt(fileContent);
                    if (!Starter.isPortFree(port)) {
                        String errorMessage = "Please shutdown/stop the server before applying the patch.";
                        if(!GraphicsEnvironment.isHeadless()) {
                            JOptionPane.showMessageDialog(null, errorMessage);
                        } else {
                             ConsoleOut.println(errorMessage);
                        }
                        throw new RuntimeException(errorMessage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (br != null) {
                   br.close();
                }
            }
        }
    }

    /**
     * Order matters here. UpdateOperation must be set before init and initializeMicKey read it,
     * and backUpDir before initializeMicKey locates the backup jar. The server and error-file
     * checks run before the database is started. After a successful first call, later calls return
     * true at once.
     */
    public static boolean initializeForInstall(Properties properties) throws Exception {
        if (isMickeyInitialized  ) {
            LOGGER.log(Level.INFO, "Mickey already initialized.");
            return true;
        }
        System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.INSTALL));
        init(properties);
        // With patchversion V and context C, the backup folder is Patch/V/C/, relative to
        // server.dir.
        String backUpDir = "Patch/" + properties.getProperty("patchversion") + "/" +properties.getProperty("context") +"/";
        System.setProperty("backUpDir", backUpDir);

        isDBPortFree();
        LOGGER.log(Level.INFO, "properties :: {0}", properties);
        boolean returnVal = initializeMicKey();
        // False means the database has no tables, and the database that initializeMicKey started
        // is stopped again.
        if(!returnVal) {
            PersistenceInitializer.stopDB();
        }
        LOGGER.log(Level.INFO, "initializeMicKey finished");

        return returnVal;
    }

    /**
     * The revert counterpart: the same sequence with UpdateOperation set to 2, so initializeMicKey
     * applies no meta-dd.xml changes; the properties are not logged.
     */
    public static boolean initializeForRevert(Properties properties) throws Exception {

        if (isMickeyInitialized  ) {
            LOGGER.log(Level.INFO, "Mickey already initialized.");
            return true;
        }
        System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.REVERT));
        init(properties);
        String backUpDir = "Patch/" + properties.getProperty("patchversion") + "/" +properties.getProperty("context") +"/";
        System.setProperty("backUpDir", backUpDir);

        isDBPortFree();
        boolean returnVal = initializeMicKey();
        if(!returnVal) {
            PersistenceInitializer.stopDB();
        }
        LOGGER.log(Level.INFO, "initializeMicKey finished");
        return returnVal;
    }
    
    /**
     * Reads inf.xml one folder above the backup folder, so with backUpDir Patch/V/C/ it reads
     * <server.dir>/Patch/V/inf.xml. Every file name of every file group in the patch's context is
     * appended to filesInPPM, so a second call adds each name a second time.
     */
    static void loadPPMFileList(Properties properties) {
        String separator = File.separator;
        String serverHome = System.getProperty("server.dir");
        String backUpDir = System.getProperty("backUpDir");
        String infxml = serverHome + separator + backUpDir + separator + ".." + separator + "inf.xml";
        LOGGER.log(Level.INFO, "Going to read file ::: {0}", new Object[] {infxml});
        XmlParser xmlParser = new XmlParser(infxml);
        Object context = properties.getProperty("context");
        UpdateData ud = (UpdateData) xmlParser.getXmlData().getContextTable().get(context);
        Vector v = ud.getContextVector();

        for (int i = 0; i < v.size(); i++) {
            FileGroup fg = (FileGroup) v.get(i);
            Vector v1 = fg.getFileNameVector();
            for (int j = 0; j < v1.size(); j++) {
                filesInPPM.add(v1.get(j).toString());
            }
        }
    }

    /**
     * Exact string match against the names that loadPPMFileList read; the list is empty until that
     * has run.
     */
    public static boolean isExistInPPM(String fileName) {
        return filesInPPM.contains(fileName);
    }

    public static boolean isMetaDDModified() {
        return isMetaDDModified;
    }

    public static boolean isPersistenceDDModified () {
        return isPersistenceDDModified;
    }

    public static File getOldPersistenceJar() {
        return oldPersistenceJar;
    }

    public static File getNewPersistenceJar() {
        return newPersistenceJar;
    }

    /**
     * Migrates the metadata tables from the backup jar's meta-dd.xml to the current one. The
     * difference is computed once; each group of changes is then passed query by query to the
     * listener class named by metaDDListener and recorded through SchemaBrowserUtil, in a fixed
     * group order. On revert the diff is built as a revert and the listener is told it runs an
     * uninstall. init sets metaDDListener, so init must have run.
     */
    static void applyMetaDDChanges(String oldJarPath, String newJarPath) throws Exception {
        File existingJarFile = new File(newJarPath);
        File backUpJarFile = new File(oldJarPath);
        String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";

        String oldDDPath = "jar:file:" + backUpJarFile.getCanonicalPath() + "!/" + metaDDEntry;
        String newDDPath = "jar:file:" + existingJarFile.getCanonicalPath() + "!/" + metaDDEntry;
        URL oldURL = new URL(oldDDPath);
        URL newURL = new URL(newDDPath);

        // The class needs a public no-argument constructor; an unknown or null name fails here,
        // before any listener call or metadata change.
        DDChangeListener listener = (DDChangeListener) Thread.currentThread().getContextClassLoader().loadClass(metaDDListener).newInstance();
        LOGGER.log(Level.INFO, "Updating meta-dd.xml changes started.....");
        DataDictionariesInfo ddInfo = new DataDictionariesInfo(new URL[]{oldURL}, new URL[]{newURL});
        ddInfo.ignoreMaxSizeReductionOnRevert();
        if (!isInstall()) {
            listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
            ddInfo.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
        }
        DDLChanges ddlChanges = MigrationUtil.generateDDDiff(ddInfo);

        // Dropped foreign, unique and primary keys and dropped indexes come first, before any
        // column is added or changed; each group is logged and passed to the listener before its
        // metadata rows are written.
        List<AlterTableQuery> droppedFKs = ddlChanges.getDroppedForeignKeys(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(droppedFKs, listener);
        updateMetaDataForATQ(droppedFKs);

        List<AlterTableQuery> droppedUKs = ddlChanges.getDroppedUniqueKeys(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(droppedUKs, listener);
        updateMetaDataForATQ(droppedUKs);

        List<AlterTableQuery> droppedPKs = ddlChanges.getDroppedPrimaryKeys(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(droppedPKs, listener);
        updateMetaDataForATQ(droppedPKs);

        List<AlterTableQuery> droppedIDXs = ddlChanges.getDroppedIndexes(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(droppedIDXs, listener);
        updateMetaDataForATQ(droppedIDXs);

        List<AlterTableQuery> newColumns = ddlChanges.getAddedColumns(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(newColumns, listener);

        // On install, the new dictionary is registered after the listener has seen the added
        // columns and before their metadata rows are written.
        if (isInstall()) {
            DataDictionary dd = DataDictionaryParser.getDataDictionary(newURL);
            MetaDataUtil.removeDataDictionaryConfiguration(dd.getName());
            MetaDataUtil.addDataDictionaryConfiguration(dd);
        }
        updateMetaDataForATQ(newColumns);

        List<AlterTableQuery> modifiedColumns = ddlChanges.getModifiedColumns(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(modifiedColumns, listener);
        updateMetaDataForATQ(modifiedColumns);

        List<AlterTableQuery> modifiedPKs = ddlChanges.getModifiedPrimaryKeys(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(modifiedPKs, listener);
        updateMetaDataForATQ(modifiedPKs);

        List<AlterTableQuery> newIDXs = ddlChanges.getAddedIndexes(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(newIDXs, listener);
        updateMetaDataForATQ(newIDXs);

        List<AlterTableQuery> newPKs = ddlChanges.getAddedPrimaryKeys(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(newPKs, listener);
        updateMetaDataForATQ(newPKs);

        List<AlterTableQuery> newUKs = ddlChanges.getAddedUniqueKeys(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(newUKs, listener);
        updateMetaDataForATQ(newUKs);

        // Tables are created after the keys and indexes on existing tables; modified and added
        // foreign keys follow them, so a new key can refer to a new table.
        List<TableDefinition> newTables = ddlChanges.getCreatedTables(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForNewTables(newTables, listener);
        updateMetaDataForNewTable(newTables);

        List<AlterTableQuery> modifiedFKs = ddlChanges.getModifiedForeignKeys(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(modifiedFKs, listener);
        updateMetaDataForATQ(modifiedFKs);

        List<AlterTableQuery> newFKs = ddlChanges.getAddedForeignKeys(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForATQ(newFKs, listener);
        updateMetaDataForATQ(newFKs);

        // For each dropped table, the listener gets the definition that MetaDataUtil holds under
        // that name, and the table's TableDetails rows are then deleted.
        List<String> droppedTableName = ddlChanges.getDroppedTableNames(DDLChanges.DDLOperationType.INSTALL);
        invokeListenerForDropTables(droppedTableName, listener);
        updateMetaDataForDropeedTable(droppedTableName);

        // Column drops come last. On install, the old dictionary is registered again before the
        // listener sees them; the new dictionary is then registered in both modes before the
        // metadata rows are updated.
        List<AlterTableQuery> droppedColumns = ddlChanges.getDroppedColumns(DDLChanges.DDLOperationType.INSTALL);

        if (isInstall()) {
            DataDictionary dd = DataDictionaryParser.getDataDictionary(oldURL);
            MetaDataUtil.removeDataDictionaryConfiguration(dd.getName());
            MetaDataUtil.addDataDictionaryConfiguration(dd);
        }

        invokeListenerForATQ(droppedColumns, listener);

        DataDictionary dd = DataDictionaryParser.getDataDictionary(newURL);
        MetaDataUtil.removeDataDictionaryConfiguration(dd.getName());
        MetaDataUtil.addDataDictionaryConfiguration(dd);

        updateMetaDataForATQ(droppedColumns);

        LOGGER.log(Level.INFO, "Updating meta-dd.xml changes completed.....");
        // Recorded for the whole JVM; initializeMicKey reads it through isMetaDDChangesApplied, so
        // the changes are not applied twice.
        System.setProperty("META_DD_XML_CHANGES_DONE","true");
    }

    /**
     * Logs the SQL that the current adapter generates for each query and whether the query is
     * marked executable, then passes it to the listener. An exception from the listener stops the
     * remaining queries.
     */
    private static void invokeListenerForATQ(List<AlterTableQuery> queries, DDChangeListener listener) throws Exception {
        for (AlterTableQuery atq : queries) {
            LOGGER.log(Level.INFO, "Going to execute query :: {0}, isExecutable :: {1}", new Object[] {RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq), atq.isExecutable()});
            listener.preInvokeForAlterTable(atq);
        }
    }

    /**
     * SchemaBrowserUtil turns each query into changes to the metadata tables. Empty results are
     * skipped, and generated values are filled in before the update is written.
     */
    private static void updateMetaDataForATQ(List<AlterTableQuery> alterQueries) throws DataAccessException, MetaDataException {
        for (AlterTableQuery atq : alterQueries) {
            DataObject alterDO = SchemaBrowserUtil.alterTableDefinition(atq);
            if (!alterDO.isEmpty()) {
                DataAccess.fillGeneratedValues(alterDO);
                DataAccess.update(alterDO, false);
            }
        }
    }

    private static void invokeListenerForNewTables(List<TableDefinition> tables, DDChangeListener listener) throws Exception {
        for (TableDefinition td : tables) {
            LOGGER.log(Level.INFO, "Going to execute query :: {0}", new Object[] {RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable(td)});
            listener.preInvokeForCreateTable(td);
        }
    }

    /**
     * Each new table is added in its own data object, with its table order filled in, in list
     * order.
     */
    private static void updateMetaDataForNewTable(List<TableDefinition> newTables) throws DataAccessException, MetaDataException {
        for (TableDefinition td : newTables) {
            DataObject addedData = DataAccess.constructDataObject();
            SchemaBrowserUtil.addTableDefinitionInDO(td.getModuleName(), td, addedData);
            SchemaBrowserUtil.fillTableOrderInDO(addedData);
            DataAccess.add(addedData, false);
        }
    }

    /**
     * Logs the DROP statement the adapter generates and gives the listener the table definition
     * found by name.
     */
    private static void invokeListenerForDropTables(List<String> tableNames, DDChangeListener listener) throws Exception {
        for (String tableName : tableNames) {
            LOGGER.log(Level.INFO, "Going to execute query :: {0}", new Object[] {RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForDrop(tableName, true)});

            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            listener.preInvokeForDropTable(td);
        }
    }

    private static void updateMetaDataForDropeedTable(List<String> tableNames) throws DataAccessException  {
        for (String tableName : tableNames) {
            // comparator 0 is an equality match
            Criteria cri = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
            DataAccess.delete("TableDetails", cri);
        }
    }

    /**
     * Boolean.getBoolean is true only when the system property is "true", ignoring case; an unset
     * property reads as false.
     */
    private static boolean isMetaDDChangesApplied(){
        return Boolean.getBoolean("META_DD_XML_CHANGES_DONE");
    }

    private static boolean isPersistenceDDChangesApplied(){
        return Boolean.getBoolean("PERS_DD_XML_CHANGES_DONE");
    }

    public static void stopDBServer(int port, String userName, String passwd ) throws IOException {
        stopDBServer(userName, passwd);
    }
    
    /**
     * Chooses how to stop by DBName: postgres and mysql go through their adapters, and firebird
     * through PersistenceInitializer with failures logged. Any other name, or StartDBServer false
     * in either place, does nothing.
     */
    private static void  stopDBServer(String userName, String passwd) throws IOException {
        if (PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true") && System.getProperty("StartDBServer", "true").equalsIgnoreCase("true")) {
            String dbName = PersistenceInitializer.getConfigurationValue("DBName");
            Properties dbProps = PersistenceInitializer.getDefaultDBProps();
            String url = dbProps.getProperty("url");

            if (dbName.equalsIgnoreCase("postgres")) {
                stopPostgresDBServer(url, userName, passwd);
            } else if(dbName.equalsIgnoreCase("mysql")) {
                stopMysqlDBServer(url, userName, passwd);
            } else if(dbName.equalsIgnoreCase("firebird")) {
                try {
                    PersistenceInitializer.stopDB();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Unable to stop FireBird database ::  {0}", ex);
                }
            }
        } else {
           return;
        }
    }

    /**
     * Sets stopscript to true before the adapter's shutdown. The adapter must be a
     * PostgresDBAdapter, or the cast fails, and SQL errors come back as an IOException with the
     * original as its cause.
     */
    private static void stopPostgresDBServer(String url, String userName, String passwd) throws IOException {
        System.setProperty("stopscript", "true");
        LOGGER.log( Level.INFO, "stopscript property is set as true to forcefully stop the DB.");
        try {
            ((PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter()).shutDownDB(url, userName, passwd);
        } catch (SQLException e) {
            IOException exception = new IOException(e.getMessage(), e);
            throw exception;
        }

    }

    /**
     * After the adapter's stop, waits for the server's .pid file in <db.home>/data to go; db.home
     * defaults to <server.dir>/mysql. No .pid file at all counts as stopped. Otherwise the first
     * file found is checked once a second, up to check.pid.status.timeout times, and an
     * IOException is thrown if it is still there.
     */
    private static void stopMysqlDBServer(String url, String userName, String passwd) throws IOException {
        System.setProperty("stopscript", "true");
        LOGGER.log( Level.INFO, "stopscript property is set as true to forcefully stop the DB.");
        try {
           RelationalAPI.getInstance().getDBAdapter().stopDB(url, userName, passwd);
        } catch (Exception e) {
            IOException ioe = new IOException(e);
            throw ioe;
        }
        String defaultDBHome = getServerDir() + File.separator + "mysql";
        String db_home = System.getProperty("db.home", defaultDBHome);
        File dataDirectory = new File(db_home + File.separator + "data");
        File[] listOfFiles = dataDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".pid");
            }
        });

        // Example: check.pid.status.timeout=5 allows about 5 seconds of waiting; a non-numeric
        // value throws NumberFormatException.
        int checkPIDStatusTimeout = Integer.parseInt(System.getProperty("check.pid.status.timeout", "25"));
        LOGGER.log(Level.INFO, "Check PID status default timeout ", checkPIDStatusTimeout);
        if(listOfFiles.length == 0)
        {
            LOGGER.log(Level.INFO, "DB server shutdown successful.");
              return;
        }
        // wait up to the timeout (one second per try) for the pid file to disappear
        for(int j = 0 ; j < checkPIDStatusTimeout; j ++)
        {
              if(!listOfFiles[0].exists() ){
                  LOGGER.log(Level.INFO, "{0}.pid file doesn't exist.DB server shutdown successful...", listOfFiles[0].getName());
                  return;
        }
         LOGGER.log(Level.WARNING, "{0}.pid file exist. Waiting for DB server shutdown...", listOfFiles[0].getName());
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
     throw new IOException("Unable to StopDB server !!!!!");
    }

    /**
     * halt writes server.home/Patch/ppm.err. While the file exists, every new run stops here with
     * a dialog or console message and a RuntimeException.
     */
    public static void checkForPPMErrors() throws Exception {

        java.io.File file = new java.io.File(System.getProperty("server.home") + "/Patch/ppm.err");
        if (file.exists()) {
            String message = "Some exception occurred during previous patch installation / uninstallation. Please contact support team.";

            if(!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, message);
            } else {
                 ConsoleOut.println(message);
            }
            throw new RuntimeException(message);
        }
    }


    /**
     * Uses the default message; see the overload below.
     */
    public static int halt() {
       return halt("Irrevertable exception occurred.");
    }
    
    /**
     * Stops the database, ignoring failures, and appends the fixed support message to
     * server.home/Patch/ppm.err, so checkForPPMErrors blocks later runs. It then prints
     * haltMessage. It returns 5 and does not exit the JVM.
     */
    public static int halt(String haltMessage)
   {
        try
        {
            stopDB();
        }
        catch (Exception e)
        {
            //Ignore
        }
        try
        {
            FileOutputStream fos = null;
            String message = "Some exception occurred during previous patch installation / uninstallation. Please contact support team.";
            try
            {
                java.io.File file = new java.io.File(System.getProperty("server.home") + "/Patch/ppm.err");
                System.out.println("File " +file);
                // Opened in append mode, so earlier content stays and each halt adds the message
                // again.
                fos = new FileOutputStream(file, true);
                fos.write(message.getBytes());
            }
            finally
            {
                if (fos != null)
                    fos.close();
            }       
        }
        catch (Exception e)
        {
            System.out.println("Error Occured while writing ppm.err file.");
            e.printStackTrace();
        }
        System.out.println("\n\nError occurred :: "+ haltMessage +"\n\n");
        return 5;
   }
    

    /**
     * A PrintStream that turns output into INFO records of the java.util.logging logger SYSOUT or
     * SYSERR; initLog installs one as System.out and one as System.err. Text from the inherited
     * print methods reaches it as bytes in write(byte[], int, int).
     */
    public static class DummyLogger extends PrintStream {
        /**
         * Chosen by the constructor: SYSOUT for standard output and SYSERR for standard error.
         */
        Logger logger = null;

        public DummyLogger(boolean isSysOut) {
            super(System.err);
            if (isSysOut) {
                logger = Logger.getLogger("SYSOUT");
            } else {
                logger = Logger.getLogger("SYSERR");
            }

        }

        /**
         * flush, close and setError do nothing and checkError always reports false, so closing
         * System.out leaves the logger and the underlying stream open.
         */
        public void flush() {
        }

        public void close() {

        }

        public boolean checkError() {
            return false;
        }

        protected void setError() {
        }

        /**
         * The byte is logged as its character, so writing 'A' logs "A".
         */
        public void write(int b) {
           // Only the low 8 bits are used, so a character encoded in several bytes comes out as
           // several one-character records.
           logger.log(Level.INFO, String.valueOf((char) (b & 0xFF)));
        }

        /**
         * Each call is one log record, so text written in pieces gives several records; a zero
         * length logs nothing.
         */
        public void write(byte buff[], int off, int len) {
            if (buff != null && len > 0) {
                logger.log(Level.INFO, new String(buff, off, len));
            }

        }

        /**
         * The trimmed text is logged; a null or empty array and whitespace-only text are dropped.
         */
        public void println(char message[]) {
            if (message != null && message.length > 0) {
                String str = String.valueOf(message).trim();
                if (str.length() > 0 && !str.equals("\n")) {
                    logger.log(Level.INFO, str);
                }
            }
        }

        /**
         * A space or a newline on its own is not logged, but other whitespace, such as a tab, is.
         */
        public void println(char message) {
            if (message != ' ' && message != '\n') {
                logger.log(Level.INFO, String.valueOf(message));
            }
        }

        public void println(boolean message) {
            logger.log(Level.INFO, (message ? "true" : "false"));
        }

        /**
         * Text that is blank after trimming is dropped, but the text logged is the untrimmed
         * toString; print(Object) below works the same way.
         */
        public void println(Object message) {
            if (message != null) {
                String str = message.toString().trim();
                if (str.length() > 0 && !str.equals("\n")) {
                    logger.log(Level.INFO, message.toString());
                }
            }
        }

        public void print(Object message) {
            if(message != null){
                String str = message.toString().trim();
                if(str.length()>0 && !str.equals("\n")){
                    logger.log(Level.INFO, message.toString());
                }
            }
        }
    }

    /**
     * UpdateOperation must be set, which initializeForInstall and initializeForRevert do; when it
     * is unset, this throws NullPointerException.
     */
    public static boolean isInstall() {
        return System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL));
    }

    /**
     * The backup folder relative to server.dir, such as Patch/V/C/; it is null before
     * initializeForInstall or initializeForRevert.
     */
    public static String getBackUpDir(){
        return System.getProperty("backUpDir");
    }

    /**
     * init sets this to the canonical server.home with forward slashes; it is null before init.
     */
    public static String getServerDir(){
        return System.getProperty("server.dir");
    }

    /**
     * Copies a process stream line by line to the given logger. With no logger, each line goes to
     * the installer console with a leading carriage return, so it overwrites the line before. The
     * thread ends at end of stream, and a read error is logged.
     */
    private static class ProcessWriter extends Thread {

        BufferedReader br;
        Logger log = null;
        ProcessWriter(BufferedReader br, Logger logger) {
            this.br = br;
            log = logger;

        }

        public void run() {
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    if (log == null) {
                        com.adventnet.tools.update.installer.ConsoleOut.print("\r" + line);
                    } else {
                        log.info(line);
                    }
                }
            } catch (Exception exc) {
                LOGGER.severe(exc.getMessage());
            }
        }
    }

    /**
     * Starts one reader thread for standard error and one for standard output, so the child is not
     * blocked by a full pipe. The threads are not joined, so lines may still be logged after the
     * caller's waitFor returns.
     */
    public static void dump(Process p, Logger logger) {

        ProcessWriter pw = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getErrorStream())), logger);
        ProcessWriter pw1 = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getInputStream())), logger);
        pw.start();
        pw1.start();
    }

    /**
     * Property overrides come first. For Linux the default is 7za_64 when sun.arch.data.model is
     * "64" and 7za otherwise. Any OS name that is neither Windows nor Linux gets the Mac default.
     * Paths come back as configured, so relative ones stay relative.
     */
    public static String get7zipPath(Properties props, String osName) {
        osName = osName.toLowerCase(Locale.ENGLISH);
        String architecture = System.getProperty("sun.arch.data.model");
        if (osName.contains("windows")) {
            return props.getProperty("tools.7zip.win.path", "tools/archiver/7za.exe");
        }
        else if(osName.contains("linux")) {
            return props.getProperty("tools.7zip.lin.path", "tools/archiver/7za" + ((architecture.equals("64")) ? "_64" : ""));
        }
        else
        {
            return props.getProperty("tools.7zip.mac.path", "tools/archiver/7za_mac");
        }
    }
   
   /**
    * Builds the UPDATE SQL from an UpdateQuery that has no criteria set, so STATUS is written
    * without a row filter, and runs it directly through RelationalAPI.
    */
   public static void updateStatus(int status) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("ServerStatus");
        uq.setUpdateColumn("STATUS", status);
        RelationalAPI rel = RelationalAPI.getInstance();
        String updateQuery = rel.getDBAdapter().getSQLGenerator().getSQLForUpdate(uq.getTableName(), uq.getUpdateColumns(), uq.getCriteria());
        RelationalAPI.getInstance().execute(updateQuery);
    }
   /**
    * Finds the Default_Task_Input row whose VARIABLE_NAME is framework.online.backup and fetches
    * the task rows of its INSTANCE_ID. When the Task_Input column at index 4 holds 3, it adds
    * first.backup.after.ppm = true for that instance unless such a row already exists. Without the
    * framework.online.backup row nothing is added.
    */
   public static void addPPMBackupEntry() throws DataAccessException{
       Criteria frameworkCondition = new Criteria(Column.getColumn("Default_Task_Input","VARIABLE_NAME"), "framework.online.backup", QueryConstants.EQUAL);
       DataObject d = DataAccess.get("Default_Task_Input", frameworkCondition);
       if(!d.isEmpty()){
           long instance = (Long)d.getFirstValue("Default_Task_Input", "INSTANCE_ID");
           List<String> list = new ArrayList<String>();
           list.add("TaskEngine_Task");
           list.add("Scheduled_Task");
           list.add("Task_Input");
           list.add("Default_Task_Input");
           Criteria c = new Criteria(new Column("Task_Input", "INSTANCE_ID"), instance, QueryConstants.EQUAL);
           d=DataAccess.get(list,c);
           LOGGER.log(Level.INFO, "taskInputDO :: {0}", d);
           int enabledStatus = (Integer)d.getFirstValue("Task_Input",4);
           Criteria ppmCondition = new Criteria(Column.getColumn("Default_Task_Input","VARIABLE_NAME"), "first.backup.after.ppm", QueryConstants.EQUAL);
           Row ppmRow = d.getRow("Default_Task_Input", ppmCondition);
           if(enabledStatus == 3){
              if(ppmRow == null){
                DataObject dob = new WritableDataObject();
                Row r = new Row("Default_Task_Input");
                r.set("INSTANCE_ID",instance);
                r.set("VARIABLE_NAME","first.backup.after.ppm");
                r.set("VARIABLE_VALUE","true");
                dob.addRow(r);
                DataAccess.add(dob);
                LOGGER.log(Level.INFO, "Added first.backup.after.ppm record");
              }
              else{
                  LOGGER.log(Level.INFO, "first.backup.after.ppm record already exists");
              }
           }
           else{
               LOGGER.log(Level.INFO, "DbBackupTask Schedule is not enabled");
           }
       
       }
       else{
           LOGGER.log( Level.INFO, "Framework Backup Configuration not found. first.backup.after.ppm entry not required.");
       }
   }
    
    /**
     * Runs <pg_Home>/bin/postgres -V (postgres.exe on Windows) and returns the first line of its
     * standard output, or null if it printed nothing. The line is read before waitFor, and the
     * process is destroyed afterwards.
     */
    public static String getPostgresVersion(String pg_Home) throws IOException, InterruptedException {
        LOGGER.info("Getting current version using 'postgres' binary.");
        List<String> commandList = new ArrayList<String>();
        String postgres = new File(pg_Home).getAbsolutePath() + File.separator + "bin" + File.separator + "postgres" + (isWindows ? ".exe" : "");
        commandList.add(postgres);
        commandList.add("-V");
        Process postgresProcess = executeCommand(commandList, null, null);
        String ipStream = new BufferedReader(new InputStreamReader(postgresProcess.getInputStream())).readLine();
        int waitFor = postgresProcess.waitFor();
        LOGGER.log(Level.INFO, "postgresProcess waitFor :: {0}", waitFor);
        postgresProcess.destroy();
        LOGGER.log(Level.INFO, "Returning version {0}", ipStream);
        return ipStream;
    }
    
    /**
     * Copies every key of envVariables into the process environment, replacing inherited values of
     * the same name; null keeps the environment as inherited. Keys must be strings, and only
     * entries stored in the Properties itself are copied, not its defaults.
     */
    public static void setEnvProps(ProcessBuilder processBuilder, Properties envVariables){
        if(envVariables != null){
            Map<String, String> environment = processBuilder.environment();
            final Enumeration<Object> keys = envVariables.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                environment.put(key, envVariables.getProperty(key));
            }
        }
    }
    
    /**
     * Runs the command directly: no ext.sh is written, and no argument is masked in the log.
     */
    public static Process executeCommand(List<String> commandList, Properties envProps, File directoryPath) throws IOException{
        return executeCommand(commandList, envProps, directoryPath,false,true);
    }
    
    public static Process executeCommand(List<String> commandList, Properties envProps, File directoryPath, boolean writeToFile, boolean executeCmd) throws IOException{
        return executeCommand(commandList, envProps, directoryPath, writeToFile, executeCmd, Collections.<String>emptyList());
    }

    /**
     * As above; the entries of sensitiveData (a password in the command) are logged as "*****".
     */
    public static Process executeCommand(List<String> commandList, Properties envProps, File directoryPath, boolean writeToFile, boolean executeCmd, List<String> sensitiveData) throws IOException{
        // Masking replaces only list entries equal to a sensitive value. With sensitiveData [pw],
        // the command [tool, -p, pw] is logged as [tool, -p, *****], while the process still
        // receives the real arguments.
        List<String> loggedCommand = new ArrayList<String>();
        for(String cmd : commandList) {
            loggedCommand.add(sensitiveData.contains(cmd) ? "*****" : cmd);
        }
        // On Windows, writeToFile is ignored and the command runs directly. Otherwise the
        // arguments are appended as one space-separated line to <server.dir>/ext.sh, after a line
        // separator when the file is not empty. With executeCmd the whole script then runs under
        // sh, so every line collected in it so far runs, not only this one; without executeCmd,
        // null is returned.
        if(writeToFile && !isWindows) {
            File extFile = new File(new File(getServerDir()).getAbsolutePath() + File.separator + "ext.sh");
            LOGGER.log(Level.INFO, "Writing comman to ext.sh file ::: {0}", loggedCommand);
            RandomAccessFile f = new RandomAccessFile(extFile.getAbsolutePath(), "rw");
            if(extFile.length() != 0) {
                f.seek(extFile.length());
                f.write(System.getProperty("line.separator").getBytes());
            }
            for(String cmd : commandList) {
                f.write(cmd.toString().getBytes());
                f.write(" ".getBytes());
            }
            f.close();
            if(executeCmd) {
                LOGGER.info("Executing all commands in ext.sh ");
                List<String> extCmdList = new ArrayList<String>();
                extCmdList.add("sh");
                extCmdList.add(extFile.getAbsolutePath());
                LOGGER.log(Level.INFO, "Command to be executed ::: {0}",extCmdList);
                ProcessBuilder processBuilder = new ProcessBuilder(extCmdList);
                // The directory is set here even when it is null, which ProcessBuilder takes as
                // the current working directory, the same result the direct branch gets by leaving
                // it unset.
                processBuilder.directory(directoryPath);
                setEnvProps(processBuilder, envProps);
                return processBuilder.start();
            } else {
                return null;
            }
        } else {
            LOGGER.log( Level.INFO, "Command to be executed ::: {0}", loggedCommand);
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            if (directoryPath != null){
                processBuilder.directory(directoryPath);
            }
            setEnvProps(processBuilder, envProps);
            return processBuilder.start();
        }
    }

   
   /**
    * Records percent for getCurrentCompletedPercentage and sends the message to the installer UI
    * when the mode property is "true" (any case), and to the plain progress display otherwise.
    */
   protected static void showProgressMessage(String message, String status, int percent, Properties props) {
        currentCompletedPercentage = percent;
        if(Boolean.valueOf(props.getProperty("mode"))) {
            com.adventnet.tools.update.UpdateManagerUtil.updateInstallUIProgress(percent, message, status);
        } else {
            com.adventnet.tools.update.UpdateManagerUtil.updateProgress(percent, message, status);
        }
    }
   
   
   /**
    * On Windows, mirrors ..\dirName, relative to <server.dir>/bin, to \\peer\remoteDir\dirName
    * with robocopy /MIR, so files missing at the source are removed at the target. /XD and /XF
    * exclude the given folders and files, and /R:0 /W:0 turn retries off. On other systems nothing
    * is done.
    */
   protected static void pushChanges(String peerIP, String remoteInstallationDir, String dirName, List<String> toExclude, List<String> toExcludeFiles) throws Exception{
        Process p = null;
        int exitValue =0;
        boolean isWindows = OSCheckUtil.isWindows(OSCheckUtil.getOS());
        List<String> commandList = new ArrayList<String>();
        if(isWindows){
            commandList.add("cmd");
            commandList.add("/c");
            commandList.add("robocopy");
            commandList.add("..\\" + dirName);
            commandList.add("\\\\" + peerIP + "\\" +remoteInstallationDir+"\\"+dirName);
            commandList.add("/MIR");
            commandList.add("/tee");

            if(toExclude != null && toExclude.size()>0){
                commandList.add("/XD");
                commandList.addAll(toExclude);
            }
            if(toExcludeFiles != null && toExcludeFiles.size()>0){
                commandList.add("/XF");
                commandList.addAll(toExcludeFiles);
            }
            commandList.add("/R:0");
            commandList.add("/W:0");
            LOGGER.info("robcopy command to be executed" + commandList);

            File dirPath = new File(getServerDir() + File.separator + "bin/");
            try{
               
                p = executeCommand(commandList,null,dirPath);
                dump(p, LOGGER);
                p.waitFor();
                exitValue = p.exitValue();
                // robocopy exit codes of 8 and above signal failure
                if(exitValue >= 8)
                {
                    // Codes 8 through 16 are reported as mirroring errors and anything above 16 as
                    // a script error; codes below 8, such as 1 when files were copied, count as
                    // success.
                    if((exitValue) >7 && (exitValue) < 17){
                        throw new Exception ("Error in mirroring Files. ErrorCode :[ " + exitValue + " ]");
                     }
                    throw new Exception("Error in executing script. ErrorCode :[ " + exitValue + " ]");
                }
                LOGGER.info("Mirroring completed. ExitValue :[ " + exitValue + " ]");

            }
            finally{
                if (p != null) {
                    p.destroy();
                }
            }
        }
    }
   
    /**
     * On Windows, runs the given command line through cmd /c and logs its exit code without
     * failing on a non-zero one; on other systems it only logs that this is unsupported. dump
     * drains the output, and the process is destroyed at the end.
     */
    public static void executeNetUseCommand(String command) throws Exception
    {
        Process p = null;
        try
        {
            boolean isWindows = OSCheckUtil.isWindows(OSCheckUtil.getOS());
            if(isWindows)
            {
                List<String> commandList = new ArrayList<String>();
                commandList.add("cmd");
                commandList.add("/c");
                commandList.add(command);
                LOGGER.log(Level.INFO, "Command to be executed {0}", commandList);

                File dirPath = new File(getServerDir() + File.separator + "bin/");

                p = executeCommand(commandList,null,null);
                dump(p, LOGGER);
                p.waitFor();
                int exitValue = p.exitValue();
                LOGGER.log(Level.INFO, "Net use Process completed with exit code: [{0}]", exitValue);
            }
            else
            {
                LOGGER.info("FOS in not supported in Linux yet");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (p != null) {
                p.destroy();
            }
        }
    }
    
    /**
     * Appends confProps to the PostgreSQL extension configuration and to the matching file in the
     * share folder, which is share on Windows and share/postgresql elsewhere. With an ext_conf
     * folder, the targets are ext_conf/00framework_ext.conf, which must already exist, and share's
     * 00framework_ext.conf. Otherwise, with a data folder, they are data/postgres_ext.conf,
     * created when missing, and share's postgresql.conf.sample. Every failure is logged, never
     * thrown.
     */
    public static void updatePostgresConfFiles(String pgHome, Properties confProps, String checkKey, String checkValue){
        String pgDataDir = pgHome + File.separator + "data";
        String pgExtDir = pgHome + File.separator + "ext_conf";
        boolean writeProps = false;
        if(new File(pgExtDir).exists()){
            String pgExtConf = pgExtDir + File.separator + "00framework_ext.conf";
            File pgExtConfFile = new File(pgExtConf);
            try {
                if (pgExtConfFile.exists()) {
                    Properties props = FileUtils.readPropertyFile(pgExtConfFile);
                    // A file is appended to only when checkKey is absent or its trimmed value
                    // starts with checkValue; with checkValue "on", "on" passes and "off" does
                    // not.
                    if (props.getProperty(checkKey) == null || props.getProperty(checkKey).trim().startsWith(checkValue)) {
                        LOGGER.log(Level.INFO, "Appending to existing file :: {0}", pgExtConfFile);
                        writeProps = true;
                    }
                }else{
                    throw new FileNotFoundException("00framework_ext.conf not found at :: " + pgExtConfFile.getCanonicalPath());
                }
                if(writeProps){
                    writePropsToConfFile(pgExtConf, confProps);
                }  
            } catch (Exception e) {
                LOGGER.log( Level.SEVERE, "Exception occured while updating postgres configurations");
                e.printStackTrace();
            } 
            File pgsqlShareDir;
            if(OSCheckUtil.getOS() == OSCheckUtil.WINDOWS){
                pgsqlShareDir = new File(pgHome + File.separator + "share");
            }else{
                pgsqlShareDir = new File(pgHome + File.separator + "share" + File.separator + "postgresql");
            }
            // Reset, so the result for the first file does not carry over to the share file.
            writeProps = false;
            if(pgsqlShareDir.exists()){
                String pgsqlSampleLocation = pgsqlShareDir.getAbsolutePath() + File.separator + "00framework_ext.conf";
                File pgsqlSampleFile = new File(pgsqlSampleLocation);

                try {
                    if(pgsqlSampleFile.exists()) {
                        LOGGER.log(Level.INFO, "Appending to existing file :: {0}", pgsqlSampleLocation);
                        Properties props = FileUtils.readPropertyFile(pgsqlSampleFile);
                        if (props.getProperty(checkKey) == null || props.getProperty(checkKey).trim().startsWith(checkValue)) {
                            writeProps = true;
                        }
                        if(writeProps){
                            writePropsToConfFile(pgsqlSampleLocation, confProps);
                        }
                    }
                    else{
                        LOGGER.log(Level.INFO, "File Not Found :: {0}", pgsqlSampleLocation);
                    }
                } catch (Exception e) {
                    LOGGER.log( Level.SEVERE, "Exception occured while updating postgres sample configurations");
                    e.printStackTrace();
                }
            }
        }else if(new File(pgDataDir).exists()){

            String pgExtConf = pgDataDir + File.separator + "postgres_ext.conf";
            File pgExtConfFile = new File(pgExtConf);
            try {
                if (pgExtConfFile.exists()) {
                    Properties props = FileUtils.readPropertyFile(pgExtConfFile);
                    if (props.getProperty(checkKey) == null || props.getProperty(checkKey).trim().startsWith(checkValue)) {
                        LOGGER.log(Level.INFO, "Appending to existing file :: {0}", pgExtConfFile);
                        writeProps = true;
                    }
                } else {
                    LOGGER.log(Level.INFO, "Creating new file :: {0}", pgExtConfFile);
                    writeProps = true;
                }

                if(writeProps){
                    writePropsToConfFile(pgExtConf, confProps);
                }  
            } catch (Exception e) {
                LOGGER.log( Level.SEVERE, "Exception occured while updating postgres configurations");
                e.printStackTrace();
            }

            File pgsqlShareDir;
            if(OSCheckUtil.getOS() == OSCheckUtil.WINDOWS){
                pgsqlShareDir = new File(pgHome + File.separator + "share");
            }else{
                pgsqlShareDir = new File(pgHome + File.separator + "share" + File.separator + "postgresql");
            }
            writeProps = false;
            if(pgsqlShareDir.exists()){
                String pgsqlSampleLocation = pgsqlShareDir.getAbsolutePath() + File.separator + "postgresql.conf.sample";
                File pgsqlSampleFile = new File(pgsqlSampleLocation);

                try {
                    if(pgsqlSampleFile.exists()) {
                        LOGGER.log(Level.INFO, "Appending to existing file :: {0}", pgsqlSampleLocation);
                        Properties props = FileUtils.readPropertyFile(pgsqlSampleFile);
                        if (props.getProperty(checkKey) == null || props.getProperty(checkKey).trim().startsWith(checkValue)) {
                            writeProps = true;
                        }
                        if(writeProps){
                            writePropsToConfFile(pgsqlSampleLocation, confProps);
                        }
                    }
                    else{
                        LOGGER.log(Level.INFO, "File Not Found :: {0}", pgsqlSampleLocation);
                    }
                } catch (Exception e) {
                    LOGGER.log( Level.SEVERE, "Exception occured while updating postgres sample configurations");
                    e.printStackTrace();
                }
            }
        }else{
            LOGGER.log( Level.SEVERE, "Either conf directory or data directory doesnot exists at [{0}] or [{1}]", new Object[]{pgExtDir, pgDataDir});
        }
    }
    
    /**
     * Appends each property as key = value with a blank line before it, and a blank line at the
     * end. Repeated calls add the keys again, and Properties.load keeps the last occurrence of a
     * key. I/O errors are printed and swallowed.
     */
    public static void writePropsToConfFile(String confFile, Properties props){
        try{
            LOGGER.log(Level.INFO,"Writing Props to file :: {0}",confFile);
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(confFile, true)));
            Enumeration<?> e = props.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                out.println(System.getProperty("line.separator") + key + " = " + props.getProperty(key));
            }
            out.println(System.getProperty("line.separator"));
            out.close();
        }catch(IOException e){
            e.printStackTrace();
        }
    }
    
    /**
     * The percentage the progress shown last (showProgressMessage) stands at; 0 before any.
     */
    public static int getCurrentCompletedPercentage() {
        return currentCompletedPercentage;
    }

    /**
     * Nothing is escaped: the text is wrapped as it is, so a b becomes "a b", even if it contains
     * a double quote.
     */
    public static String encloseQuotes(String str) {
        return "\"" + str + "\"";
    }

    /**
     * Sets the permission bits of the file (with recursive, of all below it too) by chmod, given in octal
     * as "755". Windows keeps no such bits, so there nothing is done.
     */
    public static void changePermissionOfFile(String filePath, boolean recursive, String permission) throws IOException, InterruptedException {
        if(isWindows) {
            return;
        }
        List<String> commandList = new ArrayList<String>();
        commandList.add("chmod");
        if(recursive) {
            commandList.add("-R");
        }
        commandList.add(permission);
        commandList.add(filePath);
        // dump drains the output so chmod does not stall on a full pipe; a non-zero exit throws
        // IOException with the exit value.
        Process chmod = executeCommand(commandList, null, null);
        dump(chmod, LOGGER);
        if(chmod.waitFor() != 0) {
            throw new IOException("chmod " + permission + " " + filePath + " exited with value :: " + chmod.exitValue());
        }
    }

    /**
     * The module names a module.xml lists (modulename of each element under its root), in ascending
     * moduleorder.
     */
    public static List<String> getModuleNames(String moduleXmlPath) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // DOCTYPE declarations are refused, so the parser resolves no external entities, and a
        // file that has one fails with SAXException.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList modules = dbf.newDocumentBuilder().parse(new File(moduleXmlPath)).getDocumentElement().getChildNodes();
        // Keyed by moduleorder, so the values come out in ascending order. Two modules with the
        // same order keep only the later name, and a missing or non-numeric moduleorder throws
        // NumberFormatException.
        TreeMap<Integer, String> moduleOrderVsModuleName = new TreeMap<Integer, String>();
        for(int i = 0; i < modules.getLength(); i++) {
            // Text and comment nodes between the module elements are skipped.
            if(modules.item(i) instanceof Element) {
                Element module = (Element) modules.item(i);
                moduleOrderVsModuleName.put(Integer.valueOf(module.getAttribute("moduleorder")), module.getAttribute("modulename"));
            }
        }
        return new ArrayList<String>(moduleOrderVsModuleName.values());
    }

    /** The text encrypted with the algorithm (0 DES, 1 AES-128, 2 AES-256) under the crypt tag in use. */
    public static String encrypt(String plainText, int cryptAlgo) {
        return CryptoUtil.encrypt(plainText, cryptAlgo);
    }

    /** The plain text of a cipher text of the algorithm under the crypt tag in use; any other text as it is. */
    public static String decrypt(String cipherText, int cryptAlgo) {
        return CryptoUtil.decrypt(cipherText, cryptAlgo);
    }

    /** The framework's meta-dd.xml of the current build, without creating tables. */
    public static void loadMetaDDXML() throws Exception {
        MetaDataAccess.loadDataDictionary(DataDictionary.class.getResource("conf/meta-dd.xml"), false);
    }

    /** The framework's data-dictionary.xml of the current build, without creating tables. */
    public static void loadPersistenceDDXML() throws Exception {
        MetaDataAccess.loadDataDictionary(DataDictionary.class.getResource("conf/data-dictionary.xml"), false);
    }

    /**
     * The dictionaries of the modules of conf/module.xml other than Persistence, without creating tables: the copy
     * the patch replaced (in the backup folder) when there is one, so that they describe the database as it is
     * before the migration.
     */
    public static void loadNonPersistenceModule() throws Exception {
        for (String moduleName : getModuleNames(getServerDir() + "/conf/module.xml")) {
            if ("Persistence".equals(moduleName)) {
                continue;
            }
            File backup = new File(getServerDir() + "/" + getBackUpDir() + "/conf/" + moduleName + "/data-dictionary.xml");
            File current = new File(getServerDir() + "/conf/" + moduleName + "/data-dictionary.xml");
            File dd = backup.exists() ? backup : current;
            if (dd.exists()) {
                MetaDataUtil.loadDataDictionary(dd.toURI().toURL(), false, moduleName);
            }
            // dd-files.xml is looked for even when the module has no data-dictionary.xml, and the
            // backup folder is passed first, so it wins there too.
            loadDDFiles(backup.getParentFile(), current.getParentFile(), moduleName);
        }
    }

    /**
     * Loads the dictionaries of a module of several, which its dd-files.xml lists (ConfFile URL, relative to the
     * module's folder): that of the folder, else that of the other folder; each file likewise.
     */
    static void loadDDFiles(File moduleDir, File otherModuleDir, String moduleName) throws Exception {
        // Example: with dd-files.xml only in the current folder and a listed a.xml only in the
        // backup folder, the list is read from the current folder and a.xml from the backup. A
        // listed file found in neither folder is still passed on, under the second folder's path.
        File ddFiles = new File(moduleDir, "dd-files.xml").exists() ? new File(moduleDir, "dd-files.xml") : new File(otherModuleDir, "dd-files.xml");
        if (ddFiles.exists()) {
            for (Iterator it = Xml2DoConverter.transform(ddFiles.toURI().toURL(), false).getRows("ConfFile"); it.hasNext();) {
                String url = (String) ((Row) it.next()).get("URL");
                File file = new File(moduleDir, url).exists() ? new File(moduleDir, url) : new File(otherModuleDir, url);
                MetaDataUtil.loadDataDictionary(file.toURI().toURL(), false, moduleName);
            }
        }
    }

    /**
     * Records, once, the crypt tag in use before the patch as the product stat oldCryptTag: that of the extended
     * configuration (customer.config), else that of the persistence configuration the patch replaced (backup
     * folder), else that of the parser's file.
     */
    public static void validateCryptTag(ConfigurationParser parser) throws Exception {
        // Once the stat is stored, later calls return here at once.
        if (com.adventnet.tools.update.installer.UpdateManager.getProductStat("oldCryptTag") != null) {
            return;
        }
        String tag = null;
        String extended = System.getProperty("customer.config");
        if (extended != null && new File(extended).exists()) {
            tag = new ConfigurationParser(extended).getConfigurationValue("CryptTag");
        }
        File replaced = new File(getServerDir() + "/" + getBackUpDir() + "/conf/Persistence/persistence-configurations.xml");
        if (tag == null && replaced.exists()) {
            tag = new ConfigurationParser(replaced.getPath()).getConfigurationValue("CryptTag");
        }
        // When none of the three sources has a CryptTag, String.valueOf stores the text "null",
        // which still counts as recorded.
        if (tag == null) {
            tag = parser.getConfigurationValue("CryptTag");
        }
        LOGGER.log(Level.INFO, "Crypt tag before the patch recorded");
        com.adventnet.tools.update.installer.UpdateManager.setProductStats("oldCryptTag", String.valueOf(tag));
    }

    /**
     * When the patch's persistence configuration names another cryptAlgo than the one in use before it (product stat
     * oldCryptAlgo, "des" when none), re-encrypts the encrypted configurations of the extended configuration file
     * (customer.config) from the old algorithm to the new, under the crypt tag of that file; the file as it was is kept
     * first in the backup folder's customerConf.
     */
    public static void handleEncryptionAlgorithm() throws Exception {
        // Example: with no oldCryptAlgo stat and cryptAlgo X in the patch's file, des is compared
        // with X, ignoring case. Equal names, or no extended file, end the method before anything
        // changes.
        String oldAlgo = com.adventnet.tools.update.installer.UpdateManager.getProductStat("oldCryptAlgo");
        oldAlgo = oldAlgo == null ? "des" : oldAlgo;
        String newAlgo = new ConfigurationParser(System.getProperty("server.home", ".") + "/conf/Persistence/persistence-configurations.xml")
                .getConfigurationValue("cryptAlgo");
        newAlgo = newAlgo == null ? "des" : newAlgo;
        // An unset customer.config is checked as a file named null.
        File extended = new File(String.valueOf(System.getProperty("customer.config")));
        if (oldAlgo.equalsIgnoreCase(newAlgo) || !extended.exists()) {
            return;
        }
        LOGGER.log(Level.INFO, "Crypt algorithm changed from {0} to {1}", new Object[] {oldAlgo, newAlgo});
        ConfigurationParser parser = new ConfigurationParser(extended.getPath());
        String tag = EnDecryptUtil.getCryptTag();
        // The crypt tag is switched to the extended file's own tag for the conversion and restored
        // in the finally block, even when a value fails to convert.
        EnDecryptUtil.setCryptTag(parser.getConfigurationValue("CryptTag"));
        java.util.HashMap<String, String> values = new java.util.HashMap<String, String>();
        try {
            for (String key : PersistenceUtil.getEncryptedConfigurations()) {
                if (parser.getConfigurationValue(key) != null) {
                    // Each encrypted configuration present in the file is decrypted with the old
                    // algorithm and encrypted with the new, both under that tag; all results are
                    // collected before anything is written.
                    String plain = decrypt(parser.getConfigurationValue(key), EnDecryptUtil.getIntValueForAlgorithm(oldAlgo));
                    values.put(key, encrypt(plain, EnDecryptUtil.getIntValueForAlgorithm(newAlgo)));
                }
            }
        } finally {
            EnDecryptUtil.setCryptTag(tag);
        }
        // The copy is made only when no backup exists yet, so a second run keeps the file as it
        // was before the first.
        File backup = new File(getBackUpDir(), "customerConf/customer-config.xml");
        if (!backup.exists()) {
            FileUtils.copyFile(extended, backup);
        }
        ConfigurationParser.writeExtendedPersistenceConfFile(values, new java.util.HashMap<String, Properties>(), null, null);
    }
}
