/*
 * Runs as the upgrade-pack post processor: preInstall puts custom crypto jars on the classpath,
 * then installPatch branches on the server's role. On the head server, when no failover service is
 * configured or this node is its master, it deletes the default backup task, runs the inherited
 * patch install, applies the KMP file jobs, initializes PMPED and may replace a default Postgres
 * superuser password. Every other node only applies the file jobs. The static isWindows flag, the
 * serverHomeDir path and the superUserPassword field read at the start of installPatch feed the
 * later steps, so installPatch has to run before them.
 */
package com.calvodex.pki.upgradepack;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.ro.ROServer;
import com.adventnet.passtrix.server.util.ServerUtil;
import com.adventnet.passtrix.utils.PasswordGenerator;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.calvodex.pki.table.PKICustomColumnUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PMPSPUtil;
import com.zoho.mickey.tools.ChangePassword;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PKIUpgradePackPostProcessor extends DefaultPostProcessor 
{

	private static Logger log = Logger.getLogger(PKIUpgradePackPostProcessor.class.getName());
	
	/**
	 * Starts false and is set only inside installPatch from the os.name property, and only ever
	 * switched to true. Any method that branches on it, such as changePermissionOfHomeDir or
	 * copyKMPAgentFolderExeFile, takes the non-Windows path if called before installPatch.
	 */
	public static boolean isWindows = false;
	
	/**
	 * Set to true when the superuser password could only be read after PMPAPI.initializePMPED ran.
	 * It is static and never reset, and while it is true installPatch skips replacing a default
	 * password.
	 */
	private static boolean isSuPassEncrypted = false;


	private static List<URL>[] changedDDs = null;
	
	private static List<ArrayList>[] completeDiffTablesList = null;


	/**
	 * Resolved once at class load: server.dir wins when isValid accepts it, otherwise server.home
	 * is used as is. For example, server.dir set to the literal text "null" falls back to
	 * server.home.
	 */
	private static String serverHomeDir = isValid(System.getProperty("server.dir")) ? System.getProperty("server.dir") : System.getProperty("server.home");
	
	/**
	 * Holds the Postgres superuser password read in installPatch. It stays empty for other
	 * databases, which keeps updateSuperUserPwd and the default-password check from acting.
	 */
	private String superUserPassword = "";

	public static HashMap isProductionMap = new HashMap();

	/**
	 * Adds the custom crypto jars to the classpath before delegating, so the inherited pre-install
	 * and the later patch steps can load classes from them.
	 */
	@Override
	public int preInstall(Properties properties) throws Exception 
	{
	    log.log(Level.INFO, "Entering into :: PMPUpgradePackPostProcessor :: preInstall");
	    PMPSPUtil.setCustomCryptoJarsInClasspath();
	    return super.preInstall(properties);
	}

	@Override
	public void installPatch(Properties properties) throws Exception 
    {
		log.log(Level.INFO, "Entering into :: PKIUpgradePackPostProcessor :: installPatch--");
		// Only a Postgres database has a superuser password read here; for other databases the
		// field keeps its empty initial value.
		if ("postgres".equals(PMPSPUtil.getDBName()))
		{
			superUserPassword = PostgresUtil.getSuperUserPasswordFromDB();
			// PMPED is not initialized here; if the superuser password cannot be read it is initialized below
			log.info(" post we are not intializing PMPED here as superuser password is encrypted with null if null we will initialize inside post processor");
			// A null or empty first read is retried after PMPAPI.initializePMPED, and the flag set
			// below then blocks the default-password replacement later in this method.
			if ((superUserPassword == null) || (superUserPassword == "") || (superUserPassword.isEmpty()))
			{
				log.info("Initializing PMP ED Class inside post processor");
				PMPAPI.initializePMPED();
				superUserPassword = PostgresUtil.getSuperUserPasswordFromDB();
				isSuPassEncrypted = true;
			}
		}

		long systemTime = System.currentTimeMillis();

        String osname = System.getProperty("os.name").toLowerCase();

        // The ternary only upgrades the flag to true and never clears it, so a value set earlier
        // in the same JVM survives. For example, "windows server 2019" contains "windows" and sets
        // it.
        isWindows = (osname.indexOf("windows") != -1) ? true : isWindows;

        log.info("Patch installation Running in " + osname + " : isWindows : " + isWindows);		
		
		log.info("Loading system properties");
		PMPSPUtil.loadSystemProperties();
		
		boolean isFOSConfigured = PMPSPUtil.isFailoverServiceConfigured();
		boolean isFOSMaster = PMPSPUtil.isFOSMaster();
		log.info("MSSQL - Failover Service Configured : "+isFOSConfigured+" FOS Master Server : "+isFOSMaster);
		// The full upgrade runs only on the head server, and when failover is configured only on
		// its master. A secondary under failover, or a non-head server, falls through to the
		// file-only path below.
		if (ServerUtil.performThisOnlyOnHeadServer() && (!isFOSConfigured || isFOSMaster))
		{
			 log.info("Going to delete Default Backup Task Entry....");
			 // The default backup task entry is removed before the inherited installPatch runs, so
			 // that step starts without it.
			 PMPSPUtil.deleteDefaultBackupTask();
			 super.installPatch(properties); 
			 doKMPUpgradeJobs(properties);
			 log.info(" Time Taken for install Patch is " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - systemTime) +  " seconds. ");

			 // For databases other than Postgres the password is still empty here, so neither
			 // default value matches and no change is attempted.
			 if(!isSuPassEncrypted)
			 {
				 DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
				 String username = "postgres";
				 // replace a default superuser password with a generated one
				 if (superUserPassword.equalsIgnoreCase("Stonebraker") || superUserPassword.equalsIgnoreCase("postgres"))
				 {
					 // The generated password is encrypted before the outcome is checked, but it
					 // is stored under new_superuser_pass only when ChangePassword reports
					 // success. A failed change therefore leaves the stored parameter untouched.
					 String newPassword = PasswordGenerator.generatePassword("Strong");
					 boolean isPasswordChanged = ChangePassword.changePassword(dbAdapter, username, superUserPassword, newPassword);

					 newPassword = PMPAPI.getInstance(true).getPMPEDDefault().encryptDatabasePassword(newPassword);
					 if (isPasswordChanged)
					 {
						 PMPAPI.updatekeyindatabaseparams("new_superuser_pass", newPassword);
						 log.log(Level.INFO, "Postgres superuser password encrypted and updated");
					 }
					 else
					 {
						 log.log(Level.INFO, "Postgres superuser password not changed.");
					 }
				 }
			 }
			 // Returning here keeps doUpgradeFileChanges from running a second time, since
			 // doKMPUpgradeJobs already applied the same KMP file jobs.
			 return;
		}
		

		log.info("Initializing file changes");
		 // Non-head servers and failover secondaries get only the file-level changes, with no
		 // database patch work.
		 doUpgradeFileChanges();

	}

