package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.migration.fkgraph.HierarchyProcessor;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileNameFilter;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;
import javax.swing.JOptionPane;

public class PostgresPreProcessor implements PrePostProcessInterface{
	private static final Logger LOGGER = Logger.getLogger(PostgresPreProcessor.class.getName());
	protected static boolean isWindows ;
	private static final String OSNAME = System.getProperty("os.name").trim();
	private static File pg_Home = null;
	private static File serverHome = null;
	private static Path backUpDir = null;
	private static DBAdapter srcDbAdapter = null;
	private static Properties srcDbParams = null;
	private enum VersionHandler{MINOR,MAJOR,LOWER,INVALID}; //NO I18n
	protected String architecture = System.getProperty("sun.arch.data.model");
	private static Properties sysProps = null;
	private boolean isPPMInvokedUsingGUI = true;
	protected int pgFolderMoveRetriesCount;
	/**
	 * Finds a working password for the postgres super user and stores it in srcDbParams as
	 * superuserpassword. Candidates are tried in order, with the password recorded in
	 * DBCredentialsAudit placed first. The first one that opens a connection wins. srcDbParams and
	 * srcDbAdapter must already be loaded by checkPostgresServerStatus. Throws when no candidate
	 * connects.
	 */
	private void validatePasswordsForSuperUser(String[] passwords) throws Exception{
		List<String> passwordsList = new ArrayList<>(Arrays.asList(passwords));
		String passwordInDB = null;
		boolean isTablePresent = false;
		try {
			// The DB is brought up through Persistence only to read the audit table. It is always
			// stopped in the finally below, before the adapter starts the server again for the
			// connection attempts.
			UpdateManagerUtil.initializeDB();
			isTablePresent = UpdateManagerUtil.isDBHasTables("DBCredentialsAudit"); //NO I18N
			if(isTablePresent){
				LOGGER.info("Going to fetch super user password from existing DB"); //NO I18N
				UpdateManagerUtil.loadMetaDDXML();
				SelectQuery select = new SelectQueryImpl(Table.getTable("DBCredentialsAudit")); //NO I18N
				select.addSelectColumn(Column.getColumn(null,"*")); //NO I18N
				Criteria cri = new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL); //NO I18N
				select.setCriteria(cri);
				DataObject dao = DataAccess.get(select);
				if(!dao.isEmpty()){
					Row row = dao.getFirstRow("DBCredentialsAudit"); //NO I18N
					if(row != null){
						String password = (String)row.get("PASSWORD"); //NO I18N
						srcDbParams.setProperty("superuserpassword", password);
						// Index 0 makes the stored password the first candidate, ahead of the
						// defaults passed in.
						passwordsList.add(0, password);
						passwordInDB = password;
						LOGGER.info("Successfully fetched super user password from existing DB"); //NO I18N
					}
				}
			}
		} catch(Exception e){
			LOGGER.severe("Postgres Super user password wasn't provided. Hence fetching it from DB also got failed."); //NO I18N
			e.printStackTrace();
			throw e;
		}finally {
			//Shutdown the DB from Persistence
			UpdateManagerUtil.stopDB();
		}
		boolean isPasswordMatched = false;
		try {
			LOGGER.info("Going to Connect existing DB using default passwords for super user"); //NO I18N
			Properties pg_props = new Properties();
			pg_props.setProperty("db.home", pg_Home.getAbsolutePath()); //NO I18N
			((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(pg_props);
			Class.forName(srcDbParams.getProperty("drivername")); //NO I18N
			srcDbAdapter.setUpDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), CryptoUtil.decrypt(srcDbParams.getProperty("password")));
			for (int index = 0; index < passwordsList.size(); index++) {
				String url = srcDbParams.getProperty("url"); //NO I18N
				String password = passwordsList.get(index);
				try (Connection conn = DriverManager.getConnection(url, "postgres", password);) {//NO I18N
					srcDbParams.setProperty("superuserpassword", password);
					isPasswordMatched = true;
					// When the stored password was stale but another candidate worked, the audit
					// row is corrected through the same superuser connection. The next run then
					// tries the right password first.
					if(isTablePresent && passwordInDB != null && !passwordInDB.equals(password)) {
						UpdateQuery updateQuery = new UpdateQueryImpl("DBCredentialsAudit");
						updateQuery.setUpdateColumn("PASSWORD", password);
						updateQuery.setUpdateColumn("LAST_MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
						updateQuery.setCriteria(new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL)); //NO I18N
						String updateSQL = srcDbAdapter.getSQLGenerator().getSQLForUpdate(updateQuery.getTableName(), updateQuery.getUpdateColumns(), updateQuery.getCriteria());
						LOGGER.log(Level.FINE, "Actual password for postgres user doesn't match. Updating DBCredentialsAudit"); //NO I18N
						try (Statement statement = conn.createStatement();) {
							statement.executeUpdate(updateSQL);	
							LOGGER.log(Level.WARNING, "Changed password in DBCredentialsAudit with actual password");//NO I18N
						}
					}
					// Stop at the first password that connects; later candidates are never tried.
					break;
				} catch (SQLException excep) {
					LOGGER.warning("Exception occurred :: " + excep);
					// A refused login only moves on to the next candidate. If none matched, the
					// failure is raised after the loop.
					isPasswordMatched = false;
				}
			}
		} finally {
			//Shutdown temp DB
			srcDbAdapter.shutDownDB(srcDbParams.getProperty("url"),srcDbParams.getProperty("username"), CryptoUtil.decrypt(srcDbParams.getProperty("password")));
		}
		if(!isPasswordMatched) {
			throw new Exception("Postgres upgrade can not be proceeded. Since super user password not given");
		}
	}

	/**
	 * Drives the whole upgrade. It locates 7za and pgsql, extracts the patch pgsql and compares
	 * versions, then swaps the folders. Data is migrated by moving the data folder for a minor
	 * upgrade, or by dump and restore for a major one. Any exception after the folder swap puts
	 * pgsql_old back.
	 */
	public int install(Properties props) {
		// mode arrives as a string. A missing value gives false, so messages go to the console
		// instead of a dialog.
		isPPMInvokedUsingGUI = Boolean.valueOf(props.getProperty("mode"));
		pgFolderMoveRetriesCount = Integer.parseInt(props.getProperty("PostgresFolderMoveRetries","10"));
		// 1 marks an install run here; revert sets 2.
		System.setProperty("UpdateOperation", String.valueOf(1));
		String currentVersion = null;
		String patchVersion = null;
		boolean pgMajorUpgrade = false;
		String patchVersSuffix = null;
		File oldDataDir = null;
		boolean dataDirMoved = false;

		// Inializing the UpdateManagerUtil
		try {
			UpdateManagerUtil.init(props);
			loadSysProps();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
			cleanUp();
			return 9;
		}

		//set backup directory and db.home
		backUpDir = Paths.get(serverHome.getAbsolutePath(), "Patch", props.getProperty("patchversion"), props.getProperty("context"), "PreInstall");
		// The 7za binary is looked up first in the patch's PreInstall folder, then under server
		// home. On 64-bit non-Windows, the name without its _64 or _mac suffix is tried last.
		Path _7zaFilePath = Paths.get(backUpDir.toString(), UpdateManagerUtil.get7zipPath(props,OSNAME.toLowerCase(Locale.ENGLISH)));
		File _7zaFile = _7zaFilePath.toFile();
		if(!_7zaFile.exists()){ // file not exists, hence take the file path of 7za binary from server home
			_7zaFilePath = Paths.get(serverHome.getAbsolutePath(), UpdateManagerUtil.get7zipPath(props,OSNAME.toLowerCase(Locale.ENGLISH)));
			_7zaFile = _7zaFilePath.toFile();
			if(!_7zaFile.exists() && !isWindows && architecture.equals("64")){ // to handle only in Linux envs
				String fileName = _7zaFile.getName();
				// if we have 7za_64 and 7za_mac, we need to remove the postfix
				if(_7zaFile.getName().endsWith("_64")) {
					// Example: 7za_64 becomes 7za, and 7za_mac becomes 7za, both in the same
					// folder.
					fileName = fileName.substring(0, fileName.length() - 3);
				}else if(_7zaFile.getName().endsWith("_mac")) {
					fileName = fileName.substring(0, fileName.length() - 4);
				}
				_7zaFilePath = Paths.get(_7zaFile.getParentFile().getPath(), fileName);
				_7zaFile = _7zaFilePath.toFile();
			}
		}
		// db.home takes precedence over server.home/pgsql. A db.home whose canonical path does not
		// end in pgsql is replaced by serverHome/pgsql, so /opt/db becomes <serverHome>/pgsql.
		pg_Home = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"),"pgsql").toString())).toFile();
		try {
			if(!pg_Home.getCanonicalPath().endsWith("pgsql")) {
				pg_Home = Paths.get(serverHome.getPath(), "pgsql").toFile();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			cleanUp();
			return 9;
		}
		LOGGER.log(Level.INFO,"serverHome ::: {0}",serverHome.getAbsolutePath());
		LOGGER.log(Level.INFO,"dbHome ::: {0}",pg_Home.getAbsolutePath());
		LOGGER.log(Level.INFO,"Architecture ::: {0}",architecture);

		//Copying 7z binary: 
		try {
			if(isDefault7zBinFile(props)) { //copied only when no custom 7z path is configured
				copy7zbinary(_7zaFile, Paths.get(serverHome.getAbsolutePath(), "tools", "archiver").toFile());
			}
		}catch(IOException ex) {
			cleanUp();
			LOGGER.log(Level.SEVERE,"Exception occured while copying 7z binary file",ex);
			return 9;
		}


		ConfigurationParser cp;
		Path pers_conf_xml_Path = Paths.get(serverHome.getPath(),"conf","Persistence","persistence-configurations.xml");
		try {
			//Reading persistence-configurations.xml to know the DB name
			cp = new ConfigurationParser(pers_conf_xml_Path.toString());
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception occured while parsing persistence-configurations.xml",ex);
			cleanUp();
			return 9;
		}

		String dbName = cp.getConfigurationValue("DBName");
		boolean startDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer")).booleanValue();
		LOGGER.log(Level.INFO,"DBName ::: {0}",dbName);
		LOGGER.log(Level.INFO,"startDBServer ::: {0}",startDBServer);
		LOGGER.log(Level.INFO,"isWindows ::: {0}",isWindows);
		// pgsql_old receives the current install during the swap, and it is what the failure path
		// and revert restore from. The pgsql folder here is the extraction target for the patch.
		File pg_OldHome = (Paths.get(serverHome.getAbsolutePath(), "Patch", props.getProperty("patchversion"),"pgsql_old")).toFile();
		File pg_newHome = (Paths.get(serverHome.getAbsolutePath(), "Patch", props.getProperty("patchversion"),"pgsql")).toFile();
		String currentVersSuffix = null;
		String expectedPgVersion = props.getProperty("pgsql.patch.version");
		
		boolean skipUpgrade = Boolean.valueOf(props.getProperty("skip.migration.nopgsql", "false"));
		
		Path zipFilePath = Paths.get(backUpDir.toString(), "pgsql_patch", getZipFileName());
		// Returns before the try below, so the cleanUp in its finally does not run on this path.
		if(skipUpgrade && !dbName.equalsIgnoreCase("postgres")) {
			LOGGER.info("Skip migration for non pgsql-db set as true, hence ignoring DB migration steps.");
			return 1;
		}
		int returnVal = 1;
		try {
			// Without pgsql.patch.version, the extracted binaries cannot be checked, so the run
			// fails with 9.
			if(expectedPgVersion == null) {
				printErrorMessage("Skipping pgsql migration..the patch version not specified in the genpatch xml ");
				showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, null);
				throw new Exception("Skipping pgsql migration..the patch version not specified in the genpatch xml ");
			}

			// Checking whether pgsql is bundled with the application
			if(!pg_Home.exists()) { //file NOT exists
				extractZip(_7zaFile, zipFilePath.toString(), pg_Home.getParent(),props);
				LOGGER.info("Skipping Pgsql migration.. since it is not bundled postgres");
				return 1; 
			}

			// Checking whether the postgres version in the current setup
			currentVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
			// The first 22 characters of the version string are dropped. A non-null string shorter
			// than that throws, which lands in the failure path below. A null version gives an
			// empty suffix.
			currentVersSuffix = currentVersion != null ? currentVersion.substring(22,currentVersion.length()) : "";
			LOGGER.log(Level.INFO,"Current Postgres version before DB migration ::: {0}",currentVersion);
			// A null current version skips this check. validatePgVersion then returns INVALID, so
			// the run stops with 1 after extraction.
			if(currentVersion != null && !proceedMigration(currentVersion, expectedPgVersion, props)) {
				LOGGER.info("Postgres database already migrated/proceedMigration() returned false, hence ignoring DB migration steps.");
				return 1;
			}

			if(!handleDBMigration(serverHome.getCanonicalPath(), pg_Home.getCanonicalPath())) {
				LOGGER.info("Postgres database migration skipped, dbHome located outside of the serverHome.");
				return 1;
			}
			// Extracting the patch zip file to a separate target folder(pgsql)
			showStatus("Extracting patch pgsql", false, props, currentVersSuffix, null);
			// A leftover extraction from an earlier attempt is removed, so 7za writes into an
			// empty folder.
			if(pg_newHome.exists()) { //delete the pgsql folder if exists
				deleteDir(pg_newHome);
			}
			extractZip(_7zaFile, zipFilePath.toString(), pg_newHome.getParent(),props);

			// Checking whether the correct patch version
			patchVersion = UpdateManagerUtil.getPostgresVersion(pg_newHome.getAbsolutePath());
			patchVersSuffix = patchVersion.substring(22,patchVersion.length());
			// A wrong archive is caught here; extractZip already fails on a non-zero 7za exit
			// value. The match is a substring test against the full version string.
			if(!patchVersion.contains(expectedPgVersion)) {
				printErrorMessage("Skipping pgsql migration..the patch version ["+patchVersion+"] in the ppm is not the expected pgsql version {"+expectedPgVersion+"} specified.");
				showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, null);
				throw new Exception("Skipping pgsql migration..the patch version ["+patchVersion+"] in the ppm is not the expected pgsql version {"+expectedPgVersion+"} specified.");
			}
			showStatus("Completed extracting", true, props, currentVersSuffix, null);
			// The patch version is passed first, so MAJOR and MINOR mean the patch is newer than
			// the installed server.
			switch(validatePgVersion(patchVersion, currentVersion)) {
			case MAJOR : pgMajorUpgrade = true;
			break;
			case MINOR : pgMajorUpgrade = false;
			break;
			case INVALID:LOGGER.info("Skipping data folder migration since migration is supported only for bundled pgsql.");
			return 1; //NO I18N
			case LOWER: printErrorMessage("Skipping pgsql migration..the patch version ["+patchVersion+"] is older to the current version ["+currentVersion+"]"); //NO I18N
			throw new Exception("Skipping pgsql migration..the patch version ["+patchVersion+"] is older to the current version ["+currentVersion+"]"); //NO I18N
			}

			// Checking whether the pgsql being currently used is stopped or not
			if(startDBServer && dbName.equalsIgnoreCase("postgres")) {
				// Also loads srcDbParams and srcDbAdapter, which every later database step reads.
				// Throws if the server is still running.
				checkPostgresServerStatus();
				String userName = srcDbParams.getProperty("username");
				String superUserPassword = null;
				if(pgMajorUpgrade) {
					// For an application user other than postgres, the super user password comes
					// from the subclass hook. Failing that, it comes from the default passwords
					// and the audit table.
					if(!userName.equals("postgres")) {
						superUserPassword = getPostgresSuperUserPassword();
						if(superUserPassword != null && !superUserPassword.isEmpty()) {
							srcDbParams.setProperty("superuserpassword", superUserPassword);
						}else {
							validatePasswordsForSuperUser(PostgresUtil.getDefaultPostgresPasswords());
						}
					}else {
						// When the application connects as postgres, its own configured password
						// is the super user password.
						superUserPassword = srcDbParams.getProperty("password");
						if(superUserPassword == null || superUserPassword.isEmpty()) {
							superUserPassword = getPostgresSuperUserPassword();
							if(superUserPassword == null) {
								// falling back to the default encrypted password
								superUserPassword = "433cd929aef01de19549bb8e5b3a6314";
							}
							// backing up database_params.conf before writing the password into it
							File backUpdbParamsFileForPPP = Paths.get(backUpDir.toString(), "dbparams", "PostgresPre", "database_params.conf").toFile(); //No I18N
							LOGGER.info("Creating backup of dbparams before updating new set password in postgres pre");
							com.zoho.framework.utils.FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile(), backUpdbParamsFileForPPP);//No I18N
							if(!updatePasswordInDBConf(superUserPassword)) {
								throw new Exception("Unable to Update Password in database paramss");
							}
						}
						// The decrypted form is stored here, while database_params.conf keeps the
						// encrypted form written above.
						srcDbParams.setProperty("superuserpassword", CryptoUtil.decrypt(superUserPassword));
					}
				}
				// Renaming the old postgres folder
				boolean isMoved = movePgDirectory(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath());
				if(!isMoved) {
					LOGGER.severe("Unable to rename existing Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");//No I18N
					printErrorMessage("Postgres DB migration failed. The action can't be completed because the folder or a file in it is open in another program. \nClose the folder or file and try again.");//No I18N
					return 9;
				}
				LOGGER.log(Level.INFO, currentVersion + " successfully renamed to {0}", pg_OldHome.getAbsolutePath());

				//Obtaining old version's data directory
				oldDataDir = Paths.get(pg_OldHome.getPath(), "data").toFile();

				// Moving the new binaries from backup directory to pg_Home
				isMoved = movePgDirectory(pg_newHome.getAbsolutePath(),pg_Home.getAbsolutePath());
				if(!isMoved) {
					LOGGER.severe("Unable to move Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");//No I18N
					printErrorMessage("Postgres DB migration failed. The action can't be completed because the folder or a file in it is open in another program. \nClose the folder or file and try again.");//No I18N
					// Undoes the first rename so the original install is back at pgsql before
					// returning.
					movePgDirectory(pg_OldHome.getAbsolutePath(),pg_Home.getAbsolutePath()); //reverting the rename from old->ActualPath(pgsql)
					return 9;
				}
				LOGGER.log(Level.INFO, patchVersion + " successfully moved to {0}", pg_Home.getAbsolutePath());
			}else if(dbName.equalsIgnoreCase("mysql") || dbName.equalsIgnoreCase("mssql")) { //for non-postgres flavour
				boolean isMoved = movePgDirectory(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath());
				if(!isMoved) {
					LOGGER.severe("Unable to rename existing Postgres directory.");
					return 1;
				}
				LOGGER.log(Level.INFO, currentVersion + " successfully renamed to {0}", pg_OldHome.getAbsolutePath());

				isMoved = movePgDirectory(pg_newHome.getAbsolutePath(), pg_Home.getAbsolutePath());
				if(isMoved) {
					LOGGER.log(Level.INFO, patchVersion + " successfully moved to {0}", pg_Home.getAbsolutePath());
				}else {
					LOGGER.severe("Unable to move new Postgres from backup directory to pg home");
					movePgDirectory(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath());
				}
			}

			// Proceeding the initPgsql script after upgrading postgres (if startDBServer is true)
			if (oldDataDir != null && oldDataDir.exists() && startDBServer && dbName.equalsIgnoreCase("postgres")) {
				// Installs the patch's initPgsql and backs up the old one, which the failure path
				// and revert restore.
				updateInitPgsqlToLatest(props);
				// Major upgrade is done using dump & restore, minor upgrade moves the data directory
				if (pgMajorUpgrade) {
					// The return skips the showStatus call after this block; upgradeUsingDump
					// reports its own progress.
					return upgradeUsingDump(props, currentVersSuffix, patchVersSuffix, pg_OldHome, pg_newHome);
				} else if (!pgMajorUpgrade) {
					showStatus("Migrating data", true, props, currentVersSuffix, patchVersSuffix);
					
					// delete the data folder of the patch pgsql before moving the old one
					Path dataDirPath = Paths.get(pg_Home.getPath(), "data");
					// The patch archive ships its own data folder. It must be gone, because
					// Files.move will not move onto an existing target.
					if (dataDirPath.toFile().exists()) {
						if(!deleteDir(dataDirPath.toFile())) {
							LOGGER.severe("Unable to remove the patch pgsql/data folder before migrating[minor] to "+patchVersSuffix );
							showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, patchVersSuffix);
							throw new Exception("Unable to remove the patch pgsql/data folder before migrating[minor] to "+patchVersSuffix);
						}
						LOGGER.info("Removed patch pgsql/data folder before migrating[minor] to "+patchVersSuffix );
					}

					// Moving the data folder from old postgres setup to new one (pg_oldHome to physical location)
					boolean moveDirectory = movePgDirectory(oldDataDir.getAbsolutePath(), dataDirPath.toFile().getAbsolutePath());
					if (moveDirectory) {
						dataDirMoved = true;
						//moving of folder is successful, now executing initPgsql script to change the directory permission in Linux
						LOGGER.info("Data directory successfully moved.");
						LOGGER.info("Excecuting initPgsql script to change data directory permission"); //NO i18N
						// false keeps the moved data folder, so initPgsql must not delete it and
						// recreate the super user.
						executeInitPgsqlScript(false);
						System.setProperty("pgsql.patch.install.status", "true");
						returnVal = 1;
						LOGGER.log(Level.INFO, "Current Postgres version after DB migration ::: {0}",UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath()));
					} else {
						LOGGER.severe("Data directory movement failed, hence reverting to "+currentVersion+ "The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again." );
						printErrorMessage("Postgres DB migration failed. The action can't be completed because the folder or a file in it is open in another program. \nClose the folder or file and try again.");
						showStatus("Data migration failed", false, props, currentVersSuffix, patchVersSuffix);
						movePgDirectory(pg_Home.getAbsolutePath(), pg_newHome.getAbsolutePath());
						movePgDirectory(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath()); //reverting the rename from old->ActualPath(pgsql)
						returnVal = 9;
					}
				} else {
					Float pgVersion = Float.parseFloat(currentVersSuffix.substring(0, currentVersSuffix.lastIndexOf('.')));
					if(pgMajorUpgrade && (pgVersion < 9.4f)) {
						prepareExistingSetupForUpgrade(pg_OldHome, currentVersSuffix);
					}
					showStatus("Setting folder permissions", true, props, currentVersSuffix, patchVersSuffix);
					LOGGER.info("Executing initPgsql for the patch pgsql for setting directory permissions");
					executeInitPgsqlScript(true);

					preInvokeMigration(pg_OldHome, pg_Home);
					copyDLLFiles(pg_OldHome, pg_Home);

					createPostgresExtensions("template1");//NO I18N

					// Path to change_datadir_perm file
					// First search in <server.home>/tools/postgres/bin/change_datadir_perm(.sh/.bat) else try <backupDir>/tools/postgres/bin/change_datadir_perm(.sh/.bat)
					String changePermScriptPath = getChangeDirScriptPath();
					if(!new File(changePermScriptPath).exists()) {
						printErrorMessage("change_datadir_perm(.sh/.bat) which is required for changing directory permissions is missing.Kindly add the necessary files and Try again.");
						showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, patchVersSuffix);
						throw new FileNotFoundException("The file "+changePermScriptPath+" which is required for changing directory permissions is missing.");
					}
					UpdateManagerUtil.changePermissionOfFile(changePermScriptPath, false, "755");
					executeChangeDirPermsScript(changePermScriptPath, Paths.get(pg_OldHome.getPath(),"data").toString());
					Path extConfPath = Paths.get(pg_Home.getPath(), "ext_conf");
					if(extConfPath.toFile().exists()) {
						LOGGER.log(Level.INFO, "pgsql/ext_conf folder exists :: setting permissions");
						executeChangeDirPermsScript(changePermScriptPath, extConfPath.toString());
					}
					// Changing the permission of the script's directory as 757
					File scriptFileToBeExecuted = createScriptFileForPgUpgrade(pg_OldHome.getAbsolutePath(),pg_Home.getAbsolutePath(), props);
					UpdateManagerUtil.changePermissionOfFile(scriptFileToBeExecuted.getParent(), false, "757");
					if(isWindows) {
						executeChangeDirPermsScript(changePermScriptPath, scriptFileToBeExecuted.getParent());
					}
					showStatus("Migrating data", true, props, currentVersSuffix, patchVersSuffix);
					try {
						if (!execPgUpgrade(scriptFileToBeExecuted)) {
							showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, patchVersSuffix);
							throw new Exception("Postgres Migration failed while upgrading data from "+ currentVersion+".."+"refer pgupgrade logs for more information");
						}
						handlePgTimezone(props);
					} finally {
						copyUpgradeLogs(scriptFileToBeExecuted, pg_OldHome, pg_Home);
						if(!isPostgresStopped()) {
							throw new Exception("Postgres is not stopped after pg_upgrade");
						}
					}
					System.setProperty("pgsql.patch.install.status", "true");
					createPostgresExtensions(srcDbParams.getProperty("DBName"));
					postInvokeMigration(pg_OldHome, pg_Home);
					returnVal = 1;
				}
			}else {
				// Reaching here on the postgres path with oldDataDir missing means the old install
				// had no data folder. The swap is kept, and the run still returns 1.
				if (oldDataDir != null && !oldDataDir.exists()) {
					LOGGER.severe("Data directory not exists in postgres " + currentVersSuffix + "."); //NO i18N
				}
				returnVal = 1;
			}
			showStatus("Successfully migrated", true, props, currentVersSuffix, patchVersSuffix);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "{0}", e);
			// if any exception occurs during migration the old pgsql(pgsql_old) has to restored
			try {
				// pgsql_old exists only once the first rename succeeded, so earlier failures leave
				// the folders untouched.
				if (pg_OldHome.exists()) {
					// reverting back to the older setup
					if(pg_Home.exists()) {
						// A data folder moved into pgsql is moved back to pgsql_old first. pgsql
						// is then cleared because the move back will not overwrite an existing
						// folder.
						if(dataDirMoved && !movePgDirectory(Paths.get(pg_Home.getPath(), "data").toFile().getAbsolutePath(), oldDataDir.getAbsolutePath())) {
							LOGGER.severe("Unable to move data directory back to " + pg_OldHome.getAbsolutePath());
							return 9;
						}
						deleteDir(pg_Home);
					}
					LOGGER.severe("Restoring "+currentVersion+ " database");
					boolean isMoved = movePgDirectory(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath()); // older setup is copied from pgsql_old -> pgsql
					if(isMoved) {
						// Restores the initPgsql backed up by updateInitPgsqlToLatest before
						// running it against the restored data.
						revertInitPgsqlScript();
						LOGGER.info("Excecuting initPgsql script to change data directory permission after reverting"); //NO i18N
						executeInitPgsqlScript(false);
					}else {
						LOGGER.severe("Unable to move Postgres directory from backup directory to db home");
					}
				}
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "{0}", ex);
			}
			// Any failure inside the try ends with 9, whether or not the restore worked.
			return 9;
		}finally {
			//delete unwanted files after complete usage
			cleanUp();
		}
		return returnVal;
	}
	/**
	 * method to load system properties from conf file
	 */
	private void loadSysProps() {
		// serverHome is set here, so loadSysProps must run before anything that builds paths from
		// it.
		serverHome = new File(UpdateManagerUtil.getServerDir());
		File systemPropertyFile = Paths.get(serverHome.getPath(), "conf", "system_properties.conf").toFile();
		if(systemPropertyFile.exists()) {
			try {
				sysProps = FileUtils.readPropertyFile(systemPropertyFile);
			} catch (IOException e) {
				e.printStackTrace();
				sysProps = new Properties();
			}
		}else {
			sysProps = new Properties();
		}
		// System properties are added last and override values from system_properties.conf with
		// the same key.
		sysProps.putAll(System.getProperties());
	}
	/**
	 * method to check whether the pgserver is stopped or not
	 * @return isPostgresStopped
	 */
	private boolean isPostgresStopped(){
		try {

			// Runs three checks in turn: pg_isready, or a socket probe when that binary is
			// missing, then the wait for postmaster.pid. Any exception counts as not stopped.
			if(isPgReadyFilePresent()) {

				int port = Integer.parseInt(srcDbParams.get("Port").toString());
				String host = srcDbParams.getProperty("Server");
				String userName = srcDbParams.getProperty("username");
				int MAX_RETRIES_COUNT = Integer.parseInt(sysProps.getProperty("DBStartupRetries","120"));
				LOGGER.log(Level.INFO,"Max retry count for pg_isready :: [{0}]", MAX_RETRIES_COUNT); //NO I18N

				Path pg_isReadyPath = Paths.get(pg_Home.getPath(),"bin",isWindows?"pg_isready.exe":"pg_isready"); //NO I18N
				int exitCode = 0;
				Process isReadyProc = null;
				List<String> commandList = new ArrayList<>();
				commandList.add(pg_isReadyPath.toString());
				commandList.add("--host"); //NO I18N
				commandList.add(host);
				commandList.add("--port"); //NO I18N
				commandList.add(Integer.toString(port));
				commandList.add("-t"); //NO I18N
				// -t is the pg_isready timeout in seconds, taken from DBStartupRetries (default
				// 120).
				commandList.add(Integer.toString(MAX_RETRIES_COUNT));
				commandList.add("--username"); //NO I18N
				commandList.add(userName);
				isReadyProc = UpdateManagerUtil.executeCommand(commandList, null, null);//No I18N
				UpdateManagerUtil.dump(isReadyProc, LOGGER);
				try {
					exitCode = isReadyProc.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
					LOGGER.warning("Process interrupted (pg_isready), hence returning false"); //NO I18N
					return false;
				}finally {
					if(isReadyProc != null) {
						isReadyProc.destroy();
					}
				}

				// pg_isready exits with 2 when the server gives no response. Exit codes 0
				// (accepting) and 1 (rejecting) both mean a server is still up.
				if(exitCode != 2) {
					LOGGER.log(Level.SEVERE, "PostgreSQL Server has not shutdown properly with pg_isready state :: [{0}]", exitCode); //NO I18N
					return false;
				}
				LOGGER.log(Level.INFO, "PostgreSQL Server is not running. Exit Code :: [{0}]", exitCode);

			} else {
				int port = Integer.parseInt(srcDbParams.get("Port").toString());
				Socket socket = null;
				try {
					// A successful connect means something holds the port, and pg_upgrade needs it
					// free. The failed connection in the catch is the expected outcome.
					socket = new Socket(srcDbParams.getProperty("Server"),port);
					LOGGER.log(Level.SEVERE, "Port "+port+" is occupied. Port must be free to start pg_upgrade."); //NO i18N
					return false;
				}catch(IOException ex) {
					LOGGER.log(Level.FINE,"Exception :: {0}",ex); //NO I18N
					LOGGER.log(Level.INFO, "Port :: {0} is free", port); //NO I18N
				}finally {
					if(socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Polls once a second, so the default of 25 waits about 25 seconds for the pid file to
			// go.
			int checkPIDStatusTimeout = Integer.parseInt(sysProps.getProperty("check.pid.status.timeout", "25"));
			boolean isPidFileDeleted = false;
			// The server removes postmaster.pid under data on a clean shutdown. While the file
			// remains, the data folder is treated as in use.
			File postmasterPid = Paths.get(pg_Home.getPath(),"data","postmaster.pid").toFile(); //NO I18N
			LOGGER.log(Level.INFO, "Check PID status default timeout :: [{0}]", checkPIDStatusTimeout); //NO I18N
			for(int i=0;i<checkPIDStatusTimeout;i++) {
				if(!postmasterPid.exists()) {
					isPidFileDeleted = true;
					LOGGER.info("postmaster.pid file doesn't exist."); //NO I18N
					break;
				}
				LOGGER.warning("postmaster.pid file exist. Waiting for DB server shutdown...");
				Thread.sleep(1000);
			}
			if(!isPidFileDeleted) {
				LOGGER.log(Level.SEVERE, "postmaster.pid file exist. PostgreSQL Server might be running."); //NO I18N
				return false;
			}
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Method to handle timezone setting for patch pgsql
	 */
	private void handlePgTimezone(Properties props) {
		// Runs gettimezone once into a temp file and compares its timezone and log_timezone with
		// 00framework_ext.conf. Only on a difference is it run again against 00framework_ext.conf
		// itself. The whole step is skipped when that file is missing.
		File existingFrameworkConf = Paths.get(pg_Home.getPath(), "ext_conf", "00framework_ext.conf").toFile(); //NO i18N
		if(!existingFrameworkConf.exists()) {
			LOGGER.log(Level.WARNING, "[{0}] file is not present. Skipping handling of setting timezone", existingFrameworkConf); //NO I18N
			return;
		}
		LOGGER.log(Level.INFO, "Going to check timezone"); //NO i18N
		String getTimezonePath = Paths.get(serverHome.getPath(),"tools","postgres","bin","gettimezone"+(isWindows?".exe":"")).toString(); //NO i18N
		Process process = null;
		File tempConfFile = Paths.get(serverHome.getPath(),"Patch",props.getProperty("patchversion"),"temp_ext.conf").toFile(); //NO i18N
		try {
			tempConfFile.createNewFile();
			List<String> commandList = new ArrayList<>();
			commandList.add(getTimezonePath);
			// The share folder layout differs: share on Windows, share/postgresql elsewhere.
			commandList.add(isWindows ? Paths.get(pg_Home.getPath(),"share").toString() : Paths.get(pg_Home.getPath(),"share","postgresql").toString());
			commandList.add(tempConfFile.getAbsolutePath());
			UpdateManagerUtil.changePermissionOfFile(getTimezonePath, false, "755"); //NO i18N
			process = UpdateManagerUtil.executeCommand(commandList, null, null);//No I18N
			process.waitFor();
			if (process.exitValue() != 0) { //NO I18N
				LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: " + process.exitValue()); //NO I18N
				LOGGER.log(Level.SEVERE, "Returning without checking for timezone"); //NO i18N
				return;
			}
		}catch(Exception e) {
			tempConfFile.delete();
			e.printStackTrace();
			return;
		}finally {
			if(process != null) {
				process.destroy();
			}
		}
		try {
			Properties newProps = FileUtils.readPropertyFile(tempConfFile);
			Properties oldPorps = FileUtils.readPropertyFile(existingFrameworkConf);
			LOGGER.log(Level.INFO,"Configurations generated :: {0}",newProps); //NO I18N
			LOGGER.log(Level.INFO,"00framework_ext.conf :: {0}",oldPorps); //NO I18N

			// checking whether timezone and log_timezone differs in bothe the files
			if(newProps.getProperty("timezone","").equalsIgnoreCase(oldPorps.getProperty("timezone","")) && //NO I18N
					newProps.getProperty("log_timezone","").equalsIgnoreCase(oldPorps.getProperty("log_timezone", ""))) { //NO I18N
				LOGGER.log(Level.INFO,"Timezone was already set properly"); //NO i18N
			}else {
				LOGGER.log(Level.INFO, "Either timezone or log_timezone property is differing."); //NO I18N
				LOGGER.log(Level.INFO, "Executing gettimezone for 00framework_ext.conf to append timezone & log_timezone properies"); //NO I18N
				// gettimezone already got its execute permission in the run above
				List<String> commandList1 = new ArrayList<>();
				commandList1.add(getTimezonePath);
				commandList1.add(isWindows ? Paths.get(pg_Home.getPath(),"share").toString() : Paths.get(pg_Home.getPath(),"share","postgresql").toString()); //NO I18N
				commandList1.add(existingFrameworkConf.getAbsolutePath());
				process = UpdateManagerUtil.executeCommand(commandList1, null, null);//No I18N
				process.waitFor();
				if (process.exitValue() != 0) { //NO I18N
					LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: " + process.exitValue()); //NO I18N
					LOGGER.log(Level.SEVERE, "Returning without setting timezone"); //NO i18N
					return;
				}
				LOGGER.log(Level.INFO, "Timezone was set successfully"); //NO I18N
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(process != null) {
				process.destroy();
			}
			tempConfFile.delete();
		}
	}
	/**
	 * method to update/copy the new initPgsql file (insert the script file from backup directory to server.home/bin)
	 * @param props
	 */
	protected void updateInitPgsqlToLatest(Properties props) throws IOException, InterruptedException {
		// Does nothing when the patch ships no initPgsql. The current script is first copied to
		// initpgsql/PostgresPre under the backup folder, the exact path revertInitPgsqlScript
		// reads.
		String fileName = isWindows ? "initPgsql.bat" : "initPgsql.sh"; //NO I18N
		File backupInitPgSQLFile = Paths.get(backUpDir.toString(), "bin", fileName).toFile(); //NO I18N
		if(backupInitPgSQLFile.exists()) { // moving new init script
			File existingFile = Paths.get(serverHome.getPath(),"bin", fileName).toFile(); //NO i18N
			File existingFile_copy = Paths.get(backUpDir.toString(), "initpgsql","PostgresPre", fileName).toFile(); //NO i18N
			copyFile(existingFile,existingFile_copy); //backup previous file
			copyFile(backupInitPgSQLFile, existingFile); //upate to latest initPgsql file
			LOGGER.log(Level.INFO, "{0} file updated", existingFile.getCanonicalPath()); //NO I18N
			UpdateManagerUtil.changePermissionOfFile(existingFile.getCanonicalPath(), false, "755"); //NO I18N
		}else {
			LOGGER.log(Level.INFO, "{0} file is not present.", backupInitPgSQLFile.getCanonicalPath()); //NO I18N
		}
	}
	/**
	 * method to show the progress of the patch migration
	 * @param msg
	 * @param changeProgressBarStatus
	 * @param prop
	 * @param currentVersSuffix
	 * @param patchVersSuffix
	 */
	private void showStatus(String msg, boolean changeProgressBarStatus, Properties prop, String currentVersSuffix, String patchVersSuffix) {
		// Example: with both suffixes set, the title reads "Upgrading PostgreSQL from <current> to
		// <patch>". If either is null, it reads just "Upgrading PostgreSQL".
		String status = "Upgrading PostgreSQL"; //No i18n
		if(currentVersSuffix != null && patchVersSuffix != null) {
			status += " from "+currentVersSuffix+" to "+patchVersSuffix; //NO i18n
		}
		int currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
		// Each flagged step moves the progress bar by exactly one percent.
		int newProgressBarStatus = currentProgressBarStatus + (changeProgressBarStatus ? 1 : 0);
		UpdateManagerUtil.showProgressMessage(msg, status, newProgressBarStatus, prop);
	}

	/**
	 * Set by copyDLLFiles, so postInvokeMigration removes DLLs only when some were copied.
	 */
	private boolean isMSVCRFileCopied = false; 
	static {
		// Decided once at class load from os.name. Every choice between .bat/.exe and .sh depends
		// on it.
		if (OSNAME.toLowerCase(Locale.ENGLISH).contains("windows")) {
			isWindows = true;
		} else { //NO I18N
			isWindows = false;
		}
	}

	/**
	 * Override the method & provide the functionality if needed
	 * @param oldPgHome
	 * @param patchPgHome
	 * @throws Exception
	 */
	protected void postInvokeMigration(File oldPgHome, File patchPgHome) throws Exception{
		// Pairs with copyDLLFiles: removes from the old bin every msvcr*.dll name present in the
		// new bin.
		if(isMSVCRFileCopied) { 
			// deleting the msvcr dll files copied into the old postgres setup
			File newPgBinDir = Paths.get(patchPgHome.getPath(), "bin").toFile();
			for(File f : newPgBinDir.listFiles(new FileNameFilter("msvcr", ".dll"))) { //NO i18N
				File oldMSVCRFile = Paths.get(oldPgHome.getPath(),"bin",f.getName()).toFile(); //NO i18N
				LOGGER.info("Going to delete new version of msvcr.dll file from old postgres setup.");
				oldMSVCRFile.delete();
			}
		}
	}
	/**
	 * Override the method & provide the functionality if needed
	 * @param oldPgHome
	 * @param pgHome
	 * @throws Exception
	 */
	protected void preInvokeMigration(File oldPgHome, File pgHome) throws Exception{
		/* 
		 * copying postgres_ext.conf from <old_pgsql_home>/data (or <old_pgsql_home>/ext_conf) to <patch_pgsql>/ext_conf/postgres_ext.conf
		 */
		File oldPgExtConf = Paths.get(oldPgHome.getPath(), "data", "postgres_ext.conf").toFile(); //NO i18N
		// data/postgres_ext.conf is preferred; ext_conf is read only when the data copy is
		// missing.
		if(oldPgExtConf.exists()) {
			File pgExtConf = Paths.get(pgHome.getPath(), "ext_conf", "postgres_ext.conf").toFile(); //NO i18N
			copyFile(oldPgExtConf, pgExtConf); //No i18N
			LOGGER.log(Level.INFO, "postgres_ext.conf is copied from {0} to {1}", new Object[]{oldPgExtConf.getAbsolutePath(), pgExtConf.getAbsolutePath()});
		}else {
			oldPgExtConf = Paths.get(oldPgHome.getPath(), "ext_conf", "postgres_ext.conf").toFile(); //NO I18N
			if(oldPgExtConf.exists()) {
				File pgExtConf = Paths.get(pgHome.getPath(), "ext_conf", "postgres_ext.conf").toFile(); //NO i18N
				copyFile(oldPgExtConf, pgExtConf); //No i18N
				LOGGER.log(Level.INFO, "postgres_ext.conf is copied from {0} to {1}", new Object[]{oldPgExtConf.getAbsolutePath(), pgExtConf.getAbsolutePath()});
			}else {
				LOGGER.log(Level.INFO, "postgres_ext.conf file not found in {0}", oldPgHome.getAbsolutePath());
			}
		}
	}
	/**
	 * method to copy the DLL files (msvcr.dll) to old pgsql
	 * @param oldPgHome
	 * @param pgHome
	 * @throws Exception
	 */
	protected void copyDLLFiles(File oldPgHome, File pgHome) throws Exception{
		// only for windows platform :: copying all the msvcrxxx.dll from patch setup to old postgres backup
		if(isWindows) {
			// Windows only. DLLs already in the old bin are left alone; only missing ones are
			// copied and flagged.
			File newPgBinDir = Paths.get(pgHome.getPath(), "bin").toFile(); //NO I18N
			File[] files = newPgBinDir.listFiles(new FileNameFilter("msvcr", ".dll"));
			if(files != null) {
				for(File f : files) { //NO i18N
					File oldMSVCRFile = Paths.get(oldPgHome.getPath(),"bin",f.getName()).toFile(); //NO i18N
					if(oldMSVCRFile.exists()) {
						LOGGER.log(Level.INFO,"{0} already exists in old postgres.",f.getName()); //NO I18N
					}else {
						copyFile(f,oldMSVCRFile); //NO i18N
						isMSVCRFileCopied = true; //set as true
					}
				}
			}
		}
	}
	protected void prepareExistingSetupForUpgrade(File pg_OldHome, String currentVersion) throws Exception {
		handlePgResetXLogBin(pg_OldHome, currentVersion); //NO I18N
	}
	/**
	 * Ensures that a pg_resetxlog binary matching the current setup's version is present in the given pgsql home
	 * @param pathToPgHome
	 * @param expectedVersion
	 * @throws Exception
	 */
	protected void handlePgResetXLogBin(File pathToPgHome, String expectedVersion) throws Exception {
		// Example: version 9.3.25 is looked up as <backup>/pgsql/9_3_25/64bit/pg_resetxlog on a
		// 64-bit JVM.
		String versionSpecificFolder = expectedVersion.replace('.', '_');//No I18N
		File pgResourceFolder = Paths.get(backUpDir.toString(), "pgsql", versionSpecificFolder, architecture+"bit").toFile();//No I18N
		LOGGER.log(Level.INFO, "Postgres Resource Folder :: {0}", pgResourceFolder);//No I18N
		File existingPgResetFileLocation = Paths.get(pathToPgHome.getPath(),"bin", "pg_resetxlog" + (isWindows ? ".exe" : "")).toFile();//No I18N 
		// Nothing is fetched or verified when a pg_resetxlog is already present in the old bin.
		if(!existingPgResetFileLocation.exists()) {
			File pgResetActualLocation = Paths.get(pgResourceFolder.getPath(), "pg_resetxlog"+(isWindows ? ".exe":"")).toFile();//No I18N
			LOGGER.log(Level.INFO, "Expected pg_resetxlog bin file location :: {0}",pgResetActualLocation.getAbsolutePath());//No I18N
			if(!pgResetActualLocation.exists()) {
				LOGGER.log(Level.SEVERE, "pg_resetxlog file not included in ppm file for the corresponding postgres version.");//No I18N
				throw new IOException("pg_resetxlog file, which is mandatory for pgserver upgradation, does not exist. Add pg_resetxlog binaries under pgsql/32bit or pgsql/64bit directory in the PPM.");//No I18N
			}
			LOGGER.log(Level.INFO,"Going to move {0}, to {1}", new String[]{pgResetActualLocation.getCanonicalPath(), existingPgResetFileLocation.getCanonicalPath()});//No I18N
			copyFile(pgResetActualLocation, existingPgResetFileLocation);//No I18N
			UpdateManagerUtil.changePermissionOfFile(existingPgResetFileLocation.getCanonicalPath(),false,"755");//NO I18N
			List<String> commandList = new ArrayList<>();
			Path pg_resetxlogPath = Paths.get(pathToPgHome.getPath(), "bin", "pg_resetxlog" + (isWindows ? ".exe" : ""));
			commandList.add(pg_resetxlogPath.toString());
			commandList.add("-V");//No I18N
			Process pgResetVersionProcess = null;
			String pgRestVersion = null;
			try {
				pgResetVersionProcess = UpdateManagerUtil.executeCommand(commandList, null, null);//No I18N
				pgRestVersion  = (new BufferedReader(new InputStreamReader((pgResetVersionProcess.getInputStream())))).readLine();
				int waitFor = pgResetVersionProcess.waitFor();
				LOGGER.log(Level.INFO,"postgresProcess waitFor :: {0}",waitFor);//No I18N
			} finally {
				if(pgResetVersionProcess != null)
					pgResetVersionProcess.destroy();
			}
			LOGGER.log(Level.INFO, "Returning pg_resetxlog version :: {0}", pgRestVersion);//No I18N
			if(pgRestVersion == null) {
				LOGGER.log(Level.SEVERE, "Could not execute command {0} to get pg_resetxlog version",commandList);//No I18N
				throw new IOException("Could not find pg_resetxlog version");//No I18N
			}
			// Takes the text after the last ')'. "pg_resetxlog (PostgreSQL) 9.3.25" gives
			// "9.3.25", which must equal the expected version exactly.
			String pgResetVersionSuffix = pgRestVersion.substring(pgRestVersion.lastIndexOf(')')+1, pgRestVersion.length()).trim();
			if (!pgResetVersionSuffix.equals(expectedVersion)) {
				// A mismatching binary is removed so that a later run does not mistake it for an
				// existing one.
				existingPgResetFileLocation.delete();//No I18N
				throw new IOException("Version of pg_resetxlog ["+pgResetVersionSuffix+"] and current setup ["+expectedVersion+"] must be same");
			}
			LOGGER.log(Level.INFO,"Version of pg_resetxlog [{0}] and current setup [{1}] are be same. Prociding with the new binary.", new Object[]{pgResetVersionSuffix,expectedVersion});//No I18N
		}else {
			LOGGER.log(Level.INFO,"{0} is already present", existingPgResetFileLocation.getAbsolutePath());//No I18N
		}
	}

	/**
	 * Copies the source file to the destination file.
	 * 
	 * @param sourceFile
	 * @param destinationFile
	 * @throws IOException
	 */
	public static void copyFile(File sourceFile, File destinationFile) throws IOException {
		LOGGER.log(Level.INFO,"Entered into copyFile :: sourceFile :: [{0}], destinationFile :: [{1}]", new Object[]{sourceFile, destinationFile}); //NO I18N
		int BUFFER_LENGTH = 2048;
		// Parent folders are created, and an existing destination is overwritten.
		destinationFile.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destinationFile);
			byte[] data = new byte[BUFFER_LENGTH];
			int count;
			while ((count = in.read(data, 0, BUFFER_LENGTH)) != -1) {
				out.write(data, 0, count);
			}
			out.flush();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
	/**
	 * method to execute pg_upgrade
	 * @param scriptFileToBeExecuted
	 * @throws Exception
	 */
	protected boolean execPgUpgrade(File scriptFileToBeExecuted) throws Exception {
		Process postgresProcess = null;

		try {
			List<String> commandList = new ArrayList<>();
			// The script runs through sh or cmd /c, so it need not be executable itself.
			if(!isWindows) {
				commandList.add("sh"); //NO I18N
			}else {
				commandList.add("cmd");
				commandList.add("/c"); //NO I18N
			}
			commandList.add(scriptFileToBeExecuted.getAbsolutePath());
			// the super user password is passed through the PGPASSWORD environment property
			Properties envProps = new Properties();
			// pg_upgrade reads the super user password from PGPASSWORD. superuserpassword must be
			// set first, or setProperty throws on the null value.
			envProps.setProperty("PGPASSWORD", srcDbParams.getProperty("superuserpassword"));
			long timeInMillis = System.currentTimeMillis();
			// The working directory is the script's folder, _pgupgrade. pg_upgrade leaves its logs
			// there, and copyUpgradeLogs later moves them.
			postgresProcess = UpdateManagerUtil.executeCommand(commandList,envProps,scriptFileToBeExecuted.getParentFile());
			UpdateManagerUtil.dump(postgresProcess, LOGGER);
			LOGGER.log(Level.INFO,"waitfor returns :: {0}", postgresProcess.waitFor());
			// Only exit code 0 counts as success, and the elapsed time is logged only then.
			if(postgresProcess.exitValue() != 0) {
				return false;
			}
			timeInMillis = System.currentTimeMillis() - timeInMillis;
			LOGGER.log(Level.INFO, "Total time taken for pgsql migration :: {0}sec", (timeInMillis/1000l));
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception occured while executing pg_upgrade ");
			exp.printStackTrace();
			throw exp;
		}finally {
			if(postgresProcess != null) {
				postgresProcess.destroy();
			}
		}
		return true;
	}

	/**
	 * method to create an exec file from which the pg_upgrade can be executed
	 * @param oldPgHome
	 * @param pgHome
	 * @param genPatchProps
	 * @return File
	 * @throws Exception
	 */
	protected File createScriptFileForPgUpgrade(String oldPgHome, String pgHome, Properties genPatchProps) throws Exception {
		BufferedWriter buffWriter = null;
		Path pathToScriptFile = null;
		File scriptFileForMigration = null;
		try {
			// _pgupgrade under server home holds the script and the pg_upgrade output.
			// copyUpgradeLogs moves the whole folder away afterwards, so it is recreated here on
			// each run.
			File pgUpgradeDir = Paths.get(serverHome.getPath(), "_pgupgrade").toFile(); //NO I18N
			if(!pgUpgradeDir.exists() && !pgUpgradeDir.mkdir()) {
				throw new Exception("Exception occured while creating pgupgrade directory"); //NO i18N
			}
			pathToScriptFile = Paths.get(pgUpgradeDir.getPath(),"exec"+ ((isWindows ? ".bat" : ".sh")));//NO I18N
			scriptFileForMigration = pathToScriptFile.toFile();

			if (!scriptFileForMigration.exists()) {
				scriptFileForMigration.createNewFile();
			}
			// FileWriter truncates, so a script from an earlier attempt is replaced.
			buffWriter = new BufferedWriter(new FileWriter(scriptFileForMigration));			
			buffWriter.write(writeCommandForPgUpgrade(oldPgHome, pgHome, genPatchProps));
			buffWriter.flush();
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Cannot create {0} for migration.", pathToScriptFile.toString());
			throw exp;
		} finally {
			if (buffWriter != null) {
				buffWriter.close();
			}
		}
		return scriptFileForMigration;
	}

	/**
	 * checking whether the current user is linux root user or not.
	 * @return boolean
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private boolean isCurrentUserLinuxRootUser() throws IOException, InterruptedException {
		String currentUserID = getUserID(null);
		LOGGER.log(Level.FINE, "currentuser :::: {0}", currentUserID);
		// id -u prints the user ID; user 0 is root.
		return currentUserID.trim().equals("0"); //NO I18N
	}

	private static String getUserID(String userName) throws IOException, InterruptedException {
		List<String> commandToBeExecuted = new ArrayList<>();
		commandToBeExecuted.add("id");
		commandToBeExecuted.add("-u");
		if (userName != null) {
			commandToBeExecuted.add(userName);
		}
		ProcessBuilder process = new ProcessBuilder(commandToBeExecuted);

		Process start = process.start();
		String id = new BufferedReader(new InputStreamReader(start.getInputStream())).readLine();
		start.waitFor();
		start.destroy();
		return id;
	}
	/**
	 * method that will specify the details need to be written in the exec file created by {@link #createScriptFileForPgUpgrade(String, String, Properties)}
	 * @param oldPgHome
	 * @param pgHome
	 * @param genPatchProps
	 * @return String
	 * @throws Exception
	 */
	protected String writeCommandForPgUpgrade(String oldPgHome, String pgHome, Properties genPatchProps) throws Exception {
		// Example of the built command: "<new>/bin/pg_upgrade" -b"<old>/bin" -B"<new>/bin"
		// -d"<old>/data" -D"<new>/data" -Upostgres -j10 -o -h<addr> -O -h<addr>. -o and -O pass
		// -h<addr> to the old and new server.
		String hostAddress = getHostAddress((String) srcDbParams.get("Server"));
		StringBuilder cmdBuilder = new StringBuilder();
		Path pg_upgradePath = Paths.get(pgHome, "bin", (isWindows ? "pg_upgrade.exe" : "pg_upgrade")); //NO I18N
		cmdBuilder.append("\"");
		cmdBuilder.append(pg_upgradePath.toString());
		cmdBuilder.append("\" -b\""); //NO I18N
		cmdBuilder.append(Paths.get(oldPgHome, "bin").toString());
		cmdBuilder.append("\" -B\""); //NO I18N
		cmdBuilder.append(Paths.get(pgHome, "bin").toString());
		cmdBuilder.append("\" -d\""); //NO I18N
		cmdBuilder.append(Paths.get(oldPgHome, "data").toString());
		cmdBuilder.append("\" -D\""); //NO I18N
		cmdBuilder.append(Paths.get(pgHome,"data").toString());
		cmdBuilder.append("\" -Upostgres -j");
		// pgsql.migration.jobs sets pg_upgrade's parallel job count, 10 when absent.
		cmdBuilder.append(genPatchProps.getProperty("pgsql.migration.jobs","10"));
		cmdBuilder.append(" -o -h");
		cmdBuilder.append(hostAddress);
		cmdBuilder.append(" -O -h");
		cmdBuilder.append(hostAddress);
		// As root, the command runs as postgres through su -m. That keeps the environment, so
		// PGPASSWORD still reaches pg_upgrade.
		if(!isWindows && isCurrentUserLinuxRootUser()) { //executing the command as postgres user when the current user is root
			String changeDir = "cd \"" + Paths.get(serverHome.getPath(), "_pgupgrade").toString() + "\";"; //NO I18N
			return "su postgres "+"-m -c \""+changeDir+cmdBuilder.toString()+"\""; //NO I18N
		}
		return cmdBuilder.toString();
	}
	/**
	 * method to check whether the pg_resetxlog binary is present in bin directory 
	 * @param pgHomePath
	 * @return boolean : true | false
	 */
	protected boolean isPgResetXLogBinPresent(File pgHomePath) {
		return Paths.get(pgHomePath.getPath(), "bin", "pg_resetxlog" + (isWindows ? ".exe" : "")).toFile().exists(); //NO I18N
	}
	/**
	 * method to copy the previous version of initPgsql script from backup directory to bin.
	 * @throws IOException
	 */
	private void revertInitPgsqlScript() throws IOException {
		// The source is the copy made by updateInitPgsqlToLatest. When it is absent, the current
		// script is kept.
		File backupInitScript = Paths.get(backUpDir.toString(), "initpgsql", "PostgresPre", "initPgsql"+(isWindows?".bat":".sh")).toFile(); //NO i18N
		if(backupInitScript.exists()) {
			copyFile(backupInitScript, Paths.get(serverHome.getPath(), "bin", "initPgsql"+(isWindows?".bat":".sh")).toFile());			
		}
	}

	/**
	 * Undoes install using Patch/<version>/pgsql_old. For a minor upgrade, the data folder goes
	 * back first. The current pgsql is then set aside as pgsql_<millis>, pgsql_old takes its
	 * place, and the set-aside copy is deleted. Returns 1 on success or when there is nothing to
	 * do, and 9 on failure.
	 */
	public int revert(Properties props) {
		isPPMInvokedUsingGUI = Boolean.parseBoolean(props.getProperty("mode"));
		pgFolderMoveRetriesCount = Integer.parseInt(props.getProperty("PostgresFolderMoveRetries","10"));
		System.setProperty("UpdateOperation", String.valueOf(2));
		ConfigurationParser cp;
		
		// Inializing the UpdateManagerUtil
		try {
			UpdateManagerUtil.init(props);
			loadSysProps();
		} catch (Exception ex) {
			ex.printStackTrace();
			return 9;
		}

		//setting serverHome, backup directory and pg home
		serverHome = new File(UpdateManagerUtil.getServerDir());
		backUpDir  = Paths.get(serverHome.getPath(), "Patch", props.getProperty("patchversion"), props.getProperty("context"), "PreInstall");
		pg_Home = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"),"pgsql").toString())).toFile();
		try {
			if(!pg_Home.getCanonicalPath().endsWith("pgsql")) {
				pg_Home = Paths.get(serverHome.getPath(), "pgsql").toFile();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return 9;
		}
		LOGGER.log(Level.INFO,"serverHome ::: {0}",serverHome.getAbsolutePath());
		LOGGER.log(Level.INFO,"dbHome ::: {0}",pg_Home.getAbsolutePath());

		try {
			Path pers_conf_xml_Path = Paths.get(System.getProperty("server.home"),"conf","Persistence","persistence-configurations.xml");
			//Reading persistence-configurations.xml to know the DB name
			cp = new ConfigurationParser(pers_conf_xml_Path.toString()); 
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception occured while parsing persistence-configurations.xml",ex);
			return 9;
		}

		String dbName = cp.getConfigurationValue("DBName");
		boolean startDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer")).booleanValue();
		LOGGER.log(Level.INFO,"DBName ::: {0}",dbName);
		LOGGER.log(Level.INFO,"startDBServer ::: {0}",startDBServer);
		LOGGER.log(Level.INFO,"isWindows ::: {0}",isWindows);
		String oldPgsql = Paths.get(serverHome.getPath(), "Patch", props.getProperty("patchversion"), "pgsql_old").toString(); //NO I18N
		// nothing to revert when pgsql_old does not exist
		if(!new File(oldPgsql).exists()) {
			LOGGER.log(Level.INFO, "{0}  not found, hence ignoring DB migration steps.", oldPgsql);
			return 1;
		}
		int returnVal = 1;
		try {
			String currentVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
			String oldPgVersion = UpdateManagerUtil.getPostgresVersion(oldPgsql);
			LOGGER.log(Level.INFO,"Current Postgres version before DB migration revert ::: {0}",currentVersion);

			if(!handleDBMigration(serverHome.getCanonicalPath(), pg_Home.getCanonicalPath())) {
				LOGGER.info("Postgres database migration skipped, dbHome located outside of the serverHome.");
				return 1;
			}
			//Checking for Postgres server running
			if(startDBServer && dbName.equalsIgnoreCase("postgres")) {
				checkPostgresServerStatus();
			}
			// The current version is passed first, as install passes the patch's: a revert within a
			// major version (9.6.22 to 9.6.20, 15.13 to 15.12) reads MINOR. Reverting across a major
			// version gives MAJOR, and the data folder then stays where it is.
			VersionHandler checkPgVersion = validatePgVersion(currentVersion, oldPgVersion);

			if(checkPgVersion == VersionHandler.MINOR) { // for MINOR, the data directory is moved back to pgsql_old
				LOGGER.log(Level.INFO,"Moving data directory from {0} to {1} pgsql server",new Object[]{currentVersion, oldPgVersion}); //NO I18N
				File existingDataDir = Paths.get(pg_Home.getPath(),"data").toFile();
				if(existingDataDir.exists()) {
					// Moving the current data directory to pgsql_old
					if(startDBServer && dbName.equalsIgnoreCase("postgres")) {
						boolean isMoved = movePgDirectory(existingDataDir.getAbsolutePath(), Paths.get(oldPgsql,"data").toFile().getAbsolutePath());
						if(!isMoved) {
							LOGGER.severe("Unable to move data directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");//No 118n
							printErrorMessage("Postgres DB migration revert failed. \nThe action can't be completed because the data-directory or a file in it is open in another program. \nClose the folder or file and try again.");
							return 9;
						}
						LOGGER.log(Level.INFO,"Postgres data directory moved to "+ oldPgVersion +" successfully"); //NO i18N
					}else {
						LOGGER.log(Level.INFO, "Postgres data directory move ignored for no-postgres setup."); //NO I18N
					}
				}else {
					LOGGER.severe("Data directory not exists in older version.");
				}
			}

			long currentTimeMillis = System.currentTimeMillis();
			// The millisecond suffix keeps the set-aside folder from clashing with an earlier one,
			// since Files.move does not overwrite.
			File _pgsql = Paths.get(pg_Home.getParent(), "pgsql_"+currentTimeMillis).toFile();
			boolean bakPgsql = movePgDirectory(pg_Home.getAbsolutePath(), _pgsql.getAbsolutePath());
			// rename the older setup to current pgsql dir.
			boolean isMoved = movePgDirectory(oldPgsql, pg_Home.getAbsolutePath());
			if(isMoved) {
				LOGGER.log(Level.INFO,"{0} security patch successfully reverted.",currentVersion);
				revertInitPgsqlScript(); //revert back to older init pgsql script
				LOGGER.info("Excecuting initPgsql script to change data directory permission"); //NO i18N
				executeInitPgsqlScript(false);
				returnVal = 1;
				currentVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
				LOGGER.log(Level.INFO,"Deleting {0}",_pgsql.getAbsolutePath());
				if(!deleteDir(_pgsql)) {
					LOGGER.log(Level.SEVERE,"Unable to delete old pgsql[{0}] directory.",_pgsql.getAbsolutePath());
				}				
				LOGGER.log(Level.INFO,"Current Postgres version after reverting to old postgres ::: {0}",currentVersion);
			}else {
				LOGGER.log(Level.SEVERE,"Reverting {0} security patch failed.The action can''t be completed because the folder or a file in it is open in another program. Close the folder or file and try again.",currentVersion); 
				printErrorMessage("Postgres DB migration revert failed. \nThe action can't be completed because the pgsql/ folder or a file in it is open in another program. \nClose the folder or file and try again.");
				// Puts the patched folder back at pgsql, so the setup is as it was before the
				// revert began.
				if(bakPgsql) {
					//Revert back to original(revert to current version)
					movePgDirectory(_pgsql.getAbsolutePath(), pg_Home.getAbsolutePath());
				}
				// Move back the  data directory to original place when it fails
				if(checkPgVersion == VersionHandler.MINOR) {
					// for MINOR, we have done : <patched_pgsql>/data ->pgsql_old/data
					// hence reverting : pgsql_old/data->patched_pgsql/data
					movePgDirectory(Paths.get(oldPgsql,"data").toFile().getAbsolutePath(), Paths.get(pg_Home.getPath(),"data").toFile().getAbsolutePath());
					// Reruns initPgsql after the data folder is back inside the patched pgsql.
					executeInitPgsqlScript(false);
				}
				returnVal = 9;
			}

			// restoring the dbparams backup
			File backUpdbParamsFileForPPP = Paths.get(backUpDir.toString(), "dbparams", "PostgresPre", "database_params.conf").toFile(); //NO i18N
			if(backUpdbParamsFileForPPP.exists()) {
				LOGGER.info("Reverting dbparams for revert of postgres pre");
				FileUtils.copyFile(backUpdbParamsFileForPPP, Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile());//No i18N
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred during revert {0}",e);
			return 9;
		}finally {
			//delete unwanted files after complete usage
			cleanUp();
		}
		return returnVal;
	}
	/**
	 * method to cleanup unwanted files after complete usage
	 */
	protected void cleanUp() {
		if (backUpDir == null || serverHome == null) {
			return;
		}
		List<File> fileListToBeDeleted = new ArrayList<File>();
		//postgres patch zipped file under <backup_dir>/pgsql_patch and 7z binary under <backup_dir>/tools/archiver
		fileListToBeDeleted.add(Paths.get(backUpDir.toString(),"pgsql_patch").toFile());
		fileListToBeDeleted.add(Paths.get(backUpDir.toString(), "tools", "archiver").toFile());
		//Under server_home
		fileListToBeDeleted.add(Paths.get(serverHome.getPath(), "ext.sh").toFile());
		deleteAllFiles(fileListToBeDeleted); 
	}
	/**
	 * method to delete all files in a List
	 * @param fileList
	 */
	private void deleteAllFiles(List<File> fileList) {
		for(File fileToBeDeleted : fileList) {
			if(fileToBeDeleted.exists()) {
				try {
					deleteDir(fileToBeDeleted);
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Unable to delete [{0}]", fileToBeDeleted.getAbsolutePath());
				}
			}
		}
	}
	private static void copyDirectory(File src, File dest)
			throws IOException{
		// Recursive. Existing target files are overwritten, and existing folders are reused.
		if(src.isDirectory()){
			//if directory not exists, create it
			if(!dest.exists()){
				dest.mkdir();
				LOGGER.log(Level.INFO, "Copied {0} To {1}", new Object[]{src.getAbsolutePath(), dest.getAbsolutePath()});
			}
			//list all the directory contents
			String files[] = src.list();
			for (String file : files) {
				//construct the src and dest file structure
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				//recursive copy
				copyDirectory(srcFile,destFile);
			}
		}else{
			copyFile(src,dest);
		}
	}
	/**
	 * moves the postgres directory from one location to another location
	 * @param folderPath
	 * @param newFolderPath
	 * @return boolean
	 */
	protected boolean movePgDirectory(String folderPath, String newFolderPath){
		File oldFile = new File(folderPath);
		File newFile = new File(newFolderPath);
		LOGGER.log(Level.INFO,"Move {0} To {1}", new Object[]{oldFile.getAbsolutePath(), newFile.getAbsolutePath()});
		// Files.move does not replace an existing target, so a name clash fails every attempt.
		// Each failure waits 2 s, so the default 10 attempts give up after about 20 s. A count of
		// 0 or less returns false at once. The retries give time for files held open by another
		// program, which is what the callers' messages describe.
		for(int i=0;i<pgFolderMoveRetriesCount;i++) {
			try {
				Files.move(oldFile.toPath(), newFile.toPath());
				return true;
			}catch(IOException ioExc) {
				ioExc.printStackTrace();
				LOGGER.info("MovePgDirectory : Waiting for 2 seconds...");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * method used to extract a zip file
	 * @param binaryPath : 7za[_64] binary file
	 * @param zipFileName : Zip file name
	 * @param destDir : Destination directory name
	 * @param props
	 * @throws InterruptedException
	 * @throws IOException
	 */
	protected void extractZip(File binaryPath, String zipFileName, String destDir, Properties props) throws InterruptedException, IOException {
		try {
			File zipFile = new File(zipFileName);
			LOGGER.log(Level.INFO,"Zip file to be extracted ::: {0}", zipFileName);
			LOGGER.log(Level.INFO,"Destination directory    ::: {0}", destDir);
			LOGGER.log(Level.INFO,"Is 7zip exists ::: {0}", binaryPath.exists());
			LOGGER.log(Level.INFO,"Is zip file exists ::: {0}", zipFile.exists());
			// Both the 7za binary and the archive must exist; a missing binary is reported first.
			if(!binaryPath.exists() || !zipFile.exists()) {
				if(!binaryPath.exists()) {
					throw new FileNotFoundException("7zip extracter binary not found. ["+binaryPath.getAbsolutePath()+"]");
				}
				throw new FileNotFoundException("Postgres patch zip file not found. ["+zipFile.getAbsolutePath()+"]");
			}
			UpdateManagerUtil.changePermissionOfFile(binaryPath.getAbsolutePath(), true, "755");
			List<String> commandList = new ArrayList<>();
			commandList.add(binaryPath.getAbsolutePath());
			commandList.add("x"); //NO I18N
			commandList.add(zipFileName);
			commandList.add("-o"+destDir); //NO I18N
			Process start = UpdateManagerUtil.executeCommand(commandList, null, null,true,true);
			BufferedReader ipBuf = null;
			try {
				UpdateManagerUtil.dump(start, LOGGER);
				start.waitFor();
				// A non-zero exit value fails the extraction.
				int exitValue = start.exitValue();
				LOGGER.log(Level.INFO,"7Zip extarcter exit value :{0}",exitValue);
				if (exitValue != 0) {
					throw new IOException("7zip extracter exited with code " + exitValue);
				}
			}finally {
				if(ipBuf != null) {
					ipBuf.close();
				}
				start.destroy();
			}
		} catch(InterruptedException | IOException e) {
			LOGGER.log(Level.SEVERE,"Exception occured while extracting Postgres patch zip");
			throw e;
		}
	}

	/**
	 * method used to execute the initPgsql script after migrating from exisitng postgres to new patched postgres
	 * @param isPasswordNeedToBePassed
	 * @throws Exception
	 */
	void executeInitPgsqlScript(boolean isPasswordNeedToBePassed) throws Exception {
		List<String> commandList = new ArrayList<>();
		String initPgsql = Paths.get(serverHome.getPath(),"bin","initPgsql"+(isWindows?".bat":".sh")).toString(); //NO I18N
		commandList.add(isWindows ? UpdateManagerUtil.encloseQuotes(initPgsql): initPgsql);
		List<String> sensitiveData = new ArrayList<>(1);
		// true is for a fresh cluster: the data folder is deleted so initPgsql creates it anew
		// with this super user password. Never pass true when the data must be kept.
		if(isPasswordNeedToBePassed) {
			String password = srcDbParams.getProperty("superuserpassword");
			commandList.add(password);
			sensitiveData.add(password); 
			// the existing data directory is deleted so that initPgsql can create a new super user with the new password
			LOGGER.info("Deleting postgres data directory, to init new postgres data directory with super user password");
			deleteDir(Paths.get(pg_Home.getPath(),"data").toFile());

		}
		UpdateManagerUtil.changePermissionOfFile(initPgsql, false, "755");
		Process initPgsqlProcess = UpdateManagerUtil.executeCommand(commandList, null, null,false,true,isPasswordNeedToBePassed ? sensitiveData : Collections.emptyList());
		try {
			UpdateManagerUtil.dump(initPgsqlProcess, LOGGER);
			initPgsqlProcess.waitFor();
			if (initPgsqlProcess.exitValue() != 0) {
				LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: {0}",initPgsqlProcess.exitValue());
				// Lets later steps see that initPgsql failed, even if this exception is caught.
				System.setProperty("isInitPGSQLFailed","true");
				throw new Exception("InitPgsqlScript exited with value :: "+initPgsqlProcess.exitValue());
			}
		}finally {
			initPgsqlProcess.destroy();
		}
	}

	/**
	 * method used to create POSTGRES extensions using sql
	 * @param dbName
	 * @throws Exception
	 */
	private void createPostgresExtensions(String dbName) throws Exception {
		// Starts the server at pg_Home and creates pgcrypto, citext and, for major version 10 and
		// above, pgadmin in the given database. The server is stopped again in the finally. Needs
		// superuserpassword in srcDbParams.
		LOGGER.info("Going to start new DB server to create extensions in "+dbName+" database"); //NO I18N
		Properties newPG_props = new Properties();
		newPG_props.setProperty("db.home", pg_Home.getAbsolutePath()); //NO I18N
		((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(newPG_props);
		String connectionURL = srcDbParams.getProperty("url"); //NO I18N
		String host = srcDbParams.getProperty("Server");
		int port = Integer.parseInt(srcDbParams.get("Port").toString());
		Connection conn = null;
		try {
			PostgresUtil.checkForPgIsReadybinary(srcDbAdapter.getDBInitializer());//No I18N
			try {
				// A start failure is only logged; the isServerStarted check below decides whether
				// to go on.
				srcDbAdapter.startDB(connectionURL, "temp", srcDbParams.getProperty("password"));
			}catch(Exception ex) {
				LOGGER.severe("Exception occurred ::" +ex.getMessage());
			}
			if (!((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).isServerStarted(port, host, "postgres", CryptoUtil.decrypt(srcDbParams.getProperty("password")))) {
				throw new ConnectException("Trying to start PostgresSQL server failed "); //NO I18N
			}
			System.setProperty("stopscript","true");
			Class.forName(srcDbParams.getProperty("drivername")); //NO I18N
			try {
				if(dbName.equals("template1")) {
					connectionURL = connectionURL.replaceFirst("/" + Pattern.quote(srcDbParams.getProperty("DBName")) + "(?=\\?|$)", "/template1");
				}
				conn = DriverManager.getConnection(connectionURL, "postgres", srcDbParams.getProperty("superuserpassword"));
				Properties clonedDBParams = new Properties();
				clonedDBParams.putAll(srcDbParams);
				clonedDBParams.putAll(PersistenceInitializer.getConfigurationProps("postgres"));
				DBAdapter adapterForCreateExtension = PersistenceInitializer.createDBAdapter(clonedDBParams);
				adapterForCreateExtension.initialize(clonedDBParams);
				checkAndCreatePostgresExtensions(conn, adapterForCreateExtension);

				//Create pgadmin system extension
				String patchVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
				String patchVersSuffix = patchVersion.substring(22,patchVersion.length()); // Eg: patchVersion :: PostgreSQL 9.6.22 on x86_64
				String[] vers1 = patchVersSuffix.split("\\."); // Major number 9.6.22 -> will be 9
				// Example: a suffix starting with 9.6.22 gives 9 and skips pgadmin, while 12.x
				// gives 12 and creates it.
				if(Integer.parseInt(vers1[0]) >= 10) {
					try(Statement statement = conn.createStatement()){
						String createExtnSQL = "CREATE EXTENSION IF NOT EXISTS \"pgadmin\" SCHEMA pg_catalog ";//No I18N
						// IF NOT EXISTS makes this harmless when checkAndCreatePostgresExtensions
						// already created pgadmin.
						statement.execute(createExtnSQL);
					}
				}
				LOGGER.info("Successfully created extensions in "+dbName+" database"); //NO I18N
			} catch (IllegalAccessError exp) {
				LOGGER.info(exp.getMessage());
			}
		} catch (IOException | SQLException | ClassNotFoundException e) {
			throw new Exception(e);
		} finally {
			if (conn != null) {
				conn.close();
			}
			srcDbAdapter.stopDB(connectionURL, "temp", srcDbParams.getProperty("password"));
		}
	}

	/**
	 * method used to check for POSTGRES extensions(pgcrypto) and create them using sql
	 * @param conn
	 * @param adapterForCreateExtension 
	 */
	private void checkAndCreatePostgresExtensions(Connection conn, DBAdapter adapterForCreateExtension) {
		LOGGER.info("Going to create postgres extensions if not exists ..."); // No I18N
		Statement statement = null;
		try {
			statement = conn.createStatement();
			// Extensions go into pg_catalog. An SQLException is only logged, so a missing
			// extension does not stop the migration, but statements after the failing one are not
			// run.
			String createExtnSQL = "CREATE EXTENSION IF NOT EXISTS pgcrypto SCHEMA pg_catalog ";
			statement.execute(createExtnSQL);
			//create citext extension
			createExtnSQL = "CREATE EXTENSION IF NOT EXISTS citext SCHEMA pg_catalog ";
			statement.execute(createExtnSQL);
			DatabaseMetaData databaseMetaData = conn.getMetaData();
			// pgadmin needs both a server major version of 10 or above and a bundled DB.
			if(databaseMetaData.getDatabaseMajorVersion() >= 10 && ((PostgresDBAdapter)adapterForCreateExtension).isBundledDB()) {
				//Create pgadmin system extension
				createExtnSQL = "CREATE EXTENSION IF NOT EXISTS pgadmin SCHEMA pg_catalog ";//No I18N
				statement.execute(createExtnSQL);
			}
		} catch (SQLException sqle) {
			LOGGER.severe("Unable to create extensions in postgres.");
			sqle.printStackTrace();
		}finally {
			try {
				if(statement != null) {
					statement.close();	
				}
			}catch(java.sql.SQLException ex) {
				LOGGER.info("ex :: "+ex);
			}
		}
	}
	/**
	 * method used to execute the change_datadir permission file to change the permission of directory passed in {@code dataDirPath}
	 * @param changeDirPath
	 * @param dataDirPath
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void executeChangeDirPermsScript(String changeDirPath, String dataDirPath) throws IOException, InterruptedException {
		List<String> commandList = new ArrayList<>();
		String changeDataDir = getChangeDirScriptPath(); 
		commandList.add(changeDataDir);
		commandList.add(dataDirPath);
		Process changeDataDirProcess = UpdateManagerUtil.executeCommand(commandList, null, null);//No I18N
		try {
			UpdateManagerUtil.dump(changeDataDirProcess, LOGGER);
			changeDataDirProcess.waitFor();
		}finally {
			changeDataDirProcess.destroy();
		}
	}
	/**
	 * returns the change_datadir_perm file that will change the permission of a folder
	 * @return String
	 */
	protected String getChangeDirScriptPath() {
		// locating change_datadir_perm(.sh/.bat) from <server.home>/tools/postgres/bin,else from <backupDir>/tools
		Path path = Paths.get(serverHome.getPath(),"tools","postgres","bin","change_datadir_perm"+(isWindows?".bat":".sh")); //NO I18N
		//sample folder location : <server.home>/tools/postgres/bin/change_datadir_perm.sh
		if(!path.toFile().exists()) {
			path = Paths.get(backUpDir.toString(), "tools","postgres","bin","change_datadir_perm"+(isWindows?".bat":".sh")); //NO I18N
		}
		// Sample folder location: <server.home>/Patch/<patch_version>/<context>/PreInstall/tools/postgres/bin/change_datadir_perm.sh
		return isWindows ? UpdateManagerUtil.encloseQuotes(path.toString()) : path.toString();
	}
	/**
	 * returns the 7z bundled zip file for postgres
	 * @return String
	 */
	protected String getZipFileName() {
		String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		// Anything not Windows and not Linux is treated as mac. Example: 64-bit Linux gives
		// pgsql_64_lin.7z, and 32-bit Windows gives pgsql_32_win.7z.
		String os = (isWindows ? "win" : (osName.contains("linux") ? "lin" : "mac")); //NO I18N
		String bit = (architecture.equals("64") ? "64" : "32"); //NO I18N
		String zipFileName = "pgsql_"+bit+"_"+os+".7z"; //No i18N
		LOGGER.log(Level.INFO, "Returning zipFileName ::: {0}", zipFileName);
		return zipFileName;
	}
	/**
	 * method to check whether the pgserver is stopped or not
	 * @throws Exception
	 */
	private void checkPostgresServerStatus() throws Exception{
		// Must run before any step that reads srcDbParams or srcDbAdapter. Loads both from
		// database_params.conf and adds the URL parts, such as Server and Port, split by the
		// adapter.
		PersistenceInitializer.loadPersistenceConfigurations();
		srcDbParams = PersistenceInitializer.getDBProps(Paths.get(System.getProperty("server.home"), "conf", "database_params.conf").toString()); //NO I18N
		String url = srcDbParams.getProperty("url");
		String adapterType = PersistenceInitializer.getConfigurationValue("DSAdapter");
		Properties configurationProps = PersistenceInitializer.getConfigurationProps(adapterType);
		Properties dbProps = (Properties) configurationProps.clone();
		dbProps.putAll(srcDbParams);
		srcDbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
		srcDbAdapter.initialize(dbProps);
		// URL parts override the same keys read from the file.
		srcDbParams.putAll(srcDbAdapter.splitConnectionURL(url));
		if(!isPostgresStopped()) {
			throw new Exception("PostgreSQL Server was not stopped properly");
		}
	}
	/**
	 * method to check whether the pg.isready binary file is present or not
	 * @return boolean
	 */
	private boolean isPgReadyFilePresent() {
		File pg_isReady = Paths.get(pg_Home.getPath(), "bin" ,(isWindows?"pg_isready.exe":"pg_isready")).toFile(); //NO I18N
		boolean isPgReady = pg_isReady.exists();
		LOGGER.log(Level.INFO, "Is pg_isready file present :: [{0}]", isPgReady);
		return isPgReady;
	}

	/**
	 * Override the method & provide the functionality if needed
	 * @param serverHome
	 * @param dbHome
	 * @return
	 */
	protected boolean handleDBMigration(String serverHome, String dbHome) {
		// migration is handled only when the pgsql home is located under the server home
		return Paths.get(dbHome).startsWith(Paths.get(serverHome));
	}
	/**
	 * method used to check whether to proceed migration of pgsql or not
	 * @param currentVersion
	 * @param expectedPgVersion
	 * @param props
	 * @return proceed
	 */
	protected boolean proceedMigration(String currentVersion,String expectedPgVersion, Properties props) {
		boolean proceed = false;
		// Matching is by substring throughout. Example: expected 9.6.22 with a current version
		// containing 9.6.20 proceeds when db.pgsql.migrate.versions is absent or lists 9.6. A list
		// of 9.5,10 stops it. A current version that already contains the expected one never
		// migrates.
		if(!currentVersion.contains(expectedPgVersion)) { // migration to be done if current version is NOT same as expected version
			String versions = props.getProperty("db.pgsql.migrate.versions");
			if(versions != null) {
				// Entries are not trimmed, so "9.5, 9.6" looks for " 9.6" with a leading space.
				List<String> versionsToBeMigrated = Arrays.asList(versions.split(",")); // comma separated list of versions
				LOGGER.log(Level.INFO,"Versions need to be migrated {0}",versionsToBeMigrated);
				for(String version : versionsToBeMigrated) {
					if(currentVersion.contains(version)) { //proceed migration only if the current version is found in the configured property
						proceed = true;
						break;
					}
				}
			}else {// proceed migrating when no versions are configured
				proceed = true;
			}
		}
		LOGGER.log(Level.INFO,"proceedMigration returns ::: {0}",proceed);
		return proceed;
	}
	/**
	 * Override the method & provide the functionality IF needed
	 * @return String errorMsg
	 */
	public String getErrorMsg() {
		return "Error occured while migrating postgres database.";
	}
	/**
	 * Override the method & provide the functionality IF needed
	 */
	public Object[] getFilesToModify() {
		return null;
	}
	/**
	 * Override the method & provide the functionality IF needed
	 */
	public boolean isFilesToBeBackedUp() {
		return true;
	}
	/**
	 * method to copy the 7z binary file from backup dir to server home
	 * @param binFile
	 * @param destDir
	 * @throws IOException
	 */
	private void copy7zbinary(File binFile, File destDir) throws IOException {
		// An existing 7za under the target folder is kept as it is.
		File destFile = Paths.get(destDir.getPath(), "7za" + (isWindows ? ".exe" : "")).toFile(); //No I18N
		if(destFile.exists()) {
			LOGGER.log(Level.WARNING, "7z file [{0}] already exists, hence binary file copying steps ignored.",destFile.getAbsolutePath());
			return;
		}
		if(!destDir.exists()) {
			destDir.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		LOGGER.log(Level.INFO, "Copying {0} binary file to {1}", new Object[] {binFile.getAbsolutePath() , destFile.getAbsolutePath()});
		try {
			in = new FileInputStream(binFile);
			out = new FileOutputStream(destFile.getAbsolutePath());

			byte[] totalBytes = new byte[in.available()];
			in.read(totalBytes);
			out.write(totalBytes);
		}finally {
			if(in != null) {
				in.close();
			}
			if(out != null) {
				out.close();
			}
		}
	}
	/**
	 * method to check whether the default 7z binary file is to be used/not
	 * @param props
	 * @return boolean : true | false
	 */
	private boolean isDefault7zBinFile(Properties props) {
		// A configured tools.7zip.*.path means the custom binary is used and no copy is made.
		return isWindows ? (props.getProperty("tools.7zip.win.path") == null) :(props.getProperty("tools.7zip.lin.path") == null);
	}

	/**
	 * method to delete a directory
	 * @param fileToDelete
	 * @return boolean : true | false
	 * @throws Exception 
	 */
	public boolean deleteDir(File fileToDelete) throws Exception {
		// Depth-first. Stops at the first child that cannot be deleted and returns false, leaving
		// the remaining entries in place.
		if(fileToDelete.isDirectory()) {
			for(File file : fileToDelete.listFiles()) {
				boolean deleteDir = deleteDir(file);
				if(!deleteDir) {
					LOGGER.log(Level.WARNING, "Unable to delete file [{0}]" , file.getAbsolutePath());
					return deleteDir;
				}
			}
		}
		LOGGER.log(Level.FINE, "File Deleted :: {0}",fileToDelete.getAbsoluteFile());
		return fileToDelete.delete();
	}
	/**
	 * method to show a message pane
	 */
	protected void printErrorMessage(String message) {
		// Shows a dialog when run from the GUI and a console line otherwise. The dialog is modal
		// and blocks until dismissed.
		if(isPPMInvokedUsingGUI) {
			JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), message);
		}else {
			ConsoleOut.println(message);
		}
	}
	/**
	 * method used to validate the version
	 * @param pgvers1
	 * @param pgvers2
	 * @return
	 * @throws Exception
	 */
	protected VersionHandler validatePgVersion(String pgvers1, String pgvers2) throws Exception {
		// Compares the text left after dropping the first 22 characters of each version string. If
		// either input is null, the result is INVALID.
		if(pgvers1 != null && pgvers2 != null) {
			//Eg: old vers - PostgreSQL 9.4.14 on ....
			// cut suffix PostgreSQL , only remaining part is needed
			pgvers1 = pgvers1.substring(22, pgvers1.length());
			pgvers2 = pgvers2.substring(22, pgvers2.length());
		}else {//return invalid
			return VersionHandler.INVALID;
		}
		String[] vers1 = pgvers1.split("\\.");
		String [] vers2 = pgvers2.split("\\.");

		int maxLength = Math.max(vers1.length,vers2.length);

		int left=0, right=0;

		// Two-part versions such as 10.5 against 9.6 are decided here. A higher first part gives
		// MAJOR. A higher second part with equal first parts gives MINOR. Any lower part gives
		// LOWER. Equal two-part versions fall through to the loop and end as MINOR.
		if(maxLength == 2 ){
			if(Integer.valueOf(vers1[0])>Integer.valueOf(vers2[0])){
				return VersionHandler.MAJOR;
			}else if (Integer.valueOf(vers1[0])<Integer.valueOf(vers2[0])) {
				return VersionHandler.LOWER;
			}else if (Integer.valueOf(vers1[1])>Integer.valueOf(vers2[1])) {
				return VersionHandler.MINOR;
			}else if(Integer.valueOf(vers1[1])<Integer.valueOf(vers2[1])) {
				return VersionHandler.LOWER;
			}
		}
		// Only the first two parts are ever read. A differing first part returns MAJOR or LOWER. A
		// differing second part also returns MAJOR or LOWER. Equal second parts return MINOR at
		// index 1. Example: 9.6.22 vs 9.5.3 is MAJOR, 9.6.22 vs 9.6.20 is MINOR, and 9.4 vs 9.6.1
		// is LOWER.
		for(int index =0;index<maxLength;index++) {
			left = index<vers1.length?Integer.valueOf(vers1[index]).intValue():0;
			right= index<vers2.length?Integer.valueOf(vers2[index]).intValue():0;

			if(left<right) {
				return VersionHandler.LOWER;
			}else if(left>right) {
				return VersionHandler.MAJOR;
			}else if(index == 1) { // breaking the loop since in x.y(1.2) if y changes MINOR upgrade happens even if vers2 is x.y.z(1.2.8)
				return VersionHandler.MINOR;
			}
		}
		return VersionHandler.MINOR;
	}

	protected static String getHostAddress(String hostName) throws UnknownHostException{
		// Only "localhost" is resolved to an address. Any other name is returned unchanged, and
		// null stays null.
		if(hostName != null && hostName.equals("localhost")) {
			return InetAddress.getByName(hostName).getHostAddress();
		}
		return hostName;
	}

	/**
	 * Hook for subclasses. Returning null makes install fall back to the default passwords or to
	 * the built-in encrypted value.
	 */
	protected String getPostgresSuperUserPassword() throws Exception {
		return null;
	}

	// Upgrade using dump & restore
	protected int upgradeUsingDump(Properties genPatchProps, String currentVersSuffix, String patchVersSuffix, File pg_OldHome, File pg_newHome) throws Exception {
		// Major upgrade path. A fresh cluster is made in pg_Home with the super user password, and
		// the old server is started from pgsql_old on the next free port. Data is then piped from
		// old to new with pg_dump | psql: as one whole-database command, or in batches when
		// getTablesToBeSkipped returns tables. Both servers are stopped in the finally, and
		// failures are rethrown.
		boolean newDBStarted = false;
		boolean oldDBStarted = false;
		File scriptFileForDump = null;
		Properties newPG_props = new Properties();
		Properties oldPg_props = new Properties();
		Properties oldDbParams = new Properties();

		try {
			// Moving the pgsql directories when the patch pgsql is still in the patch directory
			if (pg_newHome.exists()) {
				movePgDirectory(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath());
				movePgDirectory(pg_newHome.getAbsolutePath(), pg_Home.getAbsolutePath());
			}

			// Passing true deletes the patch's data folder and creates a new cluster with
			// superuserpassword.
			executeInitPgsqlScript(true);
			// PostgreSQL copies template1 into each new database by default. A database created
			// after this step therefore starts with these extensions.
			createPostgresExtensions("template1");

			newPG_props.setProperty("db.home", pg_Home.getAbsolutePath()); //NO I18N
			Properties dbProperties = srcDbAdapter.getDBProps();
			// super user password is passed to the DB initializer as superuser_pass
			dbProperties.setProperty("superuser_pass", srcDbParams.getProperty("superuserpassword"));
			srcDbAdapter.initialize(dbProperties);

			preInvokeMigration(pg_OldHome, pg_Home);

			((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(newPG_props);

			// starting new db server
			LOGGER.info("Going to start new DB server");//No I18N
			PersistenceInitializer.loadDBParams();
			DataSource dataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), dbProperties).getDataSource();
			new RelationalAPI(srcDbAdapter, dataSource, null, dbProperties);
			// Uses the configured password, or the super user password when none is configured.
			String password = srcDbParams.getProperty("password") != null && !srcDbParams.getProperty("password").isEmpty() ? srcDbParams.getProperty("password") : srcDbParams.getProperty("superuserpassword"); //No I18N
			srcDbAdapter.setUpDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), password);
			srcDbAdapter.createDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), password);

			newDBStarted = true;

			// Removing superuser_pass once the new DB is set up
			dbProperties.remove("superuser_pass");
			srcDbAdapter.initialize(dbProperties);

			// changing property to existing pgsql (pg_OldHome)
			oldPg_props.setProperty("db.home", pg_OldHome.getAbsolutePath()); //NO I18N
			((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(oldPg_props);

			// getting the new url port to start the old DB server
			int port = (Integer) srcDbParams.get("Port"); //No I18N
			// The new server already holds the configured port, so the old server gets the next
			// free port. Example: if 5432 is taken and 5433 is free, 5433 is used. Going past
			// 65535 fails the upgrade.
			int newport = port + 1;// Trying with next port to start OLD db server
			while (!Starter.isPortFree(newport)) {
				if (++newport > 65535) {
					throw new Exception("Port is not available for starting old postgres");//No I18N
				}
			}
			LOGGER.log(Level.INFO, "New Port for starting old DB :: " + newport); //No I18N

			// The old server is reached through the same URL with only the port changed.
			String newURL = srcDbParams.getProperty("url").replaceAll(port + "", newport + "");
			// Initializing the postgres
			LOGGER.info("Going to initialize Old DB server");//No I18N
			srcDbAdapter.setUpDB(newURL, srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));

			// From here on, the finally stops the old server too.
			oldDBStarted = true;

			//Getting database_params.conf params for old DB server
			String dbPropsFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf"; //NO I18N
			oldDbParams = PersistenceInitializer.getDBProps(dbPropsFileName);
			oldDbParams.put("url", newURL); //NO I18N
			oldDbParams.putAll(srcDbAdapter.splitConnectionURL(newURL));

			// Getting Tables to Migrate
			List<String> tablesToMigrate = null;
			List<String> sortedTableList = null;
			List<String> sortedSkipTableList = null;

			try (Connection connection = DriverManager.getConnection(newURL, srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));) {
				// A null or empty list here means the whole database is dumped in one piped
				// command. Otherwise, the remaining tables are migrated with their data in
				// hierarchy order, and the skipped ones are migrated schema-only.
				List<String> skipTables = getTablesToBeSkipped(connection);
				if (skipTables != null && !skipTables.isEmpty()) {
					LOGGER.log(Level.INFO, "Tables to be skipped during upgrade :: {0} :: {1}", new Object[] { skipTables.size(), skipTables });
					List<String> skipTablesInLowerCase = new ArrayList<String>(skipTables.size());
					for (String table: skipTables) {
						// Skip names are lowered before removeAll, which compares exact strings
						// against the names getTables returns.
						skipTablesInLowerCase.add(table.toLowerCase());
					}
					tablesToMigrate = srcDbAdapter.getTables(connection);
					tablesToMigrate.removeAll(skipTablesInLowerCase);

					Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
					dbProps.setProperty("url", dbProps.getProperty("url").replaceAll(port + "", newport + "")); //NO I18N
					dbProps.putAll(oldDbParams);
					DataSource oldDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), dbProps).getDataSource();

					sortedTableList = new ArrayList<String>(tablesToMigrate.size());
					LOGGER.log(Level.INFO, "Sorting tables to be migrated based on hierarchy"); //NO I18N
					HierarchyProcessor hierarchyProcessor = new HierarchyProcessor(tablesToMigrate, oldDataSource, srcDbAdapter);
					int levels = hierarchyProcessor.getTotalLevels();
					// Levels are 1-based. Concatenating them in order gives the order in which
					// tables are dumped and restored.
					for (int i = 1; i <= levels; i++) {
						LOGGER.log(Level.INFO, "Adding Tables to List :: Level :: {0}", i); //NO I18N
						sortedTableList.addAll(hierarchyProcessor.getLevel(i));
					}

					sortedSkipTableList = new ArrayList<String>(skipTables.size());
					LOGGER.log(Level.INFO, "Sorting skip tables based on hierarchy to create schema"); //NO I18N
					hierarchyProcessor = new HierarchyProcessor(skipTables, oldDataSource, srcDbAdapter);
					levels = hierarchyProcessor.getTotalLevels();
					for (int i = 1; i <= levels; i++) {
						LOGGER.log(Level.INFO, "Adding Tables to List :: Level :: {0}", i); //NO I18N
						sortedSkipTableList.addAll(hierarchyProcessor.getLevel(i));
					}
				}
			}

			// Creating Exec Files
			int fileCounter = 0;
			List<File> dumpFileList = new ArrayList<>();
			Map<File, List<String>> fileToTableMap = new HashMap<File, List<String>>();

			if (sortedSkipTableList != null && !sortedSkipTableList.isEmpty()) {
				LOGGER.log(Level.INFO, "Skip tables are not empty. Hence going to migrate by dumping table by table"); //NO I18N

				// dump.batchsize is clamped to 1..50. Example: 120 tables with a batch size of 50
				// give files 1, 2 and 3 holding 50, 50 and 20 tables. The schema-only files
				// continue the same counter.
				int batchSize = Integer.parseInt(System.getProperty("dump.batchsize", "50"));
				LOGGER.log(Level.INFO, "table by table :: batchSize :: {0}", new Object[] { batchSize }); //NO I18N
				if (batchSize <= 0 || batchSize > 50) {
					batchSize = 50;
				}
				System.setProperty("metrack_ppmdumptablebatchcount", String.valueOf(batchSize)); //No I18N

				// schema and data migration for the tables to be migrated
				List<String> tableListBatch = new ArrayList<String>(batchSize);
				for (int i = 0; i < sortedTableList.size(); i++) {
					String tableName = sortedTableList.get(i);
					tableListBatch.add(tableName);
					// A batch is closed when it reaches batchSize or at the last table, so the
					// final partial batch is never lost.
					if (tableListBatch.size() % batchSize == 0 || i + 1 == sortedTableList.size()) {
						fileCounter++;
						scriptFileForDump = createScriptFileForDumpAndRestore(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath(), oldDbParams, srcDbParams, tableListBatch, MIGRATE_CONTROL.ALL, fileCounter);
						dumpFileList.add(scriptFileForDump);
						fileToTableMap.put(scriptFileForDump, new ArrayList<>(tableListBatch));
						tableListBatch.clear();
					}
				}
				tableListBatch.clear();
				// starting with schema only
				for (int i = 0; i < sortedSkipTableList.size(); i++) {
					String tableName = sortedSkipTableList.get(i);
					tableListBatch.add(tableName);
					if (tableListBatch.size() % batchSize == 0 || i + 1 == sortedSkipTableList.size()) {
						fileCounter++;
						scriptFileForDump = createScriptFileForDumpAndRestore(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath(), oldDbParams, srcDbParams, tableListBatch, MIGRATE_CONTROL.SCHEMA_ONLY, fileCounter);
						dumpFileList.add(scriptFileForDump);
						fileToTableMap.put(scriptFileForDump, new ArrayList<>(tableListBatch));
						tableListBatch.clear();
					}
				}
			} else {
				LOGGER.log(Level.INFO, "dump.db system property value from PostgresPreProcessor::: {0}", Boolean.getBoolean("dump.db"));
				LOGGER.log(Level.INFO, "Skip tables are empty. Hence going to migrate by dumping database to database"); //NO I18N
				fileCounter++;
				// A null type and a null list produce one command for the whole database, written
				// as the single file exec_pgdumpAndRestore_1.
				scriptFileForDump = createScriptFileForDumpAndRestore(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath(), oldDbParams, srcDbParams, null, null, fileCounter);
				dumpFileList.add(scriptFileForDump);
			}

			LOGGER.log(Level.INFO, "Total count of fileCounter :: fileCounter :: {0}", fileCounter);
			PGUpdateUtil.showStatus("Migrating data", true, genPatchProps, currentVersSuffix, patchVersSuffix);

			List<String> errMsg = new ArrayList<String>();
			errMsg.add(" ignored.");
			errMsg.add("error:");// Not seen but just in case present
			errMsg.add("fatal:");// If constraint error in pk used this to quit.

			List<String> ignoreMsg = new ArrayList<String>();
			ignoreMsg.add("owner of extension");

			// Proceeding to next step
			LOGGER.info("Script Files for Dump :: [ " + dumpFileList + " ]"); // No I18N

			System.setProperty("metrack_ppmdumpscriptcount", String.valueOf(fileCounter));
			long timeInMillis = System.currentTimeMillis();
			int currentBatchCount = 1;
			// pbretrycount has no default. It must be set as a system property, or parseInt fails
			// here.
			int pbRetryCount = Integer.parseInt(System.getProperty("pbretrycount"));
			for (File batchFile : dumpFileList) {
				PGUpdateUtil.showStatus("Migrating data ( " + String.valueOf(currentBatchCount) + " / " + String.valueOf(fileCounter) + " )", true, genPatchProps, currentVersSuffix, patchVersSuffix);
				currentBatchCount++;
				LOGGER.info("Going to execute the file :: " + batchFile.getAbsolutePath()); // No I18N
				AtomicBoolean errflag = new AtomicBoolean();
				boolean execStatus = false;

				// Only an IOException leads to another attempt, 2 s later. A completed run ends
				// the loop, whether or not it succeeded. If every attempt throws, execStatus stays
				// false.
				for (int i = 1; i <= pbRetryCount; i++) {
					try {
						LOGGER.info("upgradeUsingDump : process attempt :: " + i + " / " + pbRetryCount);
						execStatus = PGUpdateUtil.execPgUpgradeScript(batchFile, srcDbParams, errMsg, ignoreMsg, errflag);
						LOGGER.info("execStatus for the current batch :: " + execStatus);
						break;
					} catch (IOException e1) {
						LOGGER.log(Level.INFO, "I/O error occured while trying to execute batch :: {0} | Stacktrace :: {1}", new Object[] {batchFile.getAbsolutePath(), e1});
						LOGGER.info("upgradeUsingDump : Waiting for 2 seconds...");
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
					}
				}

				LOGGER.info("final execStatus for the current batch :: " + execStatus);
				LOGGER.info("Going to wait for :: " + Integer.parseInt(System.getProperty("batch.delay", "2")) * 1000 + "ms");
				// batch.delay is in seconds, defaults to 2, and is waited after every batch.
				Thread.sleep(Integer.parseInt(System.getProperty("batch.delay", "2")) * 1000);

				// Only batch mode gets a second try. The batch's tables are dropped from the new
				// DB and reindexed in the old one, and the same script is rerun once.
				if (!execStatus && dumpFileList.size() > 1) {
					List<String> failedTables = fileToTableMap.get(batchFile);
					LOGGER.info("FailedTables set :: [" + failedTables + "]");
					LOGGER.info("Going to retry by executing the file :: " + batchFile.getAbsolutePath());

					if (failedTables != null && !failedTables.isEmpty()) {
						String newPassword = srcDbParams.getProperty("password") != null && !srcDbParams.getProperty("password").isEmpty() ? srcDbParams.getProperty("password") : srcDbParams.getProperty("superuserpassword"); //No I18N
						try (Connection newConnection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), newPassword);) {
							try (Statement newStatement = newConnection.createStatement();) {
								// Tables are dropped from last to first, the reverse of the
								// hierarchy order they were restored in.
								ListIterator<String> dropTableItr = failedTables.listIterator(failedTables.size());
								while (dropTableItr.hasPrevious()) {
									String dropTableName = dropTableItr.previous();
									LOGGER.info("Going to drop table on exists :: " + dropTableName);
									String dropQuery = "DROP TABLE IF EXISTS " + dropTableName;
									LOGGER.info("DropQuery :: " + dropQuery);
									newStatement.execute(dropQuery);
								}
								try {
									reindexTableInOldDB(failedTables, oldDbParams);
								} catch(Exception e3) {
									LOGGER.log(Level.SEVERE, "Exception occured while trying to fetch connection from old DB Server ", e3);
								}
								LOGGER.info("Going to retry execution again for the tables");
								LOGGER.info("Resetting atomic boolean value for retrying case");
								errflag = new AtomicBoolean();
								execStatus = PGUpdateUtil.execPgUpgradeScript(batchFile, srcDbParams, errMsg, ignoreMsg, errflag);
								LOGGER.info("Retry execStatus :: " + execStatus); 
								LOGGER.info("Going to wait for after retry :: " + Integer.parseInt(System.getProperty("batch.delay", "2")) * 1000 + "ms");
								Thread.sleep(Integer.parseInt(System.getProperty("batch.delay", "2")) * 1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
							execStatus = false;
						}
					}
				}
				// A batch that still fails stops the upgrade. The finally stops both servers, and
				// install then restores pgsql_old.
				if (!execStatus) {
					throw new RuntimeException("PostgreSQL upgrade failed.");
				}
			}
			timeInMillis = System.currentTimeMillis() - timeInMillis;
			LOGGER.info("PostgresPreProcessor :: Overall time time taken for pgsql migration :: " + (timeInMillis / 1000l) + "sec");

			 // Sanity test can be skipped by passing this flag as false in genpatch xml
			if(Boolean.parseBoolean(genPatchProps.getProperty("test.sanity", "true"))) {
				if (!testSanity(oldDbParams, srcDbParams, sortedTableList, genPatchProps, currentVersSuffix, patchVersSuffix)) {
					throw new RuntimeException("PostgreSQL upgrade sanity failed.");
				}
			}
			
			// Skip table schema check can be skipped by including the test.skip.table.schema flag as false in genpatch xml
			if(Boolean.parseBoolean(genPatchProps.getProperty("test.skip.table.schema", "true"))) {
				// After the migration we want to take schema backup of all the tables in the sortedSkipTableList to debug the schema error
				if(sortedSkipTableList != null && !sortedSkipTableList.isEmpty()) {
					// Diagnostic only. querySkipTables catches its own failures and never fails
					// the upgrade.
					querySkipTables(oldDbParams, srcDbParams, sortedSkipTableList, pg_OldHome.getAbsolutePath(), genPatchProps, currentVersSuffix, patchVersSuffix);
				}
			}
			
			//timezone fix
			handlePgTimezone(genPatchProps);
		} catch (Exception e) {
			LOGGER.severe("Problem during upgrade."); //No i18n
			e.printStackTrace();
			throw e;
		} finally {
			//Stopping old & new DB servers
			if (oldDBStarted) {
				LOGGER.info("Going to stop old postgres");
				((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(oldPg_props);
				System.setProperty("stopscript", "true");
				srcDbAdapter.shutDownDB(oldDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
			}
			if (newDBStarted) {
				LOGGER.info("Going to stop new postgres");
				((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(newPG_props);
				srcDbAdapter.shutDownDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
			}
			// The script folder is moved into logs. If no script was created, the resulting
			// NullPointerException is caught inside copyUpgradeLogs.
			copyUpgradeLogs(scriptFileForDump, pg_OldHome, pg_Home);
		}
		return 1;
	}

	/**
	 * Hook for subclasses. Returning null or empty selects the single whole-database dump.
	 */
	protected List<String> getTablesToBeSkipped(Connection connection) {
		return null;
	}

	/**
	 * Compares COUNT(*) per table between the old and new servers. Returns false, without
	 * throwing, when any table still differs after a REINDEX of the old table. Throws when a URL
	 * lacks its recorded port.
	 */
	protected boolean testSanity(Properties oldDBProps, Properties newDBProps, List<String> migratedTables, Properties genPatchProps, String currentVersSuffix, String patchVersSuffix) throws Exception {
		String oldURL = oldDBProps.getProperty("url"); //NO I18N
		int oldPort = (Integer) oldDBProps.get("Port"); //NO I18N
		// Old and new servers differ only by port. A URL that does not carry its recorded port
		// could point both connections at the same server.
		if (!oldURL.contains(oldPort + "") ) {
			throw new RuntimeException("Port mismatch in URL for Old DB");
		}

		String newURL = newDBProps.getProperty("url"); //NO I18N
		int newPort = (Integer) newDBProps.get("Port");  //NO I18N
		if (!newURL.contains(newPort + "")) {
			throw new RuntimeException("Port mismatch in URL for New DB");
		}

		Class.forName("org.postgresql.Driver");
		LOGGER.log(Level.INFO, "Going to test sanity of migrated tables");
		// With no table list, as in whole-database mode, every table reported by the old server's
		// metadata is checked.
		if (migratedTables == null || migratedTables.isEmpty()) {
			migratedTables = getTableNamesForSanity(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
		}
		List<String> failedTableNames = new ArrayList<String>();
		
		String newPassword = newDBProps.getProperty("password") != null && !newDBProps.getProperty("password").isEmpty() ? newDBProps.getProperty("password") : newDBProps.getProperty("superuserpassword"); //No I18N
		try (
				Connection oldConnection = DriverManager.getConnection(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
				Connection newConnection = DriverManager.getConnection(newURL, newDBProps.getProperty("username"), newPassword);
				Statement oldStatement = oldConnection.createStatement();
				Statement newStatement = newConnection.createStatement();) {
			int totalTables = migratedTables.size();
			int currentTableCount = 1;
			for (String tableName : migratedTables) {
				PGUpdateUtil.showStatus("Sanity Test ( " + String.valueOf(currentTableCount) + " / " + String.valueOf(totalTables) + " )", true, genPatchProps, currentVersSuffix, patchVersSuffix);
				currentTableCount++;
				long oldCount = getCount(oldStatement, tableName);
				long newCount = getCount(newStatement, tableName);
				// A mismatch gets one recount after REINDEX on the old table. Only a mismatch that
				// remains is counted as failed.
				if (newCount != oldCount) {
					LOGGER.log(Level.INFO, "Before reindex [T] :: {0}, [O] :: {1}, [N] :: {2}", new Object[]{tableName, oldCount, newCount});
					LOGGER.log(Level.INFO, "Going to reindex table {0}, in old database", tableName);
					reindexTable(oldStatement, tableName);
					oldCount = getCount(oldStatement, tableName);
					LOGGER.log(Level.INFO, "After reindex [T] :: {0}, [O] :: {1}, [N] :: {2}", new Object[]{tableName, oldCount, newCount});
					if (newCount != oldCount) {
						LOGGER.log(Level.SEVERE, "[T] :: {0}, [O] :: {1}, [N] :: {2}", new Object[]{tableName, oldCount, newCount});
						failedTableNames.add(tableName);
					} else {
						LOGGER.log(Level.INFO, "[T] :: {0}, [O] :: {1}, [N] :: {2}", new Object[]{tableName, oldCount, newCount});
					}
				} else {
					LOGGER.log(Level.INFO, "[T] :: {0}, [O] :: {1}, [N] :: {2}", new Object[]{tableName, oldCount, newCount});
				}
			}
		}
		if (!failedTableNames.isEmpty()) {
			LOGGER.log(Level.SEVERE, "Sanity failed for tables :: {0}", new Object[]{ failedTableNames });
		}
		return failedTableNames.isEmpty();
	}

	private long getCount(Statement statement, String tableName) throws SQLException {
		// The table name is used as given: unquoted from a table list, quoted from the metadata.
		try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + tableName);) { //NO I18N
			resultSet.next();
			return resultSet.getLong(1);
		}

	}

	protected List<String> getTableNamesForSanity(String url, String username, String password) throws SQLException {
		List<String> tableList = new ArrayList<String>();
		try (Connection oldConnection = DriverManager.getConnection(url, username, password);) {
			DatabaseMetaData md = oldConnection.getMetaData();
			String[] types = {"TABLE"}; //NO I18N
			try (ResultSet rs = md.getTables(null, null, "%", types);) { //NO I18N
				while (rs.next()) {
					tableList.add(quoteIdentifier(rs.getString("TABLE_SCHEM")) + "." + quoteIdentifier(rs.getString("TABLE_NAME"))); //NO I18N
				}
			}
		}
		return tableList;
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * The file is _pgupgrade/exec_pgdumpAndRestore_<counter>.sh (or .bat), replaced if it already
	 * exists. The folder is then set to 755, so other users can enter it but not write to
	 * it.
	 */
	private File createScriptFileForDumpAndRestore(String pg_Home, String pg_oldHome, Properties oldDBParams, Properties newDBParams, List<String> tableListBatch, MIGRATE_CONTROL type, int counter) throws Exception {
		BufferedWriter buffWriter = null;
		String pathToScriptFile = null;
		File scriptFileForMigration = null;
		try {
			File pgUpgradeDir = new File(serverHome.getAbsolutePath() + File.separator + "_pgupgrade");  //No I18N
			pgUpgradeDir.mkdirs();
			pathToScriptFile = pgUpgradeDir.getAbsolutePath() + File.separator + "exec_pgdumpAndRestore_"+counter + (isWindows ? ".bat" : ".sh"); //NO I18N
			scriptFileForMigration = new File(pathToScriptFile);

			if (!scriptFileForMigration.exists()) {
				scriptFileForMigration.createNewFile();
			}
			buffWriter = new BufferedWriter(new FileWriter(scriptFileForMigration));
			if (isWindows) {
				buffWriter.write("SET PGCLIENTENCODING=utf-8\n");//No I18N
				// chcp 65001 switches the console to UTF-8 to match PGCLIENTENCODING. Set
				// ignore.chcp to true to leave the code page alone.
				if(!Boolean.getBoolean("ignore.chcp")) {
					buffWriter.write("chcp 65001\n");//No I18N
				}
			}
			buffWriter.write(writeCommandForPgDumpRestore(pg_Home, pg_oldHome, oldDBParams, newDBParams, tableListBatch, type));
			buffWriter.write("\n"); //NO I18N
			buffWriter.flush();
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Cannot create " + pathToScriptFile + " for migration.");//No i18n
			throw exp;
		} finally {
			if (buffWriter != null) {
				buffWriter.close();
			}
		}
		UpdateManagerUtil.changePermissionOfFile(scriptFileForMigration.getParent(), false, "755");
		return scriptFileForMigration;
	}

	/**
	 * Builds one pipe: pg_dump from the old server into psql on the new one, with the same
	 * database name on both sides. Example: "<old>/bin/pg_dump" -Uuser -p 5433 -h <addr> -s  -t A
	 * -t B -x  -w  appdb | "<new>/bin/psql" -Uuser -p 5432 -h <addr> -w  appdb.
	 */
	private String writeCommandForPgDumpRestore(String pgHome, String pg_oldHome,  Properties oldDBParams, Properties newDBParams, List<String> sortedTableList, MIGRATE_CONTROL type) throws Exception {

		// Retrieving host name
		String hostAddress = PGUpdateUtil.getHostAddress((String) srcDbParams.get("Server"));

		StringBuilder cmdBuilder = new StringBuilder();
		cmdBuilder.append("\"" + pg_oldHome + File.separator + "bin" + File.separator + (isWindows ? "pg_dump.exe" : "pg_dump") + "\""); //NO i18n
		cmdBuilder.append(" -U");//No I18N
		cmdBuilder.append(oldDBParams.getProperty("username")); //NO i18n
		cmdBuilder.append(" -p ");//No I18N
		cmdBuilder.append(oldDBParams.get("Port")); //NO i18n
		cmdBuilder.append(" -h "+hostAddress);//No I18N

		// With no type, the table list is ignored and the whole database is dumped. ALL adds
		// neither -s nor -a, so schema and data go together.
		if (type != null) {
			if (type == MIGRATE_CONTROL.SCHEMA_ONLY) {
				cmdBuilder.append(" -s ");//No I18N
			} else if (type == MIGRATE_CONTROL.DATA_ONLY) {
				cmdBuilder.append(" -a ");//No I18N
			}
			if (sortedTableList != null && !sortedTableList.isEmpty()) {
				for (String tableName : sortedTableList) {
					cmdBuilder.append(" -t ");//No I18N
					cmdBuilder.append(tableName); //NO i18n
				}
			}
		}
		// -x leaves out privileges. -w never prompts for a password, so a missing password fails
		// the command instead of waiting for input.
		cmdBuilder.append(" -x ");//No I18N
		cmdBuilder.append(" -w ");//No I18N
		cmdBuilder.append(oldDBParams.getProperty("DBName")); //NO i18n
		cmdBuilder.append(" | ");//No I18N

		cmdBuilder.append("\"" + pgHome + File.separator + "bin" + File.separator + (isWindows ? "psql.exe" : "psql") + "\""); //NO i18n
		cmdBuilder.append(" -U");//No I18N
		cmdBuilder.append(newDBParams.getProperty("username")); //NO i18n
		cmdBuilder.append(" -p ");//No I18N
		cmdBuilder.append( newDBParams.get("Port")); //NO i18n
		cmdBuilder.append(" -h "+hostAddress);//No I18N
		cmdBuilder.append(" -w ");//No I18N
		cmdBuilder.append(oldDBParams.getProperty("DBName")); //NO i18n
		
		// Uses the same su wrapping as the pg_upgrade command.
		if(!isWindows && PGUpdateUtil.isCurrentUserLinuxRootUser()) { //executing the command as postgres user when the current user is root
			String changeDir = "cd \"" + serverHome.getAbsolutePath() + File.separator + "_pgupgrade\";"; //NO I18N
			return "su postgres "+"-m -c \""+changeDir+cmdBuilder.toString()+"\""; //NO i18N
		}
		return cmdBuilder.toString(); 
	}

	protected void copyUpgradeLogs(File upgradeScriptFile, File oldPgHome, File newPgHome) {
		//Copying pgsql logs into server home folder for debug purpose
		String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()); //NO i18N
		File logsBackupFolder = Paths.get(serverHome.getPath(), "logs", "pgupgradelogs_"+suffix).toFile(); //NO i18N
		logsBackupFolder.mkdirs();
		try {
			LOGGER.log(Level.INFO, "Moved {0} to {1}", new Object[]{upgradeScriptFile.getParent(), Paths.get(logsBackupFolder.getPath(),"_pgupgrade").toFile().getAbsolutePath()});
			// Moves the whole _pgupgrade folder, scripts and pg_upgrade output together, so the
			// next run starts without old scripts.
			boolean status = movePgDirectory(upgradeScriptFile.getParent(), Paths.get(logsBackupFolder.getPath(),"_pgupgrade").toFile().getAbsolutePath());
			LOGGER.log(Level.INFO, "Moved {0} to {1} :: [{2}]", new Object[]{upgradeScriptFile.getParent(),logsBackupFolder, status});
			File oldPgLogs = Paths.get(oldPgHome.getPath(), "data", "pg_log").toFile(); //NO i18N
			if(oldPgLogs.exists()) {
				copyDirectory(oldPgLogs, new File(logsBackupFolder, "pg_log_old")); //NO I18N
			}
			File newPgLogs = Paths.get(newPgHome.getPath(), "data", "pg_log").toFile(); //NO i18N
			if(newPgLogs.exists()) {
				copyDirectory(newPgLogs, new File(logsBackupFolder, "pg_log_new")); //NO I18N
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rewrites database_params.conf so that it holds a single password=<value> line. The first
	 * line that, after trimming, starts with password or #password followed by = or a space is
	 * replaced. Later lines of that kind are dropped. If there is none, the line is appended at
	 * the end. Example: "#password=a" and "password b" become one "password=<new>" line. Keys such
	 * as superuserpassword do not match. Every line loses its surrounding whitespace. Returns true
	 * whenever it returns normally.
	 */
	private static boolean updatePasswordInDBConf(String password) throws IOException {
		String fileNameWithAbsolutePath =PersistenceInitializer.getDBParamsFilePath(); //NO I18N
		File dbparamsPath = new File(fileNameWithAbsolutePath);
		if(!dbparamsPath.exists()){
			throw new FileNotFoundException("Specified File Not Found :: ["+fileNameWithAbsolutePath+"]"); //NO i18N
		}
		StringBuffer buffer = new StringBuffer();
		String str;
		BufferedReader br = null;
		BufferedWriter bw = null;
		boolean addedNewPassword = false;
		try{
			br = new BufferedReader(new FileReader(dbparamsPath));
			str = br.readLine();//reads the line and then return the line in <str>
			Pattern.compile("(#*)(password)(=| ).*"); //NO I18N
			while(str != null){//until EOF
				str = str.trim();
				if (str.matches("(#*)(password)(=| ).*")) { //NO I18N
					if(!addedNewPassword) {
						buffer.append("password="+password+"\n"); //NO I18N
						addedNewPassword = true;
					}
				}else {
					buffer.append(str+"\n"); //NO I18N
				}
				str = br.readLine();//reads line and moves the pointer to next line
			}
			if(!addedNewPassword) {
				buffer.append("password="+password+"\n"); //NO I18N
				addedNewPassword = true;
			}
			bw = new BufferedWriter(new FileWriter(dbparamsPath));
			bw.write(buffer.toString());
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}finally{
			if(br != null){
				br.close();
			}
			if(bw != null){
				bw.close();
			}
		}
		return addedNewPassword;
	}

	/**
	 * Sets how much of a table the dump carries: ALL means schema and data, SCHEMA_ONLY adds -s,
	 * DATA_ONLY adds -a.
	 */
	public static enum MIGRATE_CONTROL {
		ALL,
		SCHEMA_ONLY,
		DATA_ONLY
	}

	/**
	 * Throws when the old URL lacks its port. Otherwise, reindex failures are only logged per
	 * table.
	 */
	private void reindexTableInOldDB(List<String> failedTableList, Properties oldDBProps) throws Exception {
		String oldURL = oldDBProps.getProperty("url"); //NO I18N
		int oldPort = (Integer) oldDBProps.get("Port"); //NO I18N
		if (!oldURL.contains(oldPort + "") ) {
			throw new RuntimeException("Port mismatch in URL for Old DB");
		}
		Class.forName("org.postgresql.Driver");
		LOGGER.log(Level.INFO, "Going to reindex the failed tables in current batch from Old DB Server");
		if(failedTableList != null && !failedTableList.isEmpty()) {
			try (
					Connection oldConnection = DriverManager.getConnection(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
					Statement oldStatement = oldConnection.createStatement();) {
				for (String tableName : failedTableList) {
					reindexTable(oldStatement, tableName);
				}
			}
		} else {
			LOGGER.log(Level.INFO, "Failed table list is empty. Hence returning without reindexing for the current batch");
		}
	}
	private void reindexTable(Statement statement, String tableName) {
		try {
			LOGGER.log(Level.INFO, "Going to reindex the table inb old DB Server :: " + tableName);
			String reindexQuery = "REINDEX TABLE  " + tableName;
			LOGGER.log(Level.INFO, "ReindexQuery :: " + reindexQuery);
			statement.execute(reindexQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while trying to reindex for the table :: {0}", tableName);
			e.printStackTrace();
		}
	}

	/*
	 * Runs a count query on each skipped table in the new database. For tables where the query fails,
	 * a schema backup is taken from the old database using pg_dump for analysis.
	 */
	protected void querySkipTables(Properties oldDBProps, Properties newDBProps, List<String> skipTables, String pg_OldHome, Properties genPatchProps, String currentVersSuffix, String patchVersSuffix) {
		// Never throws; every failure is logged. A skipped table whose COUNT fails on the new
		// server gets its schema dumped from the old server.
		try {
			String oldURL = oldDBProps.getProperty("url"); //NO I18N
			int oldPort = (Integer) oldDBProps.get("Port"); //NO I18N
			if(!oldURL.contains(oldPort + "")) {
				LOGGER.log(Level.SEVERE,"Port mismatch in URL for Old DB"); //NO I18N
				return;
			}

			String newURL = newDBProps.getProperty("url"); //NO I18N
			int newPort = (Integer) newDBProps.get("Port");  //NO I18N
			if (!newURL.contains(newPort + "")) {
				LOGGER.log(Level.SEVERE,"Port mismatch in URL for New DB");
				return;
			}
			Class.forName("org.postgresql.Driver");
			String pgSqlCommand = getPgSqlCommand(pg_OldHome,oldDBProps);
			LOGGER.log(Level.INFO,"PostgresPreProcessor.querySkipTables() :: pgSqlCommand to backup failed tables schema :: "+pgSqlCommand);
			if(skipTables == null || skipTables.isEmpty()) {
				LOGGER.log(Level.INFO,"skipTables is null or empty");
				return;
			}
			LOGGER.log(Level.INFO, "Going to run count query for skipped tables :: {0}", skipTables);
			String newPassword = newDBProps.getProperty("password") != null && !newDBProps.getProperty("password").isEmpty() ? newDBProps.getProperty("password") : newDBProps.getProperty("superuserpassword"); //No I18N
			try (
					Connection newConnection = DriverManager.getConnection(newURL, newDBProps.getProperty("username"), newPassword);
					Statement newStatement = newConnection.createStatement();) {
				int totalTables = skipTables.size();
				int currentTableCount = 1;
				
				for (String tableName : skipTables) {
					PGUpdateUtil.showStatus("Validating data ( " + String.valueOf(currentTableCount) + " / " + String.valueOf(totalTables) + " )", true, genPatchProps, currentVersSuffix, patchVersSuffix);
					currentTableCount++;
					try {
						long count = getCount(newStatement, tableName);
						LOGGER.log(Level.INFO, "[T] :: {0}, [N] :: {1}", new Object[]{tableName, count});
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,"Exception occured while trying to querySkipTables. Going to take schema backup for the table :: {0}",tableName);
						e.printStackTrace();
						backupErrorTableSchema(pgSqlCommand, tableName , oldDBProps);
					}
				}
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while query the skip tables");
			e.printStackTrace();
		}
	}
	/*
	 * Method to construct pg_dump command to be used later using MessageFormat Class for creating schema backup for each table in skipTables
	 */
	private String getPgSqlCommand(String pg_OldHome, Properties oldDBProps ) {
		// Returns a template. MessageFormat fills {0} with the table name, and
		// backupErrorTableSchema replaces $FileName by position. $FileName must therefore stay
		// second to last, with the database name last.
		String dumpCmd = pg_OldHome + File.separator + "bin" + File.separator + "pg_dump";
		String quote = "";
		if(isWindows) {
			dumpCmd = dumpCmd +".exe";
			quote = "\"";
		}
		StringBuilder cmdBuilder = new StringBuilder();
		String hostName;
		try {
			hostName = PGUpdateUtil.getHostAddress((String) srcDbParams.get("Server"));
			cmdBuilder.append(quote+dumpCmd+quote);
			cmdBuilder.append(" -U" + oldDBProps.getProperty("username")); //No i18n
			cmdBuilder.append(" -p " + oldDBProps.get("Port")); //No i18n
			cmdBuilder.append(" -h "+ hostName);//No i18n
			// -s dumps the schema only, and -f writes to the file path that replaces $FileName.
			cmdBuilder.append(" -w -s -t {0} -f $FileName ");
			cmdBuilder.append(oldDBProps.getProperty("DBName")); //NO i18n
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while constructing PgSQL command");
			e.printStackTrace();
		}
		return cmdBuilder.toString();
	}
	/*
	 * Method to take schema backup for all the tables failed during load data of the tables in skipTables
	 */
	private void backupErrorTableSchema(String pgSqlCommand,String tableName,Properties oldDBProps) {
		Process dumpSchemaProcess = null;
		try {
			LOGGER.log(Level.INFO,"PostgresPreProcessor.backupErrorTableSchema() :: Going to backup the schema for the failed table :: {0}",tableName);
			// Dumps go to <server.dir>/Patch/<pgsql.mig.bkp.dir>/Error_Tables_Schema/<table in
			// lower case>.sql.
			File schemaBkpDir = new File(System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("pgsql.mig.bkp.dir") + File.separator +"Error_Tables_Schema");
			if(!schemaBkpDir.exists()) {
				schemaBkpDir.mkdirs();
			}
			String dumpCmd = MessageFormat.format(pgSqlCommand, tableName);
			String[] cmdArr = dumpCmd.split(" ");
			String quote = "";
			if(isWindows) {
				quote = "\"";
			}
			// Example: "... -t Foo -f $FileName appdb" becomes "... -t Foo -f <dir>/foo.sql
			// appdb".
			cmdArr[cmdArr.length-2] = quote+ schemaBkpDir.getAbsolutePath() + File.separator + tableName.toLowerCase() + ".sql"+quote;
			List<String> cmdList = Arrays.asList(cmdArr);
			LOGGER.log(Level.INFO,"PostgresPreProcessor.backupErrorTableSchema() :: Command to be executed :: {0}",cmdList);
			Properties envProps = new Properties();
			envProps.put("PGPASSWORD", oldDBProps.getProperty("password"));
			dumpSchemaProcess = UpdateManagerUtil.executeCommand(cmdList, envProps, null);
			int waitFor = dumpSchemaProcess.waitFor();
			LOGGER.log(Level.INFO,"dumpSchemaProcess for {0} waitFor :: {1}",new Object[] {tableName, waitFor});
			
			LOGGER.log(Level.INFO,"PostgresPreProcessor.backupErrorTableSchema() :: Going to replace the owner in dump file");
			// replacing the owner postgres with dbuser in the dump file
			try(Stream<String> lines =  Files.lines(Paths.get(schemaBkpDir.getAbsolutePath() + File.separator + tableName.toLowerCase() + ".sql"))){
				// Ownership lines ending in " postgres;" are rewritten to " dbuser;", so the
				// schema file names dbuser as owner.
				List<String> replaced = lines.map(line -> line.replaceAll(" postgres;", " dbuser;")).collect(Collectors.toList());
			    Files.write(Paths.get(schemaBkpDir.getAbsolutePath() + File.separator + tableName.toLowerCase() + ".sql"), replaced); 
			}
			LOGGER.log(Level.INFO,"PostgresPreProcessor.backupErrorTableSchema() :: Replacing the owner in dump file done successfully");
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"PostgresPreProcessor.backupErrorTableSchema() :: Exception occured while trying to backup the schema for the failed table :: {0}",tableName);
			e.printStackTrace();
		} finally {
			if(dumpSchemaProcess != null) {
				dumpSchemaProcess.destroy();
			}
		}
	}
}
