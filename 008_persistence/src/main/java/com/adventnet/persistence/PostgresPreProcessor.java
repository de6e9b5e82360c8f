/*
 * Upgrades the PostgreSQL installation under the server home while a patch is installed, and
 * undoes that upgrade when the patch is reverted. install extracts the patch's pgsql archive with
 * a 7-Zip binary and compares the installed version with the patch version. It then parks the live
 * pgsql directory as Patch/<patchversion>/pgsql_old and moves the new tree into its place. Finally
 * it either moves the data directory across (same major version) or copies the data by dump and
 * restore between a temporarily started old and new server. revert moves pgsql_old back. Static
 * fields carry the server home, pg home, backup folder, database adapter and connection parameters
 * between steps, so install or revert must set them first. checkPostgresServerStatus must run
 * before any step that reads srcDbParams or srcDbAdapter. Both entry points return 1 for success
 * or a skip and 9 for failure.
 */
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

import javax.sql.DataSource;
import javax.swing.JOptionPane;

/**
 * The pre processor for the update manager.
 * Used for upgrading PostgreSQL 
 */
public  class PostgresPreProcessor implements PrePostProcessInterface
{
    private static final Logger LOGGER = Logger.getLogger(PostgresPreProcessor.class.getName());
    /**
     * Set once by the static block below; it picks .exe/.bat or plain/.sh names for every binary
     * and script, and cmd or sh as the shell used to run generated scripts.
     */
    protected static boolean isWindows = false;
    private static final String OSNAME = System.getProperty("os.name").trim();
    /**
     * The live PostgreSQL directory. install and revert resolve it from the db.home system
     * property, else server.home/pgsql, and fall back to serverHome/pgsql when the resolved path
     * does not end in "pgsql".
     */
    private static File pg_Home = null;
    /**
     * Assigned by loadSysProps from UpdateManagerUtil.getServerDir(); most paths built in this
     * class are relative to it.
     */
    private static File serverHome = null;
    /**
     * Patch/<patchversion>/<context>/PreInstall under the server home; it holds the extracted
     * patch archive, the optional 7-Zip binary and initPgsql script, and the backups of initPgsql
     * and database_params.conf that revert restores.
     */
    private static Path backUpDir = null;
    /**
     * Built by checkPostgresServerStatus from the DSAdapter configuration; its DB initializer is
     * repointed at the old or new pgsql tree before each start or stop of a server.
     */
    private static DBAdapter srcDbAdapter = null;
    /**
     * Loaded by checkPostgresServerStatus from conf/database_params.conf plus the split connection
     * URL; install later adds the "superuserpassword" key, which initPgsql, PGPASSWORD and
     * super-user connections read.
     */
    private static Properties srcDbParams = null;
    /**
     * Result of validatePgVersion: MAJOR and MINOR mean the first version is newer in the major or
     * the later parts, LOWER means older, INVALID means one of the versions could not be read.
     */
    private enum VersionHandler{ MINOR,MAJOR,LOWER,INVALID }
    /**
     * JVM data model text, compared with "64" to choose the archive name, the pg_resetxlog
     * resource folder and the 7-Zip file name stripping.
     */
    protected String architecture = System.getProperty("sun.arch.data.model");
    /**
     * system_properties.conf merged with the JVM system properties; isPostgresStopped reads the
     * DBStartupRetries and check.pid.status.timeout values from it.
     */
    private static Properties sysProps = null;
    /**
     * Taken from the "mode" property of each run; printErrorMessage shows a dialog when true and
     * writes to the console when false.
     */
    private boolean isPPMInvokedUsingGUI = true;
    /**
     * Number of Files.move attempts made by movePgDirectory, two seconds apart, so the default of
     * 10 allows about 20 seconds for another program to release the folder.
     */
    protected int pgFolderMoveRetriesCount;

    static
    {
	// Lower-cased with Locale.ENGLISH so the "windows" test does not depend on the default
	// locale's case rules.
	if (OSNAME.toLowerCase(Locale.ENGLISH).contains("windows")) {
	    isWindows = true;
        }
	else {
            isWindows = false;
        }
    }
    

