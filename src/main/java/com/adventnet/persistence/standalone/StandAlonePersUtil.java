/*
 * Prepares the persistence layer for standalone use. It reads database_params.conf from a conf
 * directory and registers a data source built from it. It picks an adapter and SQL generator pair
 * by database name and builds a RelationalAPI. It then loads the bundled data dictionary, followed
 * by the conf directory's dictionary, an optional personality configuration and optional dynamic
 * value handlers, and installs a cache repository. All state is static, and initialize must
 * complete before getRelAPI is relied on.
 */
package com.adventnet.persistence.standalone;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.firebird.FireBirdDBAdapter;
import com.adventnet.db.adapter.firebird.FireBirdSQLGenerator;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.adapter.mysql.MysqlSQLGenerator;
import com.adventnet.db.adapter.oracle.OracleDBAdapter;
import com.adventnet.db.adapter.oracle.OracleSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandAlonePersUtil
{
	static Logger out = Logger.getLogger(StandAlonePersUtil.class.getName());
	static RelationalAPI relationalapi = null;
	/**
	 * Set only as the last step of initialize, so a failure partway leaves it false and a later
	 * call reruns the whole sequence.
	 */
	static boolean isInitialized= false;

	private StandAlonePersUtil(){

	}

	public synchronized static void initialize(String confFileDir)throws Exception{

		// Later calls return at once and their confFileDir is ignored.
		if(isInitialized)
		{
			return;
		}

		//enabling BE node
		System.setProperty("tier-type", "BE");

		String dbParamsFileName = confFileDir+File.separator+"database_params.conf"; 

		DBParamsParser dbParamsParser = DBParamsParser.getInstance(new File(dbParamsFileName));

		DefaultDataSource  dummydatasource = new DefaultDataSource(dbParamsParser);

		// The data source is registered globally before the database name is checked, so an
		// unsupported name still leaves it set.
		DataAccess.setDataSource(dummydatasource);

		DBAdapter dbadapter = null;

		String databaseName = dbParamsParser.getDatabaseName();

		// Matching ignores case, so "MySQL" selects the MySQL pair. Any other name throws before
		// relationalapi is assigned.
		if (databaseName.equalsIgnoreCase("mysql")) {
			MysqlSQLGenerator mysqlsqlgenerator = new MysqlSQLGenerator();
			dbadapter = new MysqlDBAdapter();
			dbadapter.setSQLGenerator(mysqlsqlgenerator);
		}
		else if (databaseName.equalsIgnoreCase("oracle")) {
			OracleSQLGenerator oracleSqlGenerator = new OracleSQLGenerator();
			dbadapter = new OracleDBAdapter();
			dbadapter.setSQLGenerator(oracleSqlGenerator);
		}
		else if (databaseName.equalsIgnoreCase("firebird")) {
			FireBirdSQLGenerator firebirdsqlgenerator = new FireBirdSQLGenerator();
			dbadapter = new FireBirdDBAdapter();
			dbadapter.setSQLGenerator(firebirdsqlgenerator);

		}
		else if(databaseName.equalsIgnoreCase("mssql")){
			MssqlSQLGenerator mssqlsqlgenerator = new MssqlSQLGenerator();
			dbadapter = new MssqlDBAdapter();
			dbadapter.setSQLGenerator(mssqlsqlgenerator);
		}
		else {
			throw new RuntimeException("Unsupported Database specified");
		}

		// Assigned before the dictionaries load, so if loading fails later, getRelAPI can return
		// this instance while isInitialized stays false.
		relationalapi = new RelationalAPI(dbadapter,dummydatasource);

		// loading default data dictionary
		loadDD(null);

		//loading user data dictionary and personality
		loadDD(confFileDir);
		
		// The dynamic value handler file is optional; its absence is only logged.
		loadDVHConf(confFileDir);

		// The cache repository is installed after all configuration has loaded and just before the
		// flag is set.
		CacheManager.setCacheRepository(new CacheRepositoryImpl());
		isInitialized=true;

	}

	/**
	 * Returns null until initialize has created the adapter.
	 */
	public static RelationalAPI getRelAPI()
	{
		return relationalapi;
	}

	/**
	 * if confdir ==null
	 *      then the default dd will be loaded
	 * else
	 *      data-dictionary.xml present in the conf dir used to recreate the dd
	 */
	private static void loadDD(String confFileDir)throws Exception {

		URL url=null;

		if(confFileDir==null)
		{
			out.log(Level.FINEST,"Default dd loading..");
			// The path is resolved relative to DataDictionary's package on the classpath.
			url = DataDictionary.class.getResource("conf/data-dictionary.xml"); 
			out.log(Level.FINEST,"URL "+url);
		}else {
			out.log(Level.FINEST,"DD loading for "+confFileDir);
			String ddFileName = confFileDir+"/data-dictionary.xml"; 
			url = new File(ddFileName).toURL();
		}

		DataDictionary datadictionary = MetaDataUtil.loadDataDictionary(url);

		// Personality configuration is read only for a conf directory and only when the file
		// exists. It is registered under the loaded dictionary's name.
		if(confFileDir !=null)
		{
			String pcFileName = confFileDir+"/personality-configuration.xml";
			File pcFile = new File(pcFileName);
			if(pcFile.exists())
			{
				PersonalityConfigurationUtil.initializePersonalityConfiguration(datadictionary.getName(),pcFile.toURL());
			}
		}

	}

	private static void loadDVHConf(String confFileDir)throws Exception{

		out.log(Level.FINEST,"In loadDVHConf input conf dir {0}",confFileDir);
		// Unlike the dictionary files, this path uses File.separator; the file is parsed only if
		// it exists.
		File file = new File(confFileDir+File.separator+"dynamic-value-handlers.xml");
		if(file.exists())
		{
			out.log(Level.FINEST,"DynamicValueHandler File exists!");
			URL url = file.toURL();
			DynamicValueHandlerRepositry rep = new DynamicValueHandlerRepositry();
			rep.parse(url);
			out.log(Level.FINEST,"Successfully parsed the DynamicValueHandler.xml file");
		}else
			out.log(Level.FINEST,"DynamicValueHandler File does not exist!");
		}
	}