/**
 * All three conditions must hold to skip. A secondary server without a failover service, or the
 * failover master, still updates the DO XML files through the superclass.
 */
@Override
public void updateDOXmls() throws Exception 
{
	if (PMPSPUtil.isSecondaryServer() && PMPSPUtil.isFailoverServiceConfigured() && !PMPSPUtil.isFOSMaster())
	{
		log.info("Update DO XML files skipped in Secondary Server.");
		return;
	}
	super.updateDOXmls();
}



/**
 * The old build number is fetched only to be logged. File jobs run first and PMPED is initialized
 * after them, so the file jobs run before that initialization.
 */
private void doKMPUpgradeJobs(Properties properties) throws Exception
{
			log.log(Level.INFO, "In PKIUpgradePackPostProcessor.doKMPUpgradeJobs()");
			
			String buildVersion = PMPSPUtil.getOldBuildVersionNoKMP();
		
			log.log(Level.INFO, "KMPBuild version number : " + buildVersion);
			    doKMPUpgradeFileChanges();

			PMPAPI.initializePMPED();

}


/**
 * Rejects null, the literal string "null" and the empty string. For example, isValid("/opt/app")
 * is true and isValid("null") is false.
 */
private static boolean isValid(Object value) {
	return value != null && !value.equals("null") && !value.equals("");
}

/**
 * Collects COLUMN_NAME to CUSTOM_COLUMN_NAME pairs from mapping rows whose IS_DEPLOYEDSERVER is
 * false and passes them to the column chooser in one call. A repeated COLUMN_NAME keeps the last
 * value read. No rows means no call, and any exception is logged at INFO and not rethrown.
 */
private void updatetableViewXMLChanges () 
{
        try   
        {    
            PKILookupUtil.getPersistence();
            HashMap addUpdateTableChooserMap = new HashMap();
           
            Criteria criteria = new Criteria(new Column("PKI_CustomColumnNameValueMapping", "IS_DEPLOYEDSERVER"), Boolean.valueOf(false), QueryConstants.EQUAL);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_CustomColumnNameValueMapping", criteria);
           
           
            if (!dobj.isEmpty())
            {
                Iterator itr = dobj.getRows("PKI_CustomColumnNameValueMapping");
                               
                while (itr.hasNext()) 
                {
                    Row row = (Row) itr.next();
                    String colName = (String) row.get("COLUMN_NAME");
                    String custColDefVal = (String) row.get("CUSTOM_COLUMN_NAME");
                    addUpdateTableChooserMap.put(colName, custColDefVal);
                }
                				
            	PKICustomColumnUtil.getInstance().addUpdateCustomColumnToColumnChooser(addUpdateTableChooserMap, true, true);

            }
        } 
        catch (Exception ex) 
        {
           log.log(Level.INFO, "Exception in updateCustomColumnNameValMapping :", ex);
        }
        
	}


/**
 * Delegates straight to doKMPUpgradeFileChanges, so both branches of installPatch apply the same
 * file jobs.
 */
public void doUpgradeFileChanges() throws Exception 
{
				doKMPUpgradeFileChanges();
}

/**
 * Runs the shared default file jobs first, then jar removal, the system_properties.conf append,
 * the home-directory permission change and the LDAP domain-name update, in that order. The first
 * exception not caught inside a step stops the rest.
 */
public void doKMPUpgradeFileChanges() throws Exception
{
	   PMPSPUtil.doDefaultPostProcessorFileJobsKMP();
		ArrayList jarsList = new ArrayList();

		deleteOldJarFiles(jarsList);

		addSystemPropConfEntries();
		   changePermissionOfHomeDir(serverHomeDir);
			changeLDAPDomainName();
}

private void changeLDAPDomainName() throws Exception
{
	log.log(Level.INFO, "Changing domainname in aaalogin name from @MSP to - for ldap started in postprocesor");
	SelectQuery query = new SelectQueryImpl(new Table("AaaLogin"));
    query.addSelectColumn(new Column("AaaLogin", "*"));
    query.addSelectColumn(new Column("Ptrx_LDAPUsers", "*"));
    // The inner join limits the result to AaaLogin rows whose USER_ID has a matching USERID in
    // Ptrx_LDAPUsers. Local users are neither loaded nor changed.
    query.addJoin(new Join("AaaLogin","Ptrx_LDAPUsers",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN));
    DataObject dobj = PersistenceHandler.persistence.get(query);
    if(dobj.containsTable("AaaLogin"))
    {
    	Iterator<?> iter = dobj.getRows("AaaLogin");
    	log.log(Level.INFO, "Changing domainname in aaalogin name from @MSP to - in AAALogin rows now");
    	while(iter.hasNext())
    	{
    		Row loginRow = (Row)iter.next();
    		// Every joined login row gets the domain name "-", whatever its previous value, and
    		// the whole data object is written back in one update call.
    		loginRow.set("DOMAINNAME", "-");
    		dobj.updateRow(loginRow);
    	}
    }
    PersistenceHandler.persistence.update(dobj);
    log.log(Level.INFO, "Changing domainname in aaalogin name from @MSP to - for ldap completed");
}