    /**     	 
    * validatePasswordsForSuperUser  -To validate the password provided for superuser.
    *                                If the given password doesn't matched try with the default passwords hold by PostgresUtil class
    * @param - String[] passwords	 
    * @return void             	 
    * @throws Exception            	 
    */    	 
    private void validatePasswordsForSuperUser(String[] passwords) throws Exception{
        // Copied into an ArrayList because the list that Arrays.asList returns has a fixed size,
        // and the password stored in the database is inserted at index 0 below.
        List<String> passwordsList = new ArrayList<>(Arrays.asList(passwords));
        String passwordInDB = null;
        boolean isTablePresent = false;
        try{
            // The database is started here only to read DBCredentialsAudit, and the finally block
            // stops it again before the candidate passwords are tried against a server started
            // separately below.
            UpdateManagerUtil.initializeDB();
            isTablePresent=UpdateManagerUtil.isDBHasTables("DBCredentialsAudit");
            if(isTablePresent){
                LOGGER.info("Going to fetch super user password from existing DB");
                UpdateManagerUtil.loadMetaDDXML();
                SelectQuery select = new SelectQueryImpl(Table.getTable("DBCredentialsAudit"));
                select.addSelectColumn(Column.getColumn(null, "*"));
                // Only the audit row for the user "postgres" is read; when the table or row is
                // absent, the candidates are just the supplied default passwords.
                Criteria cri = new Criteria(new Column("DBCredentialsAudit","USERNAME"), "postgres", QueryConstants.EQUAL);
                select.setCriteria(cri);
                DataObject dao = DataAccess.get(select);
                if(!dao.isEmpty()){
                    Row row = dao.getFirstRow("DBCredentialsAudit");
                    if(row!= null){
                        String password =(String) row.get("PASSWORD");
                        // Stored provisionally; the loop below overwrites superuserpassword with
                        // whichever candidate really logs in.
                        srcDbParams.setProperty("superuserpassword", password);
                        passwordsList.add(0, password);
                        passwordInDB = password;
                        LOGGER.info("Successfully fetched super user password from existing DB");
                    }
                }
            }
        }
        catch(Exception e){
            LOGGER.severe("Postgres Super user password wasn't provided. Hence fetching it from DB also got failed.");
            e.printStackTrace();
            throw e;
        }
        finally {
            // Stopping in finally means the later setUpDB call never finds this session still
            // running, even when reading the audit table failed.
            UpdateManagerUtil.stopDB();
        }
        boolean isPasswordMatched = false;
        try{
            LOGGER.info("Going to Connect existing DB using default passwords for super user");
            Properties pg_props = new Properties();
            // The initializer points at the current pgsql tree; this method runs before any
            // directory swap, so these are still the installed binaries.
            pg_props.setProperty("db.home", pg_Home.getAbsolutePath());
            ((DefaultPostgresDBInitializer)srcDbAdapter.getDBInitializer()).initialize(pg_props);
            Class.forName(srcDbParams.getProperty("drivername"));
            // Starts the server with the application user's decrypted credentials so that each
            // candidate can then be tried as user postgres.
            srcDbAdapter.setUpDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), CryptoUtil.decrypt(srcDbParams.getProperty("password")));
            int index = 0;
            while(index < passwordsList.size())
            {
                String url=srcDbParams.getProperty("url");
                String password = passwordsList.get(index);
                // Each candidate is tried as user "postgres" in list order, and the first one that
                // connects wins. For example, with "a" stored in the database and defaults "b" and
                // "c", the order is a, b, c.
                try(Connection conn=DriverManager.getConnection(url,"postgres",password)){
                    srcDbParams.setProperty("superuserpassword", password);
                    isPasswordMatched = true;
                    // Corrects the audit row when the stored password was wrong but a later
                    // candidate worked. In the example, "a" fails and "b" connects, so the row's
                    // PASSWORD becomes "b" and LAST_MODIFIED_TIME becomes now.
                    if(isTablePresent && passwordInDB!=null && !passwordInDB.equals(password)){
                        UpdateQuery updateQuery = new UpdateQueryImpl("DBCredentialsAudit");
                        updateQuery.setUpdateColumn("PASSWORD", password);
                        updateQuery.setUpdateColumn("LAST_MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
                        updateQuery.setCriteria(new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL));

                        // The UPDATE text is produced by the adapter's SQL generator and executed
                        // on the super-user connection already open here, because the DataAccess
                        // session used above has been stopped.
                        String updateSQL = srcDbAdapter.getSQLGenerator().getSQLForUpdate(updateQuery.getTableName(),
                                                                                           updateQuery.getUpdateColumns(),
                                                                                           updateQuery.getCriteria());
                        LOGGER.log(Level.FINE,"Actual password for postgres user doesn't match. Updating DBCredentialsAudit.");
                        try(Statement statement = conn.createStatement()){
                            statement.executeUpdate(updateSQL);
                            LOGGER.log(Level.WARNING,"Changed password in DBCredentialsAudit with actual password");
                        }
                    }
                    break;
                }
                catch(SQLException excep){
                    LOGGER.warning("Exception occurred :: "+excep);
                    isPasswordMatched = false;
                }
                index++;
            }
        }
        finally {
            // The server is shut down in finally, so a thrown error inside the loop still leaves
            // it stopped.
            srcDbAdapter.shutDownDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), CryptoUtil.decrypt(srcDbParams.getProperty("password")));
        }
        // Reached with false when every candidate failed, including the case of an empty candidate
        // list.
        if(!isPasswordMatched){
            throw new Exception("Postgres upgrade can not be proceeded. Since super user password not given");
        }

    }

    /**
     * Main Entry point for this class(PostgresPreProcessor).
     * Called by update Manager while upgrading via PPM
     * @param  - Properties props
     * @retrun int           
     */
    public int install(Properties props)
    {
        // Boolean.valueOf yields true only for "true" in any case, so a missing mode property
        // means console messages.
        isPPMInvokedUsingGUI = Boolean.valueOf(props.getProperty("mode"));
        // Defaults to 10 attempts for each directory move when PostgresFolderMoveRetries is
        // absent.
        pgFolderMoveRetriesCount = Integer.parseInt(props.getProperty("PostgresFolderMoveRetries", "10"));
        // Marks the run as an install (1); revert sets the same property to 2.
        System.setProperty("UpdateOperation", String.valueOf(1));
        String currentVersion = null;
        String patchVersion = null;
        boolean pgMajorUpgrade = false;
        String patchVersSuffix = null ;
        File oldDataDir = null;
        boolean dataDirMoved = false;
        try
        {
            // init must succeed before serverHome and sysProps exist; on failure cleanUp does
            // nothing unless backUpDir and serverHome were already set.
            UpdateManagerUtil.init(props);
            loadSysProps();
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, null, ex);
            cleanUp();
            return 9;
        }
        
        // All patch files this run reads come from this PreInstall folder, such as the 7-Zip
        // binary, the archive, initPgsql and the pg_resetxlog resources.
        backUpDir = Paths.get(serverHome.getAbsolutePath(), "Patch", props.getProperty("patchversion"), props.getProperty("context"),"PreInstall");
        // The 7-Zip binary is looked up first inside PreInstall and then in the server home at the
        // same relative path.
        Path _7zaFilePath = Paths.get(backUpDir.toString(),
                                      UpdateManagerUtil.get7zipPath(props,
                                                                    OSNAME.toLowerCase(Locale.ENGLISH)));
        File _7zaFile = _7zaFilePath.toFile();
        if(!_7zaFile.exists()){
            _7zaFilePath = Paths.get(serverHome.getAbsolutePath(),UpdateManagerUtil.get7zipPath(props,OSNAME.toLowerCase(Locale.ENGLISH)));
            _7zaFile = _7zaFilePath.toFile();
            // On 64-bit non-Windows systems the file name loses a trailing "_64" or "_mac" when
            // the suffixed binary is absent, so "7za_64" becomes "7za" in the same folder.
            if(!_7zaFile.exists() && !isWindows && architecture.equals("64")){
                String fileName = _7zaFile.getName();
                if(_7zaFile.getName().endsWith("_64")){
                    fileName = fileName.substring(0, fileName.length()-3);
                }
                else if(_7zaFile.getName().endsWith("_mac")){
                    fileName = fileName.substring(0, fileName.length()-4);
                }
                _7zaFilePath=Paths.get(_7zaFile.getParentFile().getPath(), fileName);
                _7zaFile = _7zaFilePath.toFile();
            }
        }
        // db.home wins when set; otherwise server.home/pgsql is used.
        pg_Home = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "pgsql").toString())).toFile();
        try{
            // Canonical paths resolve links, so a db.home whose real path does not end in "pgsql"
            // is replaced by serverHome/pgsql.
            if(!pg_Home.getCanonicalPath().endsWith("pgsql")){
                pg_Home = Paths.get(serverHome.getPath(), "pgsql").toFile();
            }
        }
        catch(IOException ioe){
            ioe.printStackTrace();
            cleanUp();
            return 9;
        }
        LOGGER.log(Level.INFO, "serverHome ::: {0}", serverHome.getAbsolutePath());
        LOGGER.log(Level.INFO, "dbHome ::: {0}", pg_Home.getAbsolutePath());
        LOGGER.log(Level.INFO, "Architecture ::: {0}", architecture);

        try{
            // The binary is copied to serverHome/tools/archiver only when no custom 7-Zip path
            // property is configured for this OS.
            if(isDefault7zBinFile(props)){
                copy7zbinary(_7zaFile, new File(Paths.get(serverHome.getAbsolutePath(), "tools", "archiver").toString()));
            }
	    }
	    catch(IOException ex){
           cleanUp();
           LOGGER.log(Level.SEVERE,"Exception occured while copying 7z binary file" , ex);
           return 9;
        }

        // persistence-configurations.xml supplies DBName and StartDBServer, which decide below
        // whether data is migrated or only binaries are swapped.
        Path pers_conf_xml_Path = Paths.get(serverHome.getPath(), "conf", "Persistence", "persistence-configurations.xml");
        ConfigurationParser cp;
        try{
            cp = new ConfigurationParser(pers_conf_xml_Path.toString());
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while parsing persistence-configurations.xml" ,ex);
            cleanUp();
            return 9;
        }

        String dbName = cp.getConfigurationValue("DBName");
        boolean startDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer"));
        LOGGER.log(Level.INFO, "DBName ::: {0}", dbName);
        LOGGER.log(Level.INFO, "startDBServer ::: {0}", startDBServer);
        LOGGER.log(Level.INFO, "isWindows ::: {0}", isWindows);
        // pgsql_old receives the current tree, and pgsql under Patch/<patchversion> receives the
        // extracted patch before it is moved into pg_Home.
        final File pg_OldHome = Paths.get(serverHome.getAbsolutePath(), "Patch", props.getProperty("patchversion"), "pgsql_old").toFile();
        final File pg_newHome = Paths.get(serverHome.getAbsolutePath(), "Patch", props.getProperty("patchversion"), "pgsql").toFile();

        String currentVersSuffix = null;
        String expectedPgVersion = props.getProperty("pgsql.patch.version");
        // Non-PostgreSQL setups can opt out of the whole binary swap with
        // skip.migration.nopgsql=true.
        boolean skipUpgrade = Boolean.valueOf(props.getProperty("skip.migration.nopgsql", "false"));
        // For example, a 64-bit Linux run extracts PreInstall/pgsql_patch/pgsql_64_lin.7z.
        Path zipFilePath = Paths.get(backUpDir.toString(), "pgsql_patch", getZipFileName());

        // Returns 1 before the try, so the finally with cleanUp is not reached on this path.
        if (skipUpgrade && !dbName.equalsIgnoreCase("postgres")) {
            LOGGER.info("Skip migration for non pgsql-db set as true, hence ignoring DB migration steps.");
            return 1;
        }

        int returnVal = 1;
        try
        {
            // A patch without pgsql.patch.version is refused, and the exception is turned into 9
            // by the catch below.
            if (expectedPgVersion == null)
            {
                printErrorMessage("Skipping pgsql migration..the patch version not specified in the genpatch xml ");
                showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, null);
                throw new Exception("Skipping pgsql migration..the patch version not specified in the genpatch xml ");
            }
            else if (!pg_Home.exists())
            {
                // Without an existing pgsql directory there is nothing to migrate, so the patch
                // tree is extracted straight into pg_Home's parent and the run ends with 1.
                extractZip(_7zaFile, zipFilePath.toString(), pg_Home.getParent(), props);
                LOGGER.info("Skipping Pgsql migration.. since it is not bundled postgres");
                return 1;
            }
            // A null version means the installed version could not be read, and it later makes
            // validatePgVersion return INVALID.
            currentVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
            // The first 22 characters of the version text are dropped; the rest is what the code
            // treats as the dotted version number used in messages and comparisons.
            currentVersSuffix = currentVersion != null ? currentVersion.substring(22, currentVersion.length()) : "";
            LOGGER.log(Level.INFO, "Current Postgres version before DB migration ::: {0}", currentVersion);

            // Stops here with 1 when the installed version already contains the expected one or is
            // not listed in db.pgsql.migrate.versions.
            if (currentVersion != null && !proceedMigration(currentVersion, expectedPgVersion, props)) {
                LOGGER.info("Postgres database already migrated/proceedMigration() returned false, hence ignoring DB migration steps.");
                return 1;
            }
            
            // Migration is done only when pg_Home lies under the server home.
            if (!handleDBMigration(serverHome.getCanonicalPath(), pg_Home.getCanonicalPath()))
            {
                LOGGER.info("Postgres database migration skipped, dbHome located outside of the serverHome.");
                return 1;
            }
            
            showStatus("Extracting patch pgsql", false, props, currentVersSuffix, null);
            // A pgsql folder left by an earlier attempt is removed first, so the extraction does
            // not mix with stale files.
            if(pg_newHome.exists()){
                deleteDir(pg_newHome);
            }
            // The archive is extracted into the Patch/<patchversion> folder and is expected to
            // produce the pgsql subfolder that pg_newHome names.
            extractZip(_7zaFile, zipFilePath.toString(), pg_newHome.getParent(), props);
            patchVersion = UpdateManagerUtil.getPostgresVersion(pg_newHome.getAbsolutePath());
            patchVersSuffix = patchVersion.substring(22, patchVersion.length());

            // Substring check: for example, the expected "10.5" is accepted in any version text
            // containing "10.5".
            if (!patchVersion.contains(expectedPgVersion))
            {
                printErrorMessage("Skipping pgsql migration..the patch version [" + patchVersion
                                                                                 + "] in the ppm is not the expected pgsql version {" + expectedPgVersion +  "} specified.");
                showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, null);
                throw new Exception("Skipping pgsql migration..the patch version [" + patchVersion
                                                                                 + "] in the ppm is not the expected pgsql version {" + expectedPgVersion +  "} specified.");
            }
            showStatus("Completed extracting", true, props, currentVersSuffix, null);
            // Patch version first, installed version second. For example, 10.5 against 9.6.1 gives
            // MAJOR, 9.6.8 against 9.6.1 gives MINOR, and 9.5.2 against 9.6.1 gives LOWER, which
            // aborts the run.
            switch (validatePgVersion(patchVersion, currentVersion))
            {
                case MAJOR:
                    pgMajorUpgrade = true;
                    break;
                case MINOR:
                    pgMajorUpgrade = false;
                    break;
                case INVALID:
                    LOGGER.info("Skipping data folder migration since migration is supported only for bundled pgsql.");
                    return 1;
                case LOWER:
                    printErrorMessage("Skipping pgsql migration..the patch version [" + patchVersion
                                                                                     + "] is older to the current version [" + currentVersion + "]");
                    throw new Exception("Skipping pgsql migration..the patch version [" + patchVersion
                                                                                       + "] is older to the current version [" + currentVersion + "]");
            }

            // Only a PostgreSQL database whose server the framework starts gets a data migration,
            // so only this case needs a stopped server and a super-user password.
            if (startDBServer && dbName.equalsIgnoreCase("postgres"))
            {
                // Loads srcDbParams and srcDbAdapter and throws unless the server is down;
                // everything below that reads srcDbParams depends on this call.
                checkPostgresServerStatus();
                String userName = srcDbParams.getProperty("username");
                String superUserPassword = null;
                if (pgMajorUpgrade) {
                    // When the application connects as another user, the super-user password comes
                    // from the getPostgresSuperUserPassword hook (null in this class) or else from
                    // validatePasswordsForSuperUser with the default passwords.
                    if (!userName.equals("postgres") ) {
                        superUserPassword = getPostgresSuperUserPassword();
                        if(superUserPassword != null && !superUserPassword.isEmpty() )
                        {
                            srcDbParams.setProperty("superuserpassword", superUserPassword);
                        }
                        else
                        {
                            String[] passwords = PostgresUtil.getDefaultPostgresPasswords();
                            validatePasswordsForSuperUser(passwords);
                        }
                    }
                    else if (userName.equals("postgres")) {
                       
                       // When the application user is postgres itself, its own stored password is
                       // the super-user password; only an empty one sends the code into the block
                       // below.
                       superUserPassword = srcDbParams.getProperty("password");
                       if(superUserPassword==null || superUserPassword.isEmpty()){
                           superUserPassword = getPostgresSuperUserPassword();
                           if(superUserPassword == null){
                             // Used when the hook gives nothing; like the stored password, it goes
                             // through CryptoUtil.decrypt further down.
                             superUserPassword = "43fcf3b3c4dce3dc624eefb03af3cf47";
                           }
                           // database_params.conf is backed up before it is rewritten; revert
                           // copies this file back when it exists.
                           File backUpdbParamsFileForPPP = Paths.get(backUpDir.toString(), "dbparams", "PostgresPre", "database_params.conf").toFile();
                           LOGGER.info("Creating backup of dbparams before updating new set password in postgres pre");
                           FileUtils.copyFile(
                               Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile(),
                               backUpdbParamsFileForPPP);
                           // updatePasswordInDBConf returns true whenever it finishes, so this
                           // branch is reached only in theory; its failures arrive as exceptions.
                           if(!updatePasswordInDBConf( superUserPassword )){
                               throw new Exception("Unable to Update Password in database paramss");
                           }
                       }
                       // The configured password is kept encrypted, so it is decrypted here before
                       // being used for initPgsql, PGPASSWORD and JDBC logins.
                       srcDbParams.setProperty("superuserpassword", CryptoUtil.decrypt(superUserPassword));
                    }
                }

                // First half of the swap: the live tree becomes pgsql_old. A failure here returns
                // 9 with nothing changed yet.
                boolean isMoved = movePgDirectory(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath());
                if(!isMoved){
                    LOGGER.severe("Unable to rename existing Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
                    printErrorMessage("Postgres DB migration failed. The action can't be completed because the folder or a file in it is open in another program. \nClose the folder or file and try again.");
                    return 9;
                } 
                LOGGER.log(Level.INFO, currentVersion + " successfully renamed to {0}", pg_OldHome.getAbsolutePath());
                oldDataDir = Paths.get(pg_OldHome.getPath(), "data").toFile();

                // Second half: the extracted patch tree becomes pg_Home. On failure the old tree
                // is moved back so the installation is left as it was.
                isMoved = movePgDirectory(pg_newHome.getAbsolutePath(), pg_Home.getAbsolutePath());
                if(isMoved){
                        LOGGER.log(Level.INFO, patchVersion + " successfully moved to {0}", pg_Home.getAbsolutePath());
                }
                else{
                        LOGGER.severe("Unable to move Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
                        printErrorMessage("Postgres DB migration failed. The action can't be completed because the folder or a file in it is open in another program. \nClose the folder or file and try again.");
                        movePgDirectory(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath());
                        return 9;
                }
            }
            else if(dbName.equalsIgnoreCase("mysql") || dbName.equalsIgnoreCase("mssql")) {
                // MySQL or MSSQL setups still get the new pgsql binaries, but no data is migrated,
                // and move failures are logged without failing the patch.
                boolean isMoved = movePgDirectory(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath());
                if(!isMoved){
                    LOGGER.severe("Unable to rename existing Postgres directory.");
                    return 1;
                }
                LOGGER.log(Level.INFO, currentVersion + " successfully renamed to {0}", pg_OldHome.getAbsolutePath());
                
                isMoved = movePgDirectory(pg_newHome.getAbsolutePath(), pg_Home.getAbsolutePath());
                if(isMoved){
                        LOGGER.log(Level.INFO, patchVersion + " successfully moved to {0}", pg_Home.getAbsolutePath());
                }
                else{
                        LOGGER.severe("Unable to move new Postgres from backup directory to pg home");
                        movePgDirectory(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath());
                }
            }

            // oldDataDir is set only in the PostgreSQL branch above, so other databases and setups
            // whose old tree has no data folder fall to the else branch.
            if (oldDataDir != null && oldDataDir.exists() && startDBServer && dbName.equalsIgnoreCase("postgres"))
            {
                // initPgsql is refreshed from the patch before any of the initPgsql runs below.
                updateInitPgsqlToLatest(props);
                if (pgMajorUpgrade)
                {
                    // A major upgrade copies the data by dump and restore into a freshly
                    // initialised cluster, and that method's result is returned directly.
                    return upgradeUsingDump(props, currentVersSuffix, patchVersSuffix, pg_OldHome, pg_newHome);
                }
                else if (!pgMajorUpgrade)
                {
                   // For a minor upgrade the on-disk data format is shared, so the old data
                   // directory is moved into the new tree unchanged.
                   showStatus("Migrating data", true, props, currentVersSuffix, patchVersSuffix);
                   Path dataDirPath = Paths.get(pg_Home.getPath(), "data");
                   if (dataDirPath.toFile().exists())
                   {
                       // Files.move fails when the target exists, so the patch tree's own data
                       // folder must be removed before the old one can take its place.
                       if (!deleteDir(dataDirPath.toFile()))
                       {
                            LOGGER.severe("Unable to remove the patch pgsql/data folder before migrating[minor] to " + patchVersSuffix);
                            showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, patchVersSuffix);
                            throw new Exception("Unable to remove the patch pgsql/data folder before migrating[minor] to " + patchVersSuffix);
                       }
                       LOGGER.info("Removed patch pgsql/data folder before migrating[minor] to " + patchVersSuffix);
                   }
                   // dataDirMoved is set only after this move succeeds, which tells the catch
                   // block below to move the data back before deleting pg_Home.
                   boolean moveDirectory = movePgDirectory(oldDataDir.getAbsolutePath(), dataDirPath.toFile().getAbsolutePath());
                   if(moveDirectory){
                        dataDirMoved = true;
                        LOGGER.info("Data directory successfully moved.");
                        LOGGER.info("Excecuting initPgsql script to change data directory permission");
                        // Run without a password, initPgsql only adjusts the moved data
                        // directory's permissions, because the data folder is kept.
                        executeInitPgsqlScript(false);
                        // Marks a completed PostgreSQL patch install for other code reading this
                        // system property.
                        System.setProperty("pgsql.patch.install.status", "true");
                        LOGGER.log(Level.INFO, "Current Postgres version after DB migration ::: {0}", UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath()));
                   }
                   else{
                        LOGGER.severe("Data directory movement failed, hence reverting to " + currentVersion 
                                       +"The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
                        printErrorMessage("Postgres DB migration failed. The action can't be completed because the folder or a file in it is open in another program. \nClose the folder or file and try again.");
                        showStatus("Data migration failed", false, props, currentVersSuffix, patchVersSuffix);
                        // Removes the new tree, then puts the old tree back at pg_Home after the data move fails.
                        deleteDir(pg_Home);
                        movePgDirectory(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath());
                        // The rollback above has already restored the old tree; the run continues
                        // to the final status message and returns 9.
                        returnVal = 9;
                   }                   
                }
                else
                {
                    // Takes the text before the last dot as a float, for example "9.3.5" gives
                    // 9.3, which is below 9.4 and calls for the pg_resetxlog preparation.
                    Float pgVersion = Float.parseFloat(currentVersSuffix.substring(0, currentVersSuffix.lastIndexOf('.')));
                    if (pgMajorUpgrade && pgVersion < 9.4f)
                    {
                           // pg_resetxlog must be present in the old tree's bin folder before
                           // pg_upgrade runs.
                           prepareExistingSetupForUpgrade(pg_OldHome, currentVersSuffix);
                    }
                    showStatus("Setting folder permissions", true, props, currentVersSuffix, patchVersSuffix);
                    LOGGER.info("Executing initPgsql for the patch pgsql for setting directory permissions");
                    // With a password, initPgsql first deletes pg_Home/data and then creates a
                    // fresh cluster for pg_upgrade to fill.
                    executeInitPgsqlScript(true);
                    // Configuration and, on Windows, the msvcr DLLs are copied before template1 is
                    // prepared; postInvokeMigration later removes the copied DLLs.
                    preInvokeMigration(pg_OldHome, pg_Home);
                    copyDLLFiles(pg_OldHome, pg_Home);
                    // Extensions created in template1 are copied into every database made from it.
                    createPostgresExtensions("template1");
                    final String changePermScriptPath = getChangeDirScriptPath();
                    if(!new File(changePermScriptPath).exists()){
                        printErrorMessage("change_datadir_perm(.sh/.bat) which is required for changing directory permissions is missing.Kindly add the necessary files and Try again.");
                        showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, patchVersSuffix);
                        throw new FileNotFoundException("The file "+changePermScriptPath+" which is required for changing directory permissions is missing.");
                    }
                    UpdateManagerUtil.changePermissionOfFile(changePermScriptPath, false, "755");
                    // The old data directory must be accessible to the account that runs
                    // pg_upgrade.
                    executeChangeDirPermsScript(changePermScriptPath, Paths.get(pg_OldHome.getPath(), "data").toString());
                    Path extConfPath = Paths.get(pg_Home.getPath(), "ext_conf");
                    if (extConfPath.toFile().exists())
                    {
                        LOGGER.log(Level.INFO, "pgsql/ext_conf folder exists :: setting permissions");
                        executeChangeDirPermsScript(changePermScriptPath, extConfPath.toString());
                    }
                    // The pg_upgrade command is written to _pgupgrade/exec.sh or exec.bat under
                    // the server home and run from that folder.
                    final File scriptFileToBeExecuted = createScriptFileForPgUpgrade(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath() ,props);
                    // The folder is given 757 so that a run wrapped in "su postgres" can write its
                    // logs there.
                    UpdateManagerUtil.changePermissionOfFile(scriptFileToBeExecuted.getParent(), false, "757");
                    if(isWindows){
                        executeChangeDirPermsScript(changePermScriptPath, scriptFileToBeExecuted.getParent());
                    }
                    showStatus("Migrating data", true, props, currentVersSuffix, patchVersSuffix);
                    try{
                        // A non-zero exit of the script fails the migration, and the catch below
                        // restores the old tree.
                        if(!execPgUpgrade(scriptFileToBeExecuted)){
                            showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, patchVersSuffix);
                            throw new Exception("Postgres Migration failed while upgrading data from "+currentVersion+"..refer pgupgrade logs for more information");
                        }
                        handlePgTimezone(props);
                    }
                    finally{
                        // Logs are copied even on failure, and a server still running after
                        // pg_upgrade is reported as a failure.
                        copyUpgradeLogs(scriptFileToBeExecuted, pg_OldHome, pg_Home);
                        if (!isPostgresStopped())
                        {
                            throw new Exception("Postgres is not stopped after pg_upgrade");
                        }
                    }
                    System.setProperty("pgsql.patch.install.status", "true");
                    // Extensions are also created in the application database itself, which
                    // already existed before template1 was changed.
                    createPostgresExtensions(srcDbParams.getProperty("DBName"));
                    postInvokeMigration(pg_OldHome, pg_Home);
                }
            }
            else
            {
                if(oldDataDir != null && !oldDataDir.exists())
                {
                    LOGGER.severe("Data directory not exists in postgres " + currentVersSuffix + ".");
                }
            }
            showStatus("Successfully migrated", true, props, currentVersSuffix, patchVersSuffix);
            return returnVal;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "{0}", e);
            try
            {
                // The rollback runs only when the old tree was parked. When pgsql_old does not
                // exist, nothing has moved and only 9 is returned.
                if(pg_OldHome.exists()){
                    if(pg_Home.exists()){
                        // After a minor-path data move, the data lives inside pg_Home, so it must
                        // go back to pgsql_old/data before pg_Home is deleted. Otherwise the
                        // delete would remove the data.
                        if(dataDirMoved && !movePgDirectory(Paths.get(pg_Home.getPath(), "data").toFile().getAbsolutePath(), oldDataDir.getAbsolutePath())){
                            LOGGER.severe("Unable to move data directory back to " + pg_OldHome.getAbsolutePath());
                            return 9;
                        }
                        deleteDir(pg_Home);
                    }
                    LOGGER.severe("Restoring "+ currentVersion + " database");
                    // Restoring the old tree is followed by restoring and rerunning the old
                    // initPgsql so that directory permissions match again.
                    boolean isMoved = movePgDirectory(pg_OldHome.getAbsolutePath(),pg_Home.getAbsolutePath());
                    if(isMoved){
                        revertInitPgsqlScript();
                        LOGGER.info("Excecuting initPgsql script to change data directory permission after reverting");
                        executeInitPgsqlScript(false);
                        return 9;
                    }
                    else{
                        LOGGER.severe("Unable to move Postgres directory from backup directory to db home");
                    }
                }
            }
            catch(Exception ex){
                LOGGER.log(Level.SEVERE, "{0}", ex);
                return 9;
            }
            // Every path through the catch returns 9, whether or not the old tree could be
            // restored.
            return 9;
        }
        finally
        {            
            // Runs after every return in the try, including the early returns of 1 for skipped
            // migrations.
            cleanUp();
        }
    }
    /**    	 	
    * loadSysProps -To load system properties
    *                    	 
    * @param - void	 	
    * @return void             	 
    * @throws void            	 
    */    	 		
    private void loadSysProps() {
      // serverHome comes from UpdateManagerUtil, so init must have run before this.
      serverHome = new File(UpdateManagerUtil.getServerDir());
      File systemPropertyFile = Paths.get(serverHome.getPath(),"conf", "system_properties.conf").toFile();
      // A missing or unreadable system_properties.conf leaves an empty set, so the callers'
      // defaults apply.
      if (systemPropertyFile.exists()){
        try {
          sysProps = FileUtils.readPropertyFile(systemPropertyFile);
        }
        catch(IOException e) {
          e.printStackTrace();
          sysProps = new Properties();
        }
      }
      else{
        sysProps = new Properties();
      }
      // Added after the file's values, so a JVM system property replaces a file entry with the
      // same key.
      sysProps.putAll(System.getProperties());
    }

    
    /**    	 	
    * isPostgresStopped -To make sure postgres is down after the server is shutdown 
    *                    	 
    * @param - void	 	
    * @return boolean             	 
    * @throws void            	 
    */    	 		
    private boolean isPostgresStopped()
    {
        // Either pg_isready or a socket probe shows that nothing answers on the port. After that,
        // postmaster.pid must disappear within the timeout. Any exception gives false.
        try{
            if (isPgReadyFilePresent())
            {
                // Port, Server and username come from srcDbParams, so checkPostgresServerStatus
                // must have filled it.
                int port = Integer.parseInt(srcDbParams.get("Port").toString());
                String host = srcDbParams.getProperty("Server");
                String userName = srcDbParams.getProperty("username");
                // DBStartupRetries (default 120) is passed to pg_isready as its -t timeout in
                // seconds.
                int MAX_RETRIES_COUNT = Integer.parseInt(sysProps.getProperty("DBStartupRetries","120"));
                LOGGER.log(Level.INFO, "Max retry count for pg_isready :: [{0}]", MAX_RETRIES_COUNT);
                Path pg_isReadyPath = Paths.get(pg_Home.getPath(),"bin", isWindows ? "pg_isready.exe" : "pg_isready");
                int exitCode = 0;
                List<String> commandList =new ArrayList<>();
                commandList.add(pg_isReadyPath.toString());
                commandList.add("--host");
                commandList.add(host);
                commandList.add("--port");
                commandList.add(Integer.toString(port));
                commandList.add("-t");
                commandList.add(Integer.toString(MAX_RETRIES_COUNT));
                commandList.add("--username");
                commandList.add(userName);
                // Process output is drained by dump before waitFor, so a full output pipe cannot
                // block the child.
                Process isReadyProc = UpdateManagerUtil.executeCommand(commandList, null, null);
                UpdateManagerUtil.dump(isReadyProc, LOGGER);
                try
                {
                    exitCode = isReadyProc.waitFor();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    LOGGER.warning("Process interrupted (pg_isready), hence returning false");
                    return false;
                }
                finally
                {
                    if (isReadyProc != null)
                    {
                        isReadyProc.destroy();
                    }
                }
                // pg_isready exits with 0 when the server accepts connections, 1 when it rejects
                // them, 2 when there is no response and 3 when no attempt was made. Only 2 counts
                // as stopped.
                if (exitCode != 2)
                {
                    LOGGER.log(Level.SEVERE, "PostgreSQL Server has not shutdown properly with pg_isready state :: [{0}]", exitCode);
                    return false;
                }
                LOGGER.log(Level.INFO, "PostgreSQL Server is not running. Exit Code :: [{0}]", exitCode);
            }
            else {
                // Without pg_isready, a successful TCP connect to Server:Port means something is
                // still listening.
                int port = Integer.parseInt(srcDbParams.get("Port").toString());
                Socket socket = null;  
                try{
                socket = new Socket(srcDbParams.getProperty("Server"), port);
                LOGGER.log(Level.SEVERE, "Port "+port+" is occupied. Port must be free to start pg_upgrade.");
                return false;
                }
                catch(IOException e){
                    // A refused or failed connection is the expected case and means the port is
                    // free.
                    LOGGER.log(Level.FINE, "Exception :: {0}", e);
                    LOGGER.log(Level.INFO, "Port :: {0} is free", port);
                }
                finally{
                    if(socket!=null){
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Waits up to check.pid.status.timeout seconds (default 25), polling once a second for
            // postmaster.pid under pg_Home/data to vanish.
            int checkPIDStatusTimeout = Integer.parseInt(sysProps.getProperty("check.pid.status.timeout","25"));
            boolean isPidFileDeleted = false;
            File postmasterPid = Paths.get(pg_Home.getPath(), "data", "postmaster.pid").toFile();
            LOGGER.log(Level.INFO, "Check PID status default timeout :: [{0}]", checkPIDStatusTimeout);
            // With a timeout of 0 the loop never runs, so the method returns false even when no
            // pid file exists.
            for ( int i =0; i < checkPIDStatusTimeout; i++)
            {
                if (!postmasterPid.exists())
                {
                    isPidFileDeleted = true;
                    LOGGER.info("postmaster.pid file doesn't exist.");
                    break;
                }
                LOGGER.warning("postmaster.pid file exist. Waiting for DB server shutdown...");
                Thread.sleep(1000);
            }
            if (!isPidFileDeleted)
            {
                LOGGER.log(Level.SEVERE, "postmaster.pid file exist. PostgreSQL Server might be running.");
                return false;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**    	 	
    * handlePgTimezone -To handle the timezone property
    *                   Executes gettimezone binary for both newly generated configurations and existing 00framework_ext.conf 
    *                   If timezone and log_timezone is same as already existing ext.conf then skip the process 
    * @param - Properties props	 	
    * @return void             	 
    * @throws void            	 
    */    	 		
   private void handlePgTimezone(Properties props) {
      // Without 00framework_ext.conf under pg_Home/ext_conf there is nothing to correct, so
      // timezone handling is skipped.
      final File existingFrameworkConf = Paths.get(pg_Home.getPath(), "ext_conf", "00framework_ext.conf").toFile();
      if (!existingFrameworkConf.exists()){
          LOGGER.log(Level.WARNING, "[{0}] file is not present. Skipping handling of setting timezone", existingFrameworkConf);
          return;
      }
      LOGGER.log(Level.INFO, "Going to check timezone");
      // The gettimezone tool comes from serverHome/tools/postgres/bin and is made executable
      // before it runs.
      final String getTimezonePath = Paths.get(serverHome.getPath(),"tools", "postgres", "bin", "gettimezone"+(isWindows ? ".exe" :"")).toString();
      // Scratch file under Patch/<patchversion>; it receives the freshly detected timezone
      // settings for comparison.
      final File tempConfFile = Paths.get(serverHome.getPath(), "Patch",props.getProperty("patchversion"), "temp_ext.conf").toFile();
      Process process = null;
      try
      {
          tempConfFile.createNewFile();
          List<String> commandList = new ArrayList<>();
          commandList.add(getTimezonePath);
          // The tool is given the share directory of the new tree, which is pg_Home/share on
          // Windows and pg_Home/share/postgresql elsewhere.
          commandList.add(isWindows ? Paths.get(pg_Home.getPath(), "share").toString():
                               Paths.get(pg_Home.getPath(), "share", "postgresql").toString());
          commandList.add(tempConfFile.getAbsolutePath());
          UpdateManagerUtil.changePermissionOfFile(getTimezonePath, false, "755");
          process = UpdateManagerUtil.executeCommand(commandList, null, null);
          process.waitFor();
          // A failed first run returns before comparing, and the existing configuration stays
          // unchanged.
          if (process.exitValue() !=0 )
          {
              LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: "+process.exitValue());
              LOGGER.log(Level.SEVERE, "Returning without checking for timezone");
              return;
          }
      }
      catch(Exception e){
          tempConfFile.delete();
          e.printStackTrace();
          return;
      }
      finally
      {
            if(process != null){
                process.destroy();
            }
      }
      try
      {
          Properties newProps = FileUtils.readPropertyFile(tempConfFile);
          Properties oldPorps = FileUtils.readPropertyFile(existingFrameworkConf);
          LOGGER.log(Level.INFO, "Configurations generated :: {0}", newProps);
          LOGGER.log(Level.INFO, "00framework_ext.conf :: {0}", oldPorps);
          // Keys absent from either file compare as "", and case is ignored, so "UTC" and "utc"
          // count as equal.
          if (!newProps.getProperty("timezone","").equalsIgnoreCase(oldPorps.getProperty("timezone","")) ||
                 !newProps.getProperty("log_timezone","").equalsIgnoreCase(oldPorps.getProperty("log_timezone","")))
          {
              LOGGER.log(Level.INFO, "Either timezone or log_timezone property is differing.");
              LOGGER.log(Level.INFO, "Executing gettimezone for 00framework_ext.conf to append timezone & log_timezone properies");
              List<String> commandList1 = new ArrayList<>();
              commandList1.add(getTimezonePath);
              commandList1.add(isWindows ? Paths.get(pg_Home.getPath(), "share").toString():
                               Paths.get(pg_Home.getPath(), "share", "postgresql").toString());
              commandList1.add(existingFrameworkConf.getAbsolutePath());
              // Only a difference reruns the tool, this time against 00framework_ext.conf itself
              // so the current values are written there.
              process = UpdateManagerUtil.executeCommand(commandList1, null, null);
              process.waitFor();
              if (process.exitValue() !=0 )
              {
                  LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: "+process.exitValue());
                  LOGGER.log(Level.SEVERE, "Returning without setting timezone");
                  return;
              }
              LOGGER.log(Level.INFO, "Timezone was set successfully");
              return;
          }
          LOGGER.log(Level.INFO, "Timezone was already set properly");
      }
      catch(Exception e){
          e.printStackTrace();
      }
      finally
      {
            if(process != null){
                process.destroy();
            }
            // The scratch file is removed on every path that reaches this finally.
            tempConfFile.delete();
      }
    }
    
    /**    	 	
    * updateInitPgsqlToLatest -initPgsql.sh/bat which is required for changing directory permissions of data folder under pgsql
    *                    	 
    * @param - Properties props
    * @return void             	 
    * @throws IOException,InterruptedException           	 
    */    	 		
    protected void updateInitPgsqlToLatest(Properties props)throws IOException, InterruptedException
    {
        // The script's name depends on the OS: initPgsql.bat on Windows, initPgsql.sh elsewhere.
        final String fileName = isWindows? "initPgsql.bat":"initPgsql.sh";
        final File backupInitPgSQLFile = Paths.get(backUpDir.toString(),"bin", fileName).toFile();
        // Only a patch that ships its own initPgsql replaces the one in serverHome/bin.
        if(backupInitPgSQLFile.exists()){
            File existingFile = Paths.get(serverHome.getPath(), "bin", fileName).toFile();
            File existingFile_copy = Paths.get(backUpDir.toString(),"initpgsql","PostgresPre",fileName).toFile();
            // The current script is backed up to PreInstall/initpgsql/PostgresPre before it is
            // overwritten; revertInitPgsqlScript restores from that backup.
            copyFile(existingFile, existingFile_copy);
            copyFile(backupInitPgSQLFile, existingFile);
            LOGGER.log(Level.INFO, "{0} file updated", existingFile.getCanonicalPath());
            UpdateManagerUtil.changePermissionOfFile(existingFile.getCanonicalPath(), false, "755");
        }
        else{
            LOGGER.log(Level.INFO, "{0} file is not present.", backupInitPgSQLFile.getCanonicalPath());
        }
    }
    /**    	 	
    * showStatus -change the Top and mid status of updatemanager GUI Pane
    *                    	 
    * @param - String msg, boolean changeProgressBarStatus, Properties prop, String currentVersSuffix, String patchVersSuffix	 	
    * @return void             	 
    * @throws void           	 
    */    	 		
    private void showStatus(String msg, boolean changeProgressBarStatus,Properties prop, String currentVersSuffix, String patchVersSuffix) {
        // For example, the suffixes 9.6.1 and 10.5 give "Upgrading PostgreSQL from 9.6.1 to 10.5";
        // if either suffix is null, the title stays generic.
        String status = "Upgrading PostgreSQL";
        if(currentVersSuffix != null && patchVersSuffix != null){
            status += " from "+currentVersSuffix+" to "+patchVersSuffix;
        }
	 int currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
         // Each call with changeProgressBarStatus true moves the progress bar one percent past the
         // current value.
         int newProgressBarStatus = currentProgressBarStatus + (changeProgressBarStatus ? 1 : 0);
         UpdateManagerUtil.showProgressMessage(msg, status, newProgressBarStatus, prop);
	}

    /**
     * Set by copyDLLFiles and read by postInvokeMigration, so both must run on the same instance.
     */
    private boolean isMSVCRFileCopied = false; // Only Windows
    /** 	 	
    * postInvokeMigration -To delete new versions of msvcr dll file in oldpgsql
    *                    	 
    * @param - File oldPgHome, File patchPgHome 	 	
    * @return void             	 
    * @throws Exception           	 
    */    	 		
    protected void postInvokeMigration(File oldPgHome, File patchPgHome) throws Exception{
        // Only when copyDLLFiles copied something does this remove files from the old tree's bin
        // folder.
        if(isMSVCRFileCopied){
            File newPgBinDir = Paths.get(patchPgHome.getPath(), "bin").toFile();
            // For each new-tree file that the FileNameFilter built from "msvcr" and ".dll"
            // accepts, the file of the same name in the old bin folder is deleted.
            for(File f : newPgBinDir.listFiles(new FileNameFilter("msvcr", ".dll"))){
                File oldMSVCRFile = Paths.get(oldPgHome.getPath(), "bin", f.getName()).toFile();
                LOGGER.info("Going to delete new version of msvcr.dll file from old postgres setup.");
                oldMSVCRFile.delete();
            } 
        }
    }

    /**     	 	
    * preInvokeMigration -To copy postgres_ext.conf file from oldPgHome to pgHome ext_conf folder
    *                    	 
    * @param - File oldPgHome, File pgHome	 	
    * @return void             	 
    * @throws Exception          	 
    */    	 		
    protected void preInvokeMigration(File oldPgHome, File pgHome) throws Exception{
        // The old tree's data/postgres_ext.conf is used first, then its
        // ext_conf/postgres_ext.conf. Either one is copied to the new tree's ext_conf folder.
        File oldPgExtConf = Paths.get(oldPgHome.getPath(), "data", "postgres_ext.conf").toFile();
        if(oldPgExtConf.exists()){
            File pgExtConf = Paths.get(pgHome.getPath(), "ext_conf", "postgres_ext.conf").toFile();
            copyFile(oldPgExtConf, pgExtConf);
            LOGGER.log(Level.INFO, "postgres_ext.conf is copied from {0} to {1}", new Object[]{oldPgExtConf.getAbsolutePath(), pgExtConf.getAbsolutePath()});
        }
        else{
            // Reached only when the data folder has no copy; if neither location has the file,
            // nothing is copied and the step is just logged.
            oldPgExtConf = Paths.get(oldPgHome.getPath(), "ext_conf", "postgres_ext.conf").toFile();
            if(oldPgExtConf.exists()){
                File pgExtConf = Paths.get(pgHome.getPath(), "ext_conf", "postgres_ext.conf").toFile();
                copyFile(oldPgExtConf, pgExtConf);
                LOGGER.log(Level.INFO, "postgres_ext.conf is copied from {0} to {1}", new Object[]{oldPgExtConf.getAbsolutePath(), pgExtConf.getAbsolutePath()});
            }
            else{
                LOGGER.log(Level.INFO, "postgres_ext.conf file not found in {0}", oldPgHome.getAbsolutePath());
            }
        }
    }

    /**
     *  To copy the existing new version of msvcr.dll to the old postgres bin folder
     * @param oldPgHome
     * @param pgHome
     * @throws Exception
     */
     protected void copyDLLFiles(File oldPgHome, File pgHome) throws Exception{
        // Non-Windows systems skip this step entirely.
        if(isWindows){
            File newPgBinDir = Paths.get(pgHome.getPath(), "bin").toFile();
            // listFiles returns null when the bin folder is missing or unreadable, and the null
            // check then skips the copy.
            File[] files = newPgBinDir.listFiles(new FileNameFilter("msvcr",".dll"));
            if(files != null){
                for(File f : files){
                    File oldMSVCRFile = Paths.get(oldPgHome.getPath(), "bin", f.getName()).toFile();
                    if(oldMSVCRFile.exists()){
                        LOGGER.log(Level.INFO, "{0} already exists in old postgres.", f.getName());      
                    }
                    else{
                        // Only DLLs missing from the old bin folder are copied, and the flag
                        // records that postInvokeMigration must clean up.
                        copyFile(f, oldMSVCRFile);
                        isMSVCRFileCopied = true;
                    }
                }
            } 
        }
    }

    /** 	 	
    * prepareExistingSetupForUpgrade  It's a wrapper method for operation prior to pg_upgrade like handlePgResetXLogBin and etc   
    *                       	 
    * @param - File pg_OldHome, String currentVersion    	 	
    * @return void             	 
    * @throws Exception          	 
    */
    protected void prepareExistingSetupForUpgrade(File pg_OldHome, String currentVersion) throws Exception
    {
        // Extension point for preparation steps before pg_upgrade; this class only ensures that
        // pg_resetxlog exists.
        handlePgResetXLogBin(pg_OldHome, currentVersion);
    }

    /** 	 	
    * handlePgResetXLogBin To handle pg_resetxlog binary which is a mandatory binary for pre upgrade operation for a PostgreSQL version below 9.4    
    *                       	 
    * @param - File pathToPgHome, String expectedVersion	 	
    * @return void             	 
    * @throws IOException	 	
    */    	 		
    protected void handlePgResetXLogBin(File pathToPgHome, String expectedVersion) throws Exception
    {
        // For example, expectedVersion "9.3.5" selects PreInstall/pgsql/9_3_5/64bit on a 64-bit
        // JVM.
        String versionSpecificFolder = expectedVersion.replace('.', '_');
        // Resources are looked up per installed version and architecture, so the copied binary
        // matches the old server.
        File pgResourceFolder = Paths.get(backUpDir.toString(), "pgsql", versionSpecificFolder, architecture + "bit").toFile();
        LOGGER.log(Level.INFO, "Postgres Resource Folder :: {0}", pgResourceFolder);
        // A pg_resetxlog already in the old bin folder is used as it is, without any version
        // check.
        File existingPgResetFileLocation = Paths.get(pathToPgHome.getPath(),"bin", "pg_resetxlog"+(isWindows ? ".exe" : "")).toFile();
        if (!existingPgResetFileLocation.exists())
        {
            File pgResetActualLocation = Paths.get(pgResourceFolder.getPath(), "pg_resetxlog"+(isWindows ? ".exe" : "")).toFile();
            LOGGER.log(Level.INFO, "Expected pg_resetxlog bin file location :: {0}", pgResetActualLocation.getAbsolutePath());
            if (pgResetActualLocation.exists())
            {
                LOGGER.log(Level.INFO, "Going to move {0}, to {1}", new String[]{pgResetActualLocation.getCanonicalPath(), existingPgResetFileLocation.getCanonicalPath()});
                copyFile(pgResetActualLocation, existingPgResetFileLocation);
                UpdateManagerUtil.changePermissionOfFile(existingPgResetFileLocation.getCanonicalPath(), false, "755");
                List<String> commandList = new ArrayList<>();
                Path pg_resetxlogPath = Paths.get(pathToPgHome.getPath(), "bin", "pg_resetxlog"+(isWindows ? ".exe" : ""));
                commandList.add(pg_resetxlogPath.toString());
                commandList.add("-V");
                Process pgResetVersionProcess = null;
                String pgRestVersion = null;
                try
                {
                    pgResetVersionProcess = UpdateManagerUtil.executeCommand(commandList, null, null);
                    // Only the first output line of "pg_resetxlog -V" is read; no output at all
                    // fails the step.
                    pgRestVersion = new BufferedReader(new InputStreamReader(pgResetVersionProcess.getInputStream())).readLine();
                    int waitFor = pgResetVersionProcess.waitFor();
                    LOGGER.log(Level.INFO, "postgresProcess waitFor :: {0}", waitFor);
                }
                finally
                {
                    if (pgResetVersionProcess != null)
                    {
                        pgResetVersionProcess.destroy();
                    }
                }
                LOGGER.log(Level.INFO, "Returning pg_resetxlog version :: {0}", pgRestVersion);
                if (pgRestVersion == null)
                {
                    LOGGER.log(Level.SEVERE, "Could not execute command {0} to get pg_resetxlog version", commandList);
                    throw new IOException("Could not find pg_resetxlog version");
                }
                // Keeps the text after the last ')', trimmed. For example, "pg_resetxlog
                // (PostgreSQL) 9.3.5" yields "9.3.5".
                String pgResetVersionSuffix  = pgRestVersion.substring(pgRestVersion.lastIndexOf(')') + 1, pgRestVersion.length()).trim();
                // On a version mismatch the copied binary is deleted again, so a wrong binary is
                // never left in the old tree.
                if (!pgResetVersionSuffix.equals(expectedVersion))
                {
                    existingPgResetFileLocation.delete();
                    throw new IOException("Version of pg_resetxlog [" + pgResetVersionSuffix + "] and current setup [" + expectedVersion + "] must be same");
                }
                else
                {
                    LOGGER.log(Level.INFO, "Version of pg_resetxlog [{0}] and current setup [{1}] are be same. Prociding with the new binary.", new Object[]{pgResetVersionSuffix, expectedVersion});
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, "pg_resetxlog file not included in ppm file for the corresponding postgres version.");
                throw new IOException("pg_resetxlog file,"
                                      + " which is mandatory for pgserver upgradation, does not exist. Add pg_resetxlog binaries under pgsql/32bit or pgsql/64bit directory in the PPM.");
            }
        }
        else
        {
            LOGGER.log(Level.INFO, "{0} is already present",existingPgResetFileLocation.getAbsolutePath());
        }
    }

     /**
     * To copy input binary file to external destination
     * @param sourceFile (original binary file)
     * @param destinationFile (destination)
     * @throws IOException
     */
    public static void copyFile( File sourceFile, File destinationFile )
      throws IOException
    {
        LOGGER.log(Level.INFO, "Entered into copyFile :: sourceFile :: [{0}], destinationFile :: [{1}]", new Object[]{sourceFile, destinationFile});
        // Copies in 2048-byte chunks; an existing destination is overwritten.
        int BUFFER_LENGTH = 2048;

        // Parent folders of the destination are created first, so callers can copy into folders
        // that do not exist yet.
        destinationFile.getParentFile().mkdirs();
        
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(destinationFile);
            byte[] data = new byte[BUFFER_LENGTH];
            int count = -1;
            // read returns -1 at end of file; each chunk writes exactly the count read.
            while((count = in.read(data, 0, BUFFER_LENGTH)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
        } finally {
            if(in != null) {
                in.close();
            }
            if( out != null) {
                out.close();
            }
        }
    }

    /**
     * To execute the pg_upgrade script file
     * @throws Exception (if any exception occurred during this process)
     */
    protected boolean execPgUpgrade(File scriptFileToBeExecuted) throws Exception{
        Process postgresProcess = null;
        try{
            List<String> commandList = new ArrayList<>();
            // The script runs through "sh" on Unix-like systems and "cmd /c" on Windows.
            if(!isWindows){
                commandList.add("sh");
            }
            else{
                commandList.add("cmd");
                commandList.add("/c");
            }
            commandList.add(scriptFileToBeExecuted.getAbsolutePath());
            final Properties envProps = new Properties();
            // PGPASSWORD lets pg_upgrade log in as postgres without prompting; it is set only in
            // the child's environment.
            envProps.setProperty("PGPASSWORD", srcDbParams.getProperty("superuserpassword"));
            long timeInMillis = System.currentTimeMillis();
            // The script folder is the working directory, so pg_upgrade writes its logs there and
            // copyUpgradeLogs later collects them.
            postgresProcess = UpdateManagerUtil.executeCommand(commandList,envProps,scriptFileToBeExecuted.getParentFile());
            UpdateManagerUtil.dump(postgresProcess,LOGGER);
            LOGGER.log(Level.INFO, "waitfor returns :: {0}", postgresProcess.waitFor());
            // A non-zero exit returns false and skips the timing log; exceptions are logged and
            // rethrown.
            if(postgresProcess.exitValue()!=0){
                return false;
            }
            timeInMillis = System.currentTimeMillis() - timeInMillis;
            LOGGER.log(Level.INFO, "Total time taken for pgsql migration :: {0}sec", (timeInMillis/1000));
        }
        catch(Exception exp){
            LOGGER.log(Level.SEVERE, "Exception occured while executing pg_upgrade ");
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            if(postgresProcess != null){
                postgresProcess.destroy();
                }
            }
            return true;
    }
    
    /**
     * To create the script file to make the pg_upgrade script re-executable one
     * @param oldPgHome
     * @param pgHome
     * @param genPatchProps
     * @return File (created script file)
     * @throws IOException
     */
    protected File createScriptFileForPgUpgrade(String oldPgHome, String pgHome, Properties genPatchProps)throws Exception{
        BufferedWriter buffWriter = null;
        Path pathToScriptFile = null;
        File scriptFileForMigration = null;
        try{
            // All generated scripts share _pgupgrade under the server home; copyUpgradeLogs later
            // moves that whole folder into the logs.
            File pgUpgradeDir = Paths.get(serverHome.getPath(), "_pgupgrade").toFile();
            if(!pgUpgradeDir.exists() && !pgUpgradeDir.mkdir())
            {
                throw new Exception("Exception occured while creating pgupgrade directory");
            }
            pathToScriptFile = Paths.get(pgUpgradeDir.getPath(), "exec"+(isWindows? ".bat":".sh"));
            scriptFileForMigration = pathToScriptFile.toFile();
            // FileWriter truncates the file, so a script left from an earlier run is fully
            // replaced.
            if(!scriptFileForMigration.exists()){
                scriptFileForMigration.createNewFile();
            }
            buffWriter = new BufferedWriter(new FileWriter(scriptFileForMigration));
            buffWriter.write(writeCommandForPgUpgrade(oldPgHome, pgHome,genPatchProps));
            buffWriter.flush();
        }
        catch(Exception exp){
            LOGGER.log(Level.SEVERE, "Cannot create {0} for migration.", pathToScriptFile.toString());
            throw exp;
        }
        finally
        {
            if(buffWriter != null) {
                buffWriter.close();
            }
        }
        return scriptFileForMigration;
    }

    /** 	 	
     * isCurrentUserLinuxRootUser  -To check user root or not in linux
     *                       	 
     * @param - void	 	
     * @return boolean             	 
     * @throws IOException, InterruptedException          	 
     */    	 		
    private boolean isCurrentUserLinuxRootUser() throws IOException, InterruptedException{
        // The ID is read from "id -u" with no user name, which means the account running this
        // process.
        final String currentUserID = getUserID(null);
        LOGGER.log(Level.FINE, "currentuser :::: {0}", currentUserID);
        // `id -u` prints the user ID, and a user ID of 0 is treated as root.
        return currentUserID.trim().equals("0");
    }

    /** 	 	
     * getUserID  -To get the ID of the given user name
     *                       	 
     * @param - String userName	 	
     * @return String             	 
     * @throws IOException, InterruptedException          	 
     */    	 		
    private static String getUserID(String userName) throws IOException, InterruptedException{
        List<String> commandToBeExecuted = new ArrayList<String>();
        commandToBeExecuted.add("id");
        commandToBeExecuted.add("-u");
        if (userName != null) {
            commandToBeExecuted.add(userName);
        }
        ProcessBuilder process = new ProcessBuilder(commandToBeExecuted);
        Process start = process.start();
        // Only the first output line is returned, and it is null when the command prints nothing.
        String id = new BufferedReader(new InputStreamReader(start.getInputStream())).readLine();
        start.waitFor();
        start.destroy();
        return id;
    }

    /** 	 	
    * writeCommandForPgUpgrade To generate pg_upgrade command string
    *                    	 
    * @param - String oldPgHome, String pgHome 	 	
    * @return String 
    * @param  - Properties genPatchProps
    * @throws Exception	 	
    */
    protected String writeCommandForPgUpgrade(String oldPgHome, String pgHome, Properties genPatchProps) throws Exception{
        // "localhost" is resolved to an IP address, and other host values are passed through
        // unchanged.
        String hostAddress = getHostAddress((String)srcDbParams.get("Server"));
        final StringBuilder cmdBuilder = new StringBuilder();
        Path pg_upgradePath = Paths.get(pgHome, "bin", isWindows ? "pg_upgrade.exe" : "pg_upgrade");
        // Each path is quoted so that folders with spaces survive the shell.
        cmdBuilder.append("\"");
        cmdBuilder.append(pg_upgradePath.toString());
        cmdBuilder.append("\" -b\"");
        cmdBuilder.append(Paths.get(oldPgHome, "bin").toString());
        cmdBuilder.append("\" -B\"");
        cmdBuilder.append(Paths.get(pgHome, "bin").toString());
        cmdBuilder.append("\" -d\"");
        cmdBuilder.append(Paths.get(oldPgHome, "data").toString());
        cmdBuilder.append("\" -D\"");
        cmdBuilder.append(Paths.get(pgHome, "data").toString());
        // -j sets pg_upgrade's parallel jobs from pgsql.migration.jobs (default 10). -o and -O
        // pass "-h<host>" as the listen address to the old and new server.
        cmdBuilder.append("\" -Upostgres -j");
        cmdBuilder.append(genPatchProps.getProperty("pgsql.migration.jobs","10"));
        cmdBuilder.append(" -o -h");
        cmdBuilder.append(hostAddress);
        cmdBuilder.append(" -O -h");
        cmdBuilder.append(hostAddress);
        // As root on Unix-like systems, the command is wrapped in "su postgres -m -c", with a cd
        // into _pgupgrade first. For example: su postgres -m -c "cd
        // "<server>/_pgupgrade";"<pg>/bin/pg_upgrade" ...".
        if(!isWindows && isCurrentUserLinuxRootUser()){
            final String changeDir = "cd \""+Paths.get(serverHome.getPath(), "_pgupgrade").toString()+"\";";
            return "su postgres -m -c \""+changeDir+cmdBuilder.toString()+"\"";
        }

        return cmdBuilder.toString();
    }

    /**
     * To check the existence of pg_resetxlog binary file
     * @param pgHomePath
     * @return boolean
     */
     protected boolean isPgResetXLogBinPresent(File pgHomePath)
    {
        return Paths.get(pgHomePath.getPath(), "bin", "pg_resetxlog"+(isWindows ? ".exe" : "")).toFile().exists();
    }

     /**
     * To revert the initPgsql script if the upgrade fails
     * @throws IOException
     */
    private void revertInitPgsqlScript() throws IOException
    {
        // Restores the initPgsql backup taken by updateInitPgsqlToLatest; when no backup exists,
        // the current script stays.
        File backupInitScript = Paths.get(backUpDir.toString(), "initpgsql", "PostgresPre", "initPgsql"+(isWindows ? ".bat" : ".sh")).toFile();
        if(backupInitScript.exists()){
            copyFile(backupInitScript, 
                Paths.get(serverHome.getPath(), "bin", "initPgsql"+(isWindows ? ".bat" : ".sh")).toFile());
        }
    }

    /**
     * Main Entry point for this class(PostgresPreProcessor).
     * Called by update Manager while reverting via PPM
     * @param  - Properties props
     * @retrun int           
     */
    public int revert(Properties props)
    {
        // The setup mirrors install: the mode, retry count, init, system properties and pg home
        // are resolved the same way.
        isPPMInvokedUsingGUI = Boolean.parseBoolean(props.getProperty("mode"));
        pgFolderMoveRetriesCount = Integer.parseInt(props.getProperty("PostgresFolderMoveRetries", "10"));
        // Marks the run as a revert (2), unlike install's 1.
        System.setProperty("UpdateOperation",String.valueOf(2));
        try
        {
            UpdateManagerUtil.init(props);
            loadSysProps();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 9;
        }
        // Set again from the same source loadSysProps used, before the backup folder is derived
        // from it.
        serverHome = new File(UpdateManagerUtil.getServerDir());
        backUpDir = Paths.get(serverHome.getPath(), "Patch", props.getProperty("patchversion"), props.getProperty("context"),"PreInstall");
        pg_Home = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "pgsql").toString())).toFile();
        try{
            if(!pg_Home.getCanonicalPath().endsWith("pgsql")){
                pg_Home = Paths.get(serverHome.getPath(), "pgsql").toFile();
            }
        }
        catch(IOException ioe){
            ioe.printStackTrace();
            return 9;
        }
        LOGGER.log(Level.INFO, "serverHome ::: {0}", serverHome.getAbsolutePath());
        LOGGER.log(Level.INFO, "dbHome ::: {0}", pg_Home.getAbsolutePath());
        ConfigurationParser cp;
        try{
            // This path is built from the server.home system property, while install builds it
            // from serverHome.
            Path pers_conf_xml_Path = Paths.get(System.getProperty("server.home"), "conf", "Persistence", "persistence-configurations.xml");
            cp = new ConfigurationParser(pers_conf_xml_Path.toString());
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while parsing persistence-configurations.xml",ex);
            return 9;
        }
        String dbName = cp.getConfigurationValue("DBName");
        boolean startDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer"));
        LOGGER.log(Level.INFO, "DBName ::: {0}", dbName);
        LOGGER.log(Level.INFO, "startDBServer ::: {0}", startDBServer);
        LOGGER.log(Level.INFO, "isWindows ::: {0}", isWindows);

        String  oldPgsql = Paths.get(serverHome.getPath(),"Patch", props.getProperty("patchversion"), "pgsql_old").toString();
        // Without pgsql_old, install never swapped the directories, so there is nothing to undo
        // and 1 is returned.
        if(!new File(oldPgsql).exists()) {
            LOGGER.log(Level.INFO, "{0}  not found, hence ignoring DB migration steps.", oldPgsql);
            return 1;
        }
        int returnVal = 1;
        try
        {
            // Both versions are read before any move, for the comparison below and for the log
            // messages.
            String currentVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
            String oldPgVersion = UpdateManagerUtil.getPostgresVersion(oldPgsql);
            LOGGER.log(Level.INFO, "Current Postgres version before DB migration revert ::: {0}", currentVersion);
            if (!handleDBMigration(serverHome.getCanonicalPath(), pg_Home.getCanonicalPath()))
            {
                LOGGER.info("Postgres database migration skipped, dbHome located outside of the serverHome.");
                return 1;
            }
            // For PostgreSQL setups the server status check also loads srcDbParams, and it throws
            // unless the server is down.
            if(startDBServer && dbName.equalsIgnoreCase("postgres"))
            {
                checkPostgresServerStatus();
            }
            // The current version is passed first, so MINOR means both share a major version. The
            // data directory then lives in the current tree and must be moved back into pgsql_old
            // first. "9.6.3" against "9.6.1" gives MINOR, while "10.5" against "9.6.1" gives MAJOR
            // and the data move is skipped.
            VersionHandler checkPgVersion = validatePgVersion(currentVersion, oldPgVersion);
            if (checkPgVersion == VersionHandler.MINOR)
            {
                LOGGER.log(Level.INFO, "Moving data directory from {0} to {1} pgsql server", new Object[]{currentVersion, oldPgVersion});
                File existingDataDir = Paths.get(pg_Home.getPath(), "data").toFile();
                if(existingDataDir.exists()){
                    if (startDBServer && dbName.equalsIgnoreCase("postgres")) {
                        boolean isMoved = movePgDirectory(existingDataDir.getAbsolutePath(),
                                                          Paths.get(oldPgsql, "data").toFile().getAbsolutePath());
                        if (!isMoved) {
                           LOGGER.severe("Unable to move data directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
                           printErrorMessage("Postgres DB migration revert failed. \nThe action can't be completed because the data-directory or a file in it is open in another program. \nClose the folder or file and try again.");
                           return 9;
                        }
                        LOGGER.log(Level.INFO, "Postgres data directory moved to " + oldPgVersion + " successfully");
                    }
                    else{
                        LOGGER.log(Level.INFO, "Postgres data directory move ignored for no-postgres setup.");
                    }
                }
                else{
                    LOGGER.severe("Data directory not exists in older version.");
                }
            }

            final long currentTimeMillis = System.currentTimeMillis();
            // The current tree is parked as "pgsql_" plus the current milliseconds beside pg_Home,
            // so it cannot clash with an earlier parked tree.
            File _pgsql = Paths.get(pg_Home.getParent(),"pgsql_" + currentTimeMillis).toFile();

            // Its result matters only when the next move fails, to decide whether the parked tree
            // can be moved back.
            boolean bakPgsql = movePgDirectory(pg_Home.getAbsolutePath(), _pgsql.getAbsolutePath());
            // Moves the old tree back into pg_Home; from here the data directory belongs to the
            // restored tree.
            boolean isMoved = movePgDirectory(oldPgsql, pg_Home.getAbsolutePath());

            if (isMoved)
            {
                LOGGER.log(Level.INFO, "{0} security patch successfully reverted.", currentVersion);
                // The old initPgsql is restored and rerun so that permissions suit the restored
                // server; the parked tree is then deleted, and a failed delete is only logged.
                revertInitPgsqlScript();
                LOGGER.info("Excecuting initPgsql script to change data directory permission");
                executeInitPgsqlScript(false);
                currentVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
                LOGGER.log(Level.INFO, "Deleting {0}", _pgsql.getAbsolutePath());
                if (!deleteDir(_pgsql))
                {
                    LOGGER.log(Level.SEVERE, "Unable to delete old pgsql[{0}] directory.", _pgsql.getAbsolutePath());
                }
                LOGGER.log(Level.INFO, "Current Postgres version after reverting to old postgres ::: {0}", currentVersion);
            }
            else
            {
                LOGGER.log(Level.SEVERE, "Reverting {0} security patch failed." +
                                                       "The action can''t be completed because the folder or a file in it is open in another program. Close the folder or file and try again.", currentVersion);
                printErrorMessage("Postgres DB migration revert failed. \nThe action can't be completed because the pgsql/ folder or a file in it is open in another program. \nClose the folder or file and try again.");
                // On failure the current tree goes back into pg_Home, and for MINOR the data moved
                // into pgsql_old returns to pg_Home/data so that the install state is whole again.
                if (bakPgsql)
                {
                    movePgDirectory(_pgsql.getAbsolutePath(), pg_Home.getAbsolutePath());
            }
                if  (checkPgVersion == VersionHandler.MINOR)
                {
                    movePgDirectory(Paths.get(oldPgsql, "data").toFile().getAbsolutePath(),
                                         Paths.get(pg_Home.getPath(), "data").toFile().getAbsolutePath());
                    executeInitPgsqlScript(false);
                }
                returnVal = 9;
            }
            // database_params.conf is restored only when install backed it up, which happens when
            // the postgres user's own password was empty.
            File backUpdbParamsFileForPPP = Paths.get(backUpDir.toString(), "dbparams", "PostgresPre", "database_params.conf").toFile();
            if (backUpdbParamsFileForPPP.exists())
            {
                LOGGER.info("Reverting dbparams for revert of postgres pre");
                FileUtils.copyFile(backUpdbParamsFileForPPP,
                                   Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile());
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred during revert {0}", e);
            return 9;
        }
        finally
        {
            cleanUp();
        }
        return returnVal;
    }

    /** 	 	
     * cleanUp  -to remove the unwanted files & folder which is required during upgradation       	 
     * @param - void	 	
     * @return void             	 
     * @throws void          	 
     */    	 		
    protected void cleanUp()
    {
        // Before init has set these folders there is nothing to remove.
        if (backUpDir == null || serverHome == null) {
            return;
        }
        List<File> fileListToBeDeleted = new ArrayList<>();
        // Removes the extracted archive folder, PreInstall/tools/archiver and serverHome/ext.sh;
        // failures are only logged.
        fileListToBeDeleted.add(Paths.get(backUpDir.toString(), "pgsql_patch").toFile());
        fileListToBeDeleted.add(Paths.get(backUpDir.toString(), "tools", "archiver").toFile());
        fileListToBeDeleted.add(Paths.get(serverHome.getPath(), "ext.sh").toFile());
        deleteAllFiles(fileListToBeDeleted);
    }

    /** 	 	
     * deleteAllFiles  -to remove files if it is present       	 
     * @param - List<File> fileList	 	
     * @return void             	 
     * @throws void          	 
     */    	 		
    private void deleteAllFiles(List<File> fileList){
        // Missing entries are skipped; deleteDir's false result is ignored, and only its
        // exceptions are logged.
        for( File fileToBeDeleted : fileList){
            if(fileToBeDeleted.exists()){
                try {
                    deleteDir(fileToBeDeleted);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to delete [{0}]", fileToBeDeleted.getAbsolutePath());
                }
            }
        }
    }


    /** 	 	
     * copyDirectory  -To copy a directory from source to destination     	
     * @param - File src, File dest	
     * @return void        
     * @throws IOException     
     */       		
    private static void copyDirectory(File src, File dest) throws IOException{
        // Recurses through folders and copies each file with copyFile; a folder is created with
        // mkdir, so its parent must already exist.
        if(src.isDirectory()){
            if(!dest.exists()){
              dest.mkdir(); 
              LOGGER.log(Level.INFO, "Copied {0} To {1}", new Object[]{src.getAbsolutePath(), dest.getAbsolutePath()});     
            }
            String files[] = src.list();
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyDirectory(srcFile, destFile);
            }
        }
        else
        {
            copyFile(src, dest);
        }
    }

    /** 	 	
     * movePgDirectory  -To move postgres directory from source to destination     	
     * @param - String folderPath, String newFolderPath	
     * @return boolean        
     * @throws void     
     */       		
    protected boolean movePgDirectory(String folderPath, String newFolderPath) {
        File oldFile = new File(folderPath);
        File newFile = new File(newFolderPath);        
        LOGGER.log(Level.INFO, "Move {0} To {1}", new Object[]{oldFile.getAbsolutePath(), newFile.getAbsolutePath()});
        // Each failed attempt sleeps two seconds. With a count of 0 nothing is tried and false is
        // returned.
        for (int i = 0 ; i < pgFolderMoveRetriesCount; i++) {
            try{
                // Called without options, Files.move fails when the target exists, and it can fail
                // for a non-empty folder across file systems. Both failures are IOExceptions and
                // are retried like a locked folder.
                Files.move(oldFile.toPath(), newFile.toPath());
                return true;
            }
            catch(IOException e){
                e.printStackTrace();
                LOGGER.info("MovePgDirectory : Waiting for 2 seconds...");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }
        }
        // False after every attempt failed; callers decide whether to roll back.
        return false;
    }
    
    /** 	 	
     * extractZip  -To extract the patch pgsql
     *                    	 
     * @param - File binaryPath, String zipFileName, String destDir, Properties props	 	
     * @return void 
     * @throws InterruptedException	, IOException	 
     */    	 		
    protected void extractZip(File binaryPath, String zipFileName, String destDir, Properties props)
            throws InterruptedException, IOException
    {
        try
        {
            File zipFile = new File(zipFileName);
            LOGGER.log(Level.INFO, "Zip file to be extracted ::: {0}", zipFileName);
            LOGGER.log(Level.INFO, "Destination directory    ::: {0}", destDir);
            LOGGER.log(Level.INFO, "Is 7zip exists ::: {0}", binaryPath.exists());
            LOGGER.log(Level.INFO, "Is zip file exists ::: {0}", zipFile.exists());
            // The binary is checked first, so when both are missing the message names the 7-Zip
            // binary.
            if ((!binaryPath.exists()) || (!zipFile.exists()))
            {
                if (!binaryPath.exists())
                {
                    throw new FileNotFoundException("7zip extracter binary not found. ["+ binaryPath.getAbsolutePath()+"]");
                }
                else
                {
                    throw new FileNotFoundException("Postgres patch zip file not found. [" + zipFile.getAbsolutePath() + "]");
                }
            }
            // The binary is made executable before use because it may come from an archive or a
            // copy without the execute bit.
            UpdateManagerUtil.changePermissionOfFile(binaryPath.getAbsolutePath(), true, "755");
            List<String> commandList =new ArrayList<>();
            commandList.add(binaryPath.getAbsolutePath());
            commandList.add("x");
            commandList.add(zipFileName);
            // 7-Zip's x command keeps the archive's folder layout. Its -o option takes the output
            // folder with no space, for example "-o/opt/app/Patch/5".
            commandList.add("-o" + destDir);
            Process start = UpdateManagerUtil.executeCommand(commandList, null, null, true,true);
            BufferedReader ipBuf = null;
            try
            {
                UpdateManagerUtil.dump(start, LOGGER);
                start.waitFor();
                int exitValue = start.exitValue();
                LOGGER.log(Level.INFO, "7Zip extarcter exit value :{0}", exitValue);
                // A non-zero 7-Zip exit becomes an IOException, which callers treat as a failed
                // extraction.
                if (exitValue != 0) {
                    throw new IOException("7zip extracter exited with code " + exitValue);
                }
            }
            finally
            {
                if (ipBuf != null)
                {
                    ipBuf.close();
                }
                if (start != null)
                {
                    start.destroy();
                }
            }
        } catch (InterruptedException | IOException ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while extracting Postgres patch zip");
            throw ex;
        }
    }

     /**
     * To execute the initPgsql script to change the permissions for the newly act as data directory & to init dummy db
     * @param isPasswordNeedToBePassed
     * @throws Exception
     */
    void executeInitPgsqlScript(boolean isPasswordNeedToBePassed) throws Exception
    {
        List<String> commandList =new ArrayList<>();
        String initPgsql = Paths.get(serverHome.getPath(), "bin", "initPgsql").toString();
        // On Windows the .bat path is quoted, because the server home may contain spaces.
        commandList.add(isWindows ? UpdateManagerUtil.encloseQuotes(initPgsql + ".bat") : initPgsql + ".sh");
        List<String> sensitiveData = new ArrayList<>(1);
        // With the flag, pg_Home/data is deleted and the super-user password is given to the
        // script, so that it creates a new cluster with that password.
        if (isPasswordNeedToBePassed) {
            final String password = srcDbParams.getProperty("superuserpassword");
            commandList.add(password);
            sensitiveData.add(password);
            LOGGER.info("Deleting postgres data directory, to init new postgres data directory with super user password");
            // Deleting pg_Home/data here is why this mode is only used on a freshly swapped-in
            // tree.
            deleteDir(Paths.get(pg_Home.getPath(), "data").toFile());
        }
        UpdateManagerUtil.changePermissionOfFile(initPgsql + (isWindows ? ".bat" : ".sh"), false, "755");
        // The password is listed as sensitive data for executeCommand; without the flag an empty
        // list is passed.
        Process initPgsqlProcess = UpdateManagerUtil.executeCommand(commandList,null,null,false,true,isPasswordNeedToBePassed ? sensitiveData : Collections.emptyList());
        try
        {
            UpdateManagerUtil.dump(initPgsqlProcess, LOGGER);
            initPgsqlProcess.waitFor();
            // A non-zero exit sets isInitPGSQLFailed=true as a system property and throws.
            if (initPgsqlProcess.exitValue() != 0)
            {
                LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: {0}", initPgsqlProcess.exitValue());
                System.setProperty("isInitPGSQLFailed", "true");
                throw new Exception("InitPgsqlScript exited with value :: " + initPgsqlProcess.exitValue());
            }
        }
        finally
        {
            initPgsqlProcess.destroy();
        }
    }

    /** 	 	
    * createPostgresExtensions  -To create extensions in the newly upgraded version of postgres    
    *                       	 
    * @param - String dbName	 	 	
    * @return void 
    * @throws Exception
    */    	 		
    private void createPostgresExtensions(String dbName) throws Exception
    {
        LOGGER.info("Going to start new DB server to create extensions in "+dbName+" database");
        Properties newPG_props = new Properties();
        // Pointing the initializer at pg_Home makes the start below use the new tree's binaries.
        newPG_props.setProperty("db.home", pg_Home.getAbsolutePath());
        ((DefaultPostgresDBInitializer)srcDbAdapter.getDBInitializer()).initialize(newPG_props);
        String connectionURL = srcDbParams.getProperty("url");
        String host = srcDbParams.getProperty("Server");
        int port = Integer.parseInt(srcDbParams.get("Port").toString());
        Connection conn = null;
        try{
            // Checks for the pg_isready binary through PostgresUtil before the server is started.
            PostgresUtil.checkForPgIsReadybinary(srcDbAdapter.getDBInitializer());
            try
            {
                // A start error is only logged; the isServerStarted check below decides whether to
                // go on.
                srcDbAdapter.startDB(connectionURL, "temp", srcDbParams.getProperty("password"));
            }
            catch (Exception ex)
            {
                LOGGER.severe("Exception occurred ::" + ex.getMessage());
            }
            // The connection check runs as postgres with the decrypted configured password;
            // failure throws a ConnectException, which the catch below wraps.
            if(!((DefaultPostgresDBInitializer)srcDbAdapter.getDBInitializer()).isServerStarted(port,host,"postgres",CryptoUtil.decrypt(srcDbParams.getProperty("password")))) {
              throw new ConnectException("Trying to start PostgresSQL server failed ");
            }
            // Sets the stopscript system property to true before the server is used.
            System.setProperty("stopscript", "true");
            Class.forName(srcDbParams.getProperty("drivername"));
            try
            {
                // Only the database path segment of the URL is replaced by template1. PostgreSQL
                // copies template1 into each new database, so extensions created there reach the
                // database that createDB makes later.
                if(dbName.equals("template1"))
                {
                   connectionURL = connectionURL.replaceFirst("/" + Pattern.quote(srcDbParams.getProperty("DBName")) + "(?=\\?|$)", "/template1");
                }
                conn=DriverManager.getConnection(connectionURL,"postgres",srcDbParams.getProperty("superuserpassword"));
                Properties clonedDBParams = new Properties();
                clonedDBParams.putAll(srcDbParams);
                // A separate adapter is built from a copy of the parameters plus the postgres
                // configuration, only for the isBundledDB test below.
                clonedDBParams.putAll(PersistenceInitializer.getConfigurationProps("postgres"));
                DBAdapter adapterForCreateExtension  = PersistenceInitializer.createDBAdapter(clonedDBParams);
                adapterForCreateExtension.initialize(clonedDBParams);
                // pgcrypto and citext are created in pg_catalog, and pgadmin is added when the
                // server is 10 or newer and the adapter reports a bundled database.
                checkAndCreatePostgresExtensions(conn, adapterForCreateExtension);
                String patchVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
                String patchVersSuffix = patchVersion.substring(22, patchVersion.length());
                String[] vers1 =  patchVersSuffix.split("\\.");
                // The major number is taken from the new tree's version suffix: for example "10.5"
                // gives 10 and creates "pgadmin" once more with IF NOT EXISTS.
                if(Integer.parseInt(vers1[0]) >= 10 )
                {
                    try(Statement statement = conn.createStatement()){
                        String createExtnSQL = "CREATE EXTENSION IF NOT EXISTS \"pgadmin\" SCHEMA pg_catalog ";
                        statement.execute(createExtnSQL);
                    }
                }
                LOGGER.info("Successfully created extensions in "+dbName+" database");
            }
            catch (IllegalAccessError exp)
            {
                      // An IllegalAccessError is only logged, and the finally block still closes
                      // and stops.
                      LOGGER.info(exp.getMessage());
           }
        }
        catch(IOException | SQLException | ClassNotFoundException e){
            // I/O, SQL and driver-loading errors are wrapped in a plain Exception for the caller.
            throw new Exception(e);
        }
        finally {
            if(conn!=null){
                conn.close();
            }
            // The server is stopped with the same arguments used to start it, whether or not the
            // extensions were created.
            srcDbAdapter.stopDB(connectionURL, "temp", srcDbParams.getProperty("password"));
        }
    }


    /** 	 	
     * checkAndCreatePostgresExtensions  -To create extensions if not exists
     *                       	 
     * @param - Connection conn	 	
     * @return void             	 
     * @throws void          	 
     */    	 		
    private void checkAndCreatePostgresExtensions(Connection conn, DBAdapter adapterForCreateExtension)
    {
        LOGGER.info("Going to create postgres extensions if not exists ...");
        Statement statement = null;
        try
        {
            statement=conn.createStatement();
            // IF NOT EXISTS makes each statement safe to repeat, as it is for template1 and then
            // for the application database.
            String createExtnSQL = "CREATE EXTENSION IF NOT EXISTS pgcrypto SCHEMA pg_catalog ";
            statement.execute(createExtnSQL);
            createExtnSQL = "CREATE EXTENSION IF NOT EXISTS citext SCHEMA pg_catalog ";
            statement.execute(createExtnSQL);
            DatabaseMetaData databaseMetaData = conn.getMetaData();
            // The server's major version comes from JDBC metadata, so a server at 10 or newer that
            // is bundled also gets pgadmin.
            if(databaseMetaData.getDatabaseMajorVersion()>=10 && ((PostgresDBAdapter)adapterForCreateExtension).isBundledDB()){
                createExtnSQL = "CREATE EXTENSION IF NOT EXISTS pgadmin SCHEMA pg_catalog ";
                statement.execute(createExtnSQL);
            }
        }
        catch(SQLException sqle)
        {
            // A failed statement is only logged, so the remaining extensions in this call are not
            // attempted and the upgrade goes on.
            LOGGER.severe("Unable to create extensions in postgres.");
            sqle.printStackTrace();
        }
        finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
                LOGGER.info("ex :: " + ex);
            }
        }
    }
    
    /** 	 	
    * executeChangeDirPermsScript  -To change the permission of changeDir script    
    *                       	 
    * @param - String changeDirPath, String dataDirPath	 	
    * @return void             	 
    * @throws IOException, InterruptedException	 
    */    	 		
    private void executeChangeDirPermsScript(String changeDirPath, String dataDirPath) throws IOException, InterruptedException{
        List<String> commandList =new ArrayList<>();
        // The script path is recomputed with getChangeDirScriptPath, and both callers pass that
        // same value. The exit code is not checked, only waited for.
        final String changeDataDir = getChangeDirScriptPath();
        commandList.add(changeDataDir);
        commandList.add(dataDirPath);
        Process changeDataDirProcess = UpdateManagerUtil.executeCommand(commandList,null,null);
        try
        {
            UpdateManagerUtil.dump(changeDataDirProcess,LOGGER);
            changeDataDirProcess.waitFor();
        }
        finally
        {
            changeDataDirProcess.destroy();
        }
    }

     /**
     *  To get the exact path of change_datadir_perm script from backup/conf location
     * @return String
     */
     protected String getChangeDirScriptPath()
    {
        // The server's tools/postgres/bin copy is preferred; otherwise the PreInstall copy is
        // used.
        Path path = Paths.get(serverHome.getPath(),"tools", "postgres", "bin", "change_datadir_perm" + (isWindows ? ".bat" : ".sh"));
        if(!path.toFile().exists()){
           path = Paths.get(backUpDir.toString(),"tools", "postgres", "bin", "change_datadir_perm" + (isWindows ? ".bat" : ".sh"));
        }
        // The path is quoted on Windows so it runs as a single command word.
        return isWindows ? UpdateManagerUtil.encloseQuotes(path.toString()) : path.toString();
    }

    /**
     * To get the name of the zip file depending upon the os & architecture
     * @return String
     */
     protected String getZipFileName()
    {
        final String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
        // Any non-Windows OS whose name lacks "linux" is treated as mac.
        final String os = isWindows? "win": osName.contains("linux") ?  "lin" : "mac" ;
        final String bit = architecture.equals("64") ? "64" : "32";
        // For example, a 32-bit Windows JVM gives "pgsql_32_win.7z" and a 64-bit Linux JVM gives
        // "pgsql_64_lin.7z".
        final String zipFileName = "pgsql_" + bit + "_" + os + ".7z";

        LOGGER.log(Level.INFO,"Returning zipFileName ::: {0}", zipFileName);
        return zipFileName; 
    }

    /**
     * To check the postgres server status
     * @throws Exception
     */
    private void checkPostgresServerStatus() throws Exception
    {
        PersistenceInitializer.loadPersistenceConfigurations();
        // srcDbParams is replaced on every call with a fresh read of conf/database_params.conf.
        srcDbParams = PersistenceInitializer.getDBProps(Paths.get(System.getProperty("server.home"), "conf", "database_params.conf").toString());
        String url = srcDbParams.getProperty("url");
        String adapterType = PersistenceInitializer.getConfigurationValue("DSAdapter");
        Properties configurationProps = PersistenceInitializer.getConfigurationProps(adapterType);
        // The adapter's configuration is cloned before the database parameters are laid over it,
        // so the shared configuration object is left unchanged.
        Properties dbProps = (Properties)configurationProps.clone();
        dbProps.putAll(srcDbParams);
        srcDbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
        srcDbAdapter.initialize(dbProps);
        // The parts split from the URL are merged into srcDbParams; later code reads Server, Port
        // and DBName from it.
        srcDbParams.putAll(srcDbAdapter.splitConnectionURL(url));
        // Must pass before any directory moves, because files of a running server cannot be moved
        // or replaced.
        if(! isPostgresStopped()){
            throw new Exception("PostgreSQL Server was not stopped properly");
        }
    }

     /**
     *  To check the presence of pg_isready binary
     * @return boolean
     */
     private boolean isPgReadyFilePresent()
    {
        File pg_isReady = Paths.get(pg_Home.getPath(),"bin",isWindows ?  "pg_isready.exe" : "pg_isready" ).toFile();
        boolean isPgReady = pg_isReady.exists();
        LOGGER.log(Level.INFO,"Is pg_isready file present :: [{0}]", isPgReady);
        return isPgReady;
    }

     /**
     * To check the db home is present in server home or not 
     * @param serverHome
     * @param dbHome
     * @return boolean ( true - if contains, false-otherwise)
     */
     protected boolean handleDBMigration(String serverHome, String dbHome)
    {
        // Path component test: serverHome "/opt/app" and dbHome "/opt/app/pgsql" give true, "/opt/app2/pgsql" false.
        return Paths.get(dbHome).startsWith(Paths.get(serverHome));
    }

     /**
     * To check versions to be migrated and versions currently exists are same or not
     * @param currentVersion
     * @param expectedPgVersion
     * @param props
     * @return boolean
     */
    protected boolean proceedMigration(String currentVersion,String expectedPgVersion, Properties props) {
        boolean proceed = false;
        // Checked by substring: a current version containing the expected text means it is already
        // migrated, so false.
        if (!currentVersion.contains(expectedPgVersion)) {
            // db.pgsql.migrate.versions is a comma-separated allow list. For example, "9.5,9.6"
            // lets "... 9.6.12" migrate because it contains "9.6".
            String versions = props.getProperty("db.pgsql.migrate.versions");
            if (versions != null) {
                List<String> versionsToBeMigrated = Arrays.asList(versions.split(","));
                LOGGER.log(Level.INFO,"Versions need to be migrated {0}",versionsToBeMigrated);
                for(String version:versionsToBeMigrated) {
                    if (currentVersion.contains(version)) {
                        proceed = true;
                        break;
                    }
                }
            } else {
                // With no allow list, any version different from the expected one is migrated.
                proceed = true;
            }
        }
        LOGGER.log(Level.INFO,"proceedMigration returns ::: {0}",proceed);
        return proceed;
    }

    /**  OverRidden Method	 	
    * getErrorMsg  -To get the error message
    *                       	 
    * @param - void	 	
    * @return String	 
    */    	 		
    @Override
    public String getErrorMsg(){
        return "Error occured while migrating postgres database.";
    }

    /**  OverRidden Method	 	
    * getFilesToModify  -To get the list of files to be modified during upgradation
    *                       	 
    * @param - void	 	
    * @return Object[]	 
    */    	 		
    @Override
    public Object[] getFilesToModify(){
        // Returns null, declaring no files to modify.
        return null;
    }

    /**  OverRidden Method	 	
    * isFilesToBeBackedUp  -To check files to be backed up or not 
    *                       	 
    * @param - void	 	
    * @return boolean	 
    */    	 		
    @Override
    public boolean isFilesToBeBackedUp(){
        // Tells the update manager that backups are wanted before the patch is applied.
        return true;
    }
    /**   	 	
    * copy7zbinary  -To copy the 7z binary to destination(tools/archiver)
    *                    	 
    * @param - File binFile, File destDir	 	
    * @return void             	 
    * @throws IOException	 	
    */    	 		
    private void copy7zbinary(File binFile, File destDir) throws IOException{
        // The destination is always named 7za (plus .exe on Windows), whatever the source file is
        // called.
        File destFile = Paths.get(destDir.getPath(), "7za" + (isWindows ? ".exe" : "")).toFile();
        // An existing destination is kept, so a binary placed by an earlier run is reused.
        if(destFile.exists()){
            LOGGER.log(Level.WARNING, "7z file [{0}] already exists, hence binary file copying steps ignored.", destFile.getAbsolutePath());
            return;
        }
        if(!destDir.exists()){
                destDir.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        LOGGER.log(Level.INFO, "Copying {0} binary file to {1}", new Object[]{binFile.getAbsolutePath(), destFile.getAbsolutePath()});
        try{
            in = new FileInputStream(binFile);
            out = new FileOutputStream(destFile.getAbsolutePath());
            // The whole file is read in one buffer sized from available() and written in a single
            // call.
            int availableLength = in.available();
            byte[] totalBytes = new byte[availableLength];
            in.read(totalBytes);
            out.write(totalBytes);
        }
        finally{
            if(in != null) {
                    in.close();
            }
            if( out != null) {
                    out.close();
            }
        }
    }


    /** 	 	
     * isDefault7zBinFile  -To check Custom 7z binary is added or not 
     *                       	 
     * @param - Properties props	 	
     * @return boolean             	 
     * @throws void          	 
     */    	 		
    private boolean isDefault7zBinFile(Properties props){
        // True when no custom 7-Zip path is configured. Non-Windows systems, macOS included, check
        // the tools.7zip.lin.path key.
        return isWindows ? props.getProperty("tools.7zip.win.path") == null 
                            : props.getProperty("tools.7zip.lin.path") == null ;
    }


    /** 	 	
    * deleteDir  -To delete the file or Folder and its content
    *                       	 
    * @param - File fileToDelete	 	
    * @return boolean             	 
    * @throws Exception          	 
    */   
    public boolean deleteDir(File fileToDelete) throws Exception{
        boolean deleteDir = true;
        // Depth-first removal: the contents of a folder go before the folder itself.
        if(fileToDelete.isDirectory()){
            for(File file : fileToDelete.listFiles()){
                deleteDir = deleteDir(file);
                // Stops at the first child that cannot be deleted and returns false, leaving the
                // rest in place.
                if(!deleteDir){
                    LOGGER.log(Level.WARNING, "Unable to delete file [{0}]", file.getAbsolutePath());
                    return deleteDir;
                }
            }
        }
        LOGGER.log(Level.FINE, "File Deleted :: {0}", fileToDelete.getAbsoluteFile());
        // File.delete also gives false for a path that does not exist.
        return fileToDelete.delete();
    }


    /** 	 	
    * printErrorMessage  -To print Error message according to PPM Invoked Type
    *                       	 
    * @param - String message	 	
    * @return void             	 
    * @throws void          	 
    */    	 		
    protected void printErrorMessage(String message){
        // A GUI run shows a modal dialog, which waits until the user closes it; a console run just
        // prints the message.
        if(isPPMInvokedUsingGUI){
            JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), message);
        }
        else{
            ConsoleOut.println(message);
        }
    }

    /** 	 	
    * validatePgVersion  -To compare the first version with the second one (MAJOR/MINOR upgrade, LOWER or INVALID)
    *                       	 
    * @param - String pgvers1, String pgvers2	 	
    * @return VersionHandler           	 
    * @throws Exception	 	
    */    	 		
    protected VersionHandler validatePgVersion(String pgvers1,String pgvers2) throws Exception{
        // A version that could not be read makes the comparison INVALID, and install then skips
        // the data migration.
        if( pgvers1 == null || pgvers2 == null){
            return VersionHandler.INVALID;
        }
        // Both texts drop the same 22-character prefix as in install, leaving the dotted numbers
        // compared below.
        pgvers1 = pgvers1.substring(22,pgvers1.length());
        pgvers2 = pgvers2.substring(22,pgvers2.length());
        String[] vers1 = pgvers1.split("\\.");
        String[] vers2 = pgvers2.split("\\.");
        // Parts beyond the shorter version count as 0 in the loop, so "9.6" against "9.6.1"
        // compares 9=9 and 6=6 and gives MINOR.
        int maxLength = Math.max(vers1.length, vers2.length) ;
        int left = 0, right = 0;
        
        // Two-part versions compare major, then minor. For example, 10.5 against 10.3 gives MINOR,
        // 10.3 against 11.1 gives LOWER, and equal versions fall through to the loop.
        if(maxLength==2){
            if(Integer.valueOf(vers1[0])>Integer.valueOf(vers2[0])){
                        return VersionHandler.MAJOR;
            }
            else if(Integer.valueOf(vers1[0])<Integer.valueOf(vers2[0])){
                        return VersionHandler.LOWER;
            }
            else if(Integer.valueOf(vers1[1])>Integer.valueOf(vers2[1])){
                        return VersionHandler.MINOR;
            }
            else if(Integer.valueOf(vers1[1])<Integer.valueOf(vers2[1])){
                        return VersionHandler.LOWER;
            }
        }
        
        // For longer versions the first differing part decides between MAJOR and LOWER, and when
        // the first two parts are equal the result is MINOR. For example, 10.5 against 9.6.1 gives
        // MAJOR at index 0.
        for(int index =0; index < maxLength; index++){
            left = (index < vers1.length) ? Integer.valueOf(vers1[index]) : 0 ;
            right = (index < vers2.length) ? Integer.valueOf(vers2[index]) : 0 ;
            if(left < right){
                return VersionHandler.LOWER;
            }
            else if(left > right){
                return VersionHandler.MAJOR;
            }
            else if(index==1){
                return VersionHandler.MINOR;
            }
        }
        // Reached by single-part versions that are equal, such as "11" against "11".
        return VersionHandler.MINOR;
    }
    
    /**
     * Returns the host address for the given host name.
     *
     * @param  hostName hostname to be tested
     * @return ipAddress Host address for the given host name
     *
     */
    protected static String getHostAddress(String hostName) throws UnknownHostException
    {
        String ipAddress = hostName;
        if (hostName != null && hostName.equals("localhost"))
        {
            ipAddress = InetAddress.getByName(hostName).getHostAddress();
        }
        return ipAddress;
    }
    protected String getPostgresSuperUserPassword() throws Exception {
        // Hook for subclasses that can supply the super-user password; null here makes install use
        // the configured password or the default-password search.
        return null;
    }

    /**
     * Chooses the pg_dump mode in writeCommandForPgDumpRestore: ALL adds no flag, SCHEMA_ONLY adds
     * -s and DATA_ONLY adds -a. A null mode dumps the whole database without -t lists.
     */
    public enum MIGRATE_CONTROL
    {
        ALL, SCHEMA_ONLY, DATA_ONLY
    }
    /**
     * To upgrade postgres data from one old version to another new version
     * @param genPatchProps
     * @param currentVersSuffix
     * @param patchVersSuffix
     * @param pg_OldHome
     * @param pg_newHome
     * @return int (status code)
     * @throws Exception
     */
    protected int upgradeUsingDump(Properties genPatchProps, String currentVersSuffix, String patchVersSuffix, File pg_OldHome, File pg_newHome) throws Exception
    {
        boolean newDBStarted = false;
        boolean oldDBStarted = false;
        File scriptFileForDump = null;
        Properties newPG_props=new Properties();
        Properties oldPg_props = new Properties();
        Properties oldDbParams = new Properties();
        try
        {
            // install has already moved pg_newHome into pg_Home before calling this method, so the
            // swap runs only for callers that left the patch tree staged.
            if(pg_newHome.exists()){
                movePgDirectory(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath());
                movePgDirectory(pg_newHome.getAbsolutePath(), pg_Home.getAbsolutePath());
            }
            // pg_Home/data is replaced by a new cluster that uses the super-user password; the old
            // data stays in pgsql_old.
            executeInitPgsqlScript(true);
            // Extensions go into template1 first, so the database createDB makes below inherits
            // them.
            createPostgresExtensions("template1");
            newPG_props.setProperty("db.home", pg_Home.getAbsolutePath());
            Properties dbProperties = srcDbAdapter.getDBProps();
            // The super-user password is given to the adapter only for setting up the new
            // database, and it is removed again once the database exists.
            dbProperties.setProperty("superuser_pass",srcDbParams.getProperty("superuserpassword"));
            srcDbAdapter.initialize(dbProperties);
            preInvokeMigration(pg_OldHome, pg_Home);
            ((DefaultPostgresDBInitializer)srcDbAdapter.getDBInitializer()).initialize(newPG_props);
            LOGGER.info("Going to start new DB server");
            PersistenceInitializer.loadDBParams();
            // The data source and RelationalAPI are built on the adapter's properties before the
            // new server is set up; the RelationalAPI instance is not stored.
            DataSource dataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(),dbProperties).getDataSource();
            new RelationalAPI(srcDbAdapter,dataSource,null,dbProperties);
            // The application password is used when one is configured, and otherwise the
            // super-user password.
            String password = srcDbParams.getProperty("password") != null && !srcDbParams.getProperty("password").isEmpty() ? srcDbParams.getProperty("password") : srcDbParams.getProperty("superuserpassword");
            // setUpDB starts the new server, and createDB then creates the application database
            // from template1; from here on, finally stops the new server.
            srcDbAdapter.setUpDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), password);
            srcDbAdapter.createDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), password);
            newDBStarted = true;

            // superuser_pass is removed and the adapter reinitialised, so later adapter use does
            // not carry it.
            dbProperties.remove("superuser_pass");
            srcDbAdapter.initialize(dbProperties);

            // The initializer now points at pgsql_old, so the next setUpDB starts the old binaries
            // on the old data.
            oldPg_props.setProperty("db.home", pg_OldHome.getAbsolutePath());
            ((DefaultPostgresDBInitializer)srcDbAdapter.getDBInitializer()).initialize(oldPg_props);

            // The old server needs a port of its own while the new one holds the configured port.
            // For example, 5432 leads to a probe of 5433, 5434 and so on up to 65535.
            int port = (Integer)srcDbParams.get("Port");
            int newport = port+1;
            while(!Starter.isPortFree(newport)){
                ++newport;
                if(newport > 65535 ){
                    throw new Exception("Port is not available for starting old postgres");
                }
            }
            LOGGER.log(Level.INFO, "New Port for starting old DB :: "+newport);
            String newURL = srcDbParams.getProperty("url").replaceAll(""+port,""+newport);
            LOGGER.info("Going to initialize Old DB server");
            // Starts the old server on the new port with the application credentials; from here
            // on, finally stops it too.
            srcDbAdapter.setUpDB(newURL, srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
            oldDBStarted = true;

            String dbPropsFileName = System.getProperty("server.home")
                    + File.separator + "conf" + File.separator + "database_params.conf";
            // oldDbParams is a fresh copy of the file values with the new URL and its split parts.
            // Its Port is then the temporary one, which pg_dump -p and testSanity read.
            oldDbParams = PersistenceInitializer.getDBProps(dbPropsFileName);
            oldDbParams.put("url",newURL);
            // After this merge, oldDbParams describes the old server on its temporary port.
            oldDbParams.putAll(srcDbAdapter.splitConnectionURL(newURL));
            List<String> sortedTableList = null;
            List<String> sortedSkipTableList = null;

            try(Connection connection = DriverManager.getConnection(newURL, srcDbParams.getProperty("username"), srcDbParams.getProperty("password"))){
                // Skip tables come from a hook that returns null here. With none, a single dump of
                // the whole database is made further down.
                List<String> skipTables = getTablesToBeSkipped(connection);
                if (skipTables != null && !skipTables.isEmpty())
                {
                    LOGGER.log(Level.INFO, "Tables to be skipped during upgrade :: {0} :: {1}",new Object[]{skipTables.size(), skipTables});
                    // Skip table names are lower-cased, since removeAll matches exact strings
                    // against the names getTables returns.
                    List<String> skipTablesInLowerCase = new ArrayList<>(skipTables.size());
                    for (String table : skipTables)
                    {
                        skipTablesInLowerCase.add(table.toLowerCase());
                    }
                    // The tables to migrate are every table the adapter lists on the old server,
                    // minus the skip tables.
                    List<String> tablesToMigrate = srcDbAdapter.getTables(connection);
                    tablesToMigrate.removeAll(skipTablesInLowerCase);
                    Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
                    // A data source is built for the old server on its temporary port, so that
                    // HierarchyProcessor can read table relations from it.
                    dbProps.setProperty("url", dbProps.getProperty("url").replaceAll(""+port,""+newport));
                    dbProps.putAll(oldDbParams);
                    DataSource oldDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(),dbProps).getDataSource();
                    sortedTableList = new ArrayList<>(tablesToMigrate.size());
                    LOGGER.log(Level.INFO, "Sorting tables to be migrated based on hierarchy");
                    // Tables are ordered by the levels HierarchyProcessor reports, level 1 first,
                    // and batches are restored in that order.
                    HierarchyProcessor hierarchyProcessor = new HierarchyProcessor(tablesToMigrate, oldDataSource,srcDbAdapter);
                    final int levels = hierarchyProcessor.getTotalLevels();
                    for (int i = 1; i <= levels; i++)
                    {
                        LOGGER.log(Level.INFO, "Adding Tables to List :: Level :: {0}" ,i);
                        sortedTableList.addAll(hierarchyProcessor.getLevel(i));
                    }
                    // Skip tables get the same level ordering; their schemas are restored after
                    // all migrated tables.
                    sortedSkipTableList = new ArrayList<>(skipTables.size());
                    LOGGER.log(Level.INFO, "Sorting skip tables based on hierarchy to create schema");
                    hierarchyProcessor = new HierarchyProcessor(skipTables, oldDataSource,srcDbAdapter);
                    final int level = hierarchyProcessor.getTotalLevels();
                    for (int i = 1; i <= level; i++)
                    {
                        LOGGER.log(Level.INFO, "Adding Tables to List :: Level :: {0}",i);
                        sortedSkipTableList.addAll(hierarchyProcessor.getLevel(i));
                    }
                }
            }

            int fileCounter = 0 ;
            List<File> dumpFileList = new ArrayList<>();
            Map<File, List<String>> fileToTableMap = new HashMap<>();
            // Skip tables mean a table-by-table run in batches of scripts; otherwise one script
            // moves the whole database.
            if (sortedSkipTableList != null && !sortedSkipTableList.isEmpty())
            {
                LOGGER.log(Level.INFO, "Skip tables are not empty. Hence going to migrate by dumping table by table");
                int batchSize = Integer.parseInt(System.getProperty("dump.batchsize", "50"));
                LOGGER.log(Level.INFO, "table by table :: batchSize :: {0}", batchSize);
                // dump.batchsize is limited to 1 through 50, so 0, negative values and values
                // above 50 all become 50.
                if ((batchSize <= 0) || (batchSize > 50))
                {
                    batchSize = 50;
                }
                List<String> tableListBatch = new ArrayList<>(batchSize);
                for (int i = 0; i < sortedTableList.size(); i++)
                {
                    final String tableName = sortedTableList.get(i);
                    tableListBatch.add(tableName);
                    // A batch is written when it fills or at the last table. For example, 120
                    // tables with batch size 50 give scripts 1, 2 and 3 holding 50, 50 and 20
                    // tables.
                    if ((tableListBatch.size() % batchSize ==0) || (i+1 == sortedTableList.size()))
                    {
                        fileCounter++;
                        // Migrated tables are dumped with schema and data (ALL); fileCounter
                        // numbers every script file exec_pgdumpAndRestore_<n>.
                        scriptFileForDump = createScriptFileForDumpAndRestore(pg_Home.getAbsolutePath(),pg_OldHome.getAbsolutePath(),
                                     oldDbParams,srcDbParams,tableListBatch,MIGRATE_CONTROL.ALL,fileCounter);
                        dumpFileList.add(scriptFileForDump);
                        // A copy is stored because tableListBatch is cleared and reused for the
                        // next batch.
                        fileToTableMap.put(scriptFileForDump, new ArrayList<>(tableListBatch));
                        tableListBatch.clear();
                    }
                 }
                tableListBatch.clear();
                for (int i = 0; i < sortedSkipTableList.size(); i++)
                {
                    final String tableName = sortedSkipTableList.get(i);
                    tableListBatch.add(tableName);
                    if ((tableListBatch.size() % batchSize == 0) || (i+1 == sortedSkipTableList.size()))
                    {
                        fileCounter++;
                        // Skip tables are dumped schema-only, so the new database has their
                        // structure but no rows. Their script numbers continue after the data
                        // batches.
                        scriptFileForDump = createScriptFileForDumpAndRestore(pg_Home.getAbsolutePath(),pg_OldHome.getAbsolutePath(),
                                    oldDbParams,srcDbParams,tableListBatch,MIGRATE_CONTROL.SCHEMA_ONLY,fileCounter);
                        dumpFileList.add(scriptFileForDump);
                        fileToTableMap.put(scriptFileForDump, new ArrayList<>(tableListBatch));
                        tableListBatch.clear();
                    }
                  }
            }
            else
            {
                LOGGER.log(Level.INFO, "dump.db system property value from PostgresPreProcessor::: {0}", Boolean.getBoolean("dump.db"));
                LOGGER.log(Level.INFO, "Skip tables are empty. Hence going to migrate by dumping database to database");
                fileCounter++;
                // A null table list and a null mode make writeCommandForPgDumpRestore dump the
                // whole database without -t or -s/-a flags.
                scriptFileForDump=createScriptFileForDumpAndRestore(pg_Home.getAbsolutePath(),pg_OldHome.getAbsolutePath(),
                                        oldDbParams,srcDbParams,null,null,fileCounter);
                dumpFileList.add(scriptFileForDump);
            }
            LOGGER.log(Level.INFO, "Total count of fileCounter :: fileCounter :: {0}", fileCounter);
            PGUpdateUtil.showStatus("Migrating data",true, genPatchProps , currentVersSuffix, patchVersSuffix);

            List<String> errMsg = new ArrayList<>();
            // These error and ignore texts are passed to PGUpdateUtil.execPgUpgradeScript with
            // each batch.
            errMsg.add(" ignored.");
            errMsg.add("error:");
            errMsg.add("fatal:");
            List<String> ignoreMsg = new ArrayList<>();
            ignoreMsg.add("owner of extension");
            LOGGER.info("Script Files for Dump :: [ "+dumpFileList+" ]");
            long timeInMillis = System.currentTimeMillis();
            int currentBatchCount = 1;
            for(File batchFile : dumpFileList){
                PGUpdateUtil.showStatus("Migrating data ( "+ String.valueOf(currentBatchCount) +" / "+ String.valueOf(fileCounter) + " )",true, genPatchProps , currentVersSuffix, patchVersSuffix);
                currentBatchCount++;
                LOGGER.info("Going to execute the file :: "+batchFile.getAbsolutePath());
                // Each batch gets a new flag, so a result from the previous batch does not carry
                // over.
                AtomicBoolean errflag = new AtomicBoolean();
                boolean execStatus = false;
                try{
                    execStatus = PGUpdateUtil.execPgUpgradeScript(batchFile, srcDbParams,errMsg, ignoreMsg,errflag);
                }catch (IOException ioe) {
                    LOGGER.log(Level.INFO,"I/O error occured while trying to execute batch :: {0} | Stacktrace :: {1}", new Object[]{batchFile.getAbsolutePath() , ioe});
                }
                LOGGER.info("execStatus for the current batch :: "+execStatus);
                LOGGER.info("Going to wait for :: "+ Integer.parseInt(System.getProperty("batch.delay" , "2") ) * 1000 +"ms");
                // Waits batch.delay seconds (default 2) after each batch before checking the
                // result or going on.
                Thread.sleep(Integer.parseInt(System.getProperty("batch.delay" , "2") ) * 1000);
                // Retrying applies only when there is more than one script. The failed batch's
                // tables are dropped on the new server, in reverse order, and the same script is
                // run once more.
                if (!execStatus  && dumpFileList.size() > 1 ){
                    final List<String> failedTables =  fileToTableMap.get(batchFile);
                    LOGGER.info("FailedTables set :: ["+ failedTables +"]");
                    LOGGER.info("Going to retry by executing the file :: "+batchFile.getAbsolutePath());
                    if (failedTables != null && !failedTables.isEmpty() ) {
                        final String newPassword = srcDbParams.getProperty("password") != null && !srcDbParams.getProperty("password").isEmpty() ? srcDbParams.getProperty("password") : srcDbParams.getProperty("superuserpassword");
                        try(Connection newConnection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), newPassword);Statement newStatement = newConnection.createStatement()){
                            // Iterating from the end drops tables in the reverse of the order they
                            // were created in.
                            final ListIterator<String> dropTableItr = failedTables.listIterator(failedTables.size());
                            while (dropTableItr.hasPrevious()) {
                                final String dropTableName = dropTableItr.previous();
                                LOGGER.info("Going to drop table on exists :: " + dropTableName);
                                final String dropQuery = "DROP TABLE IF EXISTS " + dropTableName;
                                LOGGER.info("DropQuery :: " + dropQuery);
                                newStatement.execute(dropQuery);
                            }
                            LOGGER.info("Going to retry execution again for the tables");
                            LOGGER.info("Resetting atomic boolean value for retrying case");
                            errflag = new AtomicBoolean(); // To make sure the atomic boolean has valid data in retrying case.
                            execStatus = PGUpdateUtil.execPgUpgradeScript(batchFile, srcDbParams, errMsg, ignoreMsg, errflag);
                            LOGGER.info("Retry execStatus :: " + execStatus);
                            LOGGER.info("Going to wait for after retry :: "+ Integer.parseInt(System.getProperty("batch.delay" , "2") ) * 1000 +"ms");
                            Thread.sleep(Integer.parseInt(System.getProperty("batch.delay","2")) * 1000);
                        } catch (Exception e) {
                               e.printStackTrace();
                               execStatus = false ;
                            }
                     }
                }
                // A batch that still fails aborts the whole upgrade; the catch below logs the
                // exception and rethrows it to install, which rolls back.
                if(!execStatus){
                    throw new RuntimeException("PostgreSQL upgrade failed.");
                }
            }
            timeInMillis = System.currentTimeMillis() - timeInMillis;
            LOGGER.info("PostgresPreProcessor :: Overall time time taken for pgsql migration :: " + (timeInMillis/1000) + "sec");

            // test.sanity (default true) compares row counts table by table between the old and
            // new servers.
            if(Boolean.parseBoolean(genPatchProps.getProperty("test.sanity","true")))
            {
                if(!testSanity(oldDbParams, srcDbParams,sortedTableList)) {
                    throw new RuntimeException("PostgreSQL upgrade sanity failed.");
                }
            }
            // Timezone settings are checked only after all data and the sanity test have
            // succeeded.
            handlePgTimezone(genPatchProps);
        }
        catch(Exception e)
        {
            LOGGER.severe("Problem during upgrade.");
            e.printStackTrace();
            throw e;
        }
        finally
        {
            // The servers are stopped in reverse order of starting. Before each stop the
            // initializer is repointed at the tree that server runs from.
            if (oldDBStarted)
            {
                LOGGER.info("Going to stop old postgres");
                ((DefaultPostgresDBInitializer)srcDbAdapter.getDBInitializer()).initialize(oldPg_props);
                System.setProperty("stopscript", "true");
                srcDbAdapter.shutDownDB(oldDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
            }
            // The new server is stopped on the configured URL, which still names the original
            // port.
            if (newDBStarted)
            {
                LOGGER.info("Going to stop new postgres");
                ((DefaultPostgresDBInitializer)srcDbAdapter.getDBInitializer()).initialize(newPG_props);
                srcDbAdapter.shutDownDB(srcDbParams.getProperty("url"),srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
            }
            // The last script file written decides which _pgupgrade folder is moved into the logs;
            // this also runs when the upgrade failed.
            copyUpgradeLogs(scriptFileForDump, pg_OldHome, pg_Home);
        }

        // 1 is returned only when no exception occurred; every failure leaves as an exception.
        return 1;
    }
    /**
     * To get the tables to be skipped while migrating
     * @param connection
     * @return List List<String> : the tables which needs to be skipped
     */
    protected List<String> getTablesToBeSkipped(Connection connection)
    {
        // Hook for tables whose data should not be copied; null here means the whole database is
        // dumped at once.
        return null;
    }
    protected boolean testSanity(Properties oldDBProps, Properties newDBProps, List<String> migratedTables) throws Exception
    {
        // Both URLs must contain their own Port value, so counts are never taken twice from the
        // same server. For example, an old URL with ":5433" and Port 5433 passes.
        String oldURL = oldDBProps.getProperty("url");
        int oldPort = (Integer)oldDBProps.get("Port");
        if(!oldURL.contains(""+oldPort))
        {
            throw new RuntimeException ("Port mismatch in URL for Old DB");
        }
        String newURL = newDBProps.getProperty("url");
        int newPort = (Integer)newDBProps.get("Port");
        if(!newURL.contains(""+newPort))
        {
            throw new RuntimeException ("Port mismatch in URL for New DB");
        }

        // The PostgreSQL JDBC driver is loaded by name before any connection is opened.
        Class.forName("org.postgresql.Driver");

        LOGGER.log(Level.INFO, "Going to test sanity of migrated tables");

        // Without a table list, every table in the old database is checked, as "schema"."table".
        if(migratedTables == null || migratedTables.isEmpty()){
            migratedTables = getTableNamesForSanity(oldURL,oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
        }

        List<String> failedTableNames = new ArrayList<>();
        // The new server is logged into with the application password when set, and otherwise with
        // the super-user password, as in the restore.
        final String newPassword = newDBProps.getProperty("password") != null && !newDBProps.getProperty("password").isEmpty() ? newDBProps.getProperty("password") : newDBProps.getProperty("superuserpassword");
        try (Connection oldConnection = DriverManager.getConnection(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));Connection newConnection = DriverManager.getConnection(newURL, newDBProps.getProperty("username"), newPassword);Statement oldStatement = oldConnection.createStatement();Statement newStatement = newConnection.createStatement()) {
            for (String tableName : migratedTables) {
                long oldCount = getCount(oldStatement, tableName);
                long newCount = getCount(newStatement, tableName);
                // Unequal counts are collected instead of stopping, so the log lists every table
                // that failed.
                if (newCount != oldCount) {
                    LOGGER.log(Level.SEVERE, "[T] :: {0}, [O] :: {1}, [N] :: {2}", new Object[]{tableName, oldCount, newCount});
                    failedTableNames.add(tableName);
                } else {
                    LOGGER.log(Level.INFO, "[T] :: {0}, [O] :: {1}, [N] :: {2}", new Object[]{tableName, oldCount, newCount});
                }
            }
        }
        if (!failedTableNames.isEmpty())
        {
            LOGGER.log(Level.SEVERE, "Sanity failed for tables :: {0}", failedTableNames);
        }
        // True only when every checked table has the same row count on both servers; an empty
        // table list also gives true.
        return failedTableNames.isEmpty();
    }

    /**
     * To get count of the specified table
     * @param statement
     * @param tableName
     * @return long
     * @throws SQLException
     */
    private long getCount(Statement statement, String tableName) throws SQLException
    {
        // The table name is put into the SQL as given, so names from getTableNamesForSanity arrive
        // already quoted.
        try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + tableName))
        {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }
    
    /**
     * To get all the tables to do sanity test between old & new postgres
     * @param url
     * @param username
     * @param password
     * @return List
     * @throws SQLException
     */
    protected List<String> getTableNamesForSanity(String url, String username, String password) throws SQLException{
        // Lists every base table in every schema of the given database through JDBC metadata.
        List<String> tableList = new ArrayList<>();
        try (Connection oldConnection = DriverManager.getConnection(url, username, password)) {
            DatabaseMetaData md = oldConnection.getMetaData();
            String[] types = { "TABLE" };
            try (ResultSet rs = md.getTables(null, null, "%", types)) {
                while (rs.next()) {
                    // Each name is schema-qualified and quoted, for example "public"."Orders", so
                    // mixed-case names survive in the COUNT query.
                    tableList.add(quoteIdentifier(rs.getString("TABLE_SCHEM")) + "." + quoteIdentifier(rs.getString("TABLE_NAME")));
               }
            }
        }
        return tableList;
    }

    private static String quoteIdentifier(String name) {
        // Embedded double quotes are doubled, so my"tab becomes "my""tab".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
    /**
     * To create the dump and restore script file for the given batch of tables
     * @param pg_Home
     * @param pg_oldHome
     * @param oldDBParams
     * @param newDBParams
     * @param tableListBatch
     * @param type
     * @param counter
     * @return File (created script file)
     * @throws Exception
     */
    private File createScriptFileForDumpAndRestore(String pg_Home, String pg_oldHome, Properties oldDBParams, Properties newDBParams,
                                                      List<String> tableListBatch, MIGRATE_CONTROL type, int counter) throws Exception
    {
        BufferedWriter buffWriter = null;
        String pathToScriptFile = null;
        File scriptFileForMigration = null;
        try
        {
            // Shares the _pgupgrade folder with pg_upgrade's script; mkdirs creates it when
            // needed.
            File pgUpgradeDir = new File(serverHome.getAbsolutePath()+File.separator+"_pgupgrade");
            pgUpgradeDir.mkdirs();
            // Scripts are numbered by counter, for example exec_pgdumpAndRestore_3.sh, so each
            // batch has its own file.
            pathToScriptFile = pgUpgradeDir.getAbsolutePath() + File.separator + "exec_pgdumpAndRestore_" + counter + (isWindows ? ".bat" : ".sh");
            scriptFileForMigration = new File(pathToScriptFile);
            if(!scriptFileForMigration.exists())
            {
                scriptFileForMigration.createNewFile();
            }
            buffWriter = new BufferedWriter(new FileWriter(scriptFileForMigration));
            // Windows scripts first set the client encoding to UTF-8, and they switch the console
            // code page to 65001 unless ignore.chcp is true.
            if(isWindows)
            {
                buffWriter.write("SET PGCLIENTENCODING=utf-8\n");
                if(!Boolean.getBoolean("ignore.chcp"))
                {
                    buffWriter.write("chcp 65001\n");
                }
            }
            // The file holds one pg_dump-to-psql pipeline followed by a newline.
            buffWriter.write(writeCommandForPgDumpRestore(pg_Home,pg_oldHome, oldDBParams, newDBParams, tableListBatch, type));
            buffWriter.write("\n");
            buffWriter.flush();
        }
        catch(Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Cannot create " + pathToScriptFile + " for migration.");
            throw exp;
        }
        finally
        {
            if(buffWriter != null)
            {
                buffWriter.close();
            }
        }
        // The directory is set to 755, so the postgres user can enter it when the scripts are
        // wrapped in su but cannot write to it.
        UpdateManagerUtil.changePermissionOfFile(scriptFileForMigration.getParent(), false, "755");
        return scriptFileForMigration;
    }

    /**
     *
     * @param pgHome
     * @param pg_oldHome
     * @param oldDBParams
     * @param newDBParams
     * @param sortedTableList
     * @return String dump command
     * @throws Exception
     */

    private String writeCommandForPgDumpRestore(String pgHome, String pg_oldHome, Properties oldDBParams, Properties newDBParams,
                                                   List<String> sortedTableList, MIGRATE_CONTROL type) throws Exception
    {
        // The same resolved host is used for both servers, since the old and new servers run on
        // the same machine.
        String hostAddress = PGUpdateUtil.getHostAddress((String)srcDbParams.get("Server"));
        final StringBuilder cmdBuilder = new StringBuilder();
        // The dump uses the old tree's pg_dump against the old server on its temporary port. For
        // example: "<old>/bin/pg_dump" -Uapp -p 5433 -h 127.0.0.1.
        cmdBuilder.append( "\""+ pg_oldHome + File.separator + "bin" + File.separator + (isWindows ? "pg_dump.exe" : "pg_dump" )+"\"");
        cmdBuilder.append(" -U");
        cmdBuilder.append(oldDBParams.getProperty("username"));
        cmdBuilder.append(" -p ");
        cmdBuilder.append(oldDBParams.get("Port"));
        cmdBuilder.append(" -h "+hostAddress);
        // With a mode set, -s or -a is added and each table becomes its own -t option. A null mode
        // dumps everything.
        if (type != null)
        {
            if (type == MIGRATE_CONTROL.SCHEMA_ONLY)
            {
                cmdBuilder.append(" -s ");
            }
            else if (type == MIGRATE_CONTROL.DATA_ONLY)
            {
                cmdBuilder.append(" -a ");
            }
            if (sortedTableList != null && !sortedTableList.isEmpty())
            {
                for (String tableName : sortedTableList)
                {
                    cmdBuilder.append(" -t ");
                    cmdBuilder.append(tableName );
                }
            }
        }
        // -x leaves out privilege statements, and -w makes pg_dump fail rather than prompt for a
        // password.
        cmdBuilder.append(" -x ");
        cmdBuilder.append(" -w ");
        cmdBuilder.append(oldDBParams.getProperty("DBName"));
        // The dump output goes straight into the new tree's psql on the configured port, so no
        // dump file is written.
        cmdBuilder.append(" | ");
        cmdBuilder.append("\"" + pgHome + File.separator + "bin" + File.separator + (isWindows ? "psql.exe" : "psql") +"\"");
        cmdBuilder.append(" -U");
        cmdBuilder.append(newDBParams.getProperty("username"));
        cmdBuilder.append(" -p ");
        cmdBuilder.append(newDBParams.get("Port"));
        cmdBuilder.append(" -h "+hostAddress);
        cmdBuilder.append(" -w ");
        // psql connects to a database with the same name, which createDB made on the new server.
        cmdBuilder.append(oldDBParams.getProperty("DBName"));

        // As root on Unix-like systems, the whole pipeline runs as the postgres user after a cd
        // into _pgupgrade.
        if(!isWindows && PGUpdateUtil.isCurrentUserLinuxRootUser()){
            final String changeDir = "cd \"" + serverHome.getAbsolutePath()+ File.separator + "_pgupgrade\";";
            return "su postgres -m -c \"" + changeDir + cmdBuilder.toString()+ "\"";
        }
        return cmdBuilder.toString();
    }

    protected void copyUpgradeLogs(File upgradeScriptFile, File oldPgHome, File newPgHome)
    {
        // Each run gets its own logs/pgupgradelogs_<yyyyMMddHHmmss> folder, so earlier logs are
        // never overwritten.
        String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        File logsBackupFolder =  Paths.get(serverHome.getPath(), "logs", "pgupgradelogs_"+suffix).toFile();
        logsBackupFolder.mkdirs();
        try
        {
            LOGGER.log(Level.INFO, "Moved {0} to {1}", new Object[]{upgradeScriptFile.getParent(), Paths.get(logsBackupFolder.getPath(), "_pgupgrade").toFile().getAbsolutePath()});
            // The whole script folder is moved, scripts and logs alike, using movePgDirectory's
            // retries.
            boolean status = movePgDirectory(upgradeScriptFile.getParent(), Paths.get(logsBackupFolder.getPath(), "_pgupgrade").toFile().getAbsolutePath());
            LOGGER.log(Level.INFO, "Moved {0} to {1} :: [{2}]", new Object[]{upgradeScriptFile.getParent(), logsBackupFolder, status});
            // The server logs under data/pg_log of the old and new trees are copied, not moved, to
            // pg_log_old and pg_log_new. Errors are only printed.
            File oldPgLogs = Paths.get(oldPgHome.getPath(), "data", "pg_log").toFile();
            if (oldPgLogs.exists())
            {
                PostgresPreProcessor.copyDirectory(oldPgLogs,new File(logsBackupFolder, "pg_log_old"));
            }
            File newPgLogs = Paths.get(newPgHome.getPath(), "data", "pg_log").toFile();
            if (newPgLogs.exists())
            {
                PostgresPreProcessor.copyDirectory(newPgLogs,new File(logsBackupFolder, "pg_log_new"));
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    private static boolean updatePasswordInDBConf(String password) throws IOException
    {
        // Rewrites the database_params.conf path that PersistenceInitializer reports, and throws
        // if that file does not exist.
        String fileNameWithAbsolutePath = PersistenceInitializer.getDBParamsFilePath();
        File dbparamsPath = new File(fileNameWithAbsolutePath);
        if (!dbparamsPath.exists())
        {
            throw new FileNotFoundException("Specified File Not Found :: [" + fileNameWithAbsolutePath + "]");
        }
        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw =null;
        boolean addedNewPassword = false;
        try
        {
            br = new BufferedReader(new FileReader(dbparamsPath));
            String str = br.readLine();
            // Matches whole trimmed lines that start with optional '#' characters, then
            // "password", then '=' or a space. For example, "password=x", "#password=y" and
            // "password x" all match.
            final String PASSWORD_REGEX = "(#*)(password)(=| ).*";
            Pattern passwordPattern = Pattern.compile(PASSWORD_REGEX);
            while(str != null)
            {
                str = str.trim();
                // Every matching line is dropped, and the new "password=<value>" line takes the
                // place of the first match.
                if(str.matches(PASSWORD_REGEX))
                {
                    // For example, the lines "#password=a" and "password=b" collapse into one
                    // "password=<new>" line at the first one's position.
                    if (!addedNewPassword)
                    {
                        buffer.append("password="+password+"\n");
                        addedNewPassword = true;
                    }
                }
                else
                {
                    buffer.append(str+"\n");
                }
                str = br.readLine();
            }
            // A file without any password line gets the new line appended at the end.
            if (!addedNewPassword)
            {
                buffer.append("password="+password+"\n");
                addedNewPassword = true;
            }
            bw = new BufferedWriter(new FileWriter(dbparamsPath));
            bw.write(buffer.toString());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
       finally
        {
            if(br != null)
            {
                br.close();
            }
            if(bw != null)
            {
                bw.close();
            }
        }
        // True whenever the rewrite completes; a failure comes back as an exception.
        return addedNewPassword;
    }

}
