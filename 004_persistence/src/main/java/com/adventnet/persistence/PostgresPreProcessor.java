/*
 * Upgrades or reverts a bundled PostgreSQL installation as a patch pre-processing step, through
 * the PrePostProcessInterface methods install and revert. install resolves the server and pgsql
 * homes and finds a 7-Zip binary. It renames the existing pgsql folder to
 * Patch/<patchversion>/pgsql_old and extracts the patch's pgsql archive in its place. It then
 * either moves the old data folder across, when the versions differ only beyond the second number,
 * or runs pg_upgrade through a generated script. revert renames pgsql_old back into place. Both
 * keep shared state in static fields: cleanUp needs serverHome and backUpDir, and the pg_upgrade
 * command needs srcDbParams, which only stopPostgresDBServer fills. Failure paths return 9, while
 * completed or skipped runs return 1.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileNameFilter;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class PostgresPreProcessor implements PrePostProcessInterface{

    private static final Logger LOGGER = Logger.getLogger(PostgresPreProcessor.class.getName());
    /**
     * Set by the static block; an OS name the block doesn't match leaves it false, so such systems
     * take the non-Windows paths (sh, chmod, su, lin archive names).
     */
    private static boolean isWindows;
    private static final String OSNAME = System.getProperty("os.name").trim(); 
    private static File pg_Home = null;
    private static File serverHome = null;
    /**
     * Patch/<patchversion>/<context>/PreInstall under the server home, set by install and revert;
     * the 7-Zip binary, the patch archive and the pg_resetxlog resources are looked up beneath it,
     * and cleanUp deletes parts of it.
     */
    private static String backUpDir = null;
    /**
     * Both are filled only by stopPostgresDBServer; writeCommandForPgUpgrade reads the Server
     * entry and execPgUpgrade the password from srcDbParams, so the DB stop has to happen before
     * the pg_upgrade steps.
     */
    private static DBAdapter srcDbAdapter = null;
    private static Properties srcDbParams = null;

    /**
     * Result of validatePgVersion: MAJOR when the first or second number of the first version is
     * higher, MINOR when both match, LOWER when either is lower first, INVALID when either version
     * is null.
     */
    private enum VersionHandler{
        MINOR,
        MAJOR,
        LOWER,
        INVALID
    }
    
    /**
     * Lower-cases with Locale.ENGLISH so the match doesn't depend on the default locale; Linux is
     * matched exactly, Mac by substring.
     */
    static
    {
        if ( OSNAME.toLowerCase( Locale.ENGLISH ).contains("windows") )
        {
            isWindows = true ;
        }
        else if ( OSNAME.toLowerCase( Locale.ENGLISH ).equals( "linux" ) || OSNAME.toLowerCase( Locale.ENGLISH ).equalsIgnoreCase("sunos") || OSNAME.toLowerCase( Locale.ENGLISH ).contains( "mac os" ) )
        {
            isWindows = false ;
        }
    }
    /**
     * Data model reported by the JVM; it is compared with "64" to pick the 7-Zip file name, the
     * patch archive name and the pg_resetxlog resource folder.
     */
    protected String architecture = System.getProperty("sun.arch.data.model");
    

    /**
     * The major branch needs srcDbParams, and it is always loaded there: that branch requires
     * StartDBServer and DBName postgres, and it is only reached when pgsql existed, which is also
     * when the server was stopped.
     */
    @Override
    public int install( Properties props ) {
        // Marks the running operation as 1 for install; revert sets 2 for the same property.
        System.setProperty( "UpdateOperation", String.valueOf(1));
        String currentVersion = null;
        String patchVersion = null;
        boolean pgMajorUpgrade = false;
        boolean dataDirMoved = false;
        try {
            // Initialisation and pre-checks run before any pgsql folder is touched; any failure
            // returns 9.
            UpdateManagerUtil.init( props );
            serverHome = new File(UpdateManagerUtil.getServerDir());
            UpdateManagerUtil.checkServerStatus();
            UpdateManagerUtil.checkForPPMErrors();
        } 
        catch ( Exception ex )
        {
            LOGGER.log( Level.SEVERE , null , ex );
            // cleanUp builds its paths from serverHome, so it can only run once serverHome was
            // resolved.
            if ( serverHome != null )
            {
                cleanUp();
            }
            return 9;
        }
        // Example: server home /opt/app, patchversion P and context C give
        // /opt/app/Patch/P/C/PreInstall; a missing property appears as the text null in the path,
        // since StringBuilder appends null that way.
        backUpDir = buildString( serverHome.getAbsolutePath() , File.separator , "Patch" ,
                File.separator , props.getProperty( "patchversion" ) , File.separator ,
                props.getProperty( "context" ) , File.separator , "PreInstall" );
        // The 7-Zip binary is taken from the patch's PreInstall folder first, then from the same
        // relative path under the server home.
        String _7zaFilePath = buildString( backUpDir , File.separator ,
                UpdateManagerUtil.get7zipPath( props , OSNAME.toLowerCase( Locale.ENGLISH ) ) );
        File _7zaFile = new File( _7zaFilePath );
        if (!_7zaFile.exists())
        {
            _7zaFilePath = buildString( serverHome.getAbsolutePath() , File.separator ,
                    UpdateManagerUtil.get7zipPath( props , OSNAME.toLowerCase( Locale.ENGLISH ) ) );
            _7zaFile = new File( _7zaFilePath );

            if ( !_7zaFile.exists() && !isWindows && architecture.equals("64") )    // Handle 64bit linux 7z file rename operation. ex: 7z_lin_64->7z_lin
            {
                try {
                    // Drops a trailing _64 (three characters) or _mac (four characters); the
                    // trimmed path isn't checked for existence here, so extractZip reports it if
                    // it is missing.
                    String fileName = _7zaFile.getName();
                    if(_7zaFile.getName().endsWith("_64"))
                        fileName = fileName.substring(0,fileName.length() - 3);
                    else if(_7zaFile.getName().endsWith("_mac"))
                        fileName = fileName.substring(0,fileName.length() - 4);
                    _7zaFilePath = buildString(_7zaFile.getParentFile().getCanonicalPath(),File.separator,fileName);
                    _7zaFile = new File(_7zaFilePath);
                } 
                catch ( IOException ioe )
                {
                    ioe.printStackTrace();
                    cleanUp();
                    return 9;
                }
            }
        }
        // db.home takes precedence over server.home/pgsql.
        pg_Home = new File(System.getProperty("db.home",(System.getProperty("server.home") + File.separator + "pgsql")));
        try  
        {
            if(!pg_Home.getCanonicalPath().endsWith("pgsql"))   // Considering default dbHome
            {
                // Example: db.home=/data/pg resolves to a path that doesn't end in pgsql, so
                // pg_Home falls back to <serverHome>/pgsql.
                pg_Home = new File(serverHome+File.separator+"pgsql");
            }
        } 
        catch ( IOException ioe )
        {
            ioe.printStackTrace();
            cleanUp();
            return 9;
        }
        LOGGER.log( Level.INFO , "serverHome ::: {0}" , serverHome.getAbsolutePath());
        LOGGER.log( Level.INFO , "dbHome ::: {0}" , pg_Home.getAbsolutePath());
        LOGGER.log( Level.INFO , "Architecture ::: {0}" , architecture);
        try
        {
            // When no platform-specific 7-Zip path property is set, the binary found above is also
            // copied to tools/archiver/7za under the server home.
            if ( isDefault7zBinFile( props ) )
            {
                copy7zbinary( _7zaFile ,
                        new File( serverHome.getAbsolutePath() + File.separator + "tools" + File.separator + "archiver" ) );
            }
        }
        catch ( IOException ex )
        {
            cleanUp();
            LOGGER.log( Level.SEVERE , "Exception occured while copying 7z binary file" , ex );
            return 9;
        }
        // DBName and StartDBServer gate the data steps: they run only when DBName is postgres, in
        // any case, and StartDBServer parses as true.
        String fileName = ( ( System.getProperty( "server.home" ) + "/conf/Persistence/persistence-configurations.xml" ) );
        ConfigurationParser cp;
        try {
            cp = new ConfigurationParser( fileName );
        } 
        catch ( Exception ex )
        {
            LOGGER.log( Level.SEVERE , "Exception occured while parsing persistence-configurations.xml" , ex );
            cleanUp();
            return 9;
        }
        String dbName = cp.getConfigurationValue("DBName");
        // Boolean.valueOf yields false for a missing value, so an absent StartDBServer skips
        // stopping the server and migrating data.
        boolean startDBServer = Boolean.valueOf( cp.getConfigurationValue("StartDBServer")); 
        LOGGER.log(Level.INFO,"DBName ::: {0}",dbName);
        LOGGER.log(Level.INFO,"startDBServer ::: {0}",startDBServer);
        LOGGER.log(Level.INFO,"isWindows ::: {0}",isWindows);
        // The existing installation is renamed to this folder; revert looks for the same path to
        // undo the patch.
        File pg_OldHome = new File( serverHome.getAbsolutePath() + File.separator + "Patch" + File.separator + props.getProperty("patchversion") + File.separator + "pgsql_old" );
        // Defaults to 9.4; it is matched as a substring of the full version strings, both here and
        // in proceedMigration.
        String expectedPgVersion = props.getProperty("pgsql.patch.version", "9.4");
        boolean skipUpgrade  = Boolean.valueOf( props.getProperty("skip.migration.nopgsql", "false") );

        // With skip.migration.nopgsql=true and any DBName other than postgres, install returns 1
        // without touching pgsql; with DBName postgres the flag has no effect.
        if(skipUpgrade && !dbName.equalsIgnoreCase("postgres")){
            LOGGER.info("Skip migration for non pgsql-db set as true, hence ignoring DB migration steps.");
            return  1;
        }

        int returnVal;
        try
        {
        	// When no pgsql folder exists, currentVersion stays null and only the extraction runs;
        	// validatePgVersion then returns INVALID and install returns 1 with the patch pgsql in
        	// place.
        	if( pg_Home.exists() )
            {
                currentVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
                LOGGER.log(Level.INFO,"Current Postgres version before DB migration ::: {0}",currentVersion);
                // A null version skips the proceedMigration test, and the migration goes ahead.
                if(currentVersion != null && !proceedMigration(currentVersion,expectedPgVersion,props)){
                    LOGGER.info("Postgres database already migrated/proceedMigration() returned false, hence ignoring DB migration steps.");
                    return  1;
                }
                // Canonical paths are compared here, so symbolic links are resolved before the
                // containment test.
                if(!handleDBMigration( serverHome.getCanonicalPath(), pg_Home.getCanonicalPath() )){
                    LOGGER.info("Postgres database migration skipped, dbHome located outside of the serverHome.");
                    return 1;
 }
                // The server is stopped before the rename, because files open in pgsql make it
                // fail; this call also loads srcDbParams for pg_upgrade.
                if(startDBServer && dbName.equalsIgnoreCase("postgres")){
                    stopPostgresDBServer();
                }
                // A false result from this rename returns 9 before anything is extracted; the
                // finally block still runs cleanUp.
                boolean isMoved = moveDirectory(pg_Home.getAbsolutePath(),pg_OldHome.getAbsolutePath());
                if( !isMoved )
                {
                    LOGGER.severe( "Unable to rename existing Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again." );
                    printErrorMessage( "Postgres DB migration failed. The action can't be completed because the folder or a file in it is open in another program. \nClose the folder or file and try again." );
                    return 9;
                }
                LOGGER.log(Level.INFO, currentVersion+" successfully renamed to {0}",pg_OldHome.getAbsolutePath());
            }
            // Text after the first 22 characters of the version string, used in progress messages
            // and as the pg_resetxlog folder key; empty when there was no existing pgsql.
            String currentVersSuffix = (currentVersion != null) ? currentVersion.substring( 22 , currentVersion.length() ) : "";

            // Example: a 64-bit Linux JVM reads PreInstall/pgsql_patch/pgsql_64_lin.7z.
            String zipFile = new File( backUpDir + File.separator + "pgsql_patch" + File.separator + getZipFileName() ).getAbsolutePath() ;
            UpdateManagerUtil.showProgressMessage( "Extracting patch pgsql" , "" , 0 , props );

            // Extracted into the parent of pg_Home, so the archive must contain the pgsql folder
            // itself to recreate pg_Home. A non-zero 7-Zip exit code fails the extraction; the
            // version check below confirms the extracted build.
            extractZip( _7zaFile , zipFile , pg_Home.getParent() ,props);
            // The version is read from the freshly extracted folder; one that doesn't contain
            // expectedPgVersion throws, and the catch block puts the old folder back.
            patchVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());

            if (patchVersion.contains(expectedPgVersion)) {
                UpdateManagerUtil.showProgressMessage("Completed extracting" , "" , 100 , props);
            } else {
                String errorMsgForVersionMismatch = "Skipping pgsql migration..the patch version [" +
                        patchVersion + "] in the ppm " + "is not the expected pgsql version {" +
                        expectedPgVersion + "} specified.";
                printErrorMessage(errorMsgForVersionMismatch);
                UpdateManagerUtil.showProgressMessage( "Uninstalling.." , "PostgreSQL upgradation failed" , 0 , props );
                throw new Exception(errorMsgForVersionMismatch);
            }
            // Patch is compared against current, on the text after 22 characters: 9.4.26 against
            // 9.2.10 is MAJOR, 9.4.26 against 9.4.10 is MINOR, and 9.2.x against 9.4.x is LOWER.
            switch (validatePgVersion(patchVersion,currentVersion)){
                case MAJOR:
                    pgMajorUpgrade = true;
                    break;
                case MINOR:
                    pgMajorUpgrade = false;
                    break;
                case INVALID: //not our db
                    LOGGER.info("Skipping data folder migration since migration is supported only for bundled pgsql.");
                    return 1;
                case LOWER: //downGradation not supported..revert path required
                    printErrorMessage("Skipping pgsql migration..the patch version [" +
                            patchVersion + "] is older to the current version [" +
                            currentVersion + "]");
                    throw new Exception("Skipping pgsql migration..the patch version [" +
                            patchVersion + "] is older to the current version [" + currentVersion + "]");
                default:
                    break;
             }
            // Only major upgrades make sure the old installation's bin folder holds a pg_resetxlog
            // whose version matches the old setup.
            if(pgMajorUpgrade){
                prepareExistingSetupForUpgrade(pg_OldHome,currentVersSuffix);
            }
            // Same 22-character cut as currentVersSuffix, used in the progress messages below.
            String patchVersSuffix = patchVersion.substring( 22, patchVersion.length() );

          // Data is migrated only when the old installation had a data folder and the bundled
          // postgres server is in use; otherwise the else branch drops the patch's own data
          // folder.
          File oldDataDir = new File( buildString( pg_OldHome.getAbsolutePath(), File.separator, "data" ) );
          if( oldDataDir.exists() && startDBServer && dbName.equalsIgnoreCase("postgres"))
          {
            // Minor upgrade: the old data folder is reused as it is; the patch's data folder is
            // removed and the old one is renamed in.
            if (!pgMajorUpgrade)
            {
                UpdateManagerUtil.showProgressMessage("Migrating data..please wait","Upgrading PostgreSQL from "+currentVersSuffix+" to "+patchVersSuffix,40,props);

                // A data folder already present in the patch would make the rename fail, so it is
                // deleted first; if deletion fails, the exception lands in the catch block, which
                // restores the old installation.
                if(new File(buildString( pg_Home.getAbsolutePath(), File.separator, "data" )).exists()){
                    if(!deleteDir(new File(buildString( pg_Home.getAbsolutePath(), File.separator, "data" )))){
                        LOGGER.severe("Unable to remove the patch pgsql/data folder before migrating[minor] to "+patchVersSuffix);
                        UpdateManagerUtil.showProgressMessage("Data migraiton failed...reverting","Upgrading PostgreSQL from "+currentVersSuffix+" to "+patchVersSuffix,0,props);
                        throw new Exception("Unable to remove the patch pgsql/data folder before migrating[minor] to "+patchVersSuffix);
                    }
                    else{
                        LOGGER.info("Removed patch pgsql/data folder before migrating[minor] to "+patchVersSuffix);
                    }
                }
                // The old data is moved by rename into the new pgsql; dataDirMoved lets the catch
                // block move it back before restoring pgsql_old.
                boolean moveDirectory = moveDirectory( oldDataDir.getCanonicalPath(), buildString( pg_Home.getAbsolutePath() , File.separator , "data" ) );

                if ( moveDirectory )
                {
                    dataDirMoved = true;
                    LOGGER.info( "Data directory successfully moved." );
                    LOGGER.info( "Excecuting initPgsql script to change data directory permission" );
                    // An exception from initPgsql here reaches the catch block, which moves the
                    // data back because dataDirMoved is already true.
                    executeInitPgsqlScript();
                    // Success flag published through System properties; install sets it only after
                    // a completed data migration.
                    System.setProperty("pgsql.patch.install.status","true");
                    returnVal = 1;
                    LOGGER.log(Level.INFO,"Current Postgres version after DB migration ::: {0}",UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath()));
                }
                else
                {
                    LOGGER.severe( "Data directory movement failed, hence reverting to " + currentVersion + "The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again." );
                    printErrorMessage( "Postgres DB migration failed. The action can't be completed because the folder or a file in it is open in another program. \nClose the folder or file and try again.");
                    UpdateManagerUtil.showProgressMessage( "data migraiton failed...reverting" , "Upgrading PostgreSQL from "+currentVersSuffix+" to "+patchVersSuffix , 0 , props );
                    // No exception is thrown on this path, so the catch block's restore doesn't
                    // run; restorePgHome parks the patch pgsql and returns the old folder, whose
                    // data never left it.
                    restorePgHome( pg_OldHome );
                    returnVal = 9;
                }
            } //minor-upgrade-end
            else
            {
                // Major upgrade: the old cluster stays in pgsql_old, and pg_upgrade writes the new
                // cluster into the patch's pgsql/data.
                UpdateManagerUtil.showProgressMessage("Setting folder permissions","Upgrading PostgreSQL from "+currentVersSuffix+" to "+patchVersSuffix,40,props);

                preInvokeMigration(pg_OldHome,pg_Home);

                LOGGER.info( "Executing initPgsql for the patch pgsql for setting directory permissions" );
                executeInitPgsqlScript();
                // The permission script lives under tools/postgres/bin; if it is absent, install
                // throws before the pg_upgrade script is written, and the catch block restores the
                // old installation.
                String changePermScriptPath = getChangeDirScriptPath();
                if(!new File(changePermScriptPath).exists()){
                    printErrorMessage("change_datadir_perm(.sh/.bat) which is required for changing directory permissions is missing."
                            +"Kindly add the necessary files and Try again.");
                    UpdateManagerUtil.showProgressMessage( "Uninstalling.." , "PostgreSQL upgradation failed" , 0 , props );
                    throw new FileNotFoundException("The file "+ changePermScriptPath + " which is required for changing directory permissions is missing.");
                }
                // chmod 755 on non-Windows systems so the script can run; on Windows this call
                // does nothing.
                changePermissionOfFile(changePermScriptPath, false);
                // Permissions are adjusted on the old data folder, on ext_conf if present, and on
                // Windows on the _pgupgrade folder, before pg_upgrade uses them.
                executeChangeDirPermsScript( changePermScriptPath , pg_OldHome.getAbsolutePath()+File.separator+"data" );
                if(new File(pg_Home.getAbsolutePath()+File.separator+"ext_conf").exists()){
                    LOGGER.log( Level.INFO , "pgsql/ext_conf folder exists :: setting permissions" );
                    executeChangeDirPermsScript( changePermScriptPath , pg_Home.getAbsolutePath()+File.separator+"ext_conf" );
                }
                // Writes <serverHome>/_pgupgrade/exec.sh, or exec.bat on Windows, holding the
                // single pg_upgrade command line.
                File scriptFileToBeExecuted = createScriptFileForPgUpgrade(pg_OldHome.getAbsolutePath(),pg_Home.getAbsolutePath(),props);
                if(isWindows){
                    executeChangeDirPermsScript( changePermScriptPath , scriptFileToBeExecuted.getParent() );
                }
                UpdateManagerUtil.showProgressMessage("Migrating data..please wait","Upgrading PostgreSQL from "+currentVersSuffix+" to "+patchVersSuffix,50,props);
                try {
                    // A non-zero exit returns false and is turned into an exception, so the catch
                    // block restores pgsql_old.
                    if(!execPgUpgrade(scriptFileToBeExecuted)){
                        UpdateManagerUtil.showProgressMessage("Upgradation failed...while migrating data","Upgrading PostgreSQL from "+currentVersSuffix+" to "+patchVersSuffix,0,props);
                        throw new Exception("Postgres Migration failed while upgrading data from "+currentVersion+"..refer pgupgrade logs for more information");
                    }
                } finally {
                    // Runs on success and on failure: the _pgupgrade folder holding the script is
                    // moved under logs/pgupgradelogs_ plus a 14-digit yyyyMMddHHmmss stamp, and
                    // each cluster's pg_log is copied beside it.
                    String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
                    File logsBackupFolder = new File(serverHome+File.separator+"logs","pgupgradelogs_"+suffix);
                    logsBackupFolder.mkdirs();

                    boolean status = moveDirectory(scriptFileToBeExecuted.getParent(),logsBackupFolder+File.separator+"_pgupgrade" );
                    LOGGER.log( Level.INFO , "Moved {0} to {1} :: [{2}]" , new Object[] { scriptFileToBeExecuted.getParent() , logsBackupFolder , status } );
                    //copy pg_log to old/new dir
                    try{
                        File oldPgLogs = new File(pg_OldHome.getAbsolutePath()+File.separator+"data"+File.separator+"pg_log");
                        if(oldPgLogs.exists()){
                            copyDirectory(oldPgLogs,new File(logsBackupFolder,"pg_log_old"));
                        }
                        File newPgLogs = new File(pg_Home.getAbsolutePath()+File.separator+"data"+File.separator+"pg_log");
                        if(newPgLogs.exists()){
                            copyDirectory(newPgLogs,new File(logsBackupFolder,"pg_log_new"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Set only after pg_upgrade succeeded; the msvcr dlls copied into the old bin are
                // then removed by postInvokeMigration.
                System.setProperty("pgsql.patch.install.status","true");
                postInvokeMigration(pg_OldHome,pg_Home);
                returnVal = 1;
            }
          } // old data dir check end
          else
          {
              // Also reached when data exists but the bundled postgres server isn't in use; only a
              // missing folder is logged as severe.
              if(!oldDataDir.exists()){
              LOGGER.severe("Data directory not exists in postgres " + currentVersSuffix + ".");
              }
              // In this case the data folder shipped in the patch archive is deleted; the log text
              // ties this to a primary database other than the bundled pgsql.
              File newDataDir = new File(pg_Home,"data");
              if(newDataDir.exists()){
                  LOGGER.log(Level.INFO, "Going to remove data directory from {0} since primary database is not bundled pgsql",pg_Home);
                  LOGGER.log(Level.INFO, "New Data Directory [{0}] deleted :: {1}", new Object[] { newDataDir, deleteDir(newDataDir) } );
              }

              returnVal = 1;
          }
          // Also reached after a failed minor data move, which leaves returnVal at 9.
          UpdateManagerUtil.showProgressMessage("Successfully migrated","Upgrading PostgreSQL from "+currentVersSuffix+" to "+patchVersSuffix,100,props);
        } 
        catch (Exception e) 
        {
            // Any exception raised inside the try ends here: the old installation is put back, 9
            // is returned, and cleanUp still runs in finally.
            LOGGER.log( Level.SEVERE , "{0}" , e);
            try {
                LOGGER.severe( "Restoring " + currentVersion + " database" );
                // A non-null patchVersion means extraction produced a new pgsql, so it is parked
                // through restorePgHome; otherwise pgsql_old is renamed straight back.
                if ( patchVersion != null && pg_OldHome.exists() )
                {
                    // A data folder moved into pg_Home by a minor upgrade goes back first.
                    if ( dataDirMoved )
                    {
                        moveDirectory( new File( pg_Home , "data" ).getAbsolutePath() , new File( pg_OldHome , "data" ).getAbsolutePath() );
                    }
                    restorePgHome( pg_OldHome );
                }
                else
                {
                    moveDirectory( pg_OldHome.getAbsolutePath() , pg_Home.getAbsolutePath() );
                }
                LOGGER.info( "Excecuting initPgsql script to change data directory permission after reverting" );
                // initPgsql is rerun so the restored data folder gets its permissions back.
                executeInitPgsqlScript();
                returnVal = 9;
            }catch (Exception ex){
                LOGGER.log( Level.SEVERE , "{0}" , ex);
                returnVal = 9;
            }
        } 
        finally
        {
            cleanUp();
        }
        return  returnVal;
    }
    /**
     * Set only by preInvokeMigration on Windows, when at least one dll was copied into the old
     * bin.
     */
    private boolean isMSVCRFileCopied = false; //used while post migration step
     /**
      * For each msvcr dll that FileNameFilter selects in the patch bin, the file of the same name
      * is deleted from the old bin; the delete results aren't checked.
      */
     protected void postInvokeMigration(File oldPgHome, File patchPgHome) throws Exception{
         if(isMSVCRFileCopied){//Remove the msvcr dlls that were copied into the old setup
             File newPgBinDir = new File( patchPgHome + File.separator + "bin");
             for(File f: newPgBinDir.listFiles(new FileNameFilter("msvcr", ".dll"))){
                 File oldMSVCRFile = new File(oldPgHome + File.separator + "bin" +
                 File.separator + f.getName());
                 LOGGER.info("Going to delete new version of msvcr.dll file from old postgres setup.");
                 oldMSVCRFile.delete();
             }
         }
    }

    /**
     * Runs before pg_upgrade in the major branch. It copies the old data/postgres_ext.conf into
     * ext_conf under the static pg_Home, and on Windows copies each msvcr dll from the new bin
     * into the old bin where it is missing, recording that for postInvokeMigration.
     */
    protected void preInvokeMigration(File oldPgHome, File pgHome) throws Exception{

        // Copy postgres_ext.conf to pgsql/ext_conf
        File oldPgExtConf = new File(oldPgHome.getAbsolutePath() + File.separator +
                "data" + File.separator + "postgres_ext.conf");
        if(oldPgExtConf.exists()) {
            File pgExtConf = new File(pg_Home.getAbsolutePath() + File.separator + "ext_conf" +
                    File.separator +"postgres_ext.conf");
            copyFile(oldPgExtConf, pgExtConf);
            LOGGER.info("postgres_ext.conf is copied from " + oldPgExtConf.getAbsolutePath()
                    + " to " + pgExtConf.getAbsolutePath());
        } else {
            LOGGER.info("postgres_ext.conf file not found in " + oldPgHome.getAbsolutePath());
        }

        // Copy msvcr dll's to old postgres setup before starting the postgres setup migration
        if(isWindows){
            File newPgBinDir = new File( pgHome + File.separator + "bin");
            for(File f:newPgBinDir.listFiles(new FileNameFilter("msvcr", ".dll"))){
                File oldMSVCRFile = new File(oldPgHome + File.separator + "bin" +
                        File.separator +f.getName());
                if(oldMSVCRFile.exists()){
                    LOGGER.info(f.getName()+" already exists in old postgres.");
                }
                else{
                    copyFile(f,oldMSVCRFile);
                    isMSVCRFileCopied = true;
                }
            }
        }

    }

    /**
     * Hook called only for major upgrades; currentVersion is the 22-character-cut version, for
     * example 9.2.10.
     */
    protected void prepareExistingSetupForUpgrade(File pg_OldHome, String currentVersion) throws Exception {
        handlePgResetXLogBin(pg_OldHome,currentVersion);
    }

    /**
     * Makes sure the old installation's bin holds a pg_resetxlog; a binary already there is
     * accepted without a version check, and a copied one must report exactly expectedVersion.
     */
    protected void handlePgResetXLogBin( File pathToPgHome, String expectedVersion ) throws Exception
    {
        // Example: 9.2.10 with a 64-bit JVM gives PreInstall/pgsql/9_2_10/64bit as the resource
        // folder.
        String versionSpecificFolder = expectedVersion.replace('.', '_');
        File pgResourceFolder = new File(
                backUpDir + File.separator + "pgsql" + File.separator + versionSpecificFolder + File.separator +
                        architecture + "bit");
        LOGGER.log( Level.INFO, "Postgres Resource Folder :: " + pgResourceFolder );

        File existingPgResetFileLocation = new File(
                pathToPgHome.getAbsolutePath() + File.separator + "bin", "pg_resetxlog" + (isWindows ? ".exe" : ""));
        if ( !existingPgResetFileLocation.exists() )
        {

            File pgResetActualLocation = new File( pgResourceFolder, "pg_resetxlog" + ( isWindows ? ".exe" : "" ) );
            LOGGER.log( Level.INFO, "Expected pg_resetxlog bin file location :: " + pgResetActualLocation.getAbsolutePath() );
            if ( !pgResetActualLocation.exists() ) {
                LOGGER.log( Level.SEVERE, "pg_resetxlog file not included in ppm file for the corresponding postgres version." );
                throw new IOException( "pg_resetxlog file, which is mandatory for pgserver upgradation, does not exist. Add pg_resetxlog binaries under pgsql/32bit or pgsql/64bit directory in the PPM." );
            }
            LOGGER.log( Level.INFO, "Going to move {0}, to {1}", new String[] { pgResetActualLocation.getCanonicalPath( ), existingPgResetFileLocation.getCanonicalPath( ) } );
            copyFile( pgResetActualLocation, existingPgResetFileLocation );
            // chmod 755 on non-Windows systems so the copied binary can be executed for the
            // version check.
            changePermissionOfFile( existingPgResetFileLocation.getCanonicalPath( ), false );

            List<String> commandList = new ArrayList <> ();
            String postgres = pathToPgHome.getAbsolutePath() + File.separator + "bin" + File.separator + "pg_resetxlog" + (isWindows ? ".exe" : "");
            commandList.add( postgres );
            commandList.add( "-V" );

            Process pgResetVersionProcess = null;
            String pgRestVersion = null;
            try
            {
                pgResetVersionProcess = UpdateManagerUtil.executeCommand( commandList, null, null );
                // Only the first output line is read; pg_resetxlog -V prints a line such as
                // pg_resetxlog (PostgreSQL) 9.2.10.
                pgRestVersion = new BufferedReader( new InputStreamReader( pgResetVersionProcess.getInputStream( ) ) ).readLine();
                int waitFor = pgResetVersionProcess.waitFor( );
                LOGGER.log( Level.INFO, "postgresProcess waitFor :: {0}", waitFor );
            }
            finally
            {
                if ( pgResetVersionProcess != null )
                {
                    pgResetVersionProcess.destroy( );
                }
            }
            LOGGER.log( Level.INFO, "Returning pg_resetxlog version :: {0}", pgRestVersion );
            if ( pgRestVersion == null ) {
                LOGGER.log( Level.SEVERE, "Could not execute command {0} to get pg_resetxlog version", commandList );
                throw new IOException( "Could not find pg_resetxlog version" );
            }
            // Text after the last ')' is trimmed, so the example gives 9.2.10; the comparison is
            // exact, so 9.2.10 doesn't match 9.2.4.
            String pgResetVersionSuffix = pgRestVersion.substring( pgRestVersion.lastIndexOf( ')' ) + 1, pgRestVersion.length() ).trim();
            if ( !pgResetVersionSuffix.equals( expectedVersion ) )
            {
                // A copy that doesn't match is deleted, so a later run can't accept it through the
                // exists check above.
                existingPgResetFileLocation.delete();
                throw new IOException( "Version of pg_resetxlog [" + pgResetVersionSuffix + "] and current setup [" + expectedVersion + "] must be same" );
            }
            LOGGER.log( Level.INFO, "Version of pg_resetxlog [" + pgResetVersionSuffix + "] and current setup [" + expectedVersion + "] are be same. Prociding with the new binary." );
        }
        else
        {
            LOGGER.log( Level.INFO, existingPgResetFileLocation.getAbsolutePath() + " is already present" );
        }
    }

    /**
     * Creates the destination's parent folders, overwrites the destination, and copies in
     * 2048-byte chunks; both streams are closed in finally.
     */
    public static void copyFile( File sourceFile, File destinationFile ) throws IOException {
        LOGGER.log( Level.INFO, "Entered into copyFile :: sourceFile :: [{0}], destinationFile :: [{1}]", new Object[]
                { sourceFile, destinationFile } );
        final int BUFFER_LENGTH = 2048;
        destinationFile.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream( sourceFile );
            out = new FileOutputStream( destinationFile );

            byte[] data = new byte[BUFFER_LENGTH];
            int count;
            while ( ( count = in.read(data, 0, BUFFER_LENGTH)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
        }
        finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Runs the generated script through sh or cmd /c, with PGPASSWORD set from the source DB
     * password (empty when absent). It returns true only for exit code 0, and the process is
     * destroyed in every case.
     */
    protected boolean execPgUpgrade(File scriptFileToBeExecuted) throws Exception
    {
        Process postgresProcess = null;
        try
        {
            List<String> commandList = new ArrayList<>();
            if ( ! isWindows )
            {
                commandList.add( "sh" );
            }
            else
            {
                commandList.add( "cmd" );
                commandList.add( "/c" );
            }
            commandList.add( scriptFileToBeExecuted.getAbsolutePath() );

            Properties envProps = new Properties();
            envProps.setProperty("PGPASSWORD", srcDbParams.getProperty("password", ""));

            long timeInMillis = System.currentTimeMillis();
            
            postgresProcess = UpdateManagerUtil.executeCommand( commandList, envProps, scriptFileToBeExecuted.getParentFile());
            // Output is handed to dump before the wait, and the exit value is read once the wait
            // is over.
            UpdateManagerUtil.dump( postgresProcess, LOGGER );
            LOGGER.log( Level.INFO, "waitfor returns :: " +  postgresProcess.waitFor() );
            if(postgresProcess.exitValue() != 0){
                return false;
            }
            // Elapsed time is logged only on success; integer division gives whole seconds, so
            // 95400 ms logs 95sec.
            timeInMillis = System.currentTimeMillis() - timeInMillis;
            LOGGER.info("Total time taken for pgsql migration :: " + (timeInMillis/ (1000)) + "sec");
        }
        catch (Exception exp)
        {
            LOGGER.log( Level.SEVERE, "Exception occured while executing pg_upgrade " );
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            if (postgresProcess != null)
            {
                postgresProcess.destroy();
            }
        }
        return true;
    }

    /**
     * Creates _pgupgrade under the server home when it is missing, and rewrites exec.sh or
     * exec.bat there with the command line; FileWriter truncates any earlier content.
     */
    protected File createScriptFileForPgUpgrade( String oldPgHome, String pgHome, Properties genPatchProps ) throws Exception
    {
        BufferedWriter buffWriter = null;
        String pathToScriptFile = null;
        File scriptFileForMigration = null;
        try
        {
            File pgUpgradeDir = new File( serverHome.getAbsolutePath()+File.separator+"_pgupgrade");
            if(!pgUpgradeDir.exists() && !pgUpgradeDir.mkdir())
            {
                throw new Exception("Exception occured while creating pgupgrade directory");
            }
            pathToScriptFile = pgUpgradeDir.getAbsolutePath() + File.separator + "exec" + ( isWindows ? ".bat" : ".sh" );

            scriptFileForMigration = new File( pathToScriptFile );
            if ( !scriptFileForMigration.exists() )
            {
                scriptFileForMigration.createNewFile();
            }
            buffWriter = new BufferedWriter( new FileWriter( scriptFileForMigration ) );
            buffWriter.write( writeCommandForPgUpgrade( oldPgHome, pgHome, genPatchProps ) );
            buffWriter.flush();
        }
        catch (Exception exp)
        {
            LOGGER.log( Level.SEVERE, "Cannot create " + pathToScriptFile + " for migration." );
            throw exp;
        }
        finally
        {
            if (buffWriter != null)
                buffWriter.close();
        }
        return scriptFileForMigration;
    }

    /**
     * Compares the ID printed by `id -u`, the user ID, against 0.
     */
    private boolean isCurrentUserLinuxRootUser() throws IOException, InterruptedException
    {
        String currentUserID = getUserID( null );
        LOGGER.log( Level.FINE, "currentuser :::: {0}", currentUserID);
        return currentUserID.trim().equals("0");
    }

    /**
     * Returns the first line printed by `id -u` for the given user, or for the current user when
     * userName is null.
     */
    private static String getUserID(String userName) throws IOException, InterruptedException
    {
        List<String> commandToBeExecuted = new ArrayList<>();
        commandToBeExecuted.add( "id" );
        commandToBeExecuted.add( "-u" );
        if ( userName != null )
        {
            commandToBeExecuted.add( userName );
        }
        ProcessBuilder process = new ProcessBuilder( commandToBeExecuted );
        Process start = process.start() ;
        // Only the first line is read before waitFor; id -u prints a single number.
        String id = new BufferedReader( new InputStreamReader( start.getInputStream() ) ).readLine();
        start.waitFor();
        start.destroy();
        return id;
    }

    /**
     * Example of the result: "<new>/bin/pg_upgrade" -b"<old>/bin" -B"<new>/bin" -d"<old>/data"
     * -D"<new>/data" -Upostgres -j10 -o -h<host> -O -h<host>.
     */
    protected String writeCommandForPgUpgrade(
        String oldPgHome,
        String pgHome,
        Properties genPatchProps ) throws Exception 
    {

        // Server comes from the connection URL entries merged in stopPostgresDBServer; localhost
        // is resolved to an address, and any other value is passed unchanged.
        String hostAddress = getHostAddress( (String) PostgresPreProcessor.srcDbParams.get( "Server" ) );
        StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append( "\""+ pgHome + File.separator + "bin" +
                File.separator + ( isWindows ? "pg_upgrade.exe" : "pg_upgrade" ) + "\"" );
        cmdBuilder.append( " -b\"" );
        cmdBuilder.append(  oldPgHome + File.separator + "bin\"" );
        cmdBuilder.append( " -B\"" );
        cmdBuilder.append( pgHome + File.separator + "bin\"" );
        cmdBuilder.append(" -d\"" );
        cmdBuilder.append( oldPgHome + File.separator + "data\"" );
        cmdBuilder.append( " -D\"" );
        cmdBuilder.append( pgHome + File.separator + "data\"" );
        cmdBuilder.append(" -Upostgres" );
        // The -j value is taken from pgsql.migration.jobs, defaulting to 10, and is put into the
        // command as given.
        cmdBuilder.append(" -j"+genPatchProps.getProperty("pgsql.migration.jobs", "10" ));
        // -o and -O pass -h with the host to the old and new servers that pg_upgrade starts.
        cmdBuilder.append( " -o -h" + hostAddress );
        cmdBuilder.append( " -O -h" + hostAddress );

        // On non-Windows systems run as root, the command is wrapped in su - postgres -c so
        // pg_upgrade runs as the postgres user.
        if ( isWindows || !isCurrentUserLinuxRootUser() )
        {
            return cmdBuilder.toString();
        }   
        else   
        {
            return "su - postgres -c \"" + cmdBuilder.toString() +  "\"";
        }
    }

    /**
     * Uses the same path rule as the check in handlePgResetXLogBin.
     */
    protected boolean isPgResetXLogBinPresent( File pgHomePath )
    {
        return new File(pgHomePath.getAbsolutePath() + File.separator + "bin" + File.separator +
                "pg_resetxlog" + (isWindows ? ".exe" : "") ).exists();
    }

    /**
     * Reverses install using Patch/<patchversion>/pgsql_old: returns 1 when that folder is absent;
     * otherwise it parks the current pgsql and renames pgsql_old back, first moving data when the
     * versions differ only beyond the second number.
     */
    @Override
    public int revert(Properties props) {
        System.setProperty( "UpdateOperation", String.valueOf(2));
        try {
            UpdateManagerUtil.init( props );
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            return 9;
        }
        serverHome = new File(UpdateManagerUtil.getServerDir());
        backUpDir = buildString(serverHome.getAbsolutePath(),File.separator,"Patch",File.separator,props.getProperty("patchversion"),File.separator,props.getProperty("context"), File.separator,"PreInstall");
        // Same db home resolution as install, including the fallback to <serverHome>/pgsql.
        pg_Home = new File(System.getProperty("db.home",(System.getProperty("server.home") + File.separator + "pgsql")));
        try  
        {
            if(!pg_Home.getCanonicalPath().endsWith("pgsql"))   // Considering default dbHome
            {
                pg_Home = new File(serverHome+File.separator+"pgsql");
            }
        } 
        catch ( IOException ioe )
        {
            ioe.printStackTrace();
            return 9;
        }
        LOGGER.log( Level.INFO , "serverHome ::: {0}" , serverHome.getAbsolutePath());
        LOGGER.log( Level.INFO , "dbHome ::: {0}" , pg_Home.getAbsolutePath());
        String fileName = ( ( System.getProperty( "server.home" ) + "/conf/Persistence/persistence-configurations.xml" ) );
        ConfigurationParser cp;
        try {
            cp = new ConfigurationParser( fileName );
        } 
        catch ( Exception ex )
        {
            LOGGER.log( Level.SEVERE , "Exception occured while parsing persistence-configurations.xml" , ex );
            return 9;
        }
        String dbName = cp.getConfigurationValue("DBName"); 
        boolean startDBServer = Boolean.valueOf( cp.getConfigurationValue("StartDBServer")); 
        LOGGER.log(Level.INFO,"DBName ::: {0}",dbName);
        LOGGER.log(Level.INFO,"startDBServer ::: {0}",startDBServer);
        LOGGER.log(Level.INFO,"isWindows ::: {0}",isWindows);
        String oldPgsql = serverHome.getAbsolutePath() + File.separator + "Patch" + File.separator + props.getProperty("patchversion") + File.separator + "pgsql_old";
        if( !new File(oldPgsql).exists() )
        {
            LOGGER.log(Level.INFO,"{0} file not found, hence ignoring DB migration steps.",oldPgsql);
            return  1;
        }
        else  
        {
            int returnVal;
            try
            {
                String currentVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath()) ;
                String oldPgVersion = UpdateManagerUtil.getPostgresVersion(oldPgsql);
                LOGGER.log(Level.INFO,"Current Postgres version before DB migration revert ::: {0}",currentVersion);
                // Unlike install, absolute paths are compared here, so links are not resolved.
                if(!handleDBMigration( serverHome.getAbsolutePath(), pg_Home.getAbsolutePath() )){
                    LOGGER.info("Postgres database migration skipped, dbHome located outside of the serverHome.");
                    return  1;
                }
                if(startDBServer && dbName.equalsIgnoreCase("postgres") ){
                    stopPostgresDBServer();
                }
                // Old is compared against current: 9.4.10 against 9.4.26 is MINOR, so the data
                // moves back; 9.2.10 against 9.4.26 is LOWER, and pgsql_old keeps the data folder
                // that pg_upgrade read from.
                VersionHandler checkPgVersion = validatePgVersion(oldPgVersion,currentVersion);
                //Minor version difference: the data directory is moved back to the old setup
                if(checkPgVersion == VersionHandler.MINOR){
                    LOGGER.info("Moving data directory from "+currentVersion+" to "+oldPgVersion+" pgsql server");

                    File existingDataDir = new File( buildString( pg_Home.getAbsolutePath() , File.separator , "data" ) );
                    if(existingDataDir.exists())
                    {
                        // Data is moved only when the bundled postgres server is in use; otherwise
                        // it stays and is parked with the current pgsql.
                        if(startDBServer && dbName.equalsIgnoreCase("postgres") ){
                            boolean isMoved = moveDirectory( existingDataDir.getCanonicalPath() , buildString( oldPgsql , File.separator , "data" ) );
                            if ( !isMoved )
                            {
                                LOGGER.severe( "Unable to move data directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again." );
                                printErrorMessage( "Postgres DB migration revert failed. \nThe action can't be completed because the data-directory or a file in it is open in another program. \nClose the folder or file and try again." );
                                return 9;
                            }
                            LOGGER.log( Level.INFO, "Postgres data directory moved to " + oldPgVersion+" successfully");
                        }
                        else
                        {
                            LOGGER.log( Level.INFO, "Postgres data directory move ignored for no-postgres setup.");
                        }
                    }
                    else{
                        LOGGER.severe( "Data directory not exists in older version." );
                    }
                }
                long currentTimeMillis = System.currentTimeMillis();
                // The current pgsql is parked beside itself as pgsql_ plus epoch milliseconds, so
                // names don't collide across runs.
                File _pgsql = new File( pg_Home.getParent() + File.separator + "pgsql_" + currentTimeMillis );
                boolean bakPgsql = moveDirectory( pg_Home.getAbsolutePath() , _pgsql.getAbsolutePath() );
                boolean isMoved = moveDirectory( oldPgsql , pg_Home.getAbsolutePath() );
                if ( isMoved )
                {
                    LOGGER.info(currentVersion + " security patch successfully reverted.");
                    LOGGER.info( "Excecuting initPgsql script to change data directory permission" );
                    executeInitPgsqlScript();
                    returnVal = 1;
                    currentVersion = UpdateManagerUtil.getPostgresVersion( pg_Home.getAbsolutePath() );
                    LOGGER.log(Level.INFO, "Deleting {0}", _pgsql.getAbsolutePath() );
                    // The parked folder is deleted only after a successful swap; a failed delete
                    // is only logged.
                    if (!deleteDir( _pgsql ))
                    {
                        LOGGER.log( Level.SEVERE,"Unable to delete old pgsql[{0}] directory.", _pgsql.getAbsolutePath() );
                    }
                    LOGGER.log(Level.INFO,"Current Postgres version after DB migration ::: {0}",currentVersion);
                }
                else
                {
                    LOGGER.severe( "Reverting " + currentVersion + " security patch failed." + "The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again." );
                    printErrorMessage( "Postgres DB migration revert failed. \nThe action can't be completed because the pgsql/ folder or a file in it is open in another program. \nClose the folder or file and try again." );
                    // Undo in reverse order: the parked pgsql comes back first, then for MINOR the
                    // data moved into pgsql_old returns to it.
                    if( bakPgsql )
                    {
                        moveDirectory( _pgsql.getAbsolutePath() , pg_Home.getAbsolutePath() );
                    }
                    if( checkPgVersion == VersionHandler.MINOR )
                    {
                        moveDirectory( buildString( oldPgsql , File.separator , "data" ) , buildString( pg_Home.getAbsolutePath() , File.separator , "data" ) );
                    executeInitPgsqlScript();
                }
                    returnVal = 9;
                }
            }
            catch (Exception e)
            {
                LOGGER.log( Level.SEVERE , "{0}" ,e);
                try {
                    LOGGER.severe( "Restoring old Postgres database" );
                    // pgsql_old is renamed onto pg_Home without parking the current folder first.
                    moveDirectory( oldPgsql , pg_Home.getAbsolutePath() );
                    LOGGER.info( "Excecuting initPgsql script to change data directory permission after reverting" );
                    executeInitPgsqlScript();
                    returnVal = 9;
                }catch (Exception ex){
                    LOGGER.log( Level.SEVERE , "{0}" , ex);
                    returnVal = 9;
                }
            } 
            finally
            {
                cleanUp();
            }
            return  returnVal;
        }
    }

    /**
     * Deletes the extracted patch resources under PreInstall (pgsql_patch and tools/archiver) and
     * serverHome/ext.sh; serverHome must be set, because its path is read directly.
     */
    protected void cleanUp()
    {
        List<File> fileListToBeDeleted = new ArrayList<>();

        fileListToBeDeleted.add( new File( buildString( backUpDir , File.separator , "pgsql_patch" ) ) );
        fileListToBeDeleted.add(new File(buildString(backUpDir, File.separator,"tools", File.separator, "archiver")));
        fileListToBeDeleted.add(new File(serverHome.getAbsolutePath()  + File.separator + "ext.sh"));
        deleteAllFiles(fileListToBeDeleted);
    }

    /**
     * Missing entries are skipped and exceptions are logged per entry, so one failure doesn't stop
     * the rest; a false return from deleteDir is not checked.
     */
    private void deleteAllFiles( List<File> fileList )
    {
        for ( File fileToBeDeleted : fileList )
        {
            if(fileToBeDeleted.exists())
            {
                try
                {
                    deleteDir( fileToBeDeleted );
                }
                catch ( Exception e )
                {
                    LOGGER.log( Level.WARNING , "Unable to delete [{0}]" , fileToBeDeleted.getAbsolutePath() );
                }
            }
        }
    }

    /**
     * Recursive copy: folders are created one level at a time as the walk descends, and files go
     * through copyFile, which also creates parents. The log line marks the folder creation.
     */
    private static void copyDirectory( File src, File dest ) throws IOException
    {
        if (src.isDirectory())
        {
            if ( !dest.exists() )
            {
                dest.mkdir();
                LOGGER.log( Level.INFO, "Copied {0} To {1}", new Object[] { src.getAbsolutePath() , dest.getAbsolutePath() });
            }
            String files[] = src.list();
            for ( String file : files )
            {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyDirectory(srcFile, destFile);
            }
        }
        else
        {
            copyFile( src , dest );
        }
    }

    /**
     * Plain File.renameTo with no copy fallback; it returns false rather than throwing when the
     * move can't be made, and the result is platform dependent, for example across file systems.
     */
    private boolean moveDirectory( String fileTobeRenamed, String newName )
    {
        File oldFile = new File(fileTobeRenamed);
        File newFile = new File(newName);
        LOGGER.log( Level.INFO, "Move {0} To {1}", new Object[]{ oldFile.getAbsolutePath() , newFile.getAbsolutePath() } ) ;
        return oldFile.renameTo( newFile );
    }

    /**
     * Parks pg_Home beside itself as pgsql_ plus epoch millis and moves the given installation
     * back in its place. The parked folder is kept.
     */
    private boolean restorePgHome( File oldPgHome )
    {
        // Parking is skipped when pg_Home is absent, for example when extraction never recreated
        // it.
        File _pgsql = new File( pg_Home.getParent() + File.separator + "pgsql_" + System.currentTimeMillis() );
        if ( pg_Home.exists() && !moveDirectory( pg_Home.getAbsolutePath() , _pgsql.getAbsolutePath() ) )
        {
            return false;
        }
        if ( !moveDirectory( oldPgHome.getAbsolutePath() , pg_Home.getAbsolutePath() ) )
        {
            // The parked folder is renamed back, and false is returned whether or not that
            // succeeds.
            moveDirectory( _pgsql.getAbsolutePath() , pg_Home.getAbsolutePath() );
            return false;
        }
        LOGGER.log( Level.INFO , "Patch pgsql kept at {0}" , _pgsql.getAbsolutePath() );
        return true;
    }

    /**
     * Runs 7-Zip's x command with -o<destDir>; both the binary and the archive must exist first,
     * and the binary gets chmod 755 before it runs.
     */
    private void extractZip( File binaryPath , String zipFileName , String destDir , Properties props) throws InterruptedException, IOException {
        try
        {
            File zipFile = new File( zipFileName ) ;
            LOGGER.log( Level.INFO , "Zip file to be extracted ::: {0}" , zipFileName );
            LOGGER.log( Level.INFO , "Destination directory    ::: {0}" , destDir );
            LOGGER.log( Level.INFO , "Is 7zip exists ::: {0}" , binaryPath.exists() );
            LOGGER.log( Level.INFO , "Is zip file exists ::: {0}" , zipFile.exists() );
            if ( !binaryPath.exists() || !zipFile.exists() )
            {
                if ( !binaryPath.exists() )
                {
                    throw new FileNotFoundException( "7zip extracter binary not found. [" + binaryPath.getAbsolutePath() + "]" ) ;
                }
                else
                {
                    throw new FileNotFoundException( "Postgres patch zip file not found. [" + zipFile.getAbsolutePath() + "]" ) ;
                }
            }
            changePermissionOfFile( binaryPath.getAbsolutePath(), true );

            List<String> commandList = new ArrayList<>();
            commandList.add( binaryPath.getAbsolutePath() );
            commandList.add( "x" );
            commandList.add( zipFileName );
            commandList.add( "-o" + destDir);
            Process start = UpdateManagerUtil.executeCommand( commandList , null , null , true , true );
            BufferedReader ipBuf = null;
            String line;
            try
            {
                ipBuf = new BufferedReader( new InputStreamReader( start.getInputStream() ) );
                // Output is read to the end before waitFor, so the process can't stall on a full
                // stdout pipe.
                while ( ( line = ipBuf.readLine()) != null )
                {
                    LOGGER.info( line );
                }
                start.waitFor();
                int exitValue = start.exitValue();
                LOGGER.info( "7Zip extarcter exit value :"+exitValue );
                if ( exitValue != 0 )
                {
                    throw new IOException( "7zip extracter exited with code " + exitValue );
                }
            }
            finally
            {
                if ( ipBuf !=  null)
                {
                    ipBuf.close();
                }
                start.destroy();
            }
        } 
        catch ( InterruptedException ex )
        {
            LOGGER.log( Level.SEVERE , "Exception occured while extracting Postgres patch zip" );
            throw ex;
        }
        catch ( IOException ex )
        {
            LOGGER.log( Level.SEVERE , "Exception occured while extracting Postgres patch zip" );
            throw ex;
        }
    }

    /**
     * Runs <serverHome>/bin/initPgsql.sh, or .bat on Windows, after chmod 755, logs its output,
     * and waits for it to finish.
     */
    private void executeInitPgsqlScript() throws IOException, InterruptedException
    {
        List<String> commandList = new ArrayList<>();
        String initPgsql = buildString( serverHome.getAbsolutePath(), File.separator, "bin", File.separator, "initPgsql", isWindows? ".bat":".sh" );
        commandList.add(initPgsql);
        changePermissionOfFile( initPgsql, false );

        Process initPgsqlProcess = UpdateManagerUtil.executeCommand( commandList , null , null );
        try
        {
            UpdateManagerUtil.dump( initPgsqlProcess , LOGGER );
            initPgsqlProcess.waitFor();
        }
        finally
        {
            initPgsqlProcess.destroy();
        }
    }

    /**
     * Runs the script from getChangeDirScriptPath with dataDirPath as its only argument, logs its
     * output, and waits for it.
     */
    private void executeChangeDirPermsScript(String changeDirPath, String dataDirPath)throws IOException, InterruptedException {
        List<String> commandList = new ArrayList<>();
        String changeDataDir = getChangeDirScriptPath();
        commandList.add(changeDataDir);
        commandList.add(dataDirPath);
        Process changeDataDirProcess = UpdateManagerUtil.executeCommand(commandList,null,null);
        try{
            UpdateManagerUtil.dump(changeDataDirProcess,LOGGER);
            changeDataDirProcess.waitFor();
        }finally {
            changeDataDirProcess.destroy();
        }
    }

    protected String getChangeDirScriptPath() { 
        /* returns <server home>/tools/postgres/bin/change_datadir_perm(.bat/sh)*/
        return buildString(serverHome.getAbsolutePath(),File.separator,"tools",File.separator,"postgres",File.separator,"bin",File.separator,"change_datadir_perm",isWindows? ".bat":".sh"); 
    }

    /**
     * chmod -R 755 on non-Windows systems only; a null process from executeCommand is tolerated.
     */
    private void changePermissionOfFile( String filePath, boolean writeCmdToFile ) throws IOException, InterruptedException
    {
       if( ! isWindows)
       {
            List<String> commandList = new ArrayList<>();
            commandList.add("chmod");
            commandList.add("-R");
            commandList.add("755");
            commandList.add(filePath);
            Process proc = UpdateManagerUtil.executeCommand( commandList , null , null , writeCmdToFile , false );
            if( proc != null )
            {
                try {
                    UpdateManagerUtil.dump( proc , LOGGER );
                    proc.waitFor();
                } finally {
                    proc.destroy();
                }
            }
       }
    }
    
    protected String getZipFileName()
    {
        String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
        // Example: 64-bit Linux gives pgsql_64_lin.7z and 32-bit Windows gives pgsql_32_win.7z;
        // every non-Windows OS without linux in its name maps to mac.
        String os = isWindows ? "win" : osName.contains("linux") ? "lin" : "mac";
        String bit = architecture.equals("64") ? "64" : "32";
        String zipFileName = "pgsql_" + bit +"_"+ os + ".7z";
        LOGGER.log( Level.INFO , "Returning zipFileName ::: {0}" , zipFileName );
        return zipFileName;
    }
    
    /*
    * Loads the source DB params and adapter, then stops the Postgres DB server.
    */
    private void stopPostgresDBServer() throws Exception 
    {
       // Loads conf/database_params.conf under server.home; url, username and password are read
       // from it.
       srcDbParams = PersistenceInitializer.getDBProps( System.getProperty("server.home")+File.separator+"conf"+File.separator+"database_params.conf" ) ;
       String url = srcDbParams.getProperty("url");
       PersistenceInitializer.loadPersistenceConfigurations();
       String adapterType = PersistenceInitializer.getConfigurationValue("DSAdapter");
       Properties configurationProps = PersistenceInitializer.getConfigurationProps( adapterType ) ;
       srcDbAdapter = PersistenceInitializer.createDBAdapter( configurationProps ) ;
       srcDbAdapter.initialize( configurationProps );

       // Merges the entries that splitConnectionURL extracts, among them the Server key read by
       // writeCommandForPgUpgrade.
       srcDbParams.putAll( srcDbAdapter.splitConnectionURL( url )) ;
       LOGGER.info("Stoping Postgres DB server forcefully if it is already running");
       // stopscript is forced to true for the stopDB call, then restored to its earlier value, or
       // to false if it was unset.
       String isStopscript = System.getProperty("stopscript");
       System.setProperty("stopscript","true");
       srcDbAdapter.stopDB( url , srcDbParams.getProperty("username") , srcDbParams.getProperty("password"));
       System.setProperty("stopscript",isStopscript != null ? isStopscript : "false");
    }

    /**
     * Concatenates the arguments in order; a null argument appears as the text null.
     */
    private String buildString(String... args){
        StringBuilder buffer = new StringBuilder();
        for (String str: args) {
            buffer.append(str);
        }
        return buffer.toString();
    }

    /*
    * Migration is handled only when the db home lies inside the server home.
    * Child classes may override this for customized Pre / Post Processor handling.
    */
    protected boolean handleDBMigration(String serverHome, String dbHome){
         // Path component test, e.g. "/opt/app/pgsql" is under "/opt/app", "/opt/app2/pgsql" is not.
         return java.nio.file.Paths.get(dbHome).startsWith(java.nio.file.Paths.get(serverHome));
        
    }

    /**
     * Returns false when the current version already contains the expected one. Otherwise it
     * returns true when db.pgsql.migrate.versions is unset. When set, for example to 9.2,9.3, it
     * returns true only if the current version contains one of the comma-separated entries, which
     * are not trimmed.
     */
    protected boolean proceedMigration(String currentVersion, String expectedPgVersion, Properties props){
        boolean proceed = false;
            if(!currentVersion.contains(expectedPgVersion)){
                String key = "db.pgsql.migrate.versions";
                String versions = props.getProperty(key);
                if(versions != null){
                    List<String> versionsToBeMigrated = Arrays.asList(versions.split(","));
                    LOGGER.log(Level.INFO,"Versions need to be migrated {0}", versionsToBeMigrated);
                    for(String version :versionsToBeMigrated){
                        if(currentVersion.contains(version)){
                            proceed = true;break;
                        }
                    }
                }
                else{
                    proceed = true;
                }
            }
            LOGGER.log(Level.INFO,"proceedMigration returns ::: {0}",proceed);
            return proceed;
    }
    
    @Override
    public String getErrorMsg() {
        return "Error occured while migrating postgres database.";
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return true;
    }

    private void copy7zbinary(File binFile, File destDir) throws IOException
    {
        // The copy is named 7za, or 7za.exe on Windows; an existing file of that name is left as
        // it is.
        File destFile = new File(destDir.getAbsolutePath() + File.separator + "7za" + (isWindows ? ".exe" : ""));
        if(destFile.exists()) {
            LOGGER.log(Level.WARNING, "7z file [{0}] already exists, hence binary file copying steps ignored.",destFile.getAbsolutePath());
            return;
        }
        if (!destDir.exists())
        {
            destDir.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        LOGGER.log(Level.INFO, "Copying {0} binary file to {1}", new Object[]{binFile.getAbsolutePath(), destFile.getAbsolutePath()});
        try
        {
            in = new FileInputStream( binFile );
            out = new FileOutputStream( destFile.getAbsolutePath() );
            // The buffer is sized by available() and filled with a single read call before it is
            // written out.
            int availableLength = in.available();
            byte[] totalBytes = new byte[availableLength];
            in.read( totalBytes );
            out.write( totalBytes );
        } finally
        {
            if ( in != null )
            {
                in.close();
            }
            if ( out != null )
            {
                out.close();
            }
        }
    }
    
    private boolean isDefault7zBinFile(Properties props)
    {
        // True when the platform's tools.7zip path property is unset; every non-Windows OS checks
        // the lin property.
        return isWindows ? props.getProperty( "tools.7zip.win.path" ) == null : props.getProperty( "tools.7zip.lin.path" ) == null;
    }

    /**
     * Depth first: children are deleted before their folder. The first child that can't be deleted
     * stops the walk and false is returned; otherwise the result is File.delete on the item
     * itself.
     */
    public boolean deleteDir( File dirToDelete ) throws Exception
    {
        if ( dirToDelete.isDirectory( ) )
        {
            for ( File file : dirToDelete.listFiles( ) )
            {
                boolean deleteDir = deleteDir( file );
                if ( !deleteDir )
                {
                    LOGGER.log( Level.WARNING, "Unable to delete file [{0}]", file.getAbsolutePath( ) );
                    return deleteDir;
                }
            }
        }
        LOGGER.log( Level.FINE, "File Deleted :: {0}", dirToDelete.getAbsoluteFile( ) );
        return dirToDelete.delete( );
    }

    /**
     * Shows a modal dialog when a display is available, and writes to the console otherwise.
     */
    protected void printErrorMessage( String message )
    {
        if ( !GraphicsEnvironment.isHeadless( ) ){
            JOptionPane.showMessageDialog( (Component) null, message );
        }
        else
        {
            ConsoleOut.println( message );
        }
    }

    /**
     * Both strings lose their first 22 characters and are split on dots, and the numbers are
     * compared pairwise with missing parts counted as 0. Only the first two numbers decide the
     * result.
     */
    protected VersionHandler validatePgVersion( String pgvers1, String pgvers2 ) throws Exception
    {
        if(pgvers1 != null && pgvers2 != null){
        // A string shorter than 22 characters throws StringIndexOutOfBoundsException here.
        pgvers1 = pgvers1.substring( 22, pgvers1.length() );
        pgvers2 = pgvers2.substring( 22, pgvers2.length() );
        String[] vers1 = pgvers1.split("\\.");
        String[] vers2 = pgvers2.split("\\.");

        int maxLength = Math.max(vers1.length, vers2.length);

        int left = 0;
        int right = 0;
        for (int index = 0; index < maxLength; index++) {

            // Non-numeric parts throw NumberFormatException; for example 10 against 9.6 compares
            // 10 with 9 at index 0 and returns MAJOR.
            left = index < vers1.length ? Integer.valueOf(vers1[index]) : 0;
            right = index < vers2.length ? Integer.valueOf(vers2[index]) : 0;

            if (left < right) {
                return VersionHandler.LOWER;

            }
            if (left > right) {
                return VersionHandler.MAJOR;
            }

            // The decision is made after the second number, so 9.4.26 against 9.4.10 is MINOR,
            // because the third numbers are never compared.
            if (index == 1) {
                return VersionHandler.MINOR;
            }
        }
        // Reached when both versions have a single, equal number, such as 10 against 10.
        return VersionHandler.MINOR;
    }
        // Either version is null; install treats this as a setup without the bundled pgsql.
        return VersionHandler.INVALID;
    }


    /**
     * Only the exact name localhost is resolved through InetAddress; null and every other value
     * are returned as given.
     */
    protected static String getHostAddress(String hostName) throws UnknownHostException {
        if(hostName == null || !hostName.equals("localhost")){
            return hostName;
        }
        return InetAddress.getByName(hostName).getHostAddress();
    }
}
