/*
 * Starts the persistence layer and then registers or removes per-module schema as deployment
 * messages arrive. The static initialize loads the meta and persistence data dictionaries from the
 * classpath and reads the datasource configuration. It then looks up the DataSource and
 * transaction manager through JNDI and checks or creates the database. It creates tables and, on a
 * first start, fills schema and configuration data inside one transaction. Instances later handle
 * module messages: deploy loads a module's dictionary, table-to-datasource mapping and personality
 * configuration, and removeInstance takes them away again. The static fields set during initialize
 * are shared by every instance, so initialize must run before deploy or tearDownDBResources.
 */
package com.adventnet.persistence.service;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataEntityResolver;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.DataSourceManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.util.DSPropScanner;
import com.adventnet.ds.util.DatasourceConfigurationScanner;
import com.adventnet.ds.util.TableDSMappingScanner;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.j2ee.deployment.system.ConsoleOut;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.PersistencePreprocessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.ConfigurationPopulationHandler;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class DatabaseFactory
{
    private static boolean resourcesInitialized = false;
/**
 * Per-instance flag: deploy clears it only after a successful initialization, and undeploy sets
 * it, so repeated undeploy calls return early without doing anything.
 */
private boolean undeployed = false;
    /**
     * When set, validateDataSource reads connection properties through this server and may create
     * the database; when null it only connects to an existing database.
     */
    private static MBeanServer mbeanServ = null;

    /**
     * Cached after the first successful JNDI lookup and handed to DataAccess; lookUpDataSource
     * never replaces it once it is non-null.
     */
    private static DataSource dataSource;
    /**
     * Built by initDataSourceName as "java:/" plus the adapter's jndiname property; dsSubJndiName
     * keeps the bare value for building MBean object names.
     */
    private static String dataSourceName;
	private static String dsSubJndiName;
	private static String databaseName;

    /**
     * Resolved once by lookUpTransactionManager and also used directly by suspendTransaction and
     * resumeTransaction, so those two depend on initialize having run first.
     */
    private static TransactionManager tm;
	/**
	 * lookUpTransactionManager reads this static field, not the same-named parameter of
	 * initialize; deploy overwrites it with the name it receives.
	 */
	private static String transactionMgrJNDIName = "java:/TransactionManager";

    private static Logger out = Logger.getLogger(DatabaseFactory.class.getName());

	private static final String METADATAPKG = "com/adventnet/db/persistence/metadata";

    /**
     * Returns a fresh instance; module work starts only when the caller then invokes deploy on it.
     */
    static synchronized DatabaseFactory createInstance(ObjectMessage message,String trMgrJNDIName) throws PersistenceException
    {
        DatabaseFactory df = new DatabaseFactory();

        return df;
    }

	/**
	 * Starts true and is cleared when the schema browser already records the meta dictionary, so
	 * tables, the personality file, schema data and conf data are loaded only into a database that
	 * does not hold them yet.
	 */
	private static boolean persColdStart = true;

    private DatabaseFactory()
    {

    }



    synchronized void deploy(ObjectMessage message, String trMgrJNDIName) throws PersistenceException
    {
        // A PersistenceException is rethrown unchanged, while any other failure is logged and
        // wrapped; in both cases undeployed keeps its previous value.
        try{
		//Initialize the meta data and table data
			transactionMgrJNDIName = trMgrJNDIName;
			initializeDbComponents(message);

            undeployed = false;
        }
        catch(PersistenceException pers) {
            throw pers;
        }
        catch(Exception e) {
            out.log(Level.WARNING,e.getMessage(),e);
            throw new PersistenceException("Cannot Instantiate DatabaseFactory:"+e.getMessage(),e);
        }
    }



public boolean isUndeployed()
{
return undeployed;
}


    public static void setMBeanServerInstance(MBeanServer mbeanServer){
        // Must be called before initialize for validateDataSource to take the property-reading,
        // database-creating path.
        mbeanServ = mbeanServer;
    }

/**It populates the data-dictionary and loads all the required tables and data into given database */
static void initialize(String dsType, String preprocessor, String transactionMgrJNDIName) throws PersistenceException
    {
        // The steps run in a fixed order: dictionaries, datasource config, name resolution, JNDI
        // lookups, database validation, and only then table creation, because each later step
        // reads state the earlier ones set.
        DataDictionary dd = null;
		DataDictionary metaDD = null;
		DataObject pcDO = null;
		
		try
		{
			//load meta data dictionary
			URL metaDDURL = DatabaseFactory.class.getClassLoader().getResource(METADATAPKG+"/conf/meta-dd.xml");
			// The meta dictionary is loaded first; its name is what decides below whether this is
			// a cold start.
			metaDD = MetaDataUtil.loadDataDictionary(metaDDURL, false);

			//load data dictionary
			URL ddURL = DatabaseFactory.class.getClassLoader().getResource(METADATAPKG+"/conf/data-dictionary.xml");
			dd = MetaDataUtil.loadDataDictionary(ddURL, false);
			out.log(Level.INFO, "Persistence data-dictionary loaded successfully");
		}
		catch(MetaDataException mde)
		{
			out.log(Level.SEVERE, "Exception occured while preloading the data-dictionary ",mde);
			throw new PersistenceException(mde.getMessage(), mde);
		}

		// The datasource configuration file is scanned before DataSourceManager.init and before
		// the datasource rows are read back.
		initializeDSConfig( );
		DataSourceManager.init();
        DataObject dsInfos = DatasourceConfigurationScanner.getDataSourceInfoDo();
		out.log(Level.FINE,"DataSourceConfiguration is {0}",dsInfos);
		// Sets dataSourceName, dsSubJndiName and databaseName from the row whose DSNAME equals
		// dsType; lookUpDataSource depends on dataSourceName.
		initDataSourceName(dsInfos, dsType);
		DBAdapter dbAdapter  = (DBAdapter)DataSourceManager.getInstance().getDSAdapter(dsType);
		
		
		//lookupdatasource
		out.log(Level.FINE,"lookUpDataSource() about to call for {0}",dataSourceName);
        lookUpDataSource();
		
		out.log(Level.FINE,"Init: RelationalAPI called ");
        RelationalAPI relAPI = new RelationalAPI(dbAdapter,dataSource);
		// Check if DB server is usable
		out.log(Level.FINE,"Init: About to validate the compatibility of the datasource");
		// This may stop the whole JVM through printErrorMsgAndHalt instead of throwing an
		// exception.
		validateDataSource(dbAdapter);
		
		//set datasource to dataaccess
        DataAccess.setDataSource(dataSource);
        // DataAccess needs both the datasource and the transaction manager before any createTables
        // call below.
        lookUpTransactionManager();
        DataAccess.setTransactionManager(tm);
		out.log(Level.INFO, "Set DataSource to DataAccess successfully");

		try
		{

			// The meta dictionary tables are created on every start, warm or cold, so that
			// isDDExists can query them next.
			DataAccess.createTables(metaDD.getName());
			SchemaBrowserUtil.init();
			if(SchemaBrowserUtil.isDDExists(metaDD.getName()))
			{
				persColdStart = false;
			}

			URL persURL = DatabaseFactory.class.getClassLoader().getResource(METADATAPKG+"/conf/personality-configuration.xml");



			// Cold start: the persistence dictionary tables are created, the schema browser gets
			// temporary data for both dictionaries, and the personality configuration is read from
			// its file.
			if(persColdStart)
			{
				DataAccess.createTables(dd.getName());
				SchemaBrowserUtil.setTempSBData(new DataDictionary[]{metaDD, dd});
				pcDO = PersonalityConfigurationUtil.initializePersonalityConfiguration(dd.getName(), persURL);

				// When the configuration produced no ConfFile table, a row is added with column 2
				// set to the personality file URL so the file is recorded with the rest.
				if(! pcDO.containsTable("ConfFile"))
				{
					Row cfRow = new Row("ConfFile");
					cfRow.set(2,persURL.toString());
					pcDO.addRow(cfRow);
				}

				// Returns the names of the index tables implied by the personality data; they must
				// exist before the data is dumped.
				List idxTableNames = SchemaBrowserUtil.updateSBWithPCData(pcDO);
				DataAccess.createTables(idxTableNames);

				out.log(Level.INFO, "Persistence personality-configuration loaded successfully");
			}
			else
			{
				// A warm start passes a null URL instead of the file, since the configuration was
				// already loaded into the database on the first start.
				pcDO = PersonalityConfigurationUtil.initializePersonalityConfiguration(dd.getName(), null);
			}

			if(preprocessor != null)
			{
				// The preprocessor class is loaded through the context class loader, built with
				// its no-argument constructor and initialized before the schema browser is marked
				// ready.
				PersistencePreprocessor preprocess = (PersistencePreprocessor)Thread.currentThread().getContextClassLoader().loadClass(preprocessor).newInstance();
				preprocess.initialize();

			}


			SchemaBrowserUtil.setReady(true);
			if(persColdStart)
			{
				// A single transaction wraps the schema dump, the extra dictionaries and the conf
				// data, so the catch below can roll all of them back together.
				DataAccess.getTransactionManager().begin();
				SchemaBrowserUtil.dumpData();
				//populate other data dictionary tables
				String[] names = MetaDataUtil.getAllDataDictionarNames();

				for(int i=0;i<names.length;i++)
				{
					// Skips dictionaries that are already recorded, and also dd, whose tables were
					// created earlier in this method.
					if(!SchemaBrowserUtil.isDDExists(names[i]))
					{
						DataDictionary dataDic = MetaDataUtil.getDataDictionary(names[i]);
						try
						{
							if(!dataDic.getName().equals(dd.getName()))
							{
									DataAccess.addDataDictionary(dataDic);

							}
						}
						catch(DataAccessException dae)
						{
							out.log(Level.INFO, "Error while populating Schema data during persistence initialization :"+dae,dae);
							// Rethrown so that the outer catch rolls back the open transaction.
							throw dae;
						}
					}
				}

				populateConfData();
				DataAccess.getTransactionManager().commit();
			}

			// Error codes are loaded on every start, after any cold-start commit.
			DataAccess.loadErrorCodes(DatabaseFactory.class.getClassLoader().getResource(METADATAPKG+"/conf/error-codes.xml"));

		}
		catch(Exception exc)
		{
			try
			{
				// Rolls back only when a transaction is associated with the thread; a
				// SystemException from this step is logged and the original error is still thrown.
				if(DataAccess.getTransactionManager().getTransaction() != null)
				{
					DataAccess.getTransactionManager().rollback();
				}
			}
			catch(SystemException e)
			{
				out.log(Level.WARNING,"Error while trying to get transaction and rollback in case of exception",e);
			}
			throw new PersistenceException(exc.getMessage(),exc);
		}
	}

    /**
     * Scans each DataSource row; for one whose DSNAME equals dsType, it takes ADAPTERNAME from the
     * Adapter row with the same DSID and looks through that DSID's AdapterProperties for a
     * jndiname entry, matched case-insensitively. Example: PROPVALUE "MyDS" gives dsSubJndiName
     * "MyDS" and dataSourceName "java:/MyDS". When several rows match, the last one wins. A
     * DataAccessException is only printed, which leaves the fields unchanged.
     */
    private static void initDataSourceName(DataObject dsInfos,String dsType)
    {
        try
        {
            Iterator dsRows = dsInfos.getRows("DataSource");

        while(dsRows.hasNext())
        {
            Row dsRow = (Row)dsRows.next();


            String dsName = (String)dsRow.get("DSNAME");
            if ( dsName.equals(dsType) )
            {
                Object dsId = dsRow.get("DSID");
                Row adapRow = new Row("Adapter");
                adapRow.set("DSID",dsId);
                adapRow = dsInfos.getFirstRow("Adapter",adapRow);
                databaseName = (String)adapRow.get("ADAPTERNAME");
                Criteria criteria = new Criteria(new Column("AdapterProperties","DSID"),dsId,QueryConstants.EQUAL);
                Iterator propsIt = dsInfos.getRows("AdapterProperties",criteria);
                while ( propsIt.hasNext() )
                {
                    Row propRow = (Row)propsIt.next();
                    String propName = (String)propRow.get("PROPNAME");
                    if ( propName.equalsIgnoreCase("jndiname") )
                    {
                        String propValue = (String)propRow.get("PROPVALUE");
						dsSubJndiName = propValue;
                        dataSourceName = "java:/"+propValue;
				out.log(Level.INFO,"Database name is {0} datasourcename is {1}",new Object[]{databaseName,dataSourceName});
                    }
                }
            }
        }
        }
        catch( DataAccessException e )
        {
            e.printStackTrace();
        }
    }
	/**
	 * Runs in two passes: first each relative ConfFile URL is rewritten to an absolute classpath
	 * URL and the rows are stored with DataAccess.add; then, for each row, the named handler class
	 * is instantiated and given that row's data. The first failure stops the run and is wrapped as
	 * a PersistenceException.
	 */
	private static void populateConfData() throws PersistenceException
	{
		URL cfURL = DatabaseFactory.class.getClassLoader().getResource(METADATAPKG+"/conf/conf-files.xml");
		out.entering(DatabaseFactory.class.getName(),"populateConfData");
		try
		{
			DataObject object = Xml2DoConverter.transform(cfURL, false);
			Iterator confRows = object.getRows("ConfFile");
			while(confRows.hasNext())
			{
				Row confRow = (Row)confRows.next();
				String urlString = (String) confRow.get("URL");
				if(urlString != null)
				{
					// A path that is not on the classpath yields a null URL; the exception that
					// follows is wrapped as a PersistenceException below.
					URL innerUrl =  DatabaseFactory.class.getClassLoader().getResource(urlString);
					String absUrlStr = innerUrl.toString();
					confRow.set("URL", absUrlStr);
				}
			}


			// The rows are persisted with their absolute URLs before any handler runs.
			DataAccess.add(object);

			out.log(Level.FINEST,"DataObject equivalent to the above url {0} : is {1}",new Object[]{cfURL,object});
			Iterator rowIterator  = object.getRows("ConfFile");

			while(rowIterator.hasNext())
			{
				Row row = (Row) rowIterator.next();
				String absUrlString = (String)row.get("URL");

				URL ecURL = new URL(absUrlString);
				DeploymentNotificationInfo info = new DeploymentNotificationInfo(null, null, ecURL, false, true);

				String handlerClass = (String)row.get("HANDLERCLASS");
				ConfigurationPopulationHandler handler = (ConfigurationPopulationHandler)Thread.currentThread().getContextClassLoader().loadClass(handlerClass).newInstance();

				// Extracts from the whole object only the data reachable from this ConfFile row,
				// across all of its tables.
				DataObject specificData = object.getDataObject(object.getTableNames(), row);

				try
				{
					handler.populate(info, specificData);
				}
				catch(Exception e)
				{
					out.log(Level.SEVERE,"Exception occured while preloading the {0} and exception is {1} ",new Object[]{ecURL,e.getMessage()});
					// Rethrown so that the first failing handler aborts the remaining ones.
					throw e;
				}

			}

		}
		catch(Exception e)
		{
			throw new PersistenceException(e.getMessage(),e);
		}
		out.exiting(DatabaseFactory.class.getName(),"populateConfData");
	}

	/**
	 * Has two modes. With an MBean server, it reads the URL, user and password, calls setUpDB and
	 * createDB, then checks the version and prepares the database; any failure there shuts the
	 * database down and halts. Without one, it connects to the existing database, validates the
	 * version and prepares it, halting on an exception or when the version check fails.
	 */
	private static void validateDataSource(DBAdapter dbAdapter) throws PersistenceException
    {
        RelationalAPI relapi = RelationalAPI.getInstance();

        if(mbeanServ != null){
            HashMap dbProp = getDSProperties();
            if(dbProp == null)
            {
                // The halt ends the process, so a null map never reaches the get calls below.
                printErrorMsgAndHalt("Unable to read the datasource properties. Stopping the Server. Please refer logs for more information");
            }
            String userName = (String)dbProp.get("UserName");
            String connectionURL = (String)dbProp.get("ConnectionURL");
            String passwd = (String)dbProp.get("Password");


		Connection con = null;

		try
		{
			dbAdapter.setUpDB(connectionURL, userName, passwd);
			// When createDB returns false, the database is shut down and the server halts without
			// opening a connection.
			boolean createDB = dbAdapter.createDB(connectionURL, userName, passwd);
			if ( createDB )
			{
				con = relapi.getConnection();
				boolean versionChk = dbAdapter.validateVersion(con);
				if(!versionChk)
				{
					dbAdapter.shutDownDB(connectionURL, userName, passwd);
					printErrorMsgAndHalt("");
				}
				dbAdapter.prepareDatabase(con);
			}
			else
			{
				dbAdapter.shutDownDB(connectionURL, userName, passwd);
				printErrorMsgAndHalt("Database creation failed. Stopping the Server. Please refer logs for more information");
			}
		}
		catch(Exception iex)
		{
			String message = iex.getMessage();
			out.log(Level.SEVERE,message,iex);
			try
			{
				// The shutdown is attempted before halting; a failure here is only logged so that
				// the halt still happens.
				dbAdapter.shutDownDB(connectionURL, userName, passwd);
			}
			catch(Exception exc)
			{
				String excmessage = exc.getMessage();
				out.log(Level.SEVERE,excmessage,exc);
			}
			printErrorMsgAndHalt(message);
		}
		finally
		{
	    	if(con != null)
	    	{
			try
			{
				con.close();
			}
			catch(SQLException ex)
			{
				out.log(Level.FINE,null,ex);
			}
	    	}
		}
        }
        else{
            Connection con = null;
            boolean versionChk = false;
             try
            {

                                con = relapi.getConnection();
                                // prepareDatabase runs even when the version check returns false;
                                // that result is acted on only in the finally block.
                                versionChk = dbAdapter.validateVersion(con);

				dbAdapter.prepareDatabase(con);

            }
            catch(SQLException sql)
            {
                out.log(Level.INFO,"Problem while initializing db server, so server is going for halt. Reasons may \n (i) DB server is not started . \n (ii) DB doesn't exist ",sql);
                printErrorMsgAndHalt("");
            }
            catch(Exception e)
		    {
               out.log(Level.INFO,"Problem while initializing db server, so server is going for halt. Reasons may \n (i) DB server is not started . \n (ii) DB doesn''t exist \n (iii) Create extension execution failed.{0}",e);
               printErrorMsgAndHalt("");
            }
            finally
            {
                try
                {
                    if( con != null )
                    {
                        con.close();
                    }
                }
                catch( SQLException x )
                {
                    //ignore
                }
                // This is checked after the connection has been closed; a null connection means
                // the catch has already halted.
                if( con != null && !versionChk)
                {
                    printErrorMsgAndHalt("");
                }
            }
        }

	}

    private static void printErrorMsgAndHalt(String msg)
    {
        ConsoleOut.println(msg);
        // Runtime.halt stops the JVM with status 1 without running shutdown hooks, so this method
        // never returns.
        Runtime.getRuntime().halt(1);
    }

	/**
	 * Reads the connection factory properties and the security domain JNDI name from two MBeans
	 * whose names are built from dsSubJndiName, then parses them into a map with UserName,
	 * ConnectionURL and Password keys. Any exception, including a null mbeanServ, is logged and
	 * gives null, which callers treat as fatal.
	 */
	private static HashMap getDSProperties()
    {
		HashMap dbProp = null;
            try{
                out.log(Level.INFO,"dsSubJndiName :: [[0}]",dsSubJndiName);
                String objNameStr = "jboss.jca:name="+dsSubJndiName+",service=ManagedConnectionFactory";
                ObjectName objName = new ObjectName(objNameStr);
                Element propertiesElement = (Element)mbeanServ.getAttribute(objName, "ManagedConnectionFactoryProperties");

                objNameStr = "jboss.jca:name="+dsSubJndiName+",service=LocalTxCM";
                objName = new ObjectName(objNameStr);
                String securityDomainJndiName = (String)mbeanServ.getAttribute(objName, "SecurityDomainJndiName");

                DSPropScanner dsProp = new DSPropScanner();
                 // The security domain name goes into the parse together with the properties
                 // element.
                 dbProp = (HashMap)dsProp.parseDSElement(propertiesElement, securityDomainJndiName);
                out.log(Level.FINE,"getDSProperties :: dbProp :: {1}",dbProp);
		 }
		 catch(Exception x)
	     {
		      x.printStackTrace();
		      out.log(Level.WARNING,"Exception occurred while parsing the ds-xml file :: {0}",x);
				return dbProp;
		 }
		 finally
		 {			        
		     out.log(Level.INFO,"Coming Out of getDSProperties");
		 }
              return dbProp;
	}

    /**
     * Reads the same properties as validateDataSource and shuts the database down through the
     * adapter for dsType; it throws IOException when the properties cannot be read.
     */
    public static void tearDownDBResources(String dsType) throws IOException, SQLException
    {

		DBAdapter dbAdapter = (DBAdapter)DataSourceManager.getInstance().getDSAdapter(dsType);
        HashMap dbProp = getDSProperties();
        if(dbProp == null)
        {
            throw new IOException("Unable to read the datasource properties for " + dsSubJndiName);
        }
        String connectionURL = (String)dbProp.get("ConnectionURL");
        String userName = (String)dbProp.get("UserName");
        String passwd = (String)dbProp.get("Password");
        dbAdapter.shutDownDB(connectionURL, userName, passwd);
    }

	/**
	 * Loads the module's dictionary, then its table-to-datasource mapping, and, only when the
	 * context property is 9, its personality configuration and any index tables that configuration
	 * needs.
	 */
	private void initializeDbComponents(ObjectMessage message) throws PersistenceException,JMSException
    {
            DeploymentNotificationInfo md= (DeploymentNotificationInfo)message.getObject();
            String moduleName = md.getModuleName();
            out.log(Level.FINEST, "Initialize Database Components for {0}", moduleName);
			Transaction oldTransaction = null;
			boolean resumeTrans = false;
            try
            {

                initializeMetaData(message);

				initializeTableDSMapping(message);

				out.log(Level.FINEST,"Creating tables for {0}", md.getModuleName());
				if(message.getIntProperty("context") == 9)
				{
					DataObject data = initializePersonalityConfiguration(md);
					if((data != null) && !data.isEmpty())
					{
						Row confFileRow = data.getRow("ConfFile");
						// When the module's configuration lacks a ConfFile row, one is built with
						// the module's personality file URL in column 2 and the population handler
						// class name in column 3.
						if(confFileRow == null)
						{
							confFileRow = new Row("ConfFile");
							confFileRow.set(2,md.getResource("conf/personality-configuration.xml").toString());
							confFileRow.set(3,"com.adventnet.persistence.xml.DataAccessPopulationHandler");
							data.addRow(confFileRow);
						}
						// Column 1 of the row is used as the file id; it is written into UVHValues
						// and linked to the module through a new ConfFileToModule row.
						Object fileId = confFileRow.get(1);

						data.set("UVHValues", "FILEID", fileId);

						Row confFileToModuleRow = new Row("ConfFileToModule");
						confFileToModuleRow.set("FILEID", fileId);
						confFileToModuleRow.set("MODULENAME", md.getModuleName());
						data.addRow(confFileToModuleRow);

						List idxTableNames = SchemaBrowserUtil.updateSBWithPCData(data);

						if(idxTableNames.size() > 0)
						{
							// The index tables are created outside the caller's transaction.
							// resumeTrans stays true if createTables throws, so the finally block
							// still resumes the suspended transaction.
							oldTransaction = suspendTransaction();
							resumeTrans = true;
							DataAccess.createTables(idxTableNames);
							resumeTransaction(oldTransaction);
							resumeTrans = false;
						}

						// Schema data is dumped only after any index tables exist.
						SchemaBrowserUtil.dumpData();
					}
				}
            }
            catch(Exception e)
            {
		throw new PersistenceException(e.getMessage(),e);
            }
			finally
			{
				if(resumeTrans)
				{
					out.log(Level.FINEST,"Resuming the suspended Transaction {0}",oldTransaction);
					resumeTransaction(oldTransaction);
				}
			}

}
	private void initializeTableDSMapping(ObjectMessage message)throws JMSException,PersistenceException
	{
		DeploymentNotificationInfo md =(DeploymentNotificationInfo) message.getObject();
		String moduleName = md.getModuleName();
		int cause = message.getIntProperty("cause");
		// The mapping is read only when the cause property is 1.
		if(cause == 1)
		{
			initializeDSMapping(md);
		}

	}

	/**
	 * A missing or unparsable mapping file, or a failed add, is logged at FINEST and ignored,
	 * which leaves the module's tables on the default datasource.
	 */
	private void initializeDSMapping(DeploymentNotificationInfo md) throws PersistenceException
	{
		try
		{
			String dsMapFile = "conf/table-ds-mapping.xml";

			Document document = getDocument(md, dsMapFile, null);

			TableDSMappingScanner.getInstance().visitDocument(document);

			DataObject tabDsDo = TableDSMappingScanner.getTableDSMapping();
			DataAccess.add(tabDsDo);

		}
		catch(PersistenceException excp)
		{
			out.log(Level.FINEST,"{0}. Assumed that the tables are present in default datasource",excp.getMessage());
		}
		catch(DataAccessException excp)
		{
			out.log(Level.FINEST,"{0}. Assumed that the tables are present in default datasource",excp.getMessage());
		}

	}

	private static void initializeDSConfig()  throws PersistenceException
	{
		try{
            out.info("InitializeDSConfig called ");
			// The file name is appended directly to the system property's value, so the property
			// must end with a separator. For example, "file:/srv/conf/" gives
			// "file:/srv/conf/datasource-configuration.xml". An unset property produces the prefix
			// "null" and fails as a malformed URL.
			String dsConfFile = System.getProperty("jboss.server.config.url")+"datasource-configuration.xml";

			URL url = new URL(dsConfFile);
			out.log(Level.INFO,"DataSourceConfiguration file URL is {0}",url);
			Document doc = getDocument(null,dsConfFile,url);
			 DatasourceConfigurationScanner dsConfig = new DatasourceConfigurationScanner (doc);
			 dsConfig.visitDocument();


		}catch(MalformedURLException excp)
		{
			excp.printStackTrace();
			throw new PersistenceException(excp.getMessage());
		}


	}

	/**
	 * Returns the transaction suspended from the current thread, or null when none is active; the
	 * getTransaction result is replaced by what suspend returns.
	 */
	private Transaction suspendTransaction() throws PersistenceException
	{
		try
		{
			Transaction oldTransaction = tm.getTransaction();
			oldTransaction = tm.suspend();
			return oldTransaction;
		}
		catch(Exception exc)
		{
			out.log(Level.WARNING,exc.getMessage(),exc);
			throw new PersistenceException(exc.getMessage());
		}

	}
	private void resumeTransaction(Transaction oldTransaction) throws PersistenceException
	{
		// Resuming null is skipped, which makes it safe to pair with a suspend that found no
		// transaction.
		if(oldTransaction != null)
		{
			try
			{
				tm.resume(oldTransaction);
			}
			catch(Exception exc)
			{
				out.log(Level.WARNING,exc.getMessage(),exc);
				throw new PersistenceException(exc.getMessage());
			}
		}
	}

    /**
     * Loads the module's data dictionary only when the cause property is 1 and no dictionary is
     * registered yet under the module name; tables are created during loading only when the
     * context property is 9.
     */
    private void initializeMetaData(ObjectMessage message) throws PersistenceException,JMSException
    {
        DeploymentNotificationInfo md= (DeploymentNotificationInfo)message.getObject();
        String moduleName = md.getModuleName();

        try
        {

			int cause = message.getIntProperty("cause");
			int context = message.getIntProperty("context");
			boolean createTables = context == 9?true:false;


			if(cause == 1)
			{

				if(MetaDataUtil.getDataDictionary(moduleName) == null)
				{
					String fileName = "conf/data-dictionary.xml";
					URL url = md.getResource( fileName );
					if ( url == null )
					{
						// A module without its dictionary file fails the deployment instead of
						// being skipped.
						throw new PersistenceException( fileName + " does not exists for the module :" + moduleName );
					}
                    DataDictionary dd = MetaDataUtil.loadDataDictionary(url, createTables, moduleName );
				}
			}
		}
		catch( MetaDataException mde)
		{
			throw new PersistenceException("Exception occured while parsing Data Dictionary", mde);
		}
    }


    /**
     * An explicit url takes precedence; otherwise the file is resolved as a resource of the
     * module. The document is parsed with a validating builder using the metadata error handler
     * and entity resolver, and the stream is closed in every case.
     */
    private static Document getDocument(DeploymentNotificationInfo md, String fileName,URL url) throws PersistenceException
    {
		String moduleName = null;

		if(md != null)
		{
			moduleName  = md.getModuleName();
		}
		
		if(url == null)
		{	
			url = md.getResource( fileName );
		}


        if ( url == null )
        {
            throw new PersistenceException( fileName + " does not exists for the module :" + moduleName );
        }

        InputStream stream = null;
        try
        {
            stream = url.openStream();
            DocumentBuilder builder = getDocumentBuilder();
            builder.setErrorHandler( new MetaDataErrorHandler() );
            builder.setEntityResolver( new MetaDataEntityResolver() );

                InputSource source  = new InputSource( stream );


            Document document = builder.parse( source );

            return document;
        }
        catch(SAXParseException ex)
        {
            ex.printStackTrace();
            // Parse errors are logged with file, module, line and system id before they are
            // wrapped.
            out.log(Level.SEVERE,"** Parsing error: , file {0}, module {1}, line {2}, uri {3}",new Object[]{fileName,moduleName,new Integer(ex.getLineNumber()),ex.getSystemId()});
            out.log(Level.SEVERE,"",ex);
            throw new PersistenceException("Parsing error: " + ex.getMessage(),ex);
        }
        catch(Exception exc)
        {
            out.log(Level.SEVERE,"Error parsing {0} for module {1}",new Object[]{fileName, moduleName});
            out.log(Level.SEVERE,"",exc);

            throw new PersistenceException(exc.getMessage(), exc);
        }
        finally
        {
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch(IOException ioe)
                {
                    out.log(Level.FINE,null,ioe);
                }
            }
        }
    }



    private static DocumentBuilder getDocumentBuilder() throws Exception
    {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Validation makes the parser check each document against its declared DTD, with
            // errors going to the handler set in getDocument.
            builderFactory.setValidating( true );

            return builderFactory.newDocumentBuilder();
    }

    private DataDictionary initializeDataDictionary(DeploymentNotificationInfo md) throws PersistenceException
    {
        String moduleName = md.getModuleName();
        try
        {
            String ddFileName = "conf/data-dictionary.xml";
            Document document = getDocument( md, ddFileName, null );
            // The parser gets the parsed document together with the file path of the module
            // resource.
            DataDictionaryParser ddp = new DataDictionaryParser ( document,  md.getResource( ddFileName ).getFile() );
            ddp.parseDocument();
            return ddp.getDataDictionary();
        }catch(MetaDataException mde)
        {
            out.log(Level.SEVERE,"Error parsing DataDictionary for module {0}", new Object[]{moduleName});
            out.log(Level.SEVERE,"",mde);

            throw new PersistenceException(mde.getMessage(), mde);
        }

    }

	/**
	 * Returns null when the module has no personality file, which the caller checks before using
	 * the result.
	 */
	private DataObject initializePersonalityConfiguration(DeploymentNotificationInfo  md) throws PersistenceException
    {
        String moduleName = md.getModuleName();
		DataObject data = null;
		String fileName  = "conf/personality-configuration.xml";
		try
        {
			URL url = md.getResource(fileName);
			if(url == null)
			{
				out.log(Level.INFO, "The file {0} does not exist for the module {1}. Ignoring personality initialization.", new Object[]{fileName, moduleName});
			}
			else
			{
				data = PersonalityConfigurationUtil.initializePersonalityConfiguration(moduleName, url);
			}
		}
        catch(DataAccessException dae)
        {
			throw new PersistenceException(dae.getMessage(), dae);
		}
        return data;
	}


    /**
     * Loads the named adapter through the context class loader; on any failure it falls back to
     * Jdbc20DBAdapter and throws only if that fallback fails too.
     */
    private DBAdapter instantiateDBAdapter(String dbAdapterClassName) throws PersistenceException
    {
        DBAdapter dbAd = null;
        try
        {
            dbAd = (DBAdapter)Thread.currentThread().getContextClassLoader().loadClass(dbAdapterClassName).newInstance();

        }
        catch(Exception e)
        {
            out.log(Level.WARNING," \nError while trying to instantiating DBAdapter {0} ",new Object[]{dbAdapterClassName});
            out.log(Level.WARNING,"",e);
            try
				{
                 dbAd = (DBAdapter)Thread.currentThread().getContextClassLoader().loadClass("com.adventnet.db.adapter.Jdbc20DBAdapter").newInstance();
				}
				catch(Exception ade)
				{
                    out.log(Level.WARNING,ade.getMessage(),ade);
					throw new PersistenceException("Default DBAdapter does not exists : "+ade.getMessage(),ade);
				}
        }
        return dbAd;
    }


	/**
	 * Follows the same fallback pattern as instantiateDBAdapter, using Ansi92SQLGenerator as the
	 * default generator.
	 */
	private SQLGenerator instantiateSQLGenerator(String className) throws PersistenceException
    {
        out.log(Level.FINEST,"\n SQLGENERATOR class name = {0}\n",className);
        SQLGenerator sqlGen = null;
        try
        {
		sqlGen = (SQLGenerator)Thread.currentThread().getContextClassLoader().loadClass(className).newInstance();
		out.log(Level.INFO,"SUCCESSFULLY INSTANTIATED SQLGenerator{0}",className);
        }
		catch(Exception e)
		{
            out.log(Level.WARNING," \nError while trying to instantiate {0} ",className);
            out.log(Level.WARNING,"",e);
			Class defaultGenClass = null;
			try
			{
             defaultGenClass= Thread.currentThread().getContextClassLoader().loadClass("com.adventnet.db.adapter.Ansi92SQLGenerator");
			sqlGen = (SQLGenerator)defaultGenClass.newInstance();
			out.log(Level.WARNING,"Configured SQLGenerator does not exists Default SQLGenerator has been instantiated :{0}",className);
			}
			catch(Exception ex)
			{
                out.log(Level.WARNING,ex.getMessage(),ex);
				throw new PersistenceException(" Exception while instantiating default SQLGenerator. Please check the SQL_GENERATOR_CLASSNAME value set in META-INF/jboss-service.xml",ex);
			}
		}
		return sqlGen;
	}

    private static void lookUpTransactionManager ()throws PersistenceException
    {
        // The lookup runs once; later calls keep the cached manager even when
        // transactionMgrJNDIName has changed.
        if(tm == null)
        {
		try
		{
            tm = (TransactionManager)new InitialContext().lookup(transactionMgrJNDIName);
            out.log(Level.FINEST,"Got the TransactionManager from the JNDI {0}",transactionMgrJNDIName);
		}
		catch(Exception e)
		{
            out.log(Level.SEVERE,e.getMessage(),e);
            throw new PersistenceException("Exception while look up of TransactionManager : "+transactionMgrJNDIName+" : "+e.getMessage(),e);
		}
        }
    }

    private static void lookUpDataSource()throws PersistenceException
    {
        // Cached like the transaction manager; a later change to dataSourceName has no effect once
        // a datasource is held.
        if(dataSource == null)
        {
		try
		{
			dataSource = (DataSource)new InitialContext().lookup(dataSourceName);
		}
		catch(Exception e)
		{
            out.log(Level.SEVERE,e.getMessage(),e);
            throw new PersistenceException("Exception while look up of datasource : "+dataSourceName+" : "+e.getMessage(),e);
		}
        }
    }

    void removeInstance(ObjectMessage message) throws PersistenceException
    {
        DeploymentNotificationInfo md = null;
        String moduleName = null;
        try
		{
            md= (DeploymentNotificationInfo)message.getObject();
            moduleName = md.getModuleName();

		    // The instance is marked undeployed first; the personality configuration is then
		    // removed, and tables are dropped only when the module's dictionary is still
		    // registered.
		    undeploy(md);
			PersonalityConfigurationUtil.removePersonalityConfiguration(moduleName);
            if(MetaDataUtil.getDataDictionary(moduleName)!=null)
            {
		    	DataAccess.dropTables(moduleName);
		    }
		    }
		    catch( Exception mde)
			{
            out.log(Level.WARNING,mde.getMessage(),mde);
            throw new PersistenceException("Exception while removing module information "+moduleName+" : "+mde.getMessage(),mde);
		}
    }

void undeploy(DeploymentNotificationInfo md) throws PersistenceException
{
// The undeployed flag makes this idempotent: after the first successful call, later calls return
// at once.
if(isUndeployed())
{
   return;
}
    String moduleName = null;
    try{
            moduleName = md.getModuleName();
		    undeployed = true;
		    }
		    catch(Exception mde)
			{
            out.log(Level.WARNING,mde.getMessage(),mde);
            throw new PersistenceException("Exception while undeploying module "+moduleName+" : "+mde.getMessage(),mde);
		}
}

}
