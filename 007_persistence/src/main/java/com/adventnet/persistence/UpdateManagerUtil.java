/*
 * Prepares the persistence layer for a patch install or revert and then starts the database and
 * loads data dictionaries. It sets server paths, sends logging and the standard streams to log
 * files, and checks that the server is stopped and that no earlier run left a ppm.err file behind.
 * State is shared through static fields (listener class names, preferences, jar files, the
 * modified flags, the PPM file list) and through JVM system properties such as UpdateOperation,
 * backUpDir, server.dir and STARTING_TO_PROCESS, which most methods read. Callers start with
 * initializeForInstall or initializeForRevert, which run init, initLog,
 * setXMLsDefaultConfigurations, the port and ppm.err checks, then initializeMicKey. On failure,
 * halt stops the database and writes ppm.err, which blocks the next run.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.mysql.MySqlDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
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
import com.adventnet.persistence.internal.Operation;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DataDictionariesInfo;
import com.adventnet.persistence.migration.MetaDDListener;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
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

/**
 * Utility methods used by the Update Manager during patch install and revert.
 */

public class UpdateManagerUtil {

	/**
	 * Every member is static; the private constructor keeps the class from being instantiated.
	 */
	private UpdateManagerUtil() {

	}
	/**
	 * INSTALL and REVERT are stored as decimal strings in the UpdateOperation system property and
	 * compared through String.valueOf.
	 */
	public static final int INSTALL = 1;

	public static final int REVERT = 2;

	/**
	 * Processor state codes, written as strings to the STARTING_TO_PROCESS system property by
	 * setProcessorState.
	 */
	public static final int INSTALL_STARTED = 1;
	public static final int INSTALL_INIT = 2;  // init() and persistance-configuration.xml FilpLogs.
	public static final int INSTALL_INIT_LOGS = 3; //FlipLogs
	public static final int INSTALL_INITIALIZE_MICKEY = 4; //MacKey init. my.cnf replacement.
	public static final int INSTALL_UPDATE_META_DD = 5;
	public static final int INSTALL_PERS_XML_GENERATION = 6;
	public static final int INSTALL_UPDATE_DD = 7;
	public static final int INSTALL_UPDATE_DVH = 8;
	public static final int INSTALL_UPDATE_PERS_XMLS = 9;
	public static final int INSTALL_UPDATE_DOXMLS = 10;
	public static final int INSTALL_COMPLETED = 11;
	public static final int INSTALL_STOPDB = 12; //stopDB

	/**
	 * Of all the state codes, this class itself sets only the INIT, INIT_LOGS and
	 * INITIALIZE_MICKEY ones, choosing the install or revert variant from UpdateOperation.
	 */
	public static final int REVERT_STARTED = 12;
	public static final int REVERT_INIT = 13; // same as above
	public static final int REVERT_INIT_LOGS = 14; // same as above
	public static final int REVERT_INITIALIZE_MICKEY = 15; // same as above
	public static final int REVERT_UPDATE_META_DD = 16;
	public static final int REVERT_UPDATE_DD = 17;
	public static final int REVERT_UPDATE_DVH = 18;
	public static final int REVERT_UPDATE_PERS_XMLS = 19;
	public static final int REVERT_UPDATE_DOXMLS = 20;
	public static final int REVERT_COMPLETED = 21;  // this is the last line of code executed in revert.
	
	/**
	 * Returns the live shared list, not a copy; loadPPMFileList fills it.
	 */
	static List<String> getFilesInPPM() {
		return filesInPPM;
	}

	/**
	 * Undoes the redirection done at the end of initLog, sending both standard out and standard
	 * err back to ConsoleOut.out.
	 */
	public static void revertToConsoleLog() {
		System.setOut(ConsoleOut.out);
		System.setErr(ConsoleOut.out);
	}