/**
 * Runs the database jobs in a fixed order: default tasks, superuser password, password rules,
 * purge schedules, NTLM flags, first-login rows, UDF names and the jar copy. The file changes come
 * last.
 */
private void doPMPUpgradeJobs(Properties properties) throws Exception
{
			log.log(Level.INFO, "In PKIUpgradePackPostProcessor.doPMPUpgradeJobs()");

			String buildVersion = PMPSPUtil.getOldBuildVersionNo();
		
			log.log(Level.INFO, "PMPBuild version number : " + buildVersion);

			PMPSPUtil.doDefaultPostProcessorTasks();

			updateSuperUserPwd();
			
			
			updateSplCharColumnInAAAPasswordRuleTable();

			disableAuditPurgeSchedules();
	
			disableAllOrgsNTLM();

			populateData();

			updateUDFAccountDetails();
			
			copyBcprovtoJRE();

		 	doPMPUpgradeFileChanges(properties);

}

private void doPMPUpgradeFileChanges(Properties properties) throws Exception
{
			log.log(Level.INFO, "In PMPUpgradePackPostProcessor.doPMPUpgradeFileChanges()");
								
			String buildVersion = PMPSPUtil.getOldBuildVersionNo();
			
			log.log(Level.INFO, "Build version number PMP : " + buildVersion);
			
			PMPSPUtil.doDefaultPostProcessorFileJobs();

			updateGateWayConf();

			deleteOldNtlmJar();
			deletexmlsec();
			updateStartDB();
			// recovery.conf is looked for under the bin folder of serverHomeDir. Both it and the
			// pg_hba.conf rewrite apply only when PMPSPUtil.isPGSQL is true.
			String recoveryConfPathServer = serverHomeDir + File.separator + "bin";
			
			if(PMPSPUtil.isPGSQL)
			{
				deleteRecoveryConf(recoveryConfPathServer);
				updatePgHbaConf();
			}
}

/**
 * Appends to the file instead of rewriting it, and the path comes from the server.home property
 * directly, not from serverHomeDir. Any exception is logged and swallowed, so the upgrade
 * continues.
 */
private void addSystemPropConfEntries() throws Exception
{
    BufferedWriter buffWriter = null;
    try
    {
        log.log(Level.INFO, "PKIUpgradePackPostProcessor.addSystemPropConfEntries() : adding new properties in system_properties.conf file");
        String filePath = System.getProperty("server.home")
                                + File.separator + "conf" 
                                + File.separator + "system_properties.conf";
        // The leading newline makes the first key start on its own line even when the existing
        // file does not end with a line break.
        String newEntry1 = "\nentrust.users.api.limit=1000\n" +
        		"entrust.domains.api.limit=1000\n" +
        		"entrust.orders.summary.api.limit=1000\n" +
        		"entrust.get.maxRequests.perThirtySeconds=60\n" +
        		"entrust.httpclient.ignoresslvalidation=false\n";
        buffWriter = new BufferedWriter(new FileWriter( new File(filePath), true) );
        buffWriter.write(newEntry1);
        
    }
    catch(Exception e)
    {
        log.log(Level.INFO, "Exception occured while adding system properties configuration : "+ e.getMessage(),e);
    }
    finally
    {
        if(buffWriter != null)
        {
            buffWriter.close();
        }
    }
    log.log(Level.INFO, "PKIUpgradePackPostProcessor.addSystemPropConfEntries() : added successfully");
}
	

/**
 * Does nothing unless isWindows is set. A 64-bit JVM, as reported by sun.arch.data.model, copies
 * from the 64bit subfolder of KMPAgent, and any other value copies from KMPAgent itself. A missing
 * source file is skipped without logging.
 */
