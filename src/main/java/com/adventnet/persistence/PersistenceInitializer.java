package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.txn.LocalTransactionManager;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Starts the persistence layer on a server folder's conf: the configuration of
 * conf/Persistence/persistence-configurations.xml ({@code <configuration name=".." value=".."/>}: DBName postgres or
 * mysql, StartDBServer, ...), the database of conf/database_params.conf (url, username, password), started when
 * StartDBServer is true, and the data source that RelationalAPI and DataAccess use.
 */
public class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static final Properties CONFIGURATION = new Properties();
    private static final Map<String, Properties> CONFIGURATION_PROPS = new HashMap<>();
    private static Properties dbProps = new Properties();
    private static DBAdapter dbAdapter;

    public static void loadPersistenceConfigurations(String confPath) throws Exception {
        ConfigurationParser persistence = new ConfigurationParser(confPath + File.separator + "Persistence"
                + File.separator + "persistence-configurations.xml");
        CONFIGURATION.clear();
        CONFIGURATION.putAll(persistence.getConfigurationValues());
        loadExtendedConfigurations(persistence);
    }

    /**
     * The property sets of persistence-configurations.xml, then the values and sets of the extended file
     * (customer.config) over them; the encrypted configurations decrypted with the crypt tag in use (the configured
     * CryptTag when none is set yet) and the configured cryptAlgo.
     */
    private static void loadExtendedConfigurations(ConfigurationParser persistence) throws Exception {
        CONFIGURATION_PROPS.clear();
        CONFIGURATION_PROPS.putAll(persistence.getConfigurationProps());
        String extended = System.getProperty("customer.config");
        if (extended != null && new File(extended).exists()) {
            ConfigurationParser parser = new ConfigurationParser(extended);
            CONFIGURATION.putAll(parser.getConfigurationValues());
            CONFIGURATION_PROPS.putAll(parser.getConfigurationProps());
        }
        if (EnDecryptUtil.getCryptTag() == null) {
            EnDecryptUtil.setCryptTag(getConfigurationValue("CryptTag"));
        }
        int algorithm = EnDecryptUtil.getIntValueForAlgorithm(CONFIGURATION.getProperty("cryptAlgo", "des"));
        for (String key : PersistenceUtil.getEncryptedConfigurations()) {
            if (CONFIGURATION.getProperty(key) != null) {
                CONFIGURATION.setProperty(key, CryptoUtil.decrypt(CONFIGURATION.getProperty(key), algorithm));
            }
        }
        Properties mssql = CONFIGURATION_PROPS.get("mssql");
        for (String key : mssql == null ? new ArrayList<String>() : PersistenceUtil.getEncryptedSqlServerProps()) {
            if (mssql.getProperty(key) != null) {
                mssql.setProperty(key, CryptoUtil.decrypt(mssql.getProperty(key), algorithm));
            }
        }
    }

    /** As loadPersistenceConfigurations(confPath) on the conf folder of server.home. */
    public static void loadPersistenceConfigurations() throws Exception {
        loadPersistenceConfigurations(System.getProperty("server.home", ".") + File.separator + "conf");
    }

    /** The property set of the configuration (as the mssql settings), or null. */
    public static Properties getConfigurationProps(String name) {
        return CONFIGURATION_PROPS.get(name);
    }

    /** conf/database_params.conf of server.home. */
    public static String getDBParamsFilePath() {
        return System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "database_params.conf";
    }

    /** The database parameters of the file (database_params.conf), the password decrypted. */
    public static Properties getDBProps(String fileName) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        }
        if (props.getProperty("password") != null) {
            props.setProperty("password", PersistenceUtil.getDBPasswordProvider(getConfigurationValue("DBName")).getPassword(props.getProperty("password")));
        }
        return props;
    }

    /** Reads the database parameters of server.home (getDBParamsFilePath) as those in use. */
    public static void loadDBParams() throws Exception {
        dbProps = getDBProps(getDBParamsFilePath());
    }

    /**
     * The adapter the properties name (dbadapter, as a configuration property set gives it; when they name none, that
     * of the set of the configured DSAdapter), set up with them.
     */
    public static DBAdapter createDBAdapter(Properties props) throws Exception {
        String className = props.getProperty("dbadapter") != null ? props.getProperty("dbadapter")
                : getConfigurationProps(getConfigurationValue("DSAdapter")).getProperty("dbadapter");
        DBAdapter adapter = (DBAdapter) Thread.currentThread().getContextClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
        adapter.initialize(props);
        return adapter;
    }

    /** The data-source plug-in of the class (DefaultDataSourcePlugIn) on the database properties, with its adapter. */
    public static DefaultDataSourcePlugIn createDataSourcePlugIn(String className, Properties props) throws Exception {
        return (DefaultDataSourcePlugIn) Thread.currentThread().getContextClassLoader().loadClass(className)
                .getDeclaredConstructor(Properties.class, DBAdapter.class).newInstance(props, createDBAdapter(props));
    }

    /** The configured value, or null. */
    public static String getConfigurationValue(String name) {
        return CONFIGURATION.getProperty(name);
    }

    /** The database parameters of the last initializeDB. */
    public static Properties getDefaultDBProps() {
        return dbProps;
    }

    /**
     * Reads the configuration and database parameters of the conf folder, starts the database when StartDBServer is
     * true (a running one is left as it is), prepares it (the adapter's prepareDatabase) and sets up the data source.
     */
    public static void initializeDB(String confPath) throws Exception {
        loadPersistenceConfigurations(confPath);
        Properties props = getDBProps(confPath + File.separator + "database_params.conf");
        dbProps = props;
        String url = props.getProperty("url"), user = props.getProperty("username"), password = props.getProperty("password");
        DataSource ds;
        if ("mysql".equalsIgnoreCase(getConfigurationValue("DBName"))) {
            dbAdapter = new MysqlDBAdapter();
            MariaDbDataSource mariadb = new MariaDbDataSource(url);
            mariadb.setUser(user);
            mariadb.setPassword(password);
            ds = mariadb;
        } else {
            dbAdapter = new PostgresDBAdapter();
            PGSimpleDataSource postgres = new PGSimpleDataSource();
            postgres.setUrl(url);
            postgres.setUser(user);
            postgres.setPassword(password);
            ds = postgres;
        }
        if (Boolean.parseBoolean(getConfigurationValue("StartDBServer"))) {
            LOGGER.log(Level.INFO, "Starting the database of {0}", url);
            dbAdapter.startDB(url, user, password);
        }
        try (Connection connection = ds.getConnection()) {
            dbAdapter.prepareDatabase(connection);
        }
        LocalTransactionManager tm = new LocalTransactionManager(ds);
        DataAccess.setTransactionManager(tm);
        new RelationalAPI(dbAdapter, tm.dataSource());
        DataAccess.setDataSource(tm.dataSource());
    }

    /** initializeDB, then the framework's dictionaries (meta-dd.xml, data-dictionary.xml) with their tables. */
    public static void initialize(String confPath) throws Exception {
        initializeDB(confPath);
        MetaDataUtil.loadDataDictionary(DataDictionary.class.getResource("conf/meta-dd.xml"), true, "Persistence");
        loadModule("Persistence");
    }

    /**
     * The framework on the conf folder of server.home: its database (initializeDB, when none is set up yet or when
     * startDBServer asks for it), the framework's dictionaries, then those of the modules conf/module.xml lists, each
     * module's missing tables created.
     */
    public static void initializeMickey(boolean startDBServer) throws Exception {
        String confPath = System.getProperty("server.home", ".") + File.separator + "conf";
        if (startDBServer || RelationalAPI.getInstance() == null) {
            initializeDB(confPath);
        }
        MetaDataUtil.loadDataDictionary(DataDictionary.class.getResource("conf/meta-dd.xml"), true, "Persistence");
        loadModule("Persistence");
        File moduleXml = new File(confPath, "module.xml");
        for (String module : moduleXml.exists() ? UpdateManagerUtil.getModuleNames(moduleXml.getPath()) : new ArrayList<String>()) {
            if (!"Persistence".equals(module)) {
                loadModule(module);
            }
        }
    }

    /**
     * Loads the module's dictionary (the framework's own for Persistence, else conf/module/data-dictionary.xml of
     * the server home) and creates those of its tables that the database lacks.
     */
    public static void loadModule(String moduleName) throws Exception {
        URL url = "Persistence".equals(moduleName) ? DataDictionary.class.getResource("conf/data-dictionary.xml")
                : new File(System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + moduleName
                        + File.separator + "data-dictionary.xml").toURI().toURL();
        MetaDataUtil.loadDataDictionary(url, true, moduleName);
    }

    /** Each generator of SeqGenState continues after the value recorded there. */
    public static void initializeSeqGenerator() throws Exception {
        for (Iterator it = DataAccess.get("SeqGenState", null).getRows("SeqGenState"); it.hasNext();) {
            Row row = (Row) it.next();
            DataAccess.setGeneratedValue((String) row.get("SEQNAME"), ((Number) row.get("CURRENTVALUE")).longValue());
        }
    }

    /** Makes the preprocessor class that the configuration names (value Preprocessor), if it names one. */
    public static Object initializePreprocessor() throws Exception {
        String preprocessor = getConfigurationValue("Preprocessor");
        return preprocessor == null ? null : Thread.currentThread().getContextClassLoader().loadClass(preprocessor).getDeclaredConstructor().newInstance();
    }

    /** Reads the module's personality-configuration.xml of moduleDir, when it has one. */
    public static void loadPersonality(String moduleName, String moduleDir) throws Exception {
        File file = new File(moduleDir, "personality-configuration.xml");
        if (file.exists()) {
            PersonalityConfigurationUtil.initializePersonalityConfiguration(moduleName, file.toURI().toURL());
        }
    }

    /**
     * Stops the database that initializeDB started: only when StartDBServer is true in the configuration and the
     * system property StartDBServer (default true) is not false.
     */
    public static void stopDB() throws Exception {
        if (dbAdapter != null && Boolean.parseBoolean(getConfigurationValue("StartDBServer"))
                && System.getProperty("StartDBServer", "true").equalsIgnoreCase("true")) {
            LOGGER.log(Level.INFO, "Stopping the database of {0}", dbProps.getProperty("url"));
            dbAdapter.stopDB(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        }
    }
}