	private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());
	/**
	 * Set to true by initializeMicKey when meta-dd.xml differs between the backup jar and the
	 * current jar; never reset to false afterwards.
	 */
	private static boolean isMetaDDModified = false;
	private static boolean isPersistenceDDModified = false;
	/**
	 * Both jar files are assigned in initializeMicKey and stay null until it gets past the
	 * empty-database check.
	 */
	private static File oldPersistenceJar = null;
	private static File newPersistenceJar = null;
	/**
	 * Entries are only appended, so calling loadPPMFileList twice duplicates them.
	 */
	private static List<String> filesInPPM    = new ArrayList();
	/**
	 * Both preferences use 1 for overwrite and 2 for ignore, as produced by getPreferenceConstant
	 * and getDBPreferenceConstant.
	 */
	private static int doXMLDefaultPreference;
	private static int dbPropsDefaultPreference;
	private static boolean enableExtendedPersConfFiles;
	/**
	 * The class names below stay null until setXMLsDefaultConfigurations runs from init.
	 */
	private static String configChangeListener = null;
	private static String doXMLDefaultListener = null;
	private static String defaultConfigurationUpdator = null;
	private static String ddXMLDefaultListener = null;
	private static String metaDDListener = null;
	private static String patchVersionName = null;
	private static String patchContext = null;
	/**
	 * Guards initialization so it runs once per JVM; set only after initializeMicKey completes
	 * without error.
	 */
	private static boolean isMickeyInitialized = false;

	public static String getPatchVersion() {
		LOGGER.log(Level.INFO, "Returning Patch version [{0}]", patchVersionName);
		return patchVersionName;
	}
	
	public static String getPatchContext() {
		LOGGER.log(Level.INFO, "Returning Patch context [{0}]", patchContext);
		return patchContext;
	}

	public static String getDefaultDDListener() {
		LOGGER.log(Level.INFO, "Returning default Listener class [{0}] ", ddXMLDefaultListener);
		return ddXMLDefaultListener;
	}

	public static int getDefaultDBPropsPreference()
	{
		LOGGER.log(Level.INFO, "Returning default DB props preference [{0}]", dbPropsDefaultPreference);
		return dbPropsDefaultPreference;
	}

	public static boolean getExtendedPersConfFilePreference()
	{
		LOGGER.log(Level.INFO, "Returning preference for enabling extended persistence conf files [{0}]", enableExtendedPersConfFiles);
		return enableExtendedPersConfFiles;
	}
	
	public static String getDefaultDoListener() {
		LOGGER.log(Level.INFO, "Returning default Listener class [{0}] ", doXMLDefaultListener);
		return doXMLDefaultListener;
	}

	/**
	 * The file name is used only in the log line; every file gets the same preference.
	 */
	public static int getDefaultDoPreference(String fileName) {
		LOGGER.log(Level.INFO, "Returning default preference [{0}] for [{1}]", new Object[]{doXMLDefaultPreference, fileName});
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
	 * Reads the patch version, context, listeners, updaters and preferences from the given properties.
	 * @param prop
	 */
	private static void setXMLsDefaultConfigurations(Properties prop)
	{
		// patchversion and context have no default and become null when the properties omit them.
		patchVersionName = prop.getProperty("patchversion");
		LOGGER.log(Level.INFO, "Patch version name [{0}]", patchVersionName);

		patchContext = prop.getProperty("context");
		LOGGER.log(Level.INFO, "context name [{0}]", patchContext);

		// DD Listener.
		ddXMLDefaultListener = prop.getProperty("ddxml.listener", "com.adventnet.persistence.DefaultDDChangeListener");
		LOGGER.log(Level.INFO, "DD-XMLs default Listener class [{0}] ", ddXMLDefaultListener);
		
		// meta-dd.xml Listener.
		metaDDListener = prop.getProperty("metadd.listener", "com.adventnet.persistence.migration.MetaDDListener");
		LOGGER.log(Level.INFO, "Meta-dd.xml Listener class [{0}] ", metaDDListener);

		// Preference for DO-xmls.
		doXMLDefaultPreference = getPreferenceConstant(prop.getProperty("doxml.defaultpreference"));
		
		// Preference for database properties
		dbPropsDefaultPreference  =  getDBPreferenceConstant(prop.getProperty("dbprops.defaultpreference", "ignore"));
		
		// Preference for enabling extended persistence configuration files
		enableExtendedPersConfFiles = Boolean.parseBoolean(prop.getProperty("enableextended.conffiles", "false"));

		// DO-XML Listener.
		doXMLDefaultListener = prop.getProperty("doxml.listener", "com.adventnet.persistence.DefaultDOXMLChangeListener");
		LOGGER.log(Level.INFO, "DO-XMLs default Listener class [{0}] ", doXMLDefaultListener);

		// Default Configuration Updater
		defaultConfigurationUpdator = prop.getProperty("config.updater", "com.adventnet.persistence.migration.DefaultConfigurationUpdater");
		LOGGER.log(Level.INFO, "default Configuration Updator class [{0}] ", defaultConfigurationUpdator);

		// Default Configuration Change Listener 
		configChangeListener = prop.getProperty("configchange.listener", "com.adventnet.persistence.migration.DefaultConfigChangeListener");
		LOGGER.log(Level.INFO, "Config Change Listener class [{0}] ", configChangeListener);
	}
	

	/**
	 * Returns the DB props preference: 1 for overwrite, 2 for ignore (the default).
	 * @param defaultPref
	 * @return
	 */
	private static int getDBPreferenceConstant(String defaultPref) {
		// Example: "Overwrite" gives 1, "IGNORE" gives 2, null gives 2, and "skip" throws
		// IllegalArgumentException.
		if (defaultPref != null) {
			if (defaultPref.equalsIgnoreCase("overwrite")) {
				return 1;
			} else if (defaultPref.equalsIgnoreCase("ignore")) {
				return 2;
			} else {
				throw new IllegalArgumentException("Invalid property value set for DBPropsDefaultPreference :: " + defaultPref);
			}
		}
		return 2;
	}

	/**
	 * Returns the DO-XML preference: 1 for overwrite, 2 for ignore (the default).
	 * @param defaultPref
	 * @return
	 */
	private static int getPreferenceConstant(String defaultPref) {
		// Same mapping as getDBPreferenceConstant: "overwrite" gives 1, "ignore" gives 2 (case
		// ignored), null gives 2, and anything else throws.
		if (defaultPref != null) {
			if (defaultPref.equalsIgnoreCase("overwrite")) {
				return 1;
			} else if (defaultPref.equalsIgnoreCase("ignore")) {
				return 2;
			} else {
				throw new IllegalArgumentException("Invalid property value set for DoXmlDefaultPreference :: " + defaultPref);
			}
		}
		return 2;
	}

	/**
	 * Returns all rows from Module 
	 * @return Data Object
	 * @throws Exception
	 * @see DataObject
	 */
	public static DataObject getAllModuleDO() throws Exception {
		// A null criteria fetches every row of the Module table.
		return DataAccess.get("Module", (Criteria) null);
	}

	/**
	 * Load Dynamic-value-handlers
	 * @throws Exception
	 */
	public static void loadAllDVH() throws Exception {
		DynamicValueHandlerRepositry dvhrep = new DynamicValueHandlerRepositry();
		URL dvhurl = null;
		// The bundled Persistence handlers are parsed first, then each module's file under
		// server.home/conf/<module>/; modules without the file are skipped.
		dvhrep.parse(DataDictionary.class.getResource(
				"conf" + "/dynamic-value-handlers.xml"));
		for (Iterator moduleItr = getAllModuleDO().getRows("Module"); moduleItr.hasNext();) {
			Row moduleRow = (Row) moduleItr.next();
			// The value at column index 3 of each Module row is used as the module's conf
			// directory name.
			String moduleName = (String) moduleRow.get(3);
			String moduleDir = System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator;
			File f = new File(moduleDir + "dynamic-value-handlers.xml");
			if (f.exists()) {
				dvhurl = f.toURL();
				dvhrep.parse(dvhurl);
			}
		}
	}

	/**
	 * Loads the personality configuration of Persistence and of every module.
	 * @throws Exception
	 */
	public static void loadPersonalities() throws Exception {
		// The Persistence personality is loaded from the classpath resource before any module's
		// personality, which is read from its own conf directory.
		URL persURL = DataDictionary.class.getResource(
				"conf" + "/personality-configuration.xml");
		PersonalityConfigurationUtil.initializePersonalityConfiguration("Persistence", persURL);
		for (Iterator moduleItr = getAllModuleDO().getRows("Module"); moduleItr.hasNext();) {
			Row moduleRow = (Row) moduleItr.next();
			String moduleName = (String) moduleRow.get(3);
			String moduleDir = System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator;
			PersistenceInitializer.loadPersonality(moduleName, moduleDir);
		}
	}

	/**
	 * Convenient method to intitialize Log
	 * @param homeDir
	 * @param properties
	 * @throws Exception
	 */
	public static void initLog(String homeDir, Properties properties) throws Exception {
		// UpdateOperation defaults to INSTALL when unset, so only an explicit "2" selects the
		// revert state.
		if(System.getProperty("UpdateOperation",String.valueOf(INSTALL)).equals(String.valueOf(REVERT))){
			setProcessorState(REVERT_INIT_LOGS);
		}else{
			setProcessorState(INSTALL_INIT_LOGS);			
		}
		// The log.enabled property makes the logging setup run once per JVM; the finally block
		// sets it even if the setup failed, so later calls skip it.
		if (System.getProperty("log.enabled", "false").equals("false")) {
			new File(homeDir + "/logs").mkdirs();
			// Without umlog.file, the pattern embeds the patch version, e.g. patchversion "5.1"
			// gives homeDir/logs/5.1-updatemanagerlog%g.txt, where FileHandler replaces %g with
			// the generation number.
			String logFile = System.getProperty("umlog.file");
			if(logFile == null){
				String patchVersion = properties.getProperty("patchversion");
				if(patchVersion != null){
					patchVersion = patchVersion+"-";
				}else{
					patchVersion = "";
				}
				logFile = homeDir+"/logs/"+patchVersion+"updatemanagerlog%g.txt";
			}
			
			// At most 20 files of about 10,000,000 bytes each are kept; the settings are written
			// to upmgrlog.props and read back, which replaces the whole LogManager configuration.
			Properties props = new Properties();
			props.setProperty("handlers", "java.util.logging.FileHandler");

			props.setProperty(".level", "INFO");
			props.setProperty("java.util.logging.FileHandler.pattern", logFile);
			props.setProperty("java.util.logging.FileHandler.limit", "10000000");
			props.setProperty("java.util.logging.FileHandler.count", "20");
			props.setProperty("java.util.logging.FileHandler.formatter", "java.util.logging.SimpleFormatter");

			FileOutputStream fos = null;
			InputStream in = null;
			try{
				fos = new FileOutputStream(homeDir + "/logs/"+"upmgrlog.props");
				props.store(fos, "Logger for UpdateManager");
				in = new FileInputStream(homeDir + "/logs/"+"upmgrlog.props");
				LogManager.getLogManager().readConfiguration(in);
				LOGGER.log(Level.INFO, "\n\n");
			}finally{
				if(in != null){
					in.close();
				}
				if(fos != null){
					fos.close();
				}
				System.setProperty("log.enabled", "true");
			}
		}
		// Runs on every call, even when the log setup was skipped, so anything printed afterwards
		// goes to the SYSOUT and SYSERR loggers.
		System.setOut(new DummyLogger(true));
		System.setErr(new DummyLogger(false));   

	}

	/**
	 * Intialize the mickey.
	 * @return
	 * @throws Exception
	 */
	public static boolean initializeMicKey() throws Exception {
		// Passes true so that all data dictionaries are loaded and the migration status is
		// updated.
		return initializeMicKey(true);
	}

	/**
	 * Do actual mickey intialization and intitiate migration process for Persistence Module
	 * @throws Exception
	 */
	static boolean initializeMicKey(boolean loadAllDDs) throws Exception {

		if (isMickeyInitialized) {
			LOGGER.log(Level.WARNING, "mickey already initialized.");
			return true;
		}

		// Unlike init, there is no default here: UpdateOperation must already be set, as
		// initializeForInstall and initializeForRevert do.
		if(System.getProperty("UpdateOperation").equals(String.valueOf(REVERT))){
			setProcessorState(REVERT_INITIALIZE_MICKEY);
		}else{
			setProcessorState(INSTALL_INITIALIZE_MICKEY);
		}
		// Runs before initializeDB, so a data-directory permission change happens before the
		// database starts.
		changePermissionsForDataDirectory();
		PersistenceInitializer.initializeDB(System.getProperty("server.conf"));
		if(loadAllDDs) {
			LOGGER.log(Level.INFO, "Updating Migration Status");
			// Writes status 6 to ServerStatus, which the log line calls MIGRATION_INVOKED; skipped
			// when loadAllDDs is false.
			updateStatus(6);
			LOGGER.log(Level.INFO, "Updated Migration Status :: MIGRATION_INVOKED");
		}
		
		// A database without SeqGenState is treated as empty: it returns false without setting
		// isMickeyInitialized, and the callers stop the database.
		if(!isDBHasTables("SeqGenState")){
			LOGGER.log(Level.INFO, "\n\nNO TABLES EXISTS IN DB. Hence, ignoring migration process.\n\n");
			return false;
		}
		
		boolean isMetaDDLoaded = false;
		try{
			// The backup jar sits under server.dir/backUpDir/lib, e.g. backUpDir "Patch/5.1/core/"
			// gives server.dir/Patch/5.1/core//lib/AdvPersistence.jar; with no backUpDir both
			// paths are equal and the comparisons below are skipped.
			String existingJarFileLocation = getServerDir() +File.separator +"lib"+File.separator+"AdvPersistence.jar";
			String backUpJarFileLocation   = getServerDir() +(getBackUpDir() != null ?(File.separator+getBackUpDir()):"")+File.separator +"lib"+File.separator+"AdvPersistence.jar";

			oldPersistenceJar = new File(backUpJarFileLocation);
			newPersistenceJar = new File(existingJarFileLocation);
			String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";

			URL metaDDURL = null;
			// All three checks must pass: the paths differ, the backup jar has meta-dd.xml, and
			// its content differs. The flag is set for install and revert alike, but loading from
			// the backup and migrating happen only on install and only until
			// META_DD_XML_CHANGES_DONE is set.
			if (!(existingJarFileLocation.equals(backUpJarFileLocation)) && isExistsInJar(oldPersistenceJar.getCanonicalPath(), metaDDEntry) && isDataDictionaryModified(oldPersistenceJar, newPersistenceJar, metaDDEntry)) {
				isMetaDDModified = true;
				if(isInstall() && !isMetaDDChangesApplied())
				{
					LOGGER.log(Level.INFO, "meta-dd.xml modified in AdvPersistence.jar. So loading it from backup jar.");
					// A jar URL has the form jar:file:<jar path>!/<entry>, which lets the old
					// meta-dd.xml be read straight from the backup jar.
					String metaDDURLPath = "jar:file:" + oldPersistenceJar.getCanonicalPath() + "!/" + metaDDEntry;
					metaDDURL = new URL(metaDDURLPath);
					MetaDataAccess.loadDataDictionary(metaDDURL, false);
					isMetaDDLoaded = true;
					applyMetaDDChanges(oldPersistenceJar.getCanonicalPath(), newPersistenceJar.getCanonicalPath());
				}
			}

			if(!isMetaDDLoaded)
			{
				// The classpath resource is the meta-dd.xml from the jar currently on the
				// classpath.
				metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
				MetaDataAccess.loadDataDictionary(metaDDURL, false);
				LOGGER.log(Level.INFO, "Loaded the meta-dd of persistence from existing jar.");

			}

			// meta-dd.xml is loaded first and then data-dictionary.xml
			boolean isPersDDLoaded = false;
			String persDDEntry = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
			// Same three checks for data-dictionary.xml; on install the module is loaded through
			// PersistenceInitializer.loadModule. PERS_DD_XML_CHANGES_DONE is read but never set by
			// this class.
			if (!((existingJarFileLocation.equals(backUpJarFileLocation)) )&& isExistsInJar(oldPersistenceJar.getCanonicalPath(), persDDEntry) && isDataDictionaryModified(oldPersistenceJar, newPersistenceJar, persDDEntry)) 
			{
				isPersistenceDDModified = true;
				if(isInstall() && !isPersistenceDDChangesApplied())
				{
					LOGGER.log(Level.INFO, "data-dictionary.xml modified in AdvPersistence.jar. So loading Persistence dd via PersistenceInitializer.loadModule API");
					PersistenceInitializer.loadModule("Persistence");
					isPersDDLoaded = true;
				}
			}

			if(!isPersDDLoaded)
			{
				LOGGER.log(Level.INFO, "Loading Persistence dd via MetaDataAccess.loadDataDictionary API");
				URL persistenceDDURL = DataDictionary.class.getResource("conf" + "/data-dictionary.xml");
				MetaDataAccess.loadDataDictionary(persistenceDDURL, false);
			}

			LOGGER.log(Level.INFO, "LoadAllDDs ::: {0}", loadAllDDs);
			if(loadAllDDs) {
				try {
					// IllegalAccessError from either initializer is only logged, so loading the
					// data dictionaries still goes ahead.
					LOGGER.log(Level.INFO, "Going to initialize SeqGenerator.");
					PersistenceInitializer.initializeSeqGenerator();
					LOGGER.log(Level.INFO, "Going to initialize Preprocessor for SAS setup.");
					PersistenceInitializer.initializePreprocessor();
				} catch(IllegalAccessError accessError) {
					LOGGER.log(Level.SEVERE,accessError.getMessage());
				}
				SchemaBrowserUtil.setReady(true);

				SchemaBrowserUtil.loadAllDDs();
				LOGGER.info("All Modules loaded successfully...");
				Operation.setOperationHandler("OperationHandler");
			}
		}catch(Exception e){
			stopDB();
			throw  e;
		}

		isMickeyInitialized = true;
		return true;
	}

	/**
	 * Call this method and set the required properties for mickey to intialize.
	 * @param properties
	 * @throws Exception
	 */
	public static void init(Properties properties) throws Exception {

		if(System.getProperty("UpdateOperation",String.valueOf(INSTALL)).equals(String.valueOf(REVERT))){
			setProcessorState(REVERT_INIT);
		}else{
			setProcessorState(INSTALL_INIT);
		}
		// server.dir is the canonical home with backslashes turned into forward slashes, e.g.
		// C:\app gives C:/app; server.conf is server.dir/conf made absolute.
		if (System.getProperty("server.home") == null) {
			System.setProperty("server.home", ".");
		}
		System.setProperty("server.dir", new File(System.getProperty("server.home")).getCanonicalPath().replaceAll("\\\\", "/"));
		System.setProperty("server.conf", new File(System.getProperty("server.dir") + "/" + "conf" + "/").getAbsolutePath());
		// initLog needs server.dir, so it must follow the property setup; reading the defaults
		// after it sends their log lines to the new file.
		initLog(System.getProperty("server.dir"), properties);
		setXMLsDefaultConfigurations(properties);


		LOGGER.log(Level.INFO, "server.home{0}", System.getProperty("server.home"));
		LOGGER.log(Level.INFO, "server.dir{0}", System.getProperty("server.dir"));
		LOGGER.log(Level.INFO, "server.conf{0}", System.getProperty("server.conf") );
		// If either config property is missing, system_properties.conf is read, falling back to
		// systemproperties.conf; if neither exists, FileInputStream throws FileNotFoundException.
		if (System.getProperty("customer.config") == null || System.getProperty("product.config") == null) {
			File propsFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf");
			if (!propsFile.exists()) {
				propsFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "systemproperties.conf");
			}
			Properties systemProperties = new Properties();
			FileInputStream propsIn = new FileInputStream(propsFile);
			try {
				systemProperties.load(propsIn);
			} finally {
				propsIn.close();
			}
			// Values from the file are taken relative to server.home/bin, e.g.
			// product.config=../conf/p.xml gives <home>/bin/../conf/p.xml; both properties are
			// then overwritten, even one already set.
			String updateManagerRelativePath = System.getProperty("server.home") + File.separator + "bin" + File.separator;
			if (systemProperties.containsKey("product.config")) {
				System.setProperty("product.config", updateManagerRelativePath + systemProperties.getProperty("product.config"));
			} else {
				System.setProperty("product.config", System.getProperty("server.home") + File.separator + "conf" + File.separator + "product-config.xml");
			}
			if (systemProperties.containsKey("customer.config")) {
				System.setProperty("customer.config", updateManagerRelativePath + systemProperties.getProperty("customer.config"));
			} else {
				System.setProperty("customer.config", System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml");
			}
		}
	}

	public static void setProcessorState(int state) {
		// The state is kept as a decimal string; getProcessorState returns -1 while it is unset
		// and throws NumberFormatException on non-numeric text.
		System.setProperty("STARTING_TO_PROCESS", state + "");
	}

	public static int getProcessorState() {
		String s = System.getProperty("STARTING_TO_PROCESS");
		return (s == null ? -1 : Integer.parseInt(s));
	}

	public static boolean delete(String fileName) throws Exception {
		// Returns false when the file is missing or is still there after the delete, e.g. a
		// non-empty directory that File.delete cannot remove.
		File file = new File(fileName);
		if (!file.exists()) {
			return false;
		}
		file.delete();
		if (!file.exists()) {
			return true;
		}
		return false;
	}

	public static void moveFolder(File src, File dest) throws Exception {
		// Moves by copying and then deleting. Directories are created with mkdir, so the parent of
		// dest must exist; children are moved before their directory is deleted. Files are copied
		// in 1024-byte chunks and the source is deleted only after both streams close. Delete
		// results are not checked.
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

	private static String getFileContent(JarFile jarFile, JarEntry entry) throws IOException {
		// Lines are joined without separators using the platform charset, so two files that differ
		// only in line endings compare equal.
		StringBuilder builder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			InputStream entryStream = jarFile.getInputStream(entry);
			bufferedReader = new BufferedReader(new InputStreamReader(entryStream));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				builder.append(line);
			}
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
		}
		return builder.toString();
	}

	static boolean isDataDictionaryModified(File oldFile, File newFile, String entryNameWithPackage) throws Exception {
		// Returns false when either jar file is missing; callers first check that the backup jar
		// holds the entry.
		if (!oldFile.exists() || !newFile.exists()) {
			return false;
		}
		JarFile oldJarFile = new JarFile(oldFile);
		JarFile newJarFile = null;
		try {
			newJarFile = new JarFile(newFile);

			JarEntry oldEntry = oldJarFile.getJarEntry(entryNameWithPackage);
			JarEntry newEntry = newJarFile.getJarEntry(entryNameWithPackage);

			String oldFileContent = getFileContent(oldJarFile, oldEntry);
			String newFileContent = getFileContent(newJarFile, newEntry);
			return !(oldFileContent.equals(newFileContent));
		} finally {
			oldJarFile.close();
			if (newJarFile != null) {
				newJarFile.close();
			}
		}
	}

	public static boolean isExistsInJar(String jarNameWithFullPath, String entryNameWithPackage) throws Exception {
		File jarFile = new File(jarNameWithFullPath);
		// The jar is opened only to look up the entry and is closed in the finally block.
		if (!jarFile.exists()) {
			return false;
		}
		JarFile jar = new JarFile(jarFile);
		if (jar == null) {
			return false;
		}
		try {
			JarEntry entry = jar.getJarEntry(entryNameWithPackage);
			if (entry == null) {
				return false;
			}
			return true;
		} finally {
			jar.close();
		}
	}

	public static boolean isExistsInZip(String zipNameWithFullPath, String entryNameWithPackage) throws Exception {
		// There is no file-existence check here, so a missing zip makes the ZipFile constructor
		// throw instead of returning false.
		ZipFile zip = new ZipFile(zipNameWithFullPath);
		if (zip == null) {
			return false;
		}
		try {
			ZipEntry entry = zip.getEntry(entryNameWithPackage);
			if (entry == null) {
				return false;
			}
			return true;
		} finally {
			zip.close();
		}
	}
	
	/**
	 * Checks whether the given table exists in the DB, in its own or lower case.
	 * Assumes RelationalAPI is initialized. The connection is always closed.
	 * @param tableName table name. ex SeqGenState
	 * @return true if the table exists, false if it does not or the check fails.
	 */
	public static boolean isDBHasTables(String tableName) {
		Connection conn = null;
		// returnVal starts true and changes only when the exact name is absent; then the
		// lower-case form decides, e.g. "SeqGenState" is retried as "seqgenstate". Any exception
		// gives false.
		boolean returnVal = true;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			List tables = (List)RelationalAPI.getInstance().getDBAdapter().getTables(conn);
			if(!(tables.contains(tableName))){
				returnVal = tables.contains(tableName.toLowerCase(Locale.ENGLISH));
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnVal = false;
		}finally{
			if(conn != null){
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
		return returnVal;
		
	}
	
	public static void stopDB() {
		// Acts only when StartDBServer is "true" in both the persistence configuration and the
		// system property, which defaults to "true"; errors are printed, not thrown.
		if(PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true")
				&& System.getProperty("StartDBServer","true").equalsIgnoreCase("true"))
		{
			try{
				Properties dbProps = PersistenceInitializer.getDefaultDBProps();

				int  port =  getPort(dbProps.getProperty("url"));
				String user = dbProps.getProperty("username");
				String password = dbProps.getProperty("password");

				stopDBServer(port, user, password);
			}
			catch(Exception ee){
				System.out.println("Error occured While StopDB :: ");
				ee.printStackTrace();
			}
		}
	}

	public static int getPort(String urlstr) {
		return getPort(urlstr,Pattern.compile("(.*url=.*)(jdbc.*):([0-9]*)(.*)"));
	}
	public static int getPort(String urlstr,Pattern pat) {
		int toReturn=0;
		String patstr="url="+urlstr;
		Matcher mat= pat.matcher(patstr);
		if (mat.matches()) {
			try{
				toReturn=Integer.parseInt(mat.group(3));
			} catch(Exception e) {
				//do nothing
			}
		}
		return toReturn;
	}
	
	
	public static void isDBPortFree() throws Exception {
		// Runs the lock-file port check and then the ppm.err check; either one throws to stop the
		// run.
		checkServerStatus();
		checkForPPMErrors();
	}
	
	/**
	 * checks whether server is running on same port, if yes, stops patch installation.
	 * @throws Exception
	 */
	public static void checkServerStatus() throws Exception
	{
		int port = -1;
		// The first line of server.home/bin/.lock holds a port. If that port cannot be bound, the
		// user is told through a dialog or the console and a RuntimeException is thrown.
		// Non-numeric text throws NumberFormatException, which is rethrown; an empty file skips
		// the check.
		File lockFile = new File(System.getProperty("server.home")+"/bin/.lock");
		if(lockFile.exists())
		{
			BufferedReader br = null;
			try{
				br = new BufferedReader(new FileReader(lockFile));    
				String fileContent = br.readLine();
				if(fileContent!= null)
				{
					port = Integer.parseInt(fileContent);
					if(isShutdownListenerPortFree(port))
					{}
					else
					{
						String errorMessage = "Please shutdown/stop the server before applying the patch.";
						if(!GraphicsEnvironment.isHeadless()) {
							JOptionPane.showMessageDialog((Component) null, errorMessage);
						} else {
							ConsoleOut.println(errorMessage);
						}
						throw new RuntimeException( errorMessage);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				throw e;
			}finally{
				if(br != null){
					br.close();
				}
			}
		}
	}

	/**
	 * This function allows to check the given port is free or not. 
	 * 
	 * @param port Port to be checked.
	 * @return true if the port is free, false otherwise or if port is not positive.
	 */
	private static boolean isShutdownListenerPortFree(int port) throws IOException {
		// A port of zero or less counts as not free.
		if (port <= 0) {
			return false;
		}

		// A bindaddress from system_properties.conf is copied into the system property, so the
		// file is read at most until the property is set.
		if (System.getProperty("bindaddress") == null) {
			File systemPropertiesFile = new File(System.getProperty("server.home") + "/conf/system_properties.conf");
			if (systemPropertiesFile.exists()) {
				FileInputStream fs = null;
				try {
					fs = new FileInputStream(systemPropertiesFile);
					Properties fileProperties = new Properties();
					fileProperties.load(fs);
					if (fileProperties.getProperty("bindaddress") != null) {
						System.setProperty("bindaddress", fileProperties.getProperty("bindaddress"));
					}
				} finally {
					if (fs != null) {
						fs.close();
					}
				}
			}
		}

		ServerSocket sock = null;
		try {
			sock = new ServerSocket(port, 0, Inet4Address.getByName(System.getProperty("bindaddress", "127.0.0.1")));

			sock.close();
			sock = new ServerSocket(port, 0, Inet4Address.getByName(System.getProperty("bindaddress", "0.0.0.0")));

			sock.close();
		} catch (IOException ex) {
			return false;
		}
		return true;
	}

	public static boolean initializeForInstall(Properties properties) throws Exception {
		
		if (isMickeyInitialized) {
			LOGGER.log(Level.INFO, "Mickey already initialized.");
			return true;
		}
		boolean returnVal = false;
		// UpdateOperation is set before init because init, initLog and initializeMicKey choose
		// their install or revert state from it.
		System.setProperty("LocalMetaData","com.adventnet.persistence.PPMMetaDataInfo");
		System.setProperty("UpdateOperation",String.valueOf(INSTALL));
		init(properties);
		// E.g. patchversion "5.1" and context "core" give backUpDir "Patch/5.1/core/", which
		// initializeMicKey uses to find the backup jar.
		String backUpDir = "Patch/" + properties.getProperty("patchversion") + "/" + properties.getProperty("context") + "/";
		System.setProperty("backUpDir", backUpDir);
		// Runs after init, since the checks need server.home and the redirected streams.
		isDBPortFree();
		LOGGER.log(Level.INFO, "properties :: {0}", properties);
		
		returnVal = initializeMicKey();
		if(!(returnVal))
		{
			// this could happend for DB without any tables. anyways stopping the DB
			PersistenceInitializer.stopDB();
		}
		LOGGER.log(Level.INFO, "initializeMicKey finished");
		return returnVal;
	}

	public static boolean initializeForRevert(Properties properties) throws Exception {

		if (isMickeyInitialized) {
			LOGGER.log(Level.INFO, "Mickey already initialized.");
			return true;
		}
		boolean returnVal = false;
		// Same sequence as initializeForInstall, but with UpdateOperation set to REVERT and
		// without logging the properties.
		System.setProperty("UpdateOperation",String.valueOf(REVERT));
		System.setProperty("LocalMetaData","com.adventnet.persistence.PPMMetaDataInfo");
		init(properties);
		String backUpDir = "Patch/" + properties.getProperty("patchversion") + "/" + properties.getProperty("context") + "/";
		System.setProperty("backUpDir", backUpDir);
		isDBPortFree();
		returnVal = initializeMicKey();
		if(!(returnVal))
		{
			PersistenceInitializer.stopDB();
		}
		LOGGER.log(Level.INFO, "initializeMicKey finished");
		return returnVal;
	}

	static void loadPPMFileList(Properties properties) {
		String separator = File.separator;
		String serverHome = System.getProperty("server.dir");
		String backUpDir = System.getProperty("backUpDir");
		// Needs backUpDir to be set already. E.g. /srv/Patch/5.1/core//../inf.xml resolves to
		// /srv/Patch/5.1/inf.xml.
		String infxml = serverHome + separator + backUpDir + separator + ".." + separator + "inf.xml";
		LOGGER.log(Level.INFO, "Going to read file ::: {0}", infxml);
		XmlParser xmlParser = new XmlParser(infxml);
		Object context = properties.getProperty("context");
		// Only the file groups of the current context are read; every file name in each group is
		// appended to filesInPPM.
		UpdateData updateData = (UpdateData) xmlParser.getXmlData().getContextTable().get(context);
		Vector contextVector = updateData.getContextVector();
		for (int i = 0; i < contextVector.size(); i++) {
			FileGroup fileGroup = (FileGroup) contextVector.get(i);
			Vector fileNames = fileGroup.getFileNameVector();
			for (int j = 0; j < fileNames.size(); j++) {
				filesInPPM.add(fileNames.get(j).toString());
			}
		}
	}

	public static boolean isExistInPPM(String fileName) {
		// Exact string match against the names read from inf.xml; false until loadPPMFileList has
		// run.
		return filesInPPM.contains(fileName);
	}

	/**
	 * Whether meta-dd.xml differs between the backup and the current AdvPersistence.jar.
	 * @return isMetaDDModified
	 */
	public static boolean isMetaDDModified() {
		return isMetaDDModified;
	}

	/**
	 * Whether data-dictionary.xml differs between the backup and the current AdvPersistence.jar.
	 */
	public static boolean isPersistenceDDModified() {
		return isPersistenceDDModified;
	}

	public static File getOldPersistenceJar() {
		return oldPersistenceJar;
	}

	public static File getNewPersistenceJar() {
		return newPersistenceJar;
	}

	static void applyMetaDDChanges(String oldJarPath, String newJarPath) throws Exception
	{
		File existingJarFile = new File(newJarPath);
		File backUpJarFile   = new File(oldJarPath);
		String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
		String oldDDPath = "jar:file:" + backUpJarFile.getCanonicalPath() + "!/" + metaDDEntry;
		String newDDPath = "jar:file:" + existingJarFile.getCanonicalPath() + "!/" + metaDDEntry;

		URL oldURL =  new URL(oldDDPath);
		URL newURL = new URL(newDDPath);

		// Listener class configured through the "metadd.listener" property
		DDChangeListener listener  = (DDChangeListener)Thread.currentThread().getContextClassLoader().loadClass(metaDDListener).newInstance();
		if(!isInstall())
		{
			listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
		}
		LOGGER.log(Level.INFO, "Updating meta-dd.xml changes started.....");
		DataDictionariesInfo ddInfo = new DataDictionariesInfo(new URL[]{oldURL}, new URL[]{newURL});
		ddInfo.ignoreMaxSizeReductionOnRevert();
		MigrationUtil.applyDDLChanges(ddInfo, listener);
		// On install the stored data dictionary configuration is replaced by the one parsed from
		// the new meta-dd.xml.
		if(isInstall())
		{
			DataDictionary dd = DataDictionaryParser.getDataDictionary(newURL);
			MetaDataUtil.removeDataDictionaryConfiguration(dd.getName());
			MetaDataUtil.addDataDictionaryConfiguration(dd);
		}
		
		// The listener's results are applied to the stored schema metadata: altered tables are
		// updated, new tables are added with their table order, and dropped tables lose their
		// TableDetails rows.
		List<AlterTableQuery> alterQueries = ((MetaDDListener)listener).getAlterQueries();
		for(AlterTableQuery atq:alterQueries){
			DataObject alterDO = SchemaBrowserUtil.alterTableDefinition(atq);
			if(!alterDO.isEmpty()){
				DataAccess.fillGeneratedValues(alterDO);
                DataAccess.update(alterDO, false);
			}
		}
		List<TableDefinition> newTables = ((MetaDDListener)listener).getNewTables();
		for(TableDefinition td:newTables)
		{
			DataObject addedData = DataAccess.constructDataObject();
            SchemaBrowserUtil.addTableDefinitionInDO(td.getModuleName(), td, addedData);
            SchemaBrowserUtil.fillTableOrderInDO(addedData);
            DataAccess.add(addedData, false);
		}
		List<TableDefinition> droppedTables = ((MetaDDListener)listener).getDroppedTables();
		
		for(TableDefinition td:droppedTables)
		{
			Criteria cri = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"),
                    td.getTableName(), QueryConstants.EQUAL);
			DataAccess.delete("TableDetails", cri);
		}
		
		LOGGER.log(Level.INFO, "Updating meta-dd.xml changes completed.....");
		// Flag set for demarcating the application of changes and success
		System.setProperty("META_DD_XML_CHANGES_DONE", "true");
	}


	private static boolean isMetaDDChangesApplied(){
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		return Boolean.getBoolean("META_DD_XML_CHANGES_DONE");
	}

	private static boolean isPersistenceDDChangesApplied(){
		return Boolean.getBoolean("PERS_DD_XML_CHANGES_DONE");
	}

	public static void stopDBServer(int port, String userName, String passwd) throws IOException
	{
		// Repeats the stopDB condition, then chooses the shutdown by DBName: postgres uses the
		// JDBC url, mysql uses the port, firebird calls PersistenceInitializer.stopDB and only
		// logs its errors, and any other name does nothing.
		if(PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true")
				&& System.getProperty("StartDBServer","true").equalsIgnoreCase("true"))
		{
			String dbName = PersistenceInitializer.getConfigurationValue("DBName");

			if(dbName.equalsIgnoreCase("postgres"))
			{
				Properties dbProps = PersistenceInitializer.getDefaultDBProps();
				String url = dbProps.getProperty("url");
				stopPostgresDBServer(url, userName, passwd);
			} 
			else if(dbName.equalsIgnoreCase("mysql"))
			{
				stopMysqlDBServer(port, userName, passwd);
			} 
			else if (dbName.equalsIgnoreCase("firebird"))
			{
				try {
					PersistenceInitializer.stopDB();
				}
				catch(Exception ex) {
					LOGGER.log(Level.SEVERE,"Unable to stop FireBird database ::  {0}",ex);	
				}
			}
		}
	}


	private static void stopPostgresDBServer(String url, String userName, String passwd) throws IOException 
	{
		// stopscript is set to "true" before the adapter is called, so the shutdown is forced.
		System.setProperty("stopscript", "true");
		LOGGER.log(Level.INFO, "stopscript property is set as true to forcefully stop the DB.");
		try 
		{
			PostgresDBAdapter adapter =  (PostgresDBAdapter)RelationalAPI.getInstance().getDBAdapter();
			adapter.shutDownDB(url, userName, passwd);
		}
		catch(SQLException e) 
		{
			// The SQLException is wrapped in an IOException that keeps it as the cause, to fit the
			// declared throws clause.
			IOException exception = new IOException(e.getMessage());
			exception.initCause(e);
			throw exception;
		}
	}

	/**
	 * This method runs the stop database script to stop the running database
	 * 
	 * @throws IOException
	 */

	private static void stopMysqlDBServer(int port, String userName, String passwd) throws IOException {
		// Arguments are passed in this order: port, user name, socket path (only off Windows and
		// when mysql.socket resolves), then password if it is non-null. E.g. on Linux: 3306, root,
		// /tmp/mysql.sock, pw.
		List commandList = new ArrayList();
		commandList.add(String.valueOf(port));
		commandList.add(userName);
		
		String osName = System.getProperty("os.name");
		String socket = null;
		String sockFile = System.getProperty("mysql.socket");

		if (sockFile != null) {
			try {
				File dbFile = new File(sockFile);
				socket = dbFile.getCanonicalPath();
			} catch (IOException iex) {
				iex.printStackTrace();
			}
		}

		if (osName != null && (!osName.startsWith("Windows")) && socket != null) {
			commandList.add(socket);
		}

		if (passwd != null) {
			commandList.add(passwd);
		}

		int size = commandList.size();
		String[] stopBatchFileArgs = (String[]) commandList.toArray(new String[size]);
		new MySqlDBInitializer().stopDBServer(stopBatchFileArgs);
	}

	public static void checkForPPMErrors() throws Exception {
		// An existing ppm.err, which halt writes, blocks every later run until the file is
		// removed.
		File file = new File(System.getProperty("server.home")+"/Patch/"+"ppm.err");
		if(file.exists()){
			String message = "Some exception occurred during previous patch installation / uninstallation. Please contact support team.";
			if(!GraphicsEnvironment.isHeadless()) {
				JOptionPane.showMessageDialog((Component) null, message);
			} else {
				ConsoleOut.println(message);
			}
			throw new RuntimeException(message);
		}
	}

	public static int halt(){
		// Uses a generic message; the overload below does the actual work.
		return halt("Irrevertable exception occurred.");
	}
	
	public static int halt(String haltMessage){
		try {
			// Errors from stopDB are swallowed so that the marker file is still written.
			stopDB();
		} catch(Exception e){
		}
		try{
			FileOutputStream fos = null; 
			String message = "Some exception occurred during previous patch installation / uninstallation. Please contact support team.";
			try {
				File file = new File(System.getProperty("server.home")+"/Patch/"+"ppm.err");
				System.out.println("File "+file);
				// Opened in append mode, so each halt adds the message again to an existing
				// ppm.err.
				fos = new FileOutputStream(file,true);
				fos.write(message.getBytes());
			}finally{
				if(fos != null){
					fos.close();
				}
			}
		}catch(Exception e ){
			System.out.println("Error Occured while writing ppm.err file.");
			e.printStackTrace();
		}
		System.out.println("\n\nError occurred :: "+haltMessage+"\n\n");
		// Always returns 5 as the error code, whether or not writing the file worked.
		int ERROR =  5;
		return ERROR;
	}


	/**
	 * PrintStream that sends text to the SYSOUT or SYSERR logger at INFO. System.err is passed to
	 * super only to satisfy the constructor. flush, close, checkError and setError do nothing, so
	 * the stream never reports an error.
	 */
	public static class DummyLogger extends PrintStream {

		Logger logger = null;

		public DummyLogger(boolean isSysOut) {
			super(System.err);
			if(isSysOut){
				logger = Logger.getLogger("SYSOUT");
			}else{
				logger = Logger.getLogger("SYSERR");
			}
		}

		public void flush() {
		}

		public void close() {
		}

		public boolean checkError() {
			return false;
		}

		protected void setError() {
		}

		public void write(int b) {
			// Each byte becomes its own log record as a single character, e.g. 65 is logged as
			// "A"; this is right only for single-byte text.
			logger.log(Level.INFO, String.valueOf((char) (b & 0xFF)));
		}

		public void write(byte buff[], int off, int len) {
			// The chunk is decoded with the platform charset and logged as one record; empty
			// chunks are dropped.
			if (buff != null && len > 0) {
				logger.log(Level.INFO, new String(buff, off, len));
			}
		}

		public void println(char[] message) {
			if (message != null && message.length > 0) {
				// Trimmed text is logged, so blank or whitespace-only arrays make no record.
				String str = String.valueOf(message).trim();
				if (str.length() > 0 && !str.equals("\n")) {
					logger.log(Level.INFO, str);
				}
			}
		}

		public void println(char message) {
			// Only a space or newline is skipped; other whitespace such as a tab is still logged.
			if (message == ' ' || message == '\n') {
				// ignore the white space and new line characters
			} else {
				logger.log(Level.INFO, String.valueOf(message));
			}
		}

		public void println(boolean message) {
			logger.log(Level.INFO, message ? "true" : "false");
		}

		public void println(Object message) {
			if (message != null) {
				// The trimmed copy only decides whether to log; the original untrimmed text is
				// what gets logged.
				String str = message.toString().trim();
				if (str.length() > 0 && !str.equals("\n")) {
					logger.log(Level.INFO, message.toString());
				}
			}
		}

		public void print(Object message) {
			if (message != null) {
				// Same rule as println(Object): blank text is dropped, otherwise the untrimmed
				// text is logged.
				String str = message.toString().trim();
				if (str.length() > 0 && !str.equals("\n")) {
					logger.log(Level.INFO, message.toString());
				}
			}
		}
	}
	
	public static final String FROM_VERSION = "FROM_VERSION";
	public static final String TO_VERSION = "TO_VERSION";

	static String getToVersion(){
		// Both versions fall back to the same constant when their system property is unset.
		return System.getProperty(TO_VERSION,"MICKEYLITE_1_0_M5_33");
	}
	
	static String getFromVersion(){
		return System.getProperty(FROM_VERSION,"MICKEYLITE_1_0_M5_33");
	}
	
	public static boolean isInstall() {
		// Requires UpdateOperation to be set; it is true only for the INSTALL value.
		return System.getProperty("UpdateOperation").equals(String.valueOf(INSTALL));
	}

	public static String getBackUpDir() {
		return System.getProperty("backUpDir");
	}

	public static String getServerDir() {
		return System.getProperty("server.dir");
	}

	/**
	 * For a bundled postgres on Windows 2003 / XP, runs initPgsql.bat once to change the
	 * permissions of the data directory and records it in initpg.lock.
	 * @throws Exception
	 */
	private static void changePermissionsForDataDirectory() throws Exception {
		// Runs before initializeDB, so it reads DBName and StartDBServer straight from
		// persistence-configurations.xml through ConfigurationParser.
		String osName       = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		boolean isWindows   = osName.contains("windows");

		String fileName     = System.getProperty("server.home") +"/conf/Persistence/persistence-configurations.xml";
		ConfigurationParser cp = new ConfigurationParser(fileName);
		String dbName          = (String) cp.getConfigurationValue("DBName");
		boolean startDBServer  = Boolean.valueOf((String) cp.getConfigurationValue("StartDBServer"));

		LOGGER.log(Level.INFO, "DBName ::: {0}", dbName);
		LOGGER.log(Level.INFO, "startDBServer ::: {0}", startDBServer);
		LOGGER.log(Level.INFO, "osString ::: {0}", osName);
		LOGGER.log(Level.INFO, "isWindows ::: {0}", isWindows);
		
		// Matches only a bundled postgres on Windows whose lower-cased os.name contains "2003" or
		// "xp", e.g. "Windows XP" becomes "windows xp".
		if(startDBServer && dbName.equalsIgnoreCase("postgres") && isWindows && (osName.contains("2003") || osName.contains("xp"))){
			String binDir           = System.getProperty("server.home") +File.separator+"bin"+File.separator;
			String dbhome        = System.getProperty("db.home",System.getProperty("server.home") + File.separator + "pgsql");
			File   dataDirectory = new File(dbhome + File.separator+"data");
			File   lockFile      = new File(dataDirectory.getCanonicalPath() + File.separator + "initpg.lock"); 
			boolean isConvSidExeExists = (new File(binDir + "ConvertSIDTOAccountName.exe")).exists();
			boolean isDataDirExists    = dataDirectory.exists();
			LOGGER.log(Level.INFO, "is ConvertSIDTOAccountName.exe exists ::: {0}", isConvSidExeExists);
			LOGGER.log(Level.INFO, "id DataDirectory exists ::: {0}", isDataDirExists);
			LOGGER.log(Level.INFO, "is initpg.lock exists ::: {0}", lockFile.exists());
			
			// The script runs only when initpg.lock is absent, ConvertSIDTOAccountName.exe is
			// absent, and the data directory exists.
			if(!(lockFile.exists()) &&!isConvSidExeExists && isDataDirExists){
				
				List<String> commandList = new ArrayList<String>();
				String initPgsql    =binDir+"initPgsql.bat";

				commandList.add(initPgsql);
				ProcessBuilder  processBuilder = new ProcessBuilder(commandList);

				Process initPgsqlProcess = processBuilder.start();
				// Output is drained on separate threads while waitFor blocks, so the script does
				// not stall on full pipes.
				dump(initPgsqlProcess,Logger.getLogger("pglog"));
				int exitValue = initPgsqlProcess.waitFor();
				
				// Write initpg.lock so that the permission change is not done again.
				FileOutputStream fos = null;
				try{
					// The lock file holds the current time in milliseconds and is written whatever
					// the exit value, so the script is never run again for this data directory.
					fos = new FileOutputStream(lockFile);
					fos.write(String.valueOf(System.currentTimeMillis()).getBytes());
					fos.close();
				}finally{
					if(fos != null){
						try{
							fos.close();
						}catch(IOException ioe){
							// do nothing 
						}
					}
				}
				
				LOGGER.log(Level.INFO, "data directory permission sucessfully changed. exitValue :: {0}", exitValue);
				return;
			}
		}
		LOGGER.info("Data directory change permission steps skipped");
	}
	
	/**
	 * Thread that copies a process stream line by line to the given logger, or to the installer
	 * console with a leading carriage return when the logger is null; read errors are logged at
	 * SEVERE.
	 */
	private static class ProcessWriter extends Thread {

		BufferedReader br;
		Logger log = null;

		ProcessWriter(BufferedReader br,Logger logger) {
			this.br = br;
			this.log = logger;
		}

		public void run() {
			String line = "";
			try {
				while ((line = br.readLine()) != null) {
					if(log == null){
						com.adventnet.tools.update.installer.ConsoleOut.print("\r"+line);
					}else{
						log.info(line);
					}
				}
			} catch (Exception exc) {
				LOGGER.severe(exc.getMessage());
			}
		}
	}
	
	/**
	 * Used to dump any process (used while formatting data directory)
	 * @param p
	 * @param logger
	 */
	public static void dump(Process p,Logger logger) {
		// One thread drains stderr and another stdout; neither is joined, so logging may go on
		// after the process has exited.
		ProcessWriter pw = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getErrorStream())), logger);
		ProcessWriter pw1 = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getInputStream())), logger);
		pw.start();
		pw1.start();
	}
	
	public static String get7zipPath(Properties props, boolean isWindows) {
		// A 64-bit JVM gets the _64 Linux binary; the tools.7zip.win.path and tools.7zip.lin.path
		// properties override the defaults.
		String architecture = System.getProperty("sun.arch.data.model");
		String defaultPathForLinux = "tools/archiver/7za"+(architecture.equals("64")?"_64":"");
		String defaultPathForWindows = "tools/archiver/7za.exe";
		return isWindows ? props.getProperty("tools.7zip.win.path",defaultPathForWindows) : props.getProperty("tools.7zip.lin.path",defaultPathForLinux);
	}


	public static void updateStatus(int status) throws Exception{
		// No criteria is set on the query; the SQL is built by the adapter's generator and run
		// directly through RelationalAPI.
		UpdateQuery uq = new UpdateQueryImpl("ServerStatus");
		uq.setUpdateColumn("STATUS", status);
		RelationalAPI rel = RelationalAPI.getInstance();
		String updateQuery = rel.getDBAdapter().getSQLGenerator().getSQLForUpdate(uq.getTableName(), uq.getUpdateColumns(), uq.getCriteria());
		RelationalAPI.getInstance().execute(updateQuery);
	}
	
	public static void addPPMBackupEntry() throws DataAccessException {
		// Looks for the framework.online.backup task input; if none exists, nothing is added.
		Criteria condition = new Criteria(Column.getColumn("Default_Task_Input","VARIABLE_NAME"), "framework.online.backup", QueryConstants.EQUAL);
		DataObject d = DataAccess.get("Default_Task_Input", condition);
		if(!d.isEmpty())
		{
			// Takes the INSTANCE_ID of the first matching row and adds first.backup.after.ppm =
			// true under that same instance.
			long instance = (Long)d.getFirstValue("Default_Task_Input", "INSTANCE_ID");
			DataObject dob = new WritableDataObject();

			Row r = new Row("Default_Task_Input");
			r.set("INSTANCE_ID", instance);
			r.set("VARIABLE_NAME", "first.backup.after.ppm");
			r.set("VARIABLE_VALUE", "true");
			dob.addRow(r);
			DataAccess.add(dob);
		}
	}
}