public void copyKMPAgentFolderExeFile(String fileName) throws Exception {
    	try
    	{
    		if(isWindows)
    		{
    			log.info("Copying "+fileName+" to bin folder started");
    		    File source = null;
    		    File dest = new File(serverHomeDir+File.separator+"bin");
    		    String sourcePath =  serverHomeDir+File.separator+"KMPAgent";
    		
    			if(!System.getProperty("sun.arch.data.model").equals("64"))
    			{
    				source = new File(sourcePath+File.separator+fileName);
    			}
    			else
    			{
    				source = new File(sourcePath+File.separator+"64bit"+File.separator+fileName);
    			}
    			
    		    	if(source.isFile())
    		    	{
    		    		FileUtils.copyFileToDirectory(source, dest);
    		    	}
    			log.info("Copying "+fileName+" to bin folder end");
    		}
    	}
    	catch(Exception ex)
    	{
    		log.log(Level.INFO, "Exception in copyKMPAgentFolderExeFile :", ex);
    	}
    }
    /**
     * Unlike the agent copy, this runs on any OS. A 64-bit JVM takes the x64 build and anything
     * else takes ia32. Failures are logged at INFO and not rethrown.
     */
    public void copyKMPNativeFile() throws Exception {
    	try
    	{
            log.info("Copying KMPNativeUtil.dll to lib folder start");
            File source = null;
            File dest = new File(serverHomeDir+File.separator+"lib"+File.separator+"native");
            String sourcePath =  serverHomeDir+File.separator+"KMPAgent"+File.separator+"native";

            if(System.getProperty("sun.arch.data.model").equals("64"))
            {
                    source = new File(sourcePath+File.separator+"x64"+File.separator+"KMPNativeUtil.dll");
            }
            else
            {
                    source = new File(sourcePath+File.separator+"ia32"+File.separator+"KMPNativeUtil.dll");
            }
            
            if(source.isFile())
            {
                    FileUtils.copyFileToDirectory(source, dest);
            }
            log.info("Copying KMPNativeUtil.dll to lib folder end");
    	}
    	catch(Exception ex)
    	{
    		log.log(Level.INFO, "Exception in copyKMPNativeFile :", ex);
    	}
    }


	/**
	 * An empty list returns before anything is logged. Each named jar is deleted from the lib
	 * folder only if it exists, and a failed delete is silently ignored.
	 */
	public void deleteOldJarFiles(ArrayList<String> jarsList)throws Exception{
		
		if(jarsList.isEmpty()){
			return;
		}
		
		log.info("Deleting the old jar files");
		
		String newServerHome = serverHomeDir;
		// Forward slashes become backslashes before the paths are built. For example, "/opt/app"
		// becomes "\opt\app".
		newServerHome = newServerHome.replace('/', '\\');
		log.info(newServerHome);
		
		for(int i=0 ; i < jarsList.size() ; i++){
			
			String jarName = jarsList.get(i);
			
			File source = new File(newServerHome+File.separator+"lib"+File.separator+jarName);
			
			log.info("Going to delete OlderVersionJar:"+newServerHome+File.separator+"lib"+File.separator+jarName);
			if(source.exists())
			{
				if(source.delete())
				{
					log.info("Successfully deleted:"+jarName);
				}
			}

		}

	}

/**
 * Copies system_properties.conf to the backup directory before rewriting it, then swaps the mfw
 * server.class entry for the mickey startup class and writes the whole file back.
 */
private void editSystemPropertiesConf() throws Exception
{
	log.log(Level.INFO, "PMPUpgradePackPostProcessor.editSystemPropertiesConf() : update system_properties.conf file with new entries.");
	String filePath = serverHomeDir
			+ File.separator + "conf" 
			+ File.separator + "system_properties.conf";
	File backUpPropConfFile = Paths.get(backUpDir.toString(), "conf", "system_properties.conf").toFile();
    File propertiesConfFile = Paths.get(serverHomeDir, "conf", "system_properties.conf").toFile();
    log.info("Creating backup of system_properties.conf before updating server.class"); 	
    FileUtils.copyFile(propertiesConfFile, backUpPropConfFile);
	String toBeReplaced="server.class=com.zoho.mickey.startup.MEServer";
	String text="server.class=com.adventnet.mfw.Server";
	String fileContent = readFile(new File(filePath));
	String str = fileContent.replaceAll(text,toBeReplaced);
	writeIntoFile(new File(filePath), str);
}

/**
 * Reads line by line and ends every line with "\n". Two lines "a" and "b" come back as "a\nb\n",
 * whatever line endings the file used.
 */
private String readFile(File file) throws IOException {
    StringBuilder content = new StringBuilder();
    BufferedReader breader = null;
    FileReader freader = null;
    try {
        freader = new FileReader(file);
        breader = new BufferedReader(freader);
        String line = breader.readLine();
        while(line!=null) {
            content.append(line);
            content.append("\n");
            line = breader.readLine();
        }
    } finally {
        if(breader != null) breader.close();
        if(freader != null) freader.close();
    }
    return content.toString();
}

/**
 * FileWriter is opened without append, so the file is truncated and replaced by the content.
 */
private void writeIntoFile(File file, String content) throws IOException {
    FileWriter fwriter = null;
    BufferedWriter bwriter = null;
    try {
        fwriter = new FileWriter(file);
        bwriter = new BufferedWriter(fwriter);
        bwriter.write(content);
    } finally {
        if(bwriter != null) bwriter.close();
        if(fwriter != null) fwriter.close();
    }
}

/**
 * The empty override runs nothing in place of the inherited conversion; the revert hook below is
 * emptied the same way.
 */
