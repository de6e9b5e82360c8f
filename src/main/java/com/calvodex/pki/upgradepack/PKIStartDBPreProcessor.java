/*
 * Prepares the database for an upgrade pack before the server starts. install is the single entry
 * point: it ends the JVM unless the server number is "6500" and the host is not a secondary
 * server. On non-MSSQL databases it comments out the default database-params line in two conf
 * files, lets the superclass install run, and then issues cleanup SQL in a fixed order: an
 * optional owner change, orphan-row deletion driven by foreign-key metadata, dropping old stored
 * functions, dropping rr_ triggers and functions, and dropping an old audit column. On PostgreSQL
 * under Windows it also strips Control-Z characters and checks the old database for duplicate
 * records before answering. Each helper opens its own QueryUtil or connection and closes it in
 * finally, so the helpers share only static fields.
 */
package com.calvodex.pki.upgradepack;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StartDBPreProcessor;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.pki.util.PMPSPUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class PKIStartDBPreProcessor extends StartDBPreProcessor {

    private static Logger log = Logger.getLogger(PKIStartDBPreProcessor.class.getName());
    /**
     * Set from the "mode" property in install and decides whether messages go to a dialog or to
     * the console; it is static and only ever set to true here, so once set it stays true for
     * later calls in the same JVM.
     */
    private static boolean guiMode = false;
    /**
     * Lists the functions visible outside pg_catalog and information_schema, with a type label;
     * deleteRubyRepFunctions reads only the "Name" column from it to find leftover rr_ functions.
     */
    private static String listPGSQLStoredFunctionQuery = "SELECT   p.proname as \"Name\", CASE  WHEN p.proisagg THEN 'agg'  WHEN p.proiswindow THEN 'window'  WHEN p.prorettype = 'pg_catalog.trigger'::pg_catalog.regtype THEN 'trigger'  ELSE 'normal' END as \"Type\" FROM pg_catalog.pg_proc p     LEFT JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace WHERE pg_catalog.pg_function_is_visible(p.oid)      AND n.nspname <> 'pg_catalog'     AND n.nspname <> 'information_schema';";
    
    /**
     * Server number read at the start of each install; only the exact string "6500" lets the
     * upgrade go on.
     */
    private static String versionNumber;

    /**
     * Returns 1 on MSSQL and at the end of the PostgreSQL-on-Windows branch. Returns 9 when a conf
     * edit, a propagating cleanup step or the duplicate check fails, and otherwise the superclass
     * result. A wrong version or a secondary server ends the process through System.exit(0)
     * instead of returning. The conf files are edited before super.install and
     * PersistenceInitializer.initializeMickey(false), and all cleanup SQL runs after both.
     */
    @Override
    public int install(Properties props) {
    	boolean isMSSQL = PMPSPUtil.isMSSQL;
        versionNumber = PMPSPUtil.getKMPServerNumber();
        boolean isSlaveServer = PMPSPUtil.isSecondaryServer();
        int returnVal = 0;
        // Check GUI mode or not
        if ("true".equals(((String) props.get("mode")))) {
            guiMode = true;
        }
        // Check build number, upgrade pack must be applied over build number
        // 6500 only
        if (!"6500".equals(versionNumber)) {
            log.log(Level.INFO, "Build number is not 6500. So Quiting...");
            if (guiMode)
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), "This upgrade pack must be applied over version 6500", "Build Version Error", JOptionPane.INFORMATION_MESSAGE);
            else
                ConsoleOut.println("This upgrade pack must be applied over version 6500 only");
            // Ends the JVM right after the message, so none of the later steps run.
            System.exit(0);
        }
        // This check comes after the version check, so a secondary server on a wrong version sees
        // only the version message.
        if (isSlaveServer) {
        	log.log(Level.INFO, "This upgrade pack is not supported for the secondary server, Re-install secondary server KMP after upgrading 6600");
            if (guiMode)
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), "This upgrade pack is not supported for the secondary server, Re-install secondary server KMP after upgrading 6600", "Secondary Server Error", JOptionPane.INFORMATION_MESSAGE);
            else
                ConsoleOut.println("This upgrade pack is not supported for the secondary server, Re-install secondary server KMP after upgrading 6600");
            System.exit(0);
        }
        // preprocessing is skipped for mssql
        if (!isMSSQL) {
            try {
            	log.info("Inside install method of PMPStartDBPreProcessor - PGSQL DB Started");
            	/* Starts - To avoid default database params path change  */
            	log.info("Going to comment default database params path") ;
            	// A failure editing either conf file returns 9 before the superclass install runs;
            	// if the first file succeeds and the second fails, the first stays edited.
            	try {
            		editPropertiesConf("system_properties.conf");
            		editPropertiesConf("configuration.properties");
            	}
        		catch(Exception exp) {
        			log.log(Level.INFO , exp.getMessage(),exp);
        			return 9;
        		}
            	
            	/* Ends- To avoid default database params path change  */
            	log.info("Loading system properties");
            	// Loads system properties ahead of the superclass install; every
            	// System.getProperty switch read later in this method comes after this call.
            	PMPSPUtil.loadSystemProperties();
                returnVal = super.install(props);
                PersistenceInitializer.initializeMickey(false);
                // The owner change runs only when pmp.alterowner.postgres is exactly "true"; it is
                // off by default.
                if ("true".equals(System.getProperty("pmp.alterowner.postgres", "false"))) {
                	log.info("Altering owner to pmpuser from postgres for tables -- Started");
                	alterOwnerTokmpuser();        
    				log.info("Altering owner to pmpuser from postgres for tables -- Success");
                }
                // Exceptions from removeKnownOrphanEntries (through getKnownTables or metadata
                // lookups), deleteOldPostgresFunctions and alterOwnerTokmpuser reach the outer
                // catch and give 9. The rr_ and old-column steps swallow errors raised inside
                // their own try blocks, so install goes on after them.
                log.info("Removing Orphan rows in tables -- Started");
                removeKnownOrphanEntries();        
                log.info("Removing Orphan rows in tables -- Success");
                log.info("Deleting Old Postgres Functions -- Started");
                deleteOldPostgresFunctions();
                log.info("Deleting Old Postgres Functions -- Success");
                log.info("Deleting Old Postgres Ruby Rep Triggers -- Started");
                deleteRubyRepTriggers();
                log.info("Deleting Old Postgres Ruby Rep Triggers -- Success");
                log.info("Deleting Old Postgres Ruby Rep Functions -- Started");
                deleteRubyRepFunctions();
                log.info("Deleting Old Postgres Ruby Rep Functions -- Success");
                log.info("Deleting Old Operation type  -- Started");
                deleteOldOperationTypeColumn();
                log.info("Deleting Old Operation type  -- Success");
                // Upgrading Postgresql on windows
                if(PMPSPUtil.isPGSQL && PMPSPUtil.isWindows)
                {
                	// Load database params file
                	File databaseParams_path = (Paths.get(System.getProperty("user.dir"), "conf")).toFile();
                	// database_params.conf is read from conf under the working directory
                	// (user.dir), not from the server directory that editPropertiesConf resolves.
                	String dbPropsFileName = Paths.get(databaseParams_path.getPath(), "database_params.conf").toString();
                	Properties oldDbParams = PersistenceInitializer.getDBProps(dbPropsFileName);
                	// Remove Control Z char in all tables
                	String removeControlZChar = System.getProperty("removeControlZChar.postgresupgrade", "true");
                	log.log(Level.INFO, "removeControlZChar System Property value"+removeControlZChar);
                	// Control-Z removal defaults to on and runs only when the property is exactly
                	// "true".
                	if(removeControlZChar!=null && "true".equals(removeControlZChar))
                	{
                		log.log(Level.INFO, "removeControlZChar is set to true - Going to scan controlZ char");
                		// With the alltables switch set to "true", prepareOldDB is passed true;
                		// otherwise ClearCtrlzChar.getTablesFromAppProp runs first and
                		// prepareOldDB is passed false.
                		if("true".equals(System.getProperty("removeControlZChar.postgresupgrade.alltables", "false")))
                		{
                			log.log(Level.INFO, "removeControlZChar is set to true - Going to remove all Control Z char in all tables");
                			ClearCtrlzChar.prepareOldDB(oldDbParams,true);
                		}
                		else
                		{
                			log.log(Level.INFO, "removeControlZChar is set to true - Going to remove all Control Z char in predefined tables");
                			ClearCtrlzChar.getTablesFromAppProp();
                			ClearCtrlzChar.prepareOldDB(oldDbParams,false);
                		}
                		log.log(Level.INFO, "Successfully Removed all Control Z characters in tables");
                	}
                	
                	
                	// The "present" flag comes from the return value of the check, while the
                	// "deleted" flag is read afterwards from a static field of
                	// DuplicateDataHandlerPostgresUpgrade, so it reflects the latest check.
                	boolean isDuplicateDataPresentInDB = false;
                	boolean isDuplicateDataDeletedInDB = false;
                	/*************Deleting Duplicate Records Starts**************************/
                	String checkDuplicateSysProp = System.getProperty("checkduplicaterecord.postgres", "true");
                	//Check condition to see if this feature is enabled or not
					if("true".equals(checkDuplicateSysProp))
					{
						// Checking Data Consistency on Postgresql
						HashMap<String, Boolean> sysprop = new HashMap<String, Boolean>();
						// Each of the three switches is true only when its property is exactly
						// "true", and all three default to false; they reach the checker keyed by
						// these names.
						sysprop.put("deleteDuplicateRows",  "true".equals(System.getProperty("pmp.upgrade.postgres.deleteduplicaterows", "false")));
						sysprop.put("deleteDuplicateHiddenRows",  "true".equals(System.getProperty("pmp.upgrade.postgres.hidden.deleteduplicatehiddenrows", "false")));
						sysprop.put("deleteDuplicateNotEqualRows", "true".equals(System.getProperty("pmp.upgrade.postgres.notequal.deleteduplicatenotequalrows", "false")));
						log.info("Check Duplicate record is enabled so going to check duplicates");
						isDuplicateDataPresentInDB = DuplicateDataHandlerPostgresUpgrade.checkDuplicateRecordOldDB(oldDbParams,props,sysprop);
						log.info("Check Duplicate record is Completed");
						if(isDuplicateDataPresentInDB)
						{
							// Duplicate records found in database
							log.info("Warning !!!! -- Database contains Duplicate Records");
							isDuplicateDataDeletedInDB = DuplicateDataHandlerPostgresUpgrade.isDuplicateRecordsDeleted;
							log.info("Duplcate records are deleted in db - "+isDuplicateDataDeletedInDB);
							// Duplicates that remain undeleted stop the upgrade with 9 after the
							// user is told; duplicates that were deleted, or no duplicates at all,
							// fall through to return 1.
							if(!isDuplicateDataDeletedInDB)
							{
								// Duplicate record is not deleted , so have to inform user about this
								if(guiMode)
									JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), "Duplicate Records found in your database. \n"+
											"Kindly zip the logs folder and Contact our Support team. \n"+
											"Log file may contain Sensitive data, So keep those files under secure location", "Duplicate data found in Database", JOptionPane.ERROR_MESSAGE);
		                        else
		                            ConsoleOut.println("Duplicate Records found in your database. \n"+
                							"Kindly zip the logs folder and Contact our Support team. \n"+
                							"Log file may contain Sensitive data, So keep those files under secure location"
		                            	    );
								return 9;
							}
						}
					}
					/*************Deleting Duplicate Records Ends**************************/
					return 1;
                }
            } catch (Exception e) {
                // Any exception from the superclass install or from a propagating cleanup step is
                // logged at INFO and reported as 9.
                log.log(Level.INFO, e.getMessage(), e);
                return 9;
            }
        } else {
        	// On MSSQL the superclass install and all cleanup are skipped, and 1 is returned
        	// straight away.
        	log.info("Inside install method of PMPStartDBPreProcessor - Skipping for MSSQL");
            return 1;
        }
        // Reached only on non-MSSQL databases that are not PostgreSQL on Windows; it passes on
        // whatever super.install returned.
        return returnVal;
    }
   /**
    * Uses the select as a probe. If tabledetails has an old_operationtype column, the query
    * succeeds and, for each row it returns, the column is dropped from ptrx_useraudit. If the
    * column is absent, the select throws; that exception, like any other here, is only logged, and
    * install continues.
    */
   private void deleteOldOperationTypeColumn() throws Exception
   {
	   log.info("Entered deleteOldOperationTypeColumn function");
	   QueryUtil quObj = new QueryUtil();
	   ResultSet resultSet = null;
		try
	    {
			String getExistingTrigger = "Select old_operationtype from tabledetails;";
			resultSet = quObj.executeQuery(getExistingTrigger);
			while(resultSet.next())
			{
				log.info("deleteOldOperationTypeColumn function -- old_operationtype columnn found - deleting it");
				quObj.executeUpdate("Alter table ptrx_useraudit drop column old_operationtype");
			}
	    }
	    catch(Exception ex)
	    {
	    	log.info("deleteOldOperationTypeColumn function -- Exception while deleting old_operation type- column not found");
	    }
		finally
        {
            if(resultSet!=null){
                resultSet.close();
            }
            quObj.safeClose();
        }
   }
   /**
    * Reads every table name in pg_tables, across all schemas, into a list. For each name T it then
    * issues drop trigger if exists rr_T on T, so a table without that trigger costs nothing. For
    * example, table ptrx_user gives drop trigger if exists rr_ptrx_user on ptrx_user. An exception
    * stops the loop at that table, is printed, and is not rethrown.
    */
   private void deleteRubyRepTriggers() throws Exception
   {
	   log.info("Entered deleteRubyRepTriggers function");
	   QueryUtil quObj = new QueryUtil();
	   ResultSet resultSet = null;
	   ArrayList<String> tableNames = new ArrayList<String>();
	   try
	   {
			String getAllTablename = "select tablename from pg_tables;";
			resultSet = quObj.executeQuery(getAllTablename);
			while(resultSet.next())
			{
			      String tablename = resultSet.getString("tablename");
		     	  tableNames.add(tablename);
			}
			log.info("deleteRubyRepTriggers function -- Got all table name");
			for(int i=0;i<tableNames.size();i++)
			{
				// The character between "on" and the table name is a tab, which SQL treats as
				// ordinary whitespace.
				String query = "drop trigger if exists rr_"+tableNames.get(i)+" on\t"+tableNames.get(i) +";";
				quObj.executeUpdate(query);
			}
			log.info("deleteRubyRepTriggers function -- Dropped all trigger . Reconfigure Rubyrep");
	   }
	   catch(Exception ex)
	   {
		   log.info("deleteRubyRepTriggers function -- Exception while dropping trigger");
	       ex.printStackTrace();
	   }
	   finally
       {
           if(resultSet!=null){
               resultSet.close();
           }
           quObj.safeClose();
       }
   }
   /**
    * Works in two passes. First it drops rr_<name>() for every table in pg_tables and for each
    * listed name that is not a table. Then it queries the catalog for visible functions still
    * starting with rr_ and drops each by name with an empty argument list. These drop statements
    * match only zero-argument overloads. Errors are printed and not rethrown.
    */
   private void deleteRubyRepFunctions() throws Exception
   {
	   // Names without a table of their own whose rr_ functions are also dropped in the first
	   // pass.
	   List<String> knownNonTableFunctions = new ArrayList<String>(Arrays.asList(
			   "adventneterrorcode",
			   "increatedby",
			   "incurrentversion",
			   "incurruserlocale",
			   "inlanguagecountry",
			   "inlocale",
			   "inlocalmsg",
			   "inmessage",
			   "inpubliclocalmsg",
			   "intranslator",
			   "inusertranslatormap",
			   "inversion",
			   "inversionmessage",
			   "mssqlerrorcode",
			   "mysqlerrorcode",
			   "oracleerrorcode",
			   "pgsqlerrorcode"));
	   log.info("Entered deleteRubyRepTriggers function");
	   QueryUtil quObj = new QueryUtil();
	   ResultSet resultSet = null;
	   ArrayList<String> tableNames = new ArrayList<String>();
	   try
	   {
			String getAllTablename = "select tablename from pg_tables;";
			resultSet = quObj.executeQuery(getAllTablename);
			while(resultSet.next())
			{
			     String tablename = resultSet.getString("tablename");
		     	 tableNames.add(tablename);
			}
			tableNames.addAll(knownNonTableFunctions);
			log.info("deleteRubyRepFunctions function -- Got all table name");
			for(int i=0;i<tableNames.size();i++)
			{
				String query = "drop function if exists rr_"+tableNames.get(i)+"();";
				quObj.executeUpdate(query);
			}
			log.info("deleteRubyRepFunctions function -- Dropped all trigger . Reconfigure Rubyrep from tables");
			
			// Removing remaining rr_ stored functions
			tableNames = new ArrayList<String>();
			resultSet = quObj.executeQuery(listPGSQLStoredFunctionQuery);
			while(resultSet.next())
			{
				String tablename = resultSet.getString("Name");
				if(tablename.startsWith("rr_"))
					tableNames.add(tablename);
			}
			// With no leftovers the method returns early, and the finally block still closes the
			// result set and the QueryUtil.
			if(tableNames.isEmpty())
			{
				log.info("deleteRubyRepFunctions function -- Dropped all trigger . Reconfigure Rubyrep");
				return;
			}
			for(int i=0;i<tableNames.size();i++)
			{
				// These names already carry the rr_ prefix, so they are used as they are.
				String query = "drop function if exists "+tableNames.get(i)+"();";
				quObj.executeUpdate(query);
			}
			log.info("deleteRubyRepFunctions function -- Dropped all trigger . Reconfigure Rubyrep from functions");
			
	   }
	   catch(Exception ex)
	   {
		   log.info("deleteRubyRepFunctions function -- Exception while dropping trigger");
	       ex.printStackTrace();
	   }
	   finally
       {
           if(resultSet!=null){
               resultSet.close();
           }
           quObj.safeClose();
       }
   }
    /**
     * Drops a fixed set of thirteen stored functions by full signature, with allgrouppasswordsproc
     * and resourcenotingroupproc each in two overloads, then runs any extra statements from
     * ppm.postgres.dropoperation.queries. Unlike the rr_ helpers, a failing statement is rethrown
     * here, so install returns 9.
     */
    private void deleteOldPostgresFunctions() throws Exception{
        QueryUtil quObj = new QueryUtil();
        try
        {
            log.info("Inside Deleting Old Procedure functions method - Started");
            //Only supported for non MSSQL db
            boolean isMSSQL = PMPSPUtil.isMSSQL;
            // On MSSQL the method returns without issuing any SQL.
            if(isMSSQL)
            {
                return;
            }
            // Things to remove
            ArrayList<String> querylist = new ArrayList<String>();
            // IF EXISTS turns each drop into a no-op when no function with that exact signature
            // exists, so a second run does not fail here.
            String query ="DROP FUNCTION IF EXISTS allgrouppasswordsproc(character varying, character varying, character varying, character varying, bigint);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS getaccesstype(bigint, bigint);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS getcriteriaforgroup(bigint, character varying);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS getcriteriagroupids(bigint);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS getcriteriavalue(character varying, character varying, character varying, character varying);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS getgroupssharedtosuperadmin(bigint);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS getmspcriteria(bigint, character varying);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS getownerids(bigint);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS getstaticgroupids(bigint);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS getsuperadminpasswords(bigint, character varying);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS resourcenotingroupproc(character varying, character varying, bigint);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS resourcenotingroupproc(character varying, character varying);";
            querylist.add(query);
            query ="DROP FUNCTION IF EXISTS allgrouppasswordsproc(character varying, character varying, character varying, character varying);";
            querylist.add(query);

            String additionalqueries = System.getProperty("ppm.postgres.dropoperation.queries");
            if(additionalqueries!=null)
            {
                // The property holds whole statements separated by colons, each run as given. For
                // example, "DROP FUNCTION IF EXISTS f(bigint):DROP FUNCTION IF EXISTS g()" adds
                // two statements; a statement that itself contains a colon, such as a :: cast,
                // would be cut apart.
                String[] strArray = additionalqueries.split(":");
                for (int i = 0; i < strArray.length; i++) {
                    querylist.add(strArray[i]);
                }
            }
            // Drop Function
            for(int iter=0;iter<querylist.size();iter++)
            {
                // Statements run in list order; the first failure stops the rest and is rethrown.
                quObj.executeUpdate(querylist.get(iter));
                log.info("Executed Drop function Query - "+querylist.get(iter));
            }

            log.info("Inside Deleting Old Procedure functions method - Completed");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            log.warning("Exception while executing Drop Function method");
            throw ex;
        }
        finally
        {
            quObj.safeClose();
        }
    }
    
    /**
     * Returns the tables whose foreign keys drive the orphan cleanup. pmp.migration.cleanuptables
     * defaults to "all", which replaces the fixed list with every non-template table in
     * tabledetails whose lowercased name starts with aaa, ptrx, pki or ads. It falls back to the
     * fixed list only when that query finds none. The value "false" or an empty value keeps the
     * fixed list alone. Any other value is split on commas and each untrimmed entry not already
     * present is appended; for example, "Foo,AaaAccSession" adds only Foo.
     */
    private ArrayList<String> getKnownTables() throws Exception
    {
    	ArrayList<String> knownTables = new ArrayList<String>();

        knownTables.add("AaaAccSession");
        knownTables.add("AaaAccSessionAudit");
        knownTables.add("AaaAccHttpSession");
        knownTables.add("AaaAccSessionProp");
        knownTables.add("operationauditrecord");
        //PII Redact Table
        knownTables.add("Ptrx_PIIRedactConfig");
        knownTables.add("Ptrx_AgentPingStatus");
        // Additional table names from system properties
    	String newTables = System.getProperty("pmp.migration.cleanuptables", "all");
    	if(!"false".equals(newTables) && newTables !=null && !newTables.isEmpty())
    	{
    			if("all".equals(newTables))
    			{
    				QueryUtil quObj = new QueryUtil();
    				ResultSet resultSet = null;
    				ArrayList<String> tableNames = new ArrayList<String>();
    				try
    				{
    					String getAllTablename = "select table_name from tabledetails where istemplate is false;";
    				    resultSet = quObj.executeQuery(getAllTablename);
    					while(resultSet.next())
    					{
    					     // Names are lowercased before the prefix test, so the test ignores
    					     // case and the returned names are all lowercase.
    					     String tablename = resultSet.getString("table_name").toLowerCase();
    					     if(tablename.startsWith("aaa")||tablename.startsWith("ptrx")||tablename.startsWith("pki")||tablename.startsWith("ads")) {	
    					    	 tableNames.add(tablename);
    					     }
    					}
    				}
    				catch(Exception exp)
    				{
    					// A failing query is rethrown instead of falling back to the fixed list.
    					log.warning("Exception while getting known tables" +exp.getMessage());
    					throw exp;
    				}
    			        finally
    			        {
    			            if(quObj!=null)
    			            {
    			                quObj.safeClose();
    			            }
    			            if(resultSet!=null){
    			                resultSet.close();
    			            }
    			        }
    				if(tableNames.isEmpty())
    				{
    					tableNames = knownTables;
    				}
    				return tableNames;
    			}
    		String[] values = newTables.split(",");
        	for (String table : values) {
                if(table!=null)
                {
                    if(!knownTables.contains(table))
                    {
                    	knownTables.add(table);
                    }
                }
            }
    	}
		return knownTables;
    	
    }
    
    /**
     * Same as the boolean overload with false, so recorded-session tables are included.
     */
    public static ArrayList<String> getAllOrganizationTableNames() throws Exception
    {
    	return getAllOrganizationTableNames(false);
    }
    /**
     * Builds per-organization table names by appending each organization ID to a base name; IDs of
     * 1 or less are skipped. For ID 3 the result is Ptrx_OrgUserAudit_3,
     * Ptrx_OrgRecordedSessionInfo_3 and Ptrx_OrgUserSessions_3, with the middle one left out when
     * auditTablesOnly is true. A null DataObject gives an empty list.
     */
    public static ArrayList<String> getAllOrganizationTableNames(boolean auditTablesOnly) throws Exception
    {
    	ArrayList<String> orgTableNames = new ArrayList<String>();
    	DataObject orgDO = PersistenceHandler.getObjects("Ptrx_OrganizationDetails", (Criteria) null);
        if(orgDO!=null)
        {
            Iterator<?> orgItr = orgDO.getRows("Ptrx_OrganizationDetails");
            while (orgItr.hasNext()) {
                Row orgRow = (Row) orgItr.next();
                Long orgId = (Long) orgRow.get("ORGANIZATIONID");
                // Skip the default organization
                if(orgId>1L)
                {
                	orgTableNames.add("Ptrx_OrgUserAudit_"+orgId);
                	if(!auditTablesOnly) {
                		orgTableNames.add("Ptrx_OrgRecordedSessionInfo_"+orgId);
                	}

                	orgTableNames.add("Ptrx_OrgUserSessions_"+orgId);
                   
                }
            }
        }
		return orgTableNames;
    }
    /**
     * Maps each per-organization table name, built the same way as in
     * getAllOrganizationTableNames, to the TableDefinition looked up for its base name without the
     * ID suffix; recorded-session tables are included here for every organization above ID 1.
     */
    public static HashMap<String, TableDefinition> getAllOrganizationTableDefinition() throws Exception
    {
    	HashMap<String, TableDefinition> organizationTableDefinition = new HashMap<String, TableDefinition>();
    	DataObject orgDO = PersistenceHandler.getObjects("Ptrx_OrganizationDetails", (Criteria) null);
        if(orgDO!=null)
        {
            Iterator<?> orgItr = orgDO.getRows("Ptrx_OrganizationDetails");
            while (orgItr.hasNext()) {
                Row orgRow = (Row) orgItr.next();
                Long orgId = (Long) orgRow.get("ORGANIZATIONID");
                // Skip the default organization
                if(orgId>1L)
                {
                	organizationTableDefinition.put("Ptrx_OrgUserAudit_" + orgId,MetaDataUtil.getTableDefinitionByName("Ptrx_OrgUserAudit"));
                	organizationTableDefinition.put("Ptrx_OrgRecordedSessionInfo_"+orgId,MetaDataUtil.getTableDefinitionByName("Ptrx_OrgRecordedSessionInfo"));
                	organizationTableDefinition.put("Ptrx_OrgUserSessions_"+orgId,MetaDataUtil.getTableDefinitionByName("Ptrx_OrgUserSessions"));
                   
                }
            }
        }
		return organizationTableDefinition;
    }
    
    /**
     * Resolves each name from getKnownTables to a TableDefinition and drops names that have no
     * definition. Then, for every foreign key of those tables, it deletes slave rows whose key
     * matches no master row. Self-referencing keys are skipped. Each key runs in its own try, so a
     * failure on one is printed and the others still run.
     */
    private void removeKnownOrphanEntries() throws Exception {
    	log.info("Inside Removing Orphan Entries functions method - Started");
    	ArrayList<String> tables = getKnownTables();
    	log.info("Clean up Tables "+ tables.toString());
    	List<TableDefinition> tableList = new ArrayList<TableDefinition>();
    	if(!tables.isEmpty())
    	{
	    	for(String table : tables)
	    	{
	    		if(table!=null)
	    		{
	    	    	TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(table);
	    	    	if(tableDef!=null)
	    	    	{
	    	    		tableList.add(tableDef);
	    	    	}
	    		}
	    	}
    	}
        for (TableDefinition tableDef : tableList) {
        	if(tableDef == null)
    		{
    			continue;
    		}
        	List fks = tableDef.getForeignKeyList();
            if (fks != null){
                Iterator fkIterator = fks.iterator();
                while (fkIterator.hasNext()) {
                    ForeignKeyDefinition fkd = (ForeignKeyDefinition)fkIterator.next();
                    String slaveTableName = fkd.getSlaveTableName();
                    String masterTableName = fkd.getMasterTableName();
                    if(!(masterTableName.equals(slaveTableName))) {
                        try
                        {
	                        // A nonzero count is logged with both table names; a zero count is not
	                        // logged.
	                        int noOfRowGotdeleted = removeOrphanRows(fkd);
	                        if(noOfRowGotdeleted!=0) {
	                            log.info(slaveTableName+" has some Data that are not present in "+masterTableName+". Number of Entries found and deleted="+noOfRowGotdeleted);
	                        }
                        }
                        catch(Exception exception) {
                        	exception.printStackTrace();
                        }
                    }

                }
            }         
        }
    }
    /**
     * Takes a connection from RelationalAPI for one foreign key and closes it afterwards. If the
     * work threw, a failure while closing is attached as a suppressed exception, so it does not
     * replace the original.
     */
    private int removeOrphanRows(ForeignKeyDefinition fkDef) throws MetaDataException, QueryConstructionException, SQLException {
        Connection con = RelationalAPI.getInstance().getConnection();
        Throwable primaryException = null;
        try {
            return removeOrphanRows(RelationalAPI.getInstance().getDBAdapter(), con, fkDef);
        }
        catch (Throwable thrown) {
            primaryException = thrown;
            throw thrown;
        }
        finally {
            if (con != null) {
                if (primaryException != null) {
                    try {
                        con.close();
                    }
                    catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                }
                else {
                    con.close();
                }
            }
        }
    }

    /**
     * Finds and deletes slave rows whose foreign key points at no master row. It left-joins the
     * slave table to the master under the alias <master>_alias on the key columns and keeps rows
     * where every referenced alias column compares to null. For nullable slave key columns it also
     * requires a non-null value, so a row with an empty optional reference is not treated as an
     * orphan. For example, slave A(b_id) referencing B(id) selects A's primary key where
     * B_alias.id is null and A.b_id is not null.
     */
    private int removeOrphanRows(final DBAdapter dbAdapter, final Connection con, final ForeignKeyDefinition fkDef) throws MetaDataException, QueryConstructionException, SQLException {
        log.info("Entered removeOrphanRows");
        final SelectQuery selectq = new SelectQueryImpl(Table.getTable(fkDef.getSlaveTableName()));
        // Primary-key columns are selected so that each orphan can be logged and written out by
        // its key.
        final List<String> pkColumns = MetaDataUtil.getTableDefinitionByName(fkDef.getSlaveTableName()).getPrimaryKey().getColumnList();
        for (final String columnName : pkColumns) {
            final Column column = Column.getColumn(fkDef.getSlaveTableName(), columnName);
            selectq.addSelectColumn(column);
        }
        final Join join = new Join(fkDef.getSlaveTableName(), fkDef.getMasterTableName(), fkDef.getFkColumns().toArray(new String[fkDef.getFkColumns().size()]), fkDef.getFkRefColumns().toArray(new String[fkDef.getFkRefColumns().size()]), fkDef.getSlaveTableName(), fkDef.getMasterTableName() + "_alias", Join.LEFT_JOIN);
        selectq.addJoin(join);
        Criteria criteria = null;
        for (final String columnName : fkDef.getFkRefColumns()) {
            final Column column = Column.getColumn(fkDef.getMasterTableName() + "_alias", columnName);
            // The first referenced column starts the Criteria and each further one is ANDed to it,
            // so with a composite key every reference column must be null together.
            criteria = ((criteria == null) ? new Criteria(column, null, QueryConstants.EQUAL) : criteria.and(column, null, QueryConstants.EQUAL));
        }
        //Added extra criteria to check for not null columnvalue as orphan row status
        if(criteria!=null)
        {
            // Only nullable slave key columns get the not-null condition; a non-nullable column
            // cannot hold null anyway.
            for (final String columnName : fkDef.getFkColumns()) {
                if(MetaDataUtil.getTableDefinitionByName(fkDef.getSlaveTableName()).getColumnDefinitionByName(columnName).isNullable()) {
                    final Column column = Column.getColumn(fkDef.getSlaveTableName(), columnName);
                    criteria = criteria.and(column,null,QueryConstants.NOT_EQUAL);
                }
            }

        }
        selectq.setCriteria(criteria);
        final String selectsql = dbAdapter.getSQLGenerator().getSQLForSelect(selectq);
        ResultSetAdapter orphanRows=null;
        try {
            final Statement statement = con.createStatement();
            Throwable primaryException = null;
            try {
                log.info("Query to be executed :: "+selectsql);
                orphanRows = dbAdapter.executeQuery(statement, selectsql);
                StringBuilder row = new StringBuilder();
                // When pmp.migration.file.orphanRow is "true", the slave table name is appended to
                // the orphan file before any keys, even if no orphan rows follow.
                if("true".equals(System.getProperty("pmp.migration.file.orphanRow","false")))
                {
	                String fileString = fkDef.getSlaveTableName()+"\n";
	            	writeIntoFile(fileString);
                }
                while (orphanRows.next()) {
                    String keyLine = "";
                    for (final String columnName : pkColumns) {
                        // Each key line holds the primary-key values in column order, each
                        // followed by a tab.
                        keyLine = keyLine + orphanRows.getString(columnName, 0) + "\t";
                    }
                    log.info(keyLine+"\n");
                    row.append(keyLine+"\n");
                }
                if(row.length()!=0)
                {
                	if("true".equals(System.getProperty("pmp.migration.file.orphanRow","false"))) {
                    	writeIntoFile(row.toString());
                    }
                }
            }
            catch (Throwable thrown) {
                primaryException = thrown;
                throw thrown;
            }
            finally {
                if (statement != null) {
                    if (primaryException != null) {
                        try {
                            statement.close();
                        }
                        catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    }
                    else {
                        statement.close();
                    }
                }
            }
        }
        finally
        {
            if(orphanRows!=null)
            {
                orphanRows.close();
            }
        }
        // The delete reuses the generated select from its first "FROM" onward, minus the last
        // character, and selects CTID in place of the key columns. CTID is PostgreSQL's physical
        // row identifier, so the rows are matched without comparing key values. For slave A this
        // gives DELETE FROM A WHERE A.CTID IN (SELECT A.CTID FROM ... WHERE ...). The text before
        // the join must not contain "FROM" itself.
        final String seperator = "FROM";
        final int sepPos = selectsql.indexOf(seperator);
        final String selCtid = "SELECT " + fkDef.getSlaveTableName() + ".CTID " + selectsql.substring(sepPos, selectsql.length() - 1);
        final String deletesql = "DELETE FROM " + fkDef.getSlaveTableName() + " WHERE " + fkDef.getSlaveTableName() + ".CTID IN (" + selCtid + ")";
        final Statement deleteStatement = con.createStatement();
        Throwable primaryException = null;
        try {
            log.info("Query to be executed :: "+deletesql);
            // The affected row count is returned, and removeKnownOrphanEntries logs it when it is
            // nonzero.
            int affectedRows = dbAdapter.executeUpdate(deleteStatement, deletesql);
            log.info("No of rows affected ::: "+affectedRows);
            return affectedRows;
        }
        catch (Throwable thrown) {
            primaryException = thrown;
            throw thrown;
        }
        finally {
            if (deleteStatement != null) {
                if (primaryException != null) {
                    try {
                        deleteStatement.close();
                    }
                    catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                }
                else {
                    deleteStatement.close();
                }
            }
        }
    }
    /**
     * Comments out the exact line databaseparams.file=./../conf/database_params.conf in
     * conf/<fileName> by prefixing #, and rewrites the whole file with the platform line
     * separator. The directory is server.dir when PMPSPUtil.isValid accepts it, else server.home,
     * else PMPSPUtil.home. A missing file is left alone. A line that differs even by spaces is
     * kept, and an already commented line no longer matches, so a second run changes nothing more.
     */
    private void editPropertiesConf(String fileName) throws Exception
    {
    	log.log(Level.INFO,"PKIUpgradePackPreProcessor.editPropertiesConf() : update {0} file with edited entries.",fileName);
        String serverHomeDir = PMPSPUtil.isValid(System.getProperty("server.dir"))?System.getProperty("server.dir"):System.getProperty("server.home");
        if(serverHomeDir==null || serverHomeDir=="" || serverHomeDir.isEmpty()) {
            serverHomeDir = PMPSPUtil.home;
        }
        String file = serverHomeDir+File.separator+"conf"+File.separator+fileName;
        File path =new File(file);
        if(path.exists()) {
        	String dbParamDefaultPath = "databaseparams.file=./../conf/database_params.conf";
        	BufferedReader breader = null;
    		BufferedWriter bwriter = null;
    		try 
    		{
				// The whole file is read into memory before the writer reopens it, because
				// FileWriter truncates the file on open.
				breader = new BufferedReader(new FileReader(file));
		        String line = breader.readLine();
		        StringBuffer oldContent = new StringBuffer();
		        while (line != null) 
		        {
		        	//Removing default --> databaseParams path
		        	if (line.equals(dbParamDefaultPath)) {
		        		line = "#"+ line;
		        	}
		        	oldContent = oldContent.append(line + System.lineSeparator());
		            line = breader.readLine();
		        }
		        
		        String newContent = oldContent.toString();
		        if (newContent != "" || newContent != null ) {
			        bwriter = new BufferedWriter(new FileWriter(file));
			        bwriter.write(newContent);
		        }
			} 
    		finally 
    		{	
    			if(bwriter!=null)
    			{	
    				bwriter.close();
		        }
		        if(breader!=null) {
		        	breader.close();
		        }
		    }
        }
    }
    
    /**
     * Hands every table owned by postgres whose name starts with aaa, ptrx, pki or ads to kmpuser;
     * it runs only when install's pmp.alterowner.postgres switch is on and the database is not
     * MSSQL. A failing ALTER stops the loop and is rethrown, which makes install return 9.
     */
    private void alterOwnerTokmpuser() throws Exception {
        QueryUtil quObj = new QueryUtil();
        ResultSet result = null;
        try
        {
            log.info("Inside altering owner to kmpuser from postgres - Started");
            //Only supported for non MSSQL db
            boolean isMSSQL = PMPSPUtil.isMSSQL;
            if(!isMSSQL)
            {
                //To get all tables of owner postgres
                String query = "select tablename from pg_tables where (tablename like 'aaa%' or tablename like 'ptrx%' or tablename like 'pki%' or tablename like 'ads%' ) and tableowner like 'postgres'";
                result = quObj.executeQuery(query);

                // Altering Owner
                while(result.next()) {
                	
                	String table = result.getString("tablename");
                	String alterQuery ="ALTER TABLE "+ table + " OWNER TO kmpuser;";
                	quObj.executeUpdate(alterQuery);
                }
            }

            log.info("Inside altering owner to kmpuser from postgres  - Completed");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            log.warning("Exception while executing altering owner method");
            throw ex;
        }
        finally
        {
            quObj.safeClose(result);
        }
    }
    
    /**
     * Appends text to OrphanRows.txt under server.home and creates the file on first use. Each
     * call opens and closes its own writer, and any error is only logged, so orphan deletion goes
     * on even when the file cannot be written.
     */
    private void writeIntoFile(String text)
	{
    	String file = System.getProperty("server.home")+ File.separator + "OrphanRows.txt";
    	File dest = new File(file);
		BufferedWriter out = null; 
		try
		 {  
		    if (!dest.exists()) {
				dest.createNewFile();
			}
		    out = new BufferedWriter(new FileWriter(dest, true));  
		    out.write(text);    //appends the string to the file  
		}
		catch (Exception exp) 
		{
			log.info(exp.getMessage());
		}
		finally
		{
			if(out != null) 
			{
				try {
					out.close();
				} catch (IOException exp) {
					log.info(exp.getMessage());
				}
			}
		}
	}
}