@Override
	protected void handleJtdsToJdbcConversion() throws Exception 
	{
	}


	@Override
	protected void handleRevertForJtdsToJdbcConversion() throws IOException
	{
	}

	/**
	 * Acts only when the password is non-empty and the database is Postgres. It initializes PMPED,
	 * then writes the password into the PASSWORD column of every DBCredentialsAudit row whose
	 * USERNAME is postgres.
	 */
	private  void updateSuperUserPwd() throws Exception
	{
		String dbName = PMPSPUtil.getDBName();
		if (!"".equals(superUserPassword) && superUserPassword != null && "postgres".equals(dbName))
		{
			log.log(Level.INFO, "Going to update postgres user password with pmp encryption key");

			PMPAPI.initializePMPED();

			UpdateQuery update = new UpdateQueryImpl("DBCredentialsAudit");
			update.setCriteria(new Criteria(new Column("DBCredentialsAudit","USERNAME"),"postgres",QueryConstants.EQUAL));
			update.setUpdateColumn("PASSWORD", superUserPassword);
			PersistenceHandler.persistence.update(update);
		}
	}

	/**
	 * Loads the joined pairs of password rules. Wherever the Ptrx rule does not require special
	 * characters, a positive NUMOF_SPLCHAR on the matching AaaPasswordRule row is forced to 0.
	 */
	private void updateSplCharColumnInAAAPasswordRuleTable() throws Exception
	{
		log.log(Level.INFO, "Updating number of special char column in AAAPasswordRule table...");
		
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
		query.addJoin(new Join("AaaPasswordRule", "Ptrx_PasswordRule",
				new String []{"PASSWDRULE_ID"},new String []{"PASSWDRULEID"}, Join.INNER_JOIN));
		query.addSelectColumn(new Column("Ptrx_PasswordRule", "PASSWDRULEID"));
		query.addSelectColumn(new Column("Ptrx_PasswordRule", "SPLCHAR"));
		query.addSelectColumn(new Column("AaaPasswordRule", "PASSWDRULE_ID"));
		query.addSelectColumn(new Column("AaaPasswordRule", "NUMOF_SPLCHAR"));
		
		DataObject dobj = PersistenceHandler.persistence.get(query);
		if(dobj.containsTable("Ptrx_PasswordRule"))
		{
			Iterator<?> iter = dobj.getRows("Ptrx_PasswordRule");
			while(iter.hasNext())
			{
				Row ptrxPasswdRuleRow = (Row)iter.next();
				
				// Boolean.parseBoolean returns true only for "true" in any case, so "false", "no"
				// or a null value all count as not required.
				boolean isSplCharRequired = Boolean.parseBoolean(((String)ptrxPasswdRuleRow.get("SPLCHAR")));
				
				if(!isSplCharRequired)
				{
					Row aaaPasswordRuleRow = dobj.getRow("AaaPasswordRule",ptrxPasswdRuleRow);
					
					int numSplCharCount = (Integer)aaaPasswordRuleRow.get("NUMOF_SPLCHAR");
					
					// For example, a rule with SPLCHAR "false" and NUMOF_SPLCHAR 2 ends with 0,
					// while a count already at 0 is left as it is.
					if(numSplCharCount > 0)
					{
						aaaPasswordRuleRow.set("NUMOF_SPLCHAR", 0);
					}
					
					dobj.updateRow(aaaPasswordRuleRow);
				}
			}
			PersistenceHandler.persistence.update(dobj);
			log.log(Level.INFO, "Number of special char column updated in AAAPasswordRule table.");
		}
		
	}
	/**
	 * Matches CONFKEY against the "*PURGE*" pattern and turns every purge schedule whose value is
	 * zero into "-1". All changed rows are saved in one update.
	 */
	private void disableAuditPurgeSchedules() throws Exception {
		log.log(Level.INFO, "Inside Delete Audit Purge Schedule");

		Criteria crit = new Criteria(new Column("Ptrx_Configuration", "CONFKEY"), "*PURGE*", QueryConstants.LIKE);
		DataObject confDO = PersistenceHandler.getObjects("Ptrx_Configuration", crit);
		if (confDO.containsTable("Ptrx_Configuration")) {
			log.log(Level.INFO, "Inside Delete Audit Purge Schedule - Fetched all Dataobj");
			Iterator<?> iter = (Iterator<?>) confDO.getRows("Ptrx_Configuration");
			while (iter.hasNext()) {
				Row auditPurgeRow = (Row) iter.next();

				String purgeDays = auditPurgeRow.getString("CONFVALUE");
				// The regex admits digits only, so negative or non-numeric values are skipped. The
				// value can therefore never be below zero, and only "0" or "00" pass the check
				// below, while "30" stays unchanged.
				if (purgeDays != null && ClientUtil.validateInput("[0-9]+", purgeDays)) {
					if (Long.parseLong(purgeDays) <= 0) {
						log.log(Level.INFO, "Inside Delete Audit Purge Schedule - Purge Name "
								+ auditPurgeRow.getString("CONFKEY"));
						auditPurgeRow.set("CONFVALUE", "-1");
						confDO.updateRow(auditPurgeRow);
					}
				}
			}
			PersistenceHandler.update(confDO);
			log.log(Level.INFO, "Inside Delete Audit Purge Schedule - changed 0 to -1");


		}
	}


	/**
	 * Rewrites gateway.conf in place: any line starting with "headers=" is replaced by a fixed
	 * header line and every other line is kept.
	 */
	private void updateGateWayConf() throws Exception
	{
			log.log(Level.INFO, "PMPUpgradePackPostProcessor.updateGateWayConf() : update gateway.conf file");
			String filePath = System.getProperty("server.home")
					+ File.separator + "conf" 
					+ File.separator + "gateway.conf";
			BufferedReader bufferReader = new BufferedReader(new FileReader(filePath));
			String line=null;
			StringBuilder stringBuilder = new StringBuilder();
			while( (line = bufferReader.readLine()) != null )
			{
				if(line.startsWith("headers="))
				{
					stringBuilder.append("headers=Strict-Transport-Security: max-age=63072000\\r\\nX-XSS-Protection: 1; mode=block\\r\\nX-Content-Type-Options: nosniff\\r\\n"+"\n");
				}
				else
				{
					stringBuilder = stringBuilder.append(line+"\n");
				}
			}
			
			// "log.level=SEVERE" is added as the final line, without a trailing newline, each time
			// this method runs.
			stringBuilder = stringBuilder.append("log.level=SEVERE");
			bufferReader.close();
			String str = stringBuilder.toString();
			BufferedWriter bufferWriter = new BufferedWriter(new FileWriter(filePath));
			bufferWriter.write(str,0,str.length());
			bufferWriter.close();
	}

	/**
	 * Sets CONFVALUE to "false" on every configuration row whose key contains ISNTLM, which covers
	 * the per-organization keys in one query.
	 */
	private void disableAllOrgsNTLM() throws Exception
	{
			Criteria crit = new Criteria(new Column("Ptrx_Configuration", "CONFKEY"),"ISNTLM",QueryConstants.CONTAINS);
			DataObject ntlmDo = PersistenceHandler.getObjects("Ptrx_Configuration", crit);
			if(ntlmDo.containsTable("Ptrx_Configuration"))
			{
				Iterator iter = ntlmDo.getRows("Ptrx_Configuration");
				while(iter.hasNext())
				{
					Row conf_row = (Row)iter.next();
					conf_row.set("CONFVALUE", "false");
					ntlmDo.updateRow(conf_row);
				}
				PersistenceHandler.persistence.update(ntlmDo);
			}	
	}

	/**
	 * Deletes the fixed jespa jar from lib through PMPSPUtil.deleteFile only when it exists; the
	 * xmlsec method below works the same way for its own jar.
	 */
	private void deleteOldNtlmJar()  {
		log.log(Level.INFO, "PMPUpgradePackPostProcessor.deleteOldNtlmJar() Called ");
			String fileLocation = serverHomeDir
					+ File.separator + "lib"
					+File.separator+"jespa-1.2.0.jar";
			File file = new File(fileLocation);
			if(file.exists()) {
				log.log(Level.INFO, "PMPUpgradePackPostProcessor.deleteOldNtlmJar() - jespa-1.2.0.jar exists, going to delete it");
				PMPSPUtil.deleteFile(fileLocation);
			}
			
	}
	private void deletexmlsec()  {
		log.log(Level.INFO, "PMPUpgradePackPostProcessor.deletexmlsec() Called ");
			String fileLocation = serverHomeDir
					+ File.separator + "lib"
					+File.separator+"xmlsec-1.5.6.jar";
			File file = new File(fileLocation);
			if(file.exists()) {
				log.log(Level.INFO, "PMPUpgradePackPostProcessor.deletexmlsec() - xmlsec-1.5.6.jar exists, going to delete it");
				PMPSPUtil.deleteFile(fileLocation);
				}
			
	}
	
	/**
	 * Adds the errorCode.400 attribute to the first ErrorReportValve found in server.xml, located
	 * through the "home" property. When no such valve exists it hands off to updateServerXml,
	 * which adds one and writes the file itself.
	 */
	private void updateErrorReportValve(Properties properties) throws Exception
	{
			log.log(Level.INFO, "PMPUpgradePackPostProcessor.updateErrorReportValve() : Going to check and update server.xml - protocol updation");

			String serverHome = properties.getProperty("home");
	        String filename = serverHome+File.separator+"conf"+File.separator+"server.xml";   //No I18N
	        File file = new File(filename);
	
	        Document doc = SecurityUtil.getDocumentBuilder().parse(file);
	        NodeList rootlist = doc.getElementsByTagName("Valve");
	        boolean flag = true;
	        int len = rootlist.getLength();
	       
	        for (int i = 0; i < len; i++) 
	        {
	            Element element = (Element) rootlist.item(i);
	            String valveName = element.getAttribute("className");
	            if ("org.apache.catalina.valves.ErrorReportValve".equals(valveName)) 
	            {
	            	element.setAttribute("errorCode.400", "webapps/PassTrix/html/400.html");
	                flag = false; //No I18N
	                break;
	            }
	        }
	        
	        // The early return matters: updateServerXml has already rewritten server.xml, and
	        // writing this unchanged document afterwards would overwrite that insertion.
	        if(flag) //no ErrorReportValve present, add a new one
	        {
	        	updateServerXml(properties);
	        	return;

	        }
	        // The whole document is serialized back as ISO-8859-1 with one-space indentation; the
	        // xalan indent-amount key sets the indent width.
	        BufferedWriter writer = new BufferedWriter(new FileWriter(filename));  //No I18N
	        try
	        {
	        String encoding = "ISO-8859-1";
	        Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        DOMSource source = new DOMSource(doc.getDocumentElement());
	        StreamResult result = new StreamResult(writer);
	        Properties prop = new Properties();
	        prop.put(OutputKeys.INDENT, "yes"); //No I18N
	        prop.put(OutputKeys.ENCODING, encoding);
	        prop.put(OutputKeys.METHOD, "xml"); //No I18N
	        prop.put("{http://xml.apache.org/xalan}indent-amount", "1"); //No I18N
	        transformer.setOutputProperties(prop);
	        transformer.transform(source, result);
	        }
	        finally
	        {
	        	writer.close();
	        }
	}
	/**
	 * Builds a new ErrorReportValve with errorCode.400 set and report and server info hidden, and
	 * inserts it into the parsed server.xml. It then writes the file with the same transformer
	 * settings as updateErrorReportValve.
	 */
	private void updateServerXml(Properties properties) throws Exception
	{
			log.log(Level.INFO, "PMPUpgradePackPostProcessor.updateServerXml() : Going to add valve server.xml - protocol updation");

			String serverHome = properties.getProperty("home");
	        String filename = serverHome+File.separator+"conf"+File.separator+"server.xml";   //No I18N
	        File file = new File(filename);
	
	        Document doc = SecurityUtil.getDocumentBuilder().parse(file);
	      
	        // the new valve is inserted right after the second existing Valve element
	        Element root = (Element) doc.getElementsByTagName("Valve").item(1);
	       
	        Element valveElement = doc.createElement("Valve");

	        valveElement.setAttribute("className", "org.apache.catalina.valves.ErrorReportValve");; //No I18N
	        valveElement.setAttribute("errorCode.400", "webapps/PassTrix/html/400.html");
	        valveElement.setAttribute("showReport", "false");
	        valveElement.setAttribute("showServerInfo", "false");
	        // insertBefore with the sibling after that valve places the new element right after
	        // it. For example, valves A, B and C become A, B, the new valve, then C. When that
	        // valve is the last child, the null sibling makes the insert append.
	        root.getParentNode().insertBefore(valveElement,root.getNextSibling());
	        
	  
	        BufferedWriter writer = new BufferedWriter(new FileWriter(filename));  //No I18N
	        try
	        {
	        String encoding = "ISO-8859-1";
	        Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        DOMSource source = new DOMSource(doc.getDocumentElement());
	        StreamResult result = new StreamResult(writer);
	        Properties prop = new Properties();
	        prop.put(OutputKeys.INDENT, "yes"); //No I18N
	        prop.put(OutputKeys.ENCODING, encoding);
	        prop.put(OutputKeys.METHOD, "xml"); //No I18N
	        prop.put("{http://xml.apache.org/xalan}indent-amount", "1"); //No I18N
	        transformer.setOutputProperties(prop);
	        transformer.transform(source, result);
	        }
	        finally
	        {
	        	writer.close();
	        }
	}
	/**
	 * Only an existing startDB.sh is changed. Line endings are rewritten with the platform
	 * separator, and an empty file produces empty content, which is not written back.
	 */
	private void updateStartDB() throws Exception
	{
		String filePath = serverHomeDir+ File.separator + "bin"+ File.separator + "startDB.sh";
    	File startdb = Paths.get(filePath).toFile();
    	if(startdb.exists())
    	{
    		log.log(Level.INFO, "adding conf.jar in classpath of startDB.sh");
    		StringBuffer oldContent = new StringBuffer();
    		BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader(startdb));
				String line = null;
				while((line = reader.readLine())!=null)
				{
					// For example, "CLASS_PATH=a:b" becomes
					// "CLASS_PATH=a:b:$SERVER_HOME/lib/conf.jar". Every line with this prefix is
					// extended.
					if(line.startsWith("CLASS_PATH="))
					{
						line = line + ":$SERVER_HOME/lib/conf.jar";
					}
					oldContent = oldContent.append(line+   System.lineSeparator() );
				}
				String newContent = oldContent.toString();
				if(!"".equals(newContent))
				{
					writeIntoFile(startdb, newContent);
				}
				log.log(Level.INFO, "New content has been updated to startDB.sh");

			}
			finally
			{
				try
				{
					if(reader!=null)
					{
						reader.close();
					}
				}
				catch(IOException e)
				{
					log.log(Level.INFO, e.getMessage(), e);
				}
			}
    	}
	}
	/**
	 * Loads the whole Ptrx_userconfiguration table with a null criteria, then adds a
	 * LOGIN_PASS_CHANGE row valued FIRST_LOGIN for user ID 1 and for user ID 2 when
	 * isLoginUsernameAsPassword reports true for them.
	 */
	public void populateData() throws Exception
	{
		log.log(Level.INFO, " POPULATING DATAS....");
		//force a password change on first login for users 1 and 2 when their password is their login name
		log.log(Level.INFO, "PMPUpgradePackPostProcessor.populateData() : populating Ptrx_userconfiguration");
		DataObject dataObject = PersistenceHandler.getObjects("Ptrx_userconfiguration", null);
		Boolean update = false;
		if(PMPUtils.isLoginUsernameAsPassword(new Long(1)))
		{
			Row row = new Row("Ptrx_userconfiguration");
			row.set("USERID", new Long(1));
			row.set("CONFKEY", "LOGIN_PASS_CHANGE");
			row.set("CONFVALUE", "FIRST_LOGIN");
			dataObject.addRow(row);
			update = true;
		}
		if(PMPUtils.isLoginUsernameAsPassword(new Long(2)))
		{
			Row row = new Row("Ptrx_userconfiguration");
			row.set("USERID", new Long(2));
			row.set("CONFKEY", "LOGIN_PASS_CHANGE");
			row.set("CONFVALUE", "FIRST_LOGIN");
			dataObject.addRow(row);
			update = true;
		}
		// The data object is saved only when at least one row was added, so if neither user
		// qualifies no update call is made.
		if(update)
		{
			PersistenceHandler.persistence.update(dataObject);
		}
	}

	/**
	 * Selects accounts whose ENGNAME equals null and copies ACCNAME into ENGNAME. For example,
	 * ACCNAME "x" gives ENGNAME "x". All changed rows are saved in one update.
	 */
	private void updateUDFAccountDetails() throws Exception {
		log.log(Level.INFO, "In PMPUpgradePackPostProcessor.updateUDFAccountDetails()");
		DataObject dataObject = PersistenceHandler.getObjects("Ptrx_UDFAccounts", new Criteria(Column.getColumn("Ptrx_UDFAccounts", "ENGNAME"), null, QueryConstants.EQUAL));
		if (dataObject != null) {
			Iterator<Row> iterator = dataObject.getRows("Ptrx_UDFAccounts");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				String accName = row.getString("ACCNAME");
				row.set("ENGNAME", accName);
				dataObject.updateRow(row);
			}
			PersistenceHandler.update(dataObject);
		}
	}

	/**
	 * Copies the bcprov jar from lib into jre/lib/ext only when it is absent there, so an existing
	 * copy is never overwritten.
	 */
	public void copyBcprovtoJRE() throws Exception {
	        File missingFile = Paths.get(serverHomeDir, "jre"+File.separator+"lib"+File.separator+"ext", "bcprov-jdk15on-166.jar").toFile();
	        if (!missingFile.exists()) {
	            File originalFile = Paths.get(serverHomeDir, "lib", "bcprov-jdk15on-166.jar").toFile();
	            FileUtils.copyFile(originalFile, missingFile);
	        }
	    }
	
	/**
	 * Deletes recovery.conf in the given directory when present, and the boolean returned by
	 * delete is ignored.
	 */
	public void deleteRecoveryConf(String dir) throws IOException {
		log.log(Level.INFO, "################### Deleting Recovery.conf ##############");
		File recoveryConfDirectory = Paths.get(dir + File.separator + "recovery.conf").toFile();
		if (recoveryConfDirectory.exists()) {
			recoveryConfDirectory.delete();
		}
	}
	
	/**
	 * Rewrites pg_hba.conf under the server.home property's pgsql/data folder, keeping only lines
	 * that mention none of the read-only server names. Kept lines end with "\n", and the file is
	 * truncated and written even when nothing was removed.
	 */
	public void updatePgHbaConf() throws Exception
	{
		log.log(Level.INFO, "################# Updating pghba.conf ##############");
		JSONArray roServerName = ROServer.getROServerNames();
		File pghbaPathRo = Paths.get(System.getProperty("server.home") + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_hba.conf").toFile();
		StringBuilder pghbaContent = new StringBuilder();
		if(pghbaPathRo.exists())
		{
			// keep only the lines that mention none of the read-only servers
			try(BufferedReader reader = Files.newBufferedReader(pghbaPathRo.toPath())){
				String line;
				while((line = reader.readLine()) != null)
				{
					boolean containsRoServer = false;
					// The match is a plain substring test on each name's toString. For example, a
					// name "ro1" also drops a line that contains "ro10".
					for(Object roserver : roServerName)
					{
						if(line.contains(roserver.toString()))
						{
							containsRoServer = true;
							break;
						}
					}
					if(!containsRoServer)
					{
						pghbaContent.append(line).append("\n");
					}
				}
			}
			String pghbaConf = pghbaContent.toString();
			
			try(BufferedWriter writer = Files.newBufferedWriter(pghbaPathRo.toPath(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))
			{
				writer.write(pghbaConf);
			}
		}

	}
	
	/**
	 * Relies on isWindows having been set by installPatch: Windows runs the setAppPermission batch
	 * file, and anything else runs a recursive chmod.
	 */
	public void changePermissionOfHomeDir( String serverHomeDir) throws Exception 
	{
		if (isWindows) {
			log.log(Level.INFO, "Changing file permission of KMP home directory - Windows");
			changePermissionOfHomeDirWindows(serverHomeDir);
		} else {
			log.log(Level.INFO, "Changing file permission of KMP home directory to 700 - Linux -retry");
			changePermissionOfHomeDirLinux(serverHomeDir);
		}

	}
	
	public  void changePermissionOfHomeDirWindows (String homeDir) throws Exception
	{

			List<String> commands = new ArrayList<String>();
			String serverhomedirPath = new File(homeDir).getCanonicalPath();
			String batfile = serverhomedirPath + File.separator + "tools"+ File.separator + "appPermission" + File.separator + "bin"+ File.separator+ "setAppPermission.bat";
			// Paths containing a space are wrapped in double quotes before being handed to
			// ProcessBuilder. For example, C:\Program Files\app becomes "C:\Program Files\app".
			if (batfile.contains(" ")) {
				commands.add("\"" + batfile + "\"");
			} else {
				commands.add(batfile);
			}
			if (serverhomedirPath.contains(" ")) {
				commands.add("\"" + serverhomedirPath + "\"");
			} else {
				commands.add(serverhomedirPath);
			}
			ProcessBuilder processBuilder = new ProcessBuilder(commands);
			Process process = processBuilder.start();
			try{
			// Both output streams are drained on background threads before waitFor, so a full pipe
			// buffer cannot block the child process. destroy in finally ends the process if
			// waiting is interrupted.
			dump(process);
			process.waitFor();
			}
			finally{
				process.destroy();
			}

	}

	
	/**
	 * Runs "chmod -R 700" on the canonical home path, which leaves read, write and execute for the
	 * owning user only, on every file below it.
	 */
	public  void changePermissionOfHomeDirLinux(String homeDir) throws Exception 
	{
		List<String> commands = new ArrayList<String>();
		commands.add("chmod");// No I18N
		commands.add("-R");
		commands.add("700");// No I18N
		log.log(Level.INFO, "Home Directory -"+homeDir);
		String filePath = new File(homeDir).getCanonicalPath();
		commands.add(filePath);
		log.log(Level.INFO, "Home Directory -filePath-"+filePath);
		ProcessBuilder processBuilder = new ProcessBuilder(commands);
		Process process = processBuilder.start();
		try{
		dump(process);
		process.waitFor();
		}
		finally {
			process.destroy();
		}
	}
	// logs every line read from a process stream
	private class ProcessWriter extends Thread
	{
		BufferedReader breader;
		public ProcessWriter(BufferedReader breader)
		{
			this.breader = breader;
		}
		/**
		 * Logs each line at INFO until the stream reaches its end when the process closes it. An
		 * IOException ends the loop and only its message is logged at SEVERE.
		 */
		@Override
		public void run()
		{
			try
			{
				String line;
				while( (line = breader.readLine()) != null )
				{
					log.log(Level.INFO,line);
				}
			}
			catch (IOException exception)
			{
				log.log(Level.SEVERE,exception.getMessage());
			}
		}
	}
	/**
	 * Starts one reader thread for standard output and one for standard error. They are not
	 * joined, so some output may be logged after the caller's waitFor returns.
	 */
	private void dump(Process process)
	{
		ProcessWriter pw1 = new ProcessWriter(new BufferedReader ( new InputStreamReader(process.getInputStream())));
		ProcessWriter pw2 = new ProcessWriter(new BufferedReader ( new InputStreamReader(process.getErrorStream())));
		pw1.start();
		pw2.start();
	}
}
