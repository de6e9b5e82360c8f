/*
 * Upgrades the PostgreSQL installation under the server home to the build shipped in an update
 * package, and puts the previous build back on revert. install unpacks the package's 7-Zip archive
 * into Patch/<patchversion>/pgsql and ranks it against the running build with validatePgVersion.
 * It then renames pgsql to pgsql_old and moves the new build into its place with movePgDirectory.
 * A minor step moves the old data folder across, while a major step runs both servers and pipes
 * pg_dump into psql in upgradeUsingDump. Static fields such as pg_Home, backUpDir, srcDbAdapter
 * and srcDbParams are set by install, revert and checkPostgresServerStatus before the helpers read
 * them, and results are 1 for done or skipped and 9 for failure.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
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
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.sql.DataSource;
import javax.swing.JOptionPane;

/**
 * The update framework hands Properties to this hook through install or revert. Per-call settings
 * live in instance fields, while paths, the adapter and the connection parameters live in statics
 * shared by every instance.
 */
public class PostgresPreProcessor implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(PostgresPreProcessor.class.getName());

    /**
     * JVM data model, "32" or "64" on HotSpot-style JVMs. It selects the <n>bit resource folder in
     * handlePgResetXLogBin and the archive name in getZipFileName, where any value other than "64"
     * counts as 32-bit.
     */
    protected String architecture = System.getProperty("sun.arch.data.model");
    /**
     * Set once by the static block below from os.name. It picks .exe/.bat or plain/.sh names
     * throughout, and decides whether scripts run through cmd /c or sh.
     */
    protected static boolean isWindows;
    /**
     * Trimmed os.name; install passes its lower-cased form to UpdateManagerUtil.get7zipPath to
     * locate the 7-Zip binary.
     */
    private static final String OSNAME = System.getProperty("os.name").trim();
    /**
     * Holds conf/system_properties.conf overlaid with the JVM system properties. loadSysProps
     * fills it at the start of install and revert, and isPostgresStopped reads DBStartupRetries
     * and check.pid.status.timeout from it.
     */
    private static Properties sysProps = null;
    /**
     * Chooses how printErrorMessage reports: a modal Swing dialog when true, console output
     * otherwise. install and revert replace it with the boolean value of the "mode" property, so a
     * missing mode means console.
     */
    private boolean isPPMInvokedUsingGUI = true;
    

	/**
	 * Number of Files.move attempts movePgDirectory makes, read from PostgresFolderMoveRetries
	 * (default 10). Each failed attempt adds a 2 second wait, so 10 failures take about 20
	 * seconds, and zero or a negative value makes every move fail at once.
	 */
	protected int pgFolderMoveRetriesCount ;

    // to decide migration mechanism, move data-dir across or using pg_upgrade
    private enum VersionHandler {
        /**
         * Result of validatePgVersion(first, second). MAJOR and MINOR both mean first is not
         * older: MAJOR sends install down the dump-and-restore path and MINOR down the data folder
         * move. LOWER means first is older, and INVALID means either version is null.
         */
        MINOR, MAJOR, LOWER, INVALID
    };

    static {
        // Lower-casing with Locale.ENGLISH keeps the test independent of the default locale, whose
        // case rules (such as the Turkish dotless i) could otherwise change the letters of
        // "WINDOWS".
        if (OSNAME.toLowerCase(Locale.ENGLISH).contains("windows")) {
            isWindows = true;
        } else {
            isWindows = false;
        }
    }

    // Home folder of Postgres
    static File pg_Home = null;

    // Home folder of the server
    static File serverHome = null;

    /**
     * Patch/<patchversion>/<context>/PreInstall under the server home. The package's resources sit
     * here (the pgsql_patch archive, tools, bin/initPgsql), and install keeps its backups of
     * initPgsql and database_params.conf here for revert. It stays null until install or revert
     * sets it, and cleanUp does nothing while it is null.
     */
    private static Path backUpDir = null;
    /**
     * Adapter built by checkPostgresServerStatus. Its DB initializer is shared, so each start or
     * stop first points it at the right pgsql home by calling initialize with a db.home property.
     */
    static DBAdapter srcDbAdapter = null;
    /**
     * Connection settings from conf/database_params.conf merged with the parts splitConnectionURL
     * yields from the URL. Server, Port and DBName are read from it, and install adds
     * superuserpassword before the major-upgrade steps.
     */
    static Properties srcDbParams = null;

    /**
     * No files are named for the framework to modify; install and revert do the work themselves.
     */
    public Object[] getFilesToModify() {
        return null;
    }

    public boolean isFilesToBeBackedUp() {
        return true;
    }

    public String getErrorMsg() {
        return "Error occured while migrating postgres database.";
    }

    /**
     * Runs after an upgrade. If copyDLLFiles placed msvcr DLLs into the old bin folder, each
     * old-bin file named like a filter match in the new bin folder is deleted. When nothing was
     * copied the flag stays false and nothing is touched.
     */
    protected void postInvokeMigration(File oldPgHome, File patchPgHome) throws Exception {
        if (isMSVCRFileCopied) {
            File newPgBinDir = Paths.get(patchPgHome.getPath(), "bin").toFile();
            for (File f : newPgBinDir.listFiles(new FileNameFilter("msvcr", ".dll"))) {
                File oldMSVCRFile = Paths.get(oldPgHome.getPath(), "bin", f.getName()).toFile();
                LOGGER.info("Going to delete new version of msvcr.dll file from old postgres setup.");
                oldMSVCRFile.delete();
            }
        }
    }

    /**
     * Carries postgres_ext.conf over to pg_Home/ext_conf, looking first in the old data folder and
     * then in the old ext_conf folder. copyFile creates ext_conf when it is missing and overwrites
     * any file already there; when neither source exists only a log line is written.
     */
    protected void preInvokeMigration(File oldPgHome, File pgHome) throws Exception {
        File oldPgExtConf = Paths.get(oldPgHome.getPath(), "data", "postgres_ext.conf").toFile();
        if (oldPgExtConf.exists()) {
            File pgExtConf = Paths.get(pg_Home.getPath(), "ext_conf", "postgres_ext.conf").toFile();
            copyFile(oldPgExtConf, pgExtConf);
            LOGGER.log(Level.INFO, "postgres_ext.conf is copied from {0} to {1}", new Object[]{oldPgExtConf.getAbsolutePath(), pgExtConf.getAbsolutePath()});
        } else {
            // Fall back to the ext_conf folder of the old setup
            oldPgExtConf = Paths.get(oldPgHome.getPath(), "ext_conf", "postgres_ext.conf").toFile();
            if (oldPgExtConf.exists()) {
                File pgExtConf = Paths.get(pg_Home.getPath(), "ext_conf", "postgres_ext.conf").toFile();
                copyFile(oldPgExtConf, pgExtConf);
                LOGGER.log(Level.INFO, "postgres_ext.conf is copied from {0} to {1}", new Object[]{oldPgExtConf.getAbsolutePath(), pgExtConf.getAbsolutePath()});
            } else {
                LOGGER.log(Level.INFO, "postgres_ext.conf file not found in {0}", oldPgHome.getAbsolutePath());
            }
        }
    }


    /**
     * Windows only. Each DLL that the msvcr/.dll filter lists in the new bin folder is copied into
     * the old bin folder unless a file of that name is already there. isMSVCRFileCopied records
     * that at least one copy happened, so postInvokeMigration can remove the copies later.
     */
    protected void copyDLLFiles(File oldPgHome, File pgHome) throws Exception {
        if (isWindows) {
            File newPgBinDir = Paths.get(pgHome.getPath(), "bin").toFile();
            File[] files = newPgBinDir.listFiles(new FileNameFilter("msvcr", ".dll"));
            // listFiles returns null when the bin folder is missing or unreadable; this check
            // turns that case into no work.
            if (files != null) {
                for (File f : files) {
                    File oldMSVCRFile = Paths.get(oldPgHome.getPath(), "bin", f.getName()).toFile();
                    if (oldMSVCRFile.exists()) {
                        LOGGER.log(Level.INFO, "{0} already exists in old postgres.", f.getName());
                    } else {
                        copyFile(f, oldMSVCRFile);
                        isMSVCRFileCopied = true;
                    }
                }
            }
        }
    }

    /**
     * Hook run on the old installation before an upgrade from it. Here it only makes sure
     * pg_resetxlog is in the old bin folder and matches currentVersion.
     */
    protected void prepareExistingSetupForUpgrade(File pg_OldHome, String currentVersion) throws Exception {        
        handlePgResetXLogBin(pg_OldHome, currentVersion);
    }

    protected void handlePgResetXLogBin(File pathToPgHome, String expectedVersion) throws Exception {        
        String versionSpecificFolder = expectedVersion.replace('.', '_');
        // Example: expectedVersion "9.3.25" on a 64-bit JVM gives backUpDir/pgsql/9_3_25/64bit as
        // the folder where the package must ship the binary.
        File pgResourceFolder = Paths.get(backUpDir.toString(), "pgsql", versionSpecificFolder, architecture+"bit").toFile();
        LOGGER.log(Level.INFO, "Postgres Resource Folder :: {0}", pgResourceFolder);
        String pgResetBinFile = "pg_resetxlog" + (isWindows ? ".exe" : "");
        File existingPgResetFileLocation = Paths.get(pathToPgHome.getPath(), "bin", pgResetBinFile).toFile();
        // Nothing is done when the old bin folder already has the binary. Only a missing binary is
        // supplied from the package, and its absence from the package is fatal.
        if(!existingPgResetFileLocation.exists()) {
            File pgResetActualLocation = Paths.get(pgResourceFolder.getPath(), pgResetBinFile).toFile();
            LOGGER.log(Level.INFO, "Expected pg_resetxlog bin file location :: {0}", pgResetActualLocation.getAbsolutePath());
            if(!pgResetActualLocation.exists()) {
                LOGGER.log(Level.SEVERE, "pg_resetxlog file not included in ppm file for the corresponding postgres version.");
                throw new IOException("pg_resetxlog file, which is mandatory for pgserver upgradation, does not exist. Add pg_resetxlog binaries under pgsql/32bit or pgsql/64bit directory in the PPM.");
            } else {
                LOGGER.log(Level.INFO, "Going to move {0}, to {1}", new String[] { pgResetActualLocation.getCanonicalPath(), existingPgResetFileLocation.getCanonicalPath() });
                copyFile(pgResetActualLocation, existingPgResetFileLocation);
                // The byte copy does not keep the execute bit, so 755 is set before the binary is
                // run for its version.
                UpdateManagerUtil.changePermissionOfFile(existingPgResetFileLocation.getCanonicalPath(), false, "755");
                List<String> commandList = new ArrayList<>();
                Path pg_resetxlogPath = Paths.get(pathToPgHome.getPath(), "bin", pgResetBinFile);
                commandList.add(pg_resetxlogPath.toString());
                commandList.add("-V");
                String pgRestVersion;
                Process pgResetVersionProcess = null;
                try {
                    pgResetVersionProcess = UpdateManagerUtil.executeCommand(commandList, null, null);
                    // Only the first output line is read; it is the one that carries the version.
                    pgRestVersion = new BufferedReader(new InputStreamReader(pgResetVersionProcess.getInputStream())).readLine();
                    int waitFor = pgResetVersionProcess.waitFor();
                    LOGGER.log(Level.INFO, "postgresProcess waitFor :: {0}", waitFor);
                } finally {
                    if (pgResetVersionProcess != null) {
                        pgResetVersionProcess.destroy();
                    }
                }
                LOGGER.log(Level.INFO, "Returning pg_resetxlog version :: {0}", pgRestVersion);
                if(pgRestVersion == null) {                    
                    LOGGER.log(Level.SEVERE, "Could not execute command {0} to get pg_resetxlog version", commandList);
                    throw new IOException("Could not find pg_resetxlog version");
                } else {
                    // The version is the text after the last ')' in the output. For "pg_resetxlog
                    // (PostgreSQL) 9.3.25" this is "9.3.25", which must equal expectedVersion
                    // exactly.
                    String pgResetVersionSuffix = pgRestVersion.substring(pgRestVersion.lastIndexOf(')') + 1, pgRestVersion.length()).trim();
                    if(!pgResetVersionSuffix.equals(expectedVersion)) {                        
                        // A binary of the wrong version is removed before the exception reports
                        // the mismatch, so the old bin folder is left as it was found.
                        existingPgResetFileLocation.delete();
                        throw new IOException("Version of pg_resetxlog ["+ pgResetVersionSuffix +"] and current setup ["+ expectedVersion +"] must be same");
                    } else {
                        LOGGER.log(Level.INFO, "Version of pg_resetxlog [{0}] and current setup [{1}] are be same. Prociding with the new binary.", new Object[] {pgResetVersionSuffix, expectedVersion});
                    }
                }
            }
        } else {
            LOGGER.log(Level.INFO, "{0} is already present", existingPgResetFileLocation.getAbsolutePath());
        }
    }

    /**
     * Copies bytes through a 2048-byte buffer. The destination's parent folders are created first,
     * and an existing destination is overwritten. destinationFile must have a parent component,
     * because getParentFile() is dereferenced.
     */
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        LOGGER.log(Level.INFO, "Entered into copyFile :: sourceFile :: [{0}], destinationFile :: [{1}]", new Object[]{sourceFile, destinationFile});
        int BUFFER_LENGTH = 2048;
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
     * Runs the generated script with sh, or with cmd /c on Windows, in the script's own folder,
     * and returns false on a non-zero exit. Exceptions are logged and rethrown, and the process is
     * destroyed in every case.
     */
    protected boolean execPgUpgrade(File scriptFileToBeExecuted) throws Exception {
        Process postgresProcess = null;

        try {

            List<String> commandList = new ArrayList<>();
            if (!isWindows) {
                commandList.add("sh");
            } else {
                commandList.add("cmd");
                commandList.add("/c");
            }
            commandList.add(scriptFileToBeExecuted.getAbsolutePath());
            Properties envProps = new Properties();
            // PGPASSWORD lets the PostgreSQL client tools inside the script authenticate without a
            // prompt. Properties rejects null values, so superuserpassword must already be in
            // srcDbParams.
            envProps.setProperty("PGPASSWORD",srcDbParams.getProperty("superuserpassword"));

            long timeInMillis = System.currentTimeMillis();
            postgresProcess = UpdateManagerUtil.executeCommand(commandList, envProps, scriptFileToBeExecuted.getParentFile());
            UpdateManagerUtil.dump(postgresProcess, LOGGER);
            LOGGER.log(Level.INFO, "waitfor returns :: {0}", postgresProcess.waitFor());
            if(postgresProcess.exitValue() != 0)
            {
            	return false;
            }
            // Elapsed time is computed and logged only after a zero exit. Integer division logs
            // whole seconds, so 95400 ms is logged as 95.
            timeInMillis = System.currentTimeMillis() - timeInMillis;
            LOGGER.log(Level.INFO, "Total time taken for pgsql migration :: {0}sec", (timeInMillis / 1000));
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occured while executing pg_upgrade ");
            exp.printStackTrace();
            throw exp;
        } finally {
            if (postgresProcess != null) {
                postgresProcess.destroy();
            }
        }
        return true;
    }

    /**
     * Writes the pg_upgrade command into serverHome/_pgupgrade/exec.sh or exec.bat and returns
     * that file. The folder is created with mkdir, so the server home itself must exist.
     * FileWriter replaces any earlier script.
     */
    protected File createScriptFileForPgUpgrade(String oldPgHome, String pgHome, Properties genPatchProps) throws Exception {       
        BufferedWriter buffWriter = null;
        Path pathToScriptFile = null;
        File scriptFileForMigration = null;
        try {
           
            File pgUpgradeDir = Paths.get(serverHome.getPath(), "_pgupgrade").toFile();
            if(!pgUpgradeDir.exists() && !pgUpgradeDir.mkdir()){                
                
                throw new Exception("Exception occured while creating pgupgrade directory");
            }

            
            pathToScriptFile = Paths.get(pgUpgradeDir.getPath(), "exec"+(isWindows ? ".bat":".sh"));
            scriptFileForMigration = pathToScriptFile.toFile();
            if (!scriptFileForMigration.exists()) {
                scriptFileForMigration.createNewFile();
            }

           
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
     * Compares the user id printed by "id -u" with 0.
     */
    private  boolean isCurrentUserLinuxRootUser()  throws IOException, InterruptedException{
        
        String currentUserID = getUserID(null);
        LOGGER.log(Level.FINE, "currentuser :::: {0}", currentUserID);
        return currentUserID.trim().equals("0");
    }

    /**
     * Runs "id -u", adding userName when one is given, and returns the first output line, or null
     * when there is none. The process is awaited and destroyed before the method returns.
     */
    private static String getUserID(String userName) throws IOException, InterruptedException {
        
        List<String> commandToBeExecuted = new ArrayList<>();
        commandToBeExecuted.add("id");
        commandToBeExecuted.add("-u");
        if(userName!= null){
            commandToBeExecuted.add(userName);
        }

        ProcessBuilder process = new ProcessBuilder(commandToBeExecuted);
        Process start = process.start();
        String id = new BufferedReader(new InputStreamReader(start.getInputStream())).readLine();
        start.waitFor();
        start.destroy();

        return id;
    }

    protected String writeCommandForPgUpgrade(String oldPgHome, String pgHome, Properties genPatchProps) throws Exception {
        // getHostAddress resolves Server "localhost" to a numeric address; any other value is used
        // as written.
        String hostAddress = PostgresPreProcessor.getHostAddress((String) srcDbParams.get("Server"));
        StringBuilder cmdBuilder = new StringBuilder();
        Path pg_upgradePath = Paths.get(pgHome, "bin", isWindows ? "pg_upgrade.exe" : "pg_upgrade");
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
        cmdBuilder.append("\" -Upostgres -j");
        cmdBuilder.append(genPatchProps.getProperty("pgsql.migration.jobs","10"));
        cmdBuilder.append(" -o -h");
        cmdBuilder.append(hostAddress);
        cmdBuilder.append(" -O -h");
        cmdBuilder.append(hostAddress);
        // pg_upgrade will not run as root. When "id -u" prints 0, the command runs as postgres
        // through su after a cd into _pgupgrade, the directory pg_upgrade writes its logs to.
        if (!isWindows && isCurrentUserLinuxRootUser()) {
            String changeDir = "cd \"" + Paths.get(serverHome.getPath(), "_pgupgrade").toString() + "\";";
            return "su postgres -m -c \"" + changeDir + cmdBuilder.toString() + "\"";
        }
        return cmdBuilder.toString();
    }

    /**
     * Reports whether pg_resetxlog (with .exe on Windows) exists in pgHomePath/bin.
     */
    protected boolean isPgResetXLogBinPresent(File pgHomePath) {
    
        File pgResetXlogFile = Paths.get(pgHomePath.getPath(), "bin", "pg_resetxlog" + (isWindows ? ".exe" : "")).toFile();
        return pgResetXlogFile.exists();
    }

    /**
     * Restores the initPgsql script that updateInitPgsqlToLatest saved under
     * backUpDir/initpgsql/PostgresPre. When no copy was saved, the current script is left alone.
     */
    private void revertInitPgsqlScript() throws IOException {
        File backupInitScript = Paths.get(backUpDir.toString(), "initpgsql", "PostgresPre",
                "initPgsql" + (isWindows ? ".bat" : ".sh")).toFile();
        if (backupInitScript.exists()) {
            copyFile(backupInitScript, Paths.get(serverHome.getPath(), "bin",
                    "initPgsql" +(isWindows ? ".bat" : ".sh")).toFile());
        }
    }

    /**
     * Undoes install by swapping Patch/<patchversion>/pgsql_old back into pg_Home. Returns 1 when
     * done, or when there is nothing to undo (no pgsql_old, or a db home outside the server home).
     * Returns 9 when setup, parsing, the stopped-server check or a folder move fails. cleanUp runs
     * on every path once the version step starts.
     */
    public int revert(Properties props) {

    	isPPMInvokedUsingGUI = Boolean.parseBoolean(props.getProperty("mode"));
    	
    	pgFolderMoveRetriesCount = Integer.parseInt(props.getProperty("PostgresFolderMoveRetries", "10"));
    	
        // Setting this value so that we can identify the Update operaion (install/revert) in the DB connection establishing process.
        System.setProperty("UpdateOperation", String.valueOf(2));
        try {
            UpdateManagerUtil.init(props);
            loadSysProps();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 9;
        }
        serverHome = new File(UpdateManagerUtil.getServerDir());
        backUpDir = Paths.get(serverHome.getPath(), "Patch",
                props.getProperty("patchversion"), props.getProperty("context"), "PreInstall");
        // db.home wins when set; otherwise server.home/pgsql is used. A canonical path that does
        // not end in "pgsql" falls back to serverHome/pgsql: db.home=/data/pg12 resolves to
        // serverHome/pgsql, while /opt/app/pgsql is kept.
        pg_Home = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "pgsql").toString())).toFile();
        try {
            if (!pg_Home.getCanonicalPath().endsWith("pgsql")) {
                pg_Home = Paths.get(serverHome.getPath(), "pgsql").toFile();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return 9;
        }
        LOGGER.log(Level.INFO, "serverHome ::: {0}", serverHome.getAbsolutePath());
        LOGGER.log(Level.INFO, "dbHome ::: {0}", pg_Home.getAbsolutePath());

        String dbName = null;
        boolean startDBServer = false;
        ConfigurationParser cp;
        try {
            // Unlike install, this builds the configuration path from the server.home system
            // property rather than from serverHome.
            Path pers_conf_xml_Path = Paths.get(System.getProperty("server.home"), "conf", "Persistence", "persistence-configurations.xml");
            cp = new ConfigurationParser(pers_conf_xml_Path.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while parsing persistence-configurations.xml", ex);
            return 9;
        }
        dbName = cp.getConfigurationValue("DBName");
        // StartDBServer and DBName together say whether this product runs the bundled server. Only
        // when StartDBServer is true and DBName is "postgres" is the server checked and the data
        // folder moved.
        startDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer"));
        LOGGER.log(Level.INFO, "DBName ::: {0}", dbName);
        LOGGER.log(Level.INFO, "startDBServer ::: {0}", startDBServer);
        LOGGER.log(Level.INFO, "isWindows ::: {0}", isWindows);

        // pgsql_old exists only after install renamed the previous installation. If it is absent,
        // install never swapped folders and there is nothing to revert.
        String oldPgsql = Paths.get(serverHome.getPath(), "Patch",
                props.getProperty("patchversion"), "pgsql_old").toString();
        if (!new File(oldPgsql).exists()) {
            LOGGER.log(Level.INFO, "{0}  not found, hence ignoring DB migration steps.", oldPgsql);
            return 1;
        }

        int returnVal;
        try {
            String currentVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
            String oldPgVersion = UpdateManagerUtil.getPostgresVersion(oldPgsql);
            LOGGER.log(Level.INFO, "Current Postgres version before DB migration revert ::: {0}", currentVersion);

            // Example: serverHome /opt/app with db home /opt/app/pgsql continues; a db home of
            // /var/pg/pgsql stops here with 1 and nothing moved.
            if (!handleDBMigration(serverHome.getCanonicalPath(), pg_Home.getCanonicalPath())) {
                LOGGER.info("Postgres database migration skipped, dbHome located outside of the serverHome.");
                return 1;
            }

            if (startDBServer && dbName.equalsIgnoreCase("postgres")) {
                // Throws when the server still answers or its postmaster.pid remains, and the
                // catch below turns that into 9 before any folder is moved. It also sets
                // srcDbAdapter and srcDbParams.
                checkPostgresServerStatus();
            }

            // Ranks the current (patched) build against the one in pgsql_old. After a MAJOR
            // install, pgsql_old still holds its own data folder, because upgradeUsingDump copied
            // rows into a new cluster instead of moving the folder.
            VersionHandler checkPgVersion = validatePgVersion(currentVersion, oldPgVersion);
            // Data directory is moved back only for minor version changes
            if (checkPgVersion == VersionHandler.MINOR) {
                LOGGER.log(Level.INFO, "Moving data directory from {0} to {1} pgsql server", new Object[]{currentVersion, oldPgVersion});
                File existingDataDir = Paths.get(pg_Home.getPath(), "data").toFile();
                if (existingDataDir.exists()) {
                    if (startDBServer && dbName.equalsIgnoreCase("postgres")) {
                        // Moving pgsql/data into pgsql_old/data returns the cluster that the minor
                        // install had moved across. pgsql_old/data must not exist yet, because
                        // Files.move does not replace an existing target.
                        boolean isMoved = movePgDirectory(existingDataDir.getAbsolutePath(), Paths.get(oldPgsql, "data").toFile().getAbsolutePath());
                        if (!isMoved) {
                            LOGGER.severe("Unable to move data directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
                            printErrorMessage("Postgres DB migration revert failed. \nThe action can't be completed because the data-directory or a file in it is open in another program. \nClose the folder or file and try again.");
                            return 9;
                        }
                        LOGGER.log(Level.INFO,"Postgres data directory moved to " + oldPgVersion+ " successfully");
                    }else{
                        LOGGER.log(Level.INFO,"Postgres data directory move ignored for no-postgres setup.");
                    }
                } else {
                    LOGGER.severe("Data directory not exists in older version.");
                }
            }

            long currentTimeMillis = System.currentTimeMillis();
            // The current installation is parked beside pg_Home as pgsql_<epoch millis>, a name
            // that changes from run to run, so pgsql_old can take pg_Home's name.
            File _pgsql = Paths.get(pg_Home.getParent(), "pgsql_" + currentTimeMillis).toFile();
            boolean bakPgsql = movePgDirectory(pg_Home.getAbsolutePath(), _pgsql.getAbsolutePath());
            // Files.move fails while pg_Home still exists, so this move succeeds only after the
            // parking move above. If the parking move failed, this one uses up all its retries.
            boolean isMoved = movePgDirectory(oldPgsql, pg_Home.getAbsolutePath());
            if (isMoved) {
                LOGGER.log(Level.INFO, "{0} security patch successfully reverted.", currentVersion);
                // The restored installation gets back the initPgsql script that belongs to it
                // before the script runs to reset data folder permissions.
                revertInitPgsqlScript();
                LOGGER.info("Excecuting initPgsql script to change data directory permission");
                executeInitPgsqlScript(false);
                returnVal = 1;
                currentVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
                LOGGER.log(Level.INFO, "Deleting {0}", _pgsql.getAbsolutePath());
                // The parked patch installation is deleted only after the old one is in place. A
                // failed delete is logged and does not change the result.
                if (!deleteDir(_pgsql)) {
                    LOGGER.log(Level.SEVERE, "Unable to delete old pgsql[{0}] directory.", _pgsql.getAbsolutePath());
                }
                LOGGER.log(Level.INFO, "Current Postgres version after reverting to old postgres ::: {0}", currentVersion);
            } else {
                LOGGER.log(Level.SEVERE, "Reverting {0} security patch failed.The action can''t be completed because the folder or a file in it is open in another program. Close the folder or file and try again.", currentVersion);
                printErrorMessage("Postgres DB migration revert failed. \nThe action can't be completed because the pgsql/ folder or a file in it is open in another program. \nClose the folder or file and try again.");

                // Undoes the partial swap. The parked installation returns to pg_Home only if it
                // had been parked. For MINOR, the data folder goes back into it and initPgsql runs
                // again, leaving the patched setup as it was; the result stays 9.
                if (bakPgsql) {
                    movePgDirectory(_pgsql.getAbsolutePath(), pg_Home.getAbsolutePath());
                }
                if (checkPgVersion == VersionHandler.MINOR) {
                    movePgDirectory(Paths.get(oldPgsql, "data").toFile().getAbsolutePath(), Paths.get(pg_Home.getPath(), "data").toFile().getAbsolutePath());
                    executeInitPgsqlScript(false);
                }
                returnVal = 9;
            }

            // install writes this backup only when it puts a password into database_params.conf,
            // so only such installs get the file restored. The restore runs on both the success
            // and the failure path.
            File backUpdbParamsFileForPPP = Paths.get(backUpDir.toString(), "dbparams", "PostgresPre", "database_params.conf").toFile();
            if (backUpdbParamsFileForPPP.exists()){
                LOGGER.info("Reverting dbparams for revert of postgres pre");
                FileUtils.copyFile(backUpdbParamsFileForPPP, Paths.get(System.getProperty("server.home", "."),"conf","database_params.conf").toFile());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred during revert {0}", e);
            return 9;
        } finally {
            cleanUp();
        }
        return returnVal;
    }

    /**
     * Removes the extracted patch archive, the backed-up archiver and server/ext.sh. Folders are
     * removed with their contents.
     */
    protected void cleanUp() {
        // install and revert set both fields early; while either is still null there is no known
        // location to clean.
        if (backUpDir == null || serverHome == null) {
            return;
        }
        List<File> fileListToBeDeleted = new ArrayList<>();
        fileListToBeDeleted.add(Paths.get(backUpDir.toString(), "pgsql_patch").toFile());
        fileListToBeDeleted.add(Paths.get(backUpDir.toString(), "tools", "archiver").toFile());

        fileListToBeDeleted.add(Paths.get(serverHome.getPath(), "ext.sh").toFile()); // To clean server/ext.sh if exists

        deleteAllFiles(fileListToBeDeleted);
    }

    /**
     * Deletes each existing entry through deleteDir. A false result or an exception affects only
     * that entry, so the remaining entries are still tried.
     */
    private void deleteAllFiles(List<File> fileList) {
        for (File fileToBeDeleted : fileList) {
            if (fileToBeDeleted.exists()) {
                try {
                    deleteDir(fileToBeDeleted);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to delete [{0}]", fileToBeDeleted.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Recursive copy. Directories are created in dest as needed and their entries copied one by
     * one; files go through copyFile and overwrite what is there. The "Copied" log line is written
     * when a folder is created, before its contents are copied.
     */
    private static void copyDirectory(File src, File dest) throws IOException {

        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
                LOGGER.log(Level.INFO, "Copied {0} To {1}", new Object[]{src.getAbsolutePath(), dest.getAbsolutePath()});
            }

            String files[] = src.list();

            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyDirectory(srcFile, destFile);
            }
        } else {
            copyFile(src, dest);
        }
    }

    // Move old File to new location, retrying with a 2 second wait between attempts.
    protected boolean movePgDirectory(String folderPath, String newFolderPath) {
        File sourceValue = new File(folderPath);
        File targetValue = new File(newFolderPath);
        LOGGER.log(Level.INFO, "Move {0} To {1}", new Object[]{sourceValue.getAbsolutePath(), targetValue.getAbsolutePath()});

        for (int i = 0; i < pgFolderMoveRetriesCount; i++) {
            try {
                // Without copy options, Files.move refuses an existing target and, across file
                // systems, a non-empty directory. On one file system it renames, so even a large
                // data folder moves in one step.
                Files.move(sourceValue.toPath(), targetValue.toPath());
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The wait also follows the last failed attempt, and an interrupt is only printed. The
            // loop therefore always runs its full count before returning false.
            LOGGER.info("MovePgDirectory : Waiting for 2 seconds...");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads conf/system_properties.conf when it exists, then overlays every JVM system property,
     * so a -D setting wins over the file. A missing or unreadable file leaves only the JVM
     * properties. serverHome is set here too.
     */
    private void loadSysProps() {
        serverHome = new File(UpdateManagerUtil.getServerDir());
        File systemPropertyFile = Paths.get(serverHome.getPath(), "conf", "system_properties.conf").toFile();
        if (systemPropertyFile.exists()) {
            try {
                sysProps = FileUtils.readPropertyFile(systemPropertyFile);
            } catch (IOException e) {
                e.printStackTrace();
                sysProps = new Properties();
            }
        } else {
            sysProps = new Properties();
        }
        sysProps.putAll(System.getProperties());
    }

    /**
     * "x" extracts with full paths, and "-o" must be joined to the folder with no space. A
     * non-zero exit value throws an IOException.
     */
    private void extractZip(File binaryPath, String zipFileName, String destDir, Properties props) throws InterruptedException, IOException {
        try {
            File zipFile = new File(zipFileName);
            LOGGER.log(Level.INFO, "Zip file to be extracted ::: {0}", zipFileName);
            LOGGER.log(Level.INFO, "Destination directory    ::: {0}", destDir);
            LOGGER.log(Level.INFO, "Is 7zip exists ::: {0}", binaryPath.exists());
            LOGGER.log(Level.INFO, "Is zip file exists ::: {0}", zipFile.exists());
            // The binary is checked before the archive, so when both are missing the error names
            // the binary.
            if (!binaryPath.exists() || !zipFile.exists()) {
                if (!binaryPath.exists()) {
                    throw new FileNotFoundException("7zip extracter binary not found. [" + binaryPath.getAbsolutePath() + "]");
                } else {
                    throw new FileNotFoundException("Postgres patch zip file not found. [" + zipFile.getAbsolutePath() + "]");
                }
            }

            // The binary may arrive without the execute bit, so 755 is set before it runs.
            UpdateManagerUtil.changePermissionOfFile(binaryPath.getAbsolutePath(), true, "755");
            List<String> commandList = new ArrayList<>();
            commandList.add(binaryPath.getAbsolutePath());
            commandList.add("x");
            commandList.add(zipFileName);
            // Example: destDir /opt/app/Patch/1 becomes the single argument -o/opt/app/Patch/1.
            commandList.add("-o" + destDir);

            Process start = UpdateManagerUtil.executeCommand(commandList, null, null, true, true);
            BufferedReader ipBuf = null;
            try {
            	UpdateManagerUtil.dump(start, LOGGER);
                start.waitFor();
                int exitValue = start.exitValue();
                LOGGER.log(Level.INFO, "7Zip extarcter exit value :{0}", exitValue);
                if (exitValue != 0) {
                    throw new IOException("7zip extracter exited with code " + exitValue);
                }
            } finally {
                if (ipBuf != null) {
                    ipBuf.close();
                }
                start.destroy();
            }
        } catch (InterruptedException | IOException ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while extracting Postgres patch zip");
            throw ex;
        }
    }

    /**
     * Runs bin/initPgsql (the quoted .bat on Windows, the .sh elsewhere) and throws on a non-zero
     * exit. With isPasswordNeedToBePassed, the superuser password becomes the script's only
     * argument and is listed as sensitive data for executeCommand, and pg_Home/data is deleted
     * first so the script builds a fresh cluster. Without it the existing data folder is kept,
     * which install and revert use to reset permissions.
     */
    void executeInitPgsqlScript(boolean isPasswordNeedToBePassed) throws Exception {
        
        List<String> commandList = new ArrayList<>();
        String initPgsql = Paths.get(serverHome.getPath(), "bin", "initPgsql").toString();
        commandList.add(isWindows ? UpdateManagerUtil.encloseQuotes(initPgsql + ".bat") : initPgsql + ".sh");
        List <String> sensitiveData = new ArrayList<>(1);
        if(isPasswordNeedToBePassed){
            String password = srcDbParams.getProperty("superuserpassword");
            commandList.add(password);
            sensitiveData.add(password);
            LOGGER.info("Deleting postgres data directory, to init new postgres data directory with super user password");
            deleteDir(Paths.get(pg_Home.getPath(), "data").toFile());
        }
        UpdateManagerUtil.changePermissionOfFile(initPgsql + (isWindows ? ".bat" : ".sh"), false, "755");
        Process initPgsqlProcess = UpdateManagerUtil.executeCommand(commandList, null, null, false, true, isPasswordNeedToBePassed ? sensitiveData : Collections.emptyList());

        try {
        	UpdateManagerUtil.dump(initPgsqlProcess, LOGGER);
            initPgsqlProcess.waitFor();
            if (initPgsqlProcess.exitValue() != 0) {
                LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: {0}", initPgsqlProcess.exitValue());
                throw new Exception("InitPgsqlScript exited with value :: " + initPgsqlProcess.exitValue());
            }
        } finally {
            initPgsqlProcess.destroy();
        }
    }

    /**
     * Starts the server in pg_Home under the "temp" tag and connects as postgres with
     * superuserpassword. It creates the adapter's extensions and, on version 10 or later, pgadmin,
     * then closes the connection and stops the server in finally. A failed start is only logged,
     * because isServerStarted decides. The ConnectException thrown when the server is not up, like
     * SQL and driver errors, is wrapped in a plain Exception.
     */
    void createPostgresExtensions(String dbName) throws Exception {
        LOGGER.info("Going to start new DB server to create extensions in " + dbName + " database");
        Properties newPG_props = new Properties();
        // The shared initializer is pointed at pg_Home first, so the start, the readiness checks
        // and the stop all act on this installation.
        newPG_props.setProperty("db.home", pg_Home.getAbsolutePath());
        ((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(newPG_props);
        String connectionURL = srcDbParams.getProperty("url");
        
        String host = srcDbParams.getProperty("Server");
        int port = Integer.parseInt(srcDbParams.get("Port").toString());
        Connection conn = null ;
        try {
            PostgresUtil.checkForPgIsReadybinary(srcDbAdapter.getDBInitializer());
            try {
                srcDbAdapter.startDB(connectionURL, "temp", srcDbParams.getProperty("password"));
            } catch (Exception ex) {
                LOGGER.severe("Exception occurred ::" + ex.getMessage());
            }
            if (!((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).isServerStarted(port, host, "postgres", CryptoUtil.decrypt(srcDbParams.getProperty("password")))) {
                throw new ConnectException("Trying to start PostgresSQL server failed ");
            }
            System.setProperty("stopscript", "true");
            Class.forName(srcDbParams.getProperty("drivername"));
            // Creating Extensions in specific DB.
            try {
                // Only the database path segment of the URL is replaced. Extensions created in
                // template1 are copied into databases created from it later.
                if (dbName.equals("template1")) {
                    connectionURL = connectionURL.replaceFirst("/" + Pattern.quote(srcDbParams.getProperty("DBName")) + "(?=\\?|$)", "/template1");
                }
                // Any dbName other than template1 uses the configured URL unchanged, so the
                // extensions land in the configured database.
                conn = DriverManager.getConnection(connectionURL, "postgres", srcDbParams.getProperty("superuserpassword"));
                Properties clonedDBParams = new Properties();
                // A copy of srcDbParams plus the postgres configuration properties feeds a second
                // adapter that is used only for the extension step.
                clonedDBParams.putAll(srcDbParams);
                
                clonedDBParams.putAll(PersistenceInitializer.getConfigurationProps("postgres"));
                DBAdapter adapterForCreateExtension = PersistenceInitializer.createDBAdapter(clonedDBParams);
                adapterForCreateExtension.initialize(clonedDBParams);
                ((PostgresDBAdapter) adapterForCreateExtension).checkAndCreatePostgresExtensions(conn);

                // creating pgadmin extension for postgres versions of 10 and above.

                String patchVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
                // The first 22 characters of the version string are dropped, as in
                // validatePgVersion. "11.7" gives major version 11 and the pgadmin extension;
                // "9.6.24" gives 9 and no pgadmin.
                String patchVersSuffix = patchVersion.substring(22, patchVersion.length());
                String vers1[] = patchVersSuffix.split("\\.");

                // create pgadmin extension only when postgres verison above or equal to 10;
                if(Integer.parseInt(vers1[0]) >= 10){
                    try(Statement statement = conn.createStatement();){

                        // IF NOT EXISTS turns a repeated run into a no-op instead of an error.
                        String createExtnSQL = "CREATE EXTENSION IF NOT EXISTS \"pgadmin\" SCHEMA pg_catalog ";
                        statement.execute(createExtnSQL);

                    }
                }
                
                LOGGER.info("Successfully created extensions in " + dbName + " database");
            } catch (IllegalAccessError exp) {
                LOGGER.info(exp.getMessage());
            }
        }
        catch(IOException | SQLException | ClassNotFoundException e){
            throw new Exception(e);
        }
        finally {
            if(conn != null){
                conn.close();
            }
            // stopDB uses the same "temp" tag and password as the start, and runs even when setup
            // or the extension step failed.
            srcDbAdapter.stopDB(connectionURL, "temp", srcDbParams.getProperty("password"));
        }

    }

    /**
     * Runs the change_datadir_perm script found by getChangeDirScriptPath with dataDirPath as its
     * one argument, and waits for it to finish.
     */
    private void executeChangeDirPermsScript(String changeDirPath, String dataDirPath) throws IOException, InterruptedException {        
        List<String> commandList = new ArrayList<>();
        String changeDataDir = getChangeDirScriptPath();
        commandList.add(changeDataDir);
        commandList.add(dataDirPath);

        Process changeDataDirProcess = UpdateManagerUtil.executeCommand(commandList, null, null);

        try {
        	UpdateManagerUtil.dump(changeDataDirProcess, LOGGER);
            changeDataDirProcess.waitFor();
        } finally {
            changeDataDirProcess.destroy();
        }
    }

    /**
     * Prefers serverHome/tools/postgres/bin and falls back to the copy in backUpDir. On Windows
     * the path is returned quoted for use on a command line.
     */
    protected String getChangeDirScriptPath() {
        Path path = Paths.get(serverHome.getPath(), "tools", "postgres", "bin","change_datadir_perm" + (isWindows ? ".bat" : ".sh")) ;
        if(!path.toFile().exists()){
            path = Paths.get(backUpDir.toString(), "tools", "postgres", "bin", "change_datadir_perm" + (isWindows ? ".bat" : ".sh"));
        }
        return isWindows ? UpdateManagerUtil.encloseQuotes(path.toString()) : path.toString();
    }

    /**
     * Example: a 64-bit JVM on Linux gives pgsql_64_lin.7z, and a 32-bit JVM on Windows gives
     * pgsql_32_win.7z. Any OS that is neither Windows nor Linux gets mac.
     */
    protected String getZipFileName() {
        String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
        String os = isWindows ? "win" : osName.contains("linux") ? "lin" : "mac";
        String bit = architecture.equals("64") ? "64" : "32";
        String zipFileName = "pgsql_" + bit + "_" + os + ".7z";
        LOGGER.log(Level.INFO, "Returning zipFileName ::: {0}", zipFileName);
        return zipFileName;
    }

    /**
     * Builds srcDbParams and srcDbAdapter from database_params.conf and the configured DSAdapter
     * properties, with the database params overriding those properties. It merges the URL parts
     * into srcDbParams, then throws unless isPostgresStopped confirms the server is down. Steps
     * that read Server, Port or the adapter need this to have run first.
     */
    private void checkPostgresServerStatus() throws Exception{
        PersistenceInitializer.loadPersistenceConfigurations();
        srcDbParams = PersistenceInitializer.getDBProps(Paths.get(System.getProperty("server.home"), "conf", "database_params.conf").toString());
        String url = srcDbParams.getProperty("url");
        String adapterType = PersistenceInitializer.getConfigurationValue("DSAdapter");
        Properties configurationProps = PersistenceInitializer.getConfigurationProps(adapterType);
        // Cloning keeps the putAll below from writing into the Properties object that
        // getConfigurationProps returned.
        Properties dbProps = (Properties) configurationProps.clone();
        dbProps.putAll(srcDbParams);
        srcDbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
        srcDbAdapter.initialize(dbProps);
        srcDbParams.putAll(srcDbAdapter.splitConnectionURL(url));
        if(!isPostgresStopped()){
            throw new Exception("PostgreSQL Server was not stopped properly");
        }
    }

    /**
     * Returns true only when the server is found not running and postmaster.pid is gone; any
     * exception also gives false. When pg_isready is available it asks the server directly;
     * otherwise it tries a TCP connection to Server:Port.
     */
    private boolean isPostgresStopped(){        
        try {
            if(isPgReadyFilePresent()){
                int port = Integer.parseInt(srcDbParams.get("Port").toString());
                String host = srcDbParams.getProperty("Server");
                String userName = srcDbParams.getProperty("username");
                
                // DBStartupRetries (default 120) is passed as pg_isready's -t, the number of
                // seconds it waits for a connection.
                int MAX_RETRIES_COUNT = Integer.parseInt(sysProps.getProperty("DBStartupRetries", "120"));
                LOGGER.log(Level.INFO, "Max retry count for pg_isready :: [{0}]", MAX_RETRIES_COUNT);
                Path pg_isReadyPath = Paths.get(pg_Home.getPath(), "bin", isWindows ? "pg_isready.exe" : "pg_isready");
                int exitCode = 0;
                List<String> commandList = new ArrayList<>();
                commandList.add(pg_isReadyPath.toString());
                commandList.add("--host");
                commandList.add(host);
                commandList.add("--port");
                commandList.add(Integer.toString(port));
                commandList.add("-t");
                commandList.add(Integer.toString(MAX_RETRIES_COUNT));
                commandList.add("--username");
                commandList.add(userName);
                Process isReadyProc = UpdateManagerUtil.executeCommand(commandList, null, null);
                UpdateManagerUtil.dump(isReadyProc, LOGGER);
                try {
                    exitCode = isReadyProc.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    LOGGER.warning("Process interrupted (pg_isready), hence returning false");
                    return false;
                }
                finally {
                    if (isReadyProc != null) {
                        isReadyProc.destroy();
                    }
                }

                // pg_isready exits with 0 when the server accepts connections, 1 when it rejects
                // them, 2 when there is no response and 3 when no attempt was made. Only 2 counts
                // as stopped.
                if(exitCode != 2){
                    LOGGER.log(Level.SEVERE, "PostgreSQL Server has not shutdown properly with pg_isready state :: [{0}]", exitCode);
                    return false;
                }else{
                    LOGGER.log(Level.INFO,"PostgreSQL Server is not running. Exit Code :: [{0}]", exitCode);
                }

            }else{
                int port = Integer.parseInt(srcDbParams.get("Port").toString());
                Socket socket = null;
                try {
                    // A successful connect means something listens on the port, so the server is
                    // treated as running. A refused or failed connect is the expected path.
                    socket = new Socket(srcDbParams.getProperty("Server"), port);
                    LOGGER.log(Level.SEVERE, "Port " + port + " is occupied. Port must be free to start pg_upgrade.");
                    return false;
                } catch (IOException e) {
                    LOGGER.log(Level.FINE, "Exception :: {0}", e);
                    LOGGER.log(Level.INFO, "Port :: {0} is free", port);
                } finally {
                    if(socket != null){
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }            
            // postmaster.pid is polled once per second, up to check.pid.status.timeout times
            // (default 25, so about 25 seconds). PostgreSQL removes the file at shutdown, so a
            // file that is still present means the server may be running.
            int checkPIDStatusTimeout = Integer.parseInt(sysProps.getProperty("check.pid.status.timeout", "25"));
            boolean isPidFileDeleted = false;
            File postmasterPid = Paths.get(pg_Home.getPath(), "data","postmaster.pid").toFile();
            LOGGER.log(Level.INFO, "Check PID status default timeout :: [{0}]", checkPIDStatusTimeout);
            for(int i=0; i<checkPIDStatusTimeout; i++){
                if(!postmasterPid.exists()){
                    isPidFileDeleted = true;
                    LOGGER.info("postmaster.pid file doesn't exist.");
                    break;
                }
                LOGGER.warning("postmaster.pid file exist. Waiting for DB server shutdown...");
                Thread.sleep(1000);
            }
            
            if(!isPidFileDeleted){
                LOGGER.log(Level.SEVERE, "postmaster.pid file exist. PostgreSQL Server might be running.");
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Makes the timezone and log_timezone lines of pg_Home/ext_conf/00framework_ext.conf agree
     * with what gettimezone reports. The tool first writes into temp_ext.conf under
     * Patch/<patchversion>. The two values are compared case-insensitively, a missing key counting
     * as "", and only when they differ is the tool run again against 00framework_ext.conf itself.
     * Failures are logged, not thrown, so the upgrade does not fail here.
     */
    void handlePgTimezone(Properties props){    
        File existingFrameworkConf = Paths.get(pg_Home.getPath(), "ext_conf", "00framework_ext.conf").toFile();        
        if(existingFrameworkConf.exists()){
            LOGGER.log(Level.INFO, "Going to check timezone");
            String getTimezonePath = Paths.get(serverHome.getPath(), "tools", "postgres", "bin", "gettimezone" + (isWindows ? ".exe" : "")).toString();
            File tempConfFile = Paths.get(serverHome.getPath(), "Patch", props.getProperty("patchversion"), "temp_ext.conf").toFile();
            Process process = null;
            try {            
                tempConfFile.createNewFile();            

                List<String> commandList = new ArrayList<>();

                //gettimezone /path/to/pgsql/share /path/to/generate/config/file
                commandList.add(getTimezonePath);            
                // The share folder is pgsql/share on Windows and pgsql/share/postgresql elsewhere.
                commandList.add(isWindows ? Paths.get(pg_Home.getPath(), "share").toString() : Paths.get(pg_Home.getPath(), "share", "postgresql").toString());
                commandList.add(tempConfFile.getAbsolutePath());
                UpdateManagerUtil.changePermissionOfFile(getTimezonePath, false, "755");
    
                process = UpdateManagerUtil.executeCommand(commandList, null, null);
                process.waitFor();
                if(process.exitValue() != 0)
                {
                    LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: "+process.exitValue());
                    LOGGER.log(Level.SEVERE, "Returning without checking for timezone");
                    return;
                }
            } catch (Exception e) {
                tempConfFile.delete();
                e.printStackTrace();
                return;
            } finally {
                if(process != null){
                    process.destroy();
                }
            }

            try {
                Properties newProps = FileUtils.readPropertyFile(tempConfFile);
                Properties oldPorps = FileUtils.readPropertyFile(existingFrameworkConf);
    
                LOGGER.log(Level.INFO, "Configurations generated :: {0}", newProps);
                LOGGER.log(Level.INFO, "00framework_ext.conf :: {0}", oldPorps);
    
                if(newProps.getProperty("timezone","").equalsIgnoreCase(oldPorps.getProperty("timezone","")) && newProps.getProperty("log_timezone","").equalsIgnoreCase(oldPorps.getProperty("log_timezone",""))){
                    LOGGER.log(Level.INFO, "Timezone was already set properly");
                }else{
                    LOGGER.log(Level.INFO, "Either timezone or log_timezone property is differing.");
                    LOGGER.log(Level.INFO, "Executing gettimezone for 00framework_ext.conf to append timezone & log_timezone properies");
                    List<String> commandList = new ArrayList<>();

                    //gettimezone /path/to/pgsql/share /path/to/generate/config/file
                    commandList.add(getTimezonePath);            
                    commandList.add(isWindows ? Paths.get(pg_Home.getPath(), "share").toString() : Paths.get(pg_Home.getPath(), "share", "postgresql").toString());
                    commandList.add(existingFrameworkConf.getAbsolutePath());
                    process = UpdateManagerUtil.executeCommand(commandList, null, null);
                    process.waitFor();
                    if(process.exitValue() != 0)
                    {                    
                        LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: "+process.exitValue());
                        LOGGER.log(Level.SEVERE, "Returning without setting timezone");
                        return;
                    }                
                    LOGGER.log(Level.INFO, "Timezone was set successfully");
                }            
            } catch (Exception e) {            
                e.printStackTrace();
            } finally {
                if(process != null){
                    process.destroy();
                }
                // temp_ext.conf is removed once the comparison block ends, whether or not the
                // second run happened.
                tempConfFile.delete();
            }
        } else {
            LOGGER.log(Level.WARNING, "[{0}] file is not present. Skipping handling of setting timezone", existingFrameworkConf);
        }
    }

    /**
     * When the package ships bin/initPgsql under backUpDir, the current server script is first
     * saved to backUpDir/initpgsql/PostgresPre, where revertInitPgsqlScript finds it. Only then is
     * the script overwritten and made executable, so a copy of the old script exists before it is
     * replaced.
     */
    private void updateInitPgsqlToLatest(Properties props) throws IOException, InterruptedException{
        String fileName = isWindows ? "initPgsql.bat" : "initPgsql.sh";
        File backupInitPgSQLFile = Paths.get(backUpDir.toString(), "bin", fileName).toFile();
        if(backupInitPgSQLFile.exists()){
            File existingFile = Paths.get(serverHome.getPath(), "bin", fileName).toFile();
            File existingFile_copy = Paths.get(backUpDir.toString(), "initpgsql", "PostgresPre", fileName).toFile();
            copyFile(existingFile, existingFile_copy);
            copyFile(backupInitPgSQLFile, existingFile);
            LOGGER.log(Level.INFO, "{0} file updated", existingFile.getCanonicalPath());
            UpdateManagerUtil.changePermissionOfFile(existingFile.getCanonicalPath(), false, "755");
        } else{
            LOGGER.log(Level.INFO, "{0} file is not present.", backupInitPgSQLFile.getCanonicalPath());
        }        
    }

    /**
     * Example: with suffixes "9.6.24" and "11.7", the bar at 40 and changeProgressBarStatus true,
     * the title is "Upgrading PostgreSQL from 9.6.24 to 11.7" and the bar moves to 41. If either
     * suffix is null, the title is just "Upgrading PostgreSQL".
     */
    private void showStatus(String msg, boolean changeProgressBarStatus, Properties prop, String currentVersSuffix, String patchVersSuffix) {
        String status = "Upgrading PostgreSQL";
        if (currentVersSuffix != null && patchVersSuffix != null) {
            status = status + " from " + currentVersSuffix + " to " + patchVersSuffix;
        }
        int currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
        int newProgressBarStatus = currentProgressBarStatus + (changeProgressBarStatus ? 1 : 0);
        UpdateManagerUtil.showProgressMessage(msg, status, newProgressBarStatus, prop);
    }

    /**
     * Decides whether isPostgresStopped can ask pg_isready or must fall back to probing the port.
     */
    private boolean isPgReadyFilePresent(){
        File pg_isReady = Paths.get(pg_Home.getPath(), "bin", isWindows ? "pg_isready.exe" : "pg_isready").toFile();
        boolean isPgReady = pg_isReady.exists();
        LOGGER.log(Level.INFO, "Is pg_isready file present :: [{0}]", isPgReady);
        return isPgReady;
    }

    /**
     * A path component test on canonical paths: "/opt/app/pgsql" is under "/opt/app", but
     * "/opt/app2/pgsql" is not.
     */
    protected boolean handleDBMigration(String serverHome, String dbHome) {
        return Paths.get(dbHome).startsWith(Paths.get(serverHome)) ;
    } 

    /**
     * Deletes depth-first and returns whether fileToDelete itself was removed. The first child
     * that cannot be deleted stops the walk and returns false, leaving the rest in place. A plain
     * file is deleted directly, and a path that does not exist gives false.
     */
    public boolean deleteDir(File fileToDelete) throws Exception{
            if (fileToDelete.isDirectory()) {
                for (File file : fileToDelete.listFiles()) {
                    boolean deleteDir = deleteDir(file);
                    if(!deleteDir){
                        LOGGER.log(Level.WARNING, "Unable to delete file [{0}]", file.getAbsolutePath());
                        return deleteDir;
                    }
                }
            }
            LOGGER.log(Level.FINE, "File Deleted :: {0}", fileToDelete.getAbsoluteFile());
            return fileToDelete.delete();
    }


    /**
     * The dialog takes its parent window from com.adventnet.tools.update.UpdateManagerUtil, not
     * from the same-named class in this package, and blocks until the user closes it. Console mode
     * prints the message instead.
     */
    protected void printErrorMessage(String message){        
        if(isPPMInvokedUsingGUI){
            JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), message);
        }else{
            ConsoleOut.println(message);
        }
    }

    /**
     * Ranks pgvers1 against pgvers2 after dropping a 22-character prefix from each, leaving the
     * dotted number. A part that is not a number throws NumberFormatException.
     */
    protected VersionHandler validatePgVersion(String pgvers1, String pgvers2) throws Exception {
        VersionHandler result = VersionHandler.INVALID;
        if (pgvers1 == null | pgvers2 == null) {
            return result;
        }

        pgvers1 = pgvers1.substring(22, pgvers1.length());
        pgvers2 = pgvers2.substring(22, pgvers2.length());

        String vers1[] = pgvers1.split("\\.");
        String vers2[] = pgvers2.split("\\.");

        int maxLength = Math.max(vers1.length, vers2.length);
        int left=0, right=0;

        // When neither string has more than two parts, the major number decides, then the minor
        // number. "11.7" against "10.12" is MAJOR, "10.12" against "10.5" is MINOR, and "10.5"
        // against "10.12" is LOWER. An equal pair falls through to the loop, which returns MINOR.
        if(maxLength == 2){
            if (Integer.valueOf(vers1[0]) > Integer.valueOf(vers2[0])) {
                return VersionHandler.MAJOR;
            }else if(Integer.valueOf(vers1[0]) < Integer.valueOf(vers2[0])){
                return VersionHandler.LOWER;
            }else if (Integer.valueOf(vers1[1]) > Integer.valueOf(vers2[1])) {
                return VersionHandler.MINOR;
            }else if(Integer.valueOf(vers1[1]) < Integer.valueOf(vers2[1])){
                return VersionHandler.LOWER;
            }
        }
                
        // Longer versions are compared at the first two positions only, with a missing part
        // counting as 0. "9.6.24" against "9.5.25" is MAJOR, "9.6.24" against "9.6.10" is MINOR,
        // and "10" against "9" is MAJOR.
        for (int index = 0; index < maxLength; index++) {
            left = index < vers1.length ? Integer.valueOf(vers1[index]) : 0;
            right = index < vers2.length ? Integer.valueOf(vers2[index]) : 0;
            
            if (left < right) {
                return VersionHandler.LOWER;
            }
            else if (left > right){
                return VersionHandler.MAJOR;
            }
            if(index == 1) {
                return VersionHandler.MINOR;
            }
        }
        // Reached only when each side has a single number and the two tie, as with "10" against
        // "10".
        result = VersionHandler.MINOR;
        return result;
    }

    /**
     * Returns null here, which install reads as "no password supplied". A non-postgres user then
     * falls back to validatePasswordsForSuperUser, and the postgres user to a built-in fallback
     * value. A subclass can return the real password instead.
     */
    protected String getPostgresSuperUserPassword() throws Exception {
        return null;
    }

    /**
     * upgradeUsingDump calls this once the old server runs on its temporary port and before the
     * dump script is written. It receives the old server's parameters and does nothing here.
     */
    protected void prepareOldDB(Properties oldDbParams) throws Exception    {

    }

    /**
     * Compares the row count of each table found in the old database with the same table in the
     * new one. Each table is logged with its old and new count, and the method returns false when
     * any pair differs. Both Port values must be Integer objects because of the casts. The port
     * test is a substring match on the URL, so port 5432 also passes for a URL that holds 15432.
     */
    protected boolean testSanity(Properties oldDBProps,Properties newDBProps) throws Exception
    {
        String oldURL = oldDBProps.getProperty("url");
        int oldPort = (Integer)oldDBProps.get("Port");
        if(!oldURL.contains(""+oldPort))
        {
            throw new RuntimeException("Port mismatch in URL for Old DB");
        }
        String newURL = newDBProps.getProperty("url");
        int newPort = (Integer)newDBProps.get("Port");
        if(!newURL.contains(""+newPort))
        {
            throw new RuntimeException("Port mismatch in URL for New DB");
        }
        Class.forName("org.postgresql.Driver");
        // Table names come from the old database only. A table that exists only in the new
        // database is not compared, and one missing from the new database makes getCount throw
        // SQLException out of this method.
        List<String> tableNames = getTableNamesForSanity(oldURL,oldDBProps.getProperty("username"),oldDBProps.getProperty("password"));
        List<String> failedTableNames = new ArrayList<>();
        // The new server is reached with password, or with superuserpassword when password is
        // missing or empty, the same choice upgradeUsingDump makes.
        String newPassword = newDBProps.getProperty("password") != null && !newDBProps.getProperty("password").isEmpty() ? newDBProps.getProperty("password") : newDBProps.getProperty("superuserpassword");
        try(Connection oldConnection = DriverManager.getConnection(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
            Connection newConnection = DriverManager.getConnection(newURL, newDBProps.getProperty("username"), newPassword);
            Statement oldStatement = oldConnection.createStatement();
            Statement newStatement = newConnection.createStatement();)
        {
            for(String tableName : tableNames)
            {
                long oldCount = getCount(oldStatement, tableName);
                long newCount = getCount(newStatement, tableName);
                if(newCount != oldCount)
                {
                    LOGGER.log(Level.SEVERE, "[T] :: {0}, [O] :: {1}, [N] :: {2}", new Object[]{tableName,oldCount,newCount});
                    failedTableNames.add(tableName);
                }
                else
                {
                    LOGGER.log(Level.INFO, "[T] :: {0}, [O] :: {1}, [N] :: {2}", new Object[]{tableName,oldCount,newCount});
                }
            }
        }
        if(failedTableNames.isEmpty())
        {
            return true;
        }
        LOGGER.log(Level.SEVERE, "Sanity failed for tables :: {0}", failedTableNames);
        return false;
    }


    /**
     * COUNT(*) returns exactly one row, so the single next() reaches it. tableName is expected to
     * be quoted already, as getTableNamesForSanity supplies it.
     */
    protected long getCount(Statement statement, String tableName) throws SQLException
    {
        try(ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + tableName))
        {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    /**
     * Lists each object of type TABLE reported by the database metadata, across all catalogs and
     * schemas because the null arguments apply no filter. Names come back as quoted
     * "schema"."table"; schema public with table my"tab gives "public"."my""tab".
     */
    protected List<String> getTableNamesForSanity(String url,String username,String password) throws SQLException
	{
		List<String> tableList = new ArrayList<>();
		try(Connection oldConnection = DriverManager.getConnection(url, username, password))
		{
			DatabaseMetaData md = oldConnection.getMetaData();
			String[] types = { "TABLE" };
			try(ResultSet rs = md.getTables(null, null, "%", types);)
			{
				while (rs.next())
	  		    {
					tableList.add(quoteIdentifier(rs.getString("TABLE_SCHEM")) + "." + quoteIdentifier(rs.getString("TABLE_NAME")));
				}
			}
		}
		return tableList;
	}

    /**
     * Doubling embedded quotes keeps the name a single identifier inside the surrounding quotes:
     * a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Per-instance flag set by copyDLLFiles once it has copied at least one DLL into the old bin
     * folder. postInvokeMigration acts only when it is true.
     */
    private boolean isMSVCRFileCopied = false;

    /**
     * Only the literal "localhost" is resolved, to a loopback address such as 127.0.0.1. Other
     * names, IP strings and null come back unchanged.
     */
    protected static String getHostAddress(String hostName) throws UnknownHostException {
        if(hostName != null && hostName.equals("localhost")) {
            return InetAddress.getByName(hostName).getHostAddress();    
        } else {
            return hostName;
        }
    }

    /**
     * Writes serverHome/_pgupgrade/exec_pgdumpAndRestore.bat or .sh and returns it, creating the
     * folder chain with mkdirs; FileWriter replaces any earlier script. On Windows the script
     * first sets PGCLIENTENCODING to utf-8 and switches the console to code page 65001 (UTF-8), so
     * the dump text crossing the pipe keeps one encoding.
     */
    private File createScriptFileForDumpAndRestore(String pg_Home, String pg_oldHome,Properties oldDBParams,Properties newDBParams) throws Exception
    {
      
        BufferedWriter buffWriter = null;
        String pathToScriptFile = null;
        File scriptFileForMigration = null;
        try {
            File pgUpgradeDir = new File(serverHome.getAbsolutePath()+File.separator+"_pgupgrade");
            pgUpgradeDir.mkdirs();            
            pathToScriptFile = pgUpgradeDir.getAbsolutePath()+File.separator+"exec_pgdumpAndRestore"+(isWindows ? ".bat" : ".sh");            
            scriptFileForMigration = new File(pathToScriptFile);
            if (!scriptFileForMigration.exists())
            {
                scriptFileForMigration.createNewFile();
            }
            buffWriter = new BufferedWriter(new FileWriter(scriptFileForMigration));
            if (isWindows)
            {
                buffWriter.write("SET PGCLIENTENCODING=utf-8\n");
                buffWriter.write("chcp 65001\n");
            }
            buffWriter.write(writeCommandForPgDumpRestore(pg_Home, pg_oldHome,oldDBParams,newDBParams));
            buffWriter.flush();
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Cannot create " + pathToScriptFile + " for migration.");
            throw exp;
        } finally {
            if (buffWriter != null) {
                buffWriter.close();
            }
        }
        return scriptFileForMigration;
    }

  
private String writeCommandForPgDumpRestore(String pgHome, String pg_oldHome,Properties oldDBParams,Properties newDBParams) throws Exception {
        String hostAddress = PGUpdateUtil.getHostAddress((String) srcDbParams.get("Server"));
        StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("\""+pg_oldHome+File.separator+"bin"+File.separator+(isWindows ? "pg_dump.exe" : "pg_dump")+"\"");
        cmdBuilder.append(" -U");
        cmdBuilder.append(oldDBParams.getProperty("username"));  
        cmdBuilder.append(" -p ");
        cmdBuilder.append(oldDBParams.get("Port"));
        cmdBuilder.append(" -h "+ hostAddress);
        cmdBuilder.append(" -x "); // skip dumping access privileges
        cmdBuilder.append(" -w ");
        cmdBuilder.append(oldDBParams.getProperty("DBName"));
        cmdBuilder.append(" | ");
        cmdBuilder.append("\""+pgHome+File.separator+"bin"+File.separator+(isWindows ? "psql.exe" : "psql")+"\"");
        cmdBuilder.append(" -U");
        cmdBuilder.append(newDBParams.getProperty("username"));
        cmdBuilder.append(" -p ");
        cmdBuilder.append(newDBParams.get("Port"));
        cmdBuilder.append(" -h "+ hostAddress);
        cmdBuilder.append(" -w ");
        cmdBuilder.append(oldDBParams.getProperty("DBName"));
        // As with the pg_upgrade script, a root user on a non-Windows system gets the line wrapped
        // in su postgres, after a cd into _pgupgrade.
        if (!isWindows && PGUpdateUtil.isCurrentUserLinuxRootUser()) {
            String changeDir = "cd \"" + serverHome.getAbsolutePath() + File.separator + "_pgupgrade" + "\";";
            return "su postgres -m -c \"" + changeDir + cmdBuilder.toString() + "\"";
        }
        return cmdBuilder.toString();
    }

    /**
     * Keeps the upgrade output under logs/pgupgradelogs_<14-digit timestamp>. The whole folder of
     * the script is moved in as _pgupgrade, and each installation's data/pg_log is copied as
     * pg_log_old or pg_log_new. Exceptions are printed and swallowed so that filing logs does not
     * change the upgrade result. A null script file also ends in that catch, before any log is
     * copied.
     */
    protected void copyUpgradeLogs(File upgradeScriptFile, File oldPgHome, File newPgHome){
        String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        File logsBackupFolder = Paths.get(serverHome.getPath(), "logs", "pgupgradelogs_"+suffix).toFile();
        logsBackupFolder.mkdirs();
        try{
            boolean status = movePgDirectory(upgradeScriptFile.getParent(), Paths.get(logsBackupFolder.getPath(), "_pgupgrade").toFile().getAbsolutePath());
            LOGGER.log(Level.INFO, "Moved {0} to {1} :: [{2}]", new Object[] { upgradeScriptFile.getParent(), logsBackupFolder, status});
            File oldPgLogs = Paths.get(oldPgHome.getPath(), "data", "pg_log").toFile();
            if(oldPgLogs.exists()){
                copyDirectory(oldPgLogs, new File(logsBackupFolder, "pg_log_old"));
            }

            File newPgLogs = Paths.get(newPgHome.getPath(), "data", "pg_log").toFile();
            if(newPgLogs.exists()){
                copyDirectory(newPgLogs, new File(logsBackupFolder, "pg_log_new"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Major upgrade. A fresh cluster in pg_Home receives the old cluster's data through pg_dump |
     * psql while both servers run. Returns 1, and any failure is logged and rethrown so install
     * can roll back. The finally stops whichever servers were started, then files the logs.
     */
    protected int upgradeUsingDump(Properties genPatchProps, String currentVersSuffix, String patchVersSuffix,File pg_OldHome,File pg_newHome) throws Exception
    {
        boolean newDBStarted = false;
        boolean oldDBStarted = false;
        File scriptFileForDump =null;
        Properties newPG_props = new Properties();
        Properties oldPg_props = new Properties();
        Properties oldDbParams = new Properties();
        try{
            // The folders are swapped here only when the extracted patch build is still at
            // pg_newHome. install arrives with the swap already done.
            if(pg_newHome.exists())
            {
                movePgDirectory(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath());
                movePgDirectory(pg_newHome.getAbsolutePath(), pg_Home.getAbsolutePath());
            }
            // initPgsql with the password recreates pg_Home/data as a new cluster, and template1
            // then gets the extensions, so they are in place before createDB below.
            executeInitPgsqlScript(true);
            createPostgresExtensions("template1");
    
            // All starts and stops go through the one shared initializer. db.home is set to the
            // new home before the new server starts and to the old home before the old one starts,
            // and the finally repeats the switch before each shutdown.
            newPG_props.setProperty("db.home", pg_Home.getAbsolutePath());
            Properties dbProperties = srcDbAdapter.getDBProps();
            // superuser_pass sits in the adapter's properties only for the setup and creation of
            // the new database, and is removed again right after createDB.
            dbProperties.setProperty("superuser_pass", srcDbParams.getProperty("superuserpassword"));
            srcDbAdapter.initialize(dbProperties);
            preInvokeMigration(pg_OldHome, pg_newHome);
            ((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(newPG_props);
            LOGGER.info("Going to start new DB server");
            PersistenceInitializer.loadDBParams();
            DataSource dataSource = (PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), dbProperties)).getDataSource();
            new RelationalAPI(srcDbAdapter, dataSource, null, dbProperties);
            // The application password is used when it is set; otherwise the superuser password is
            // used.
            String password = ((srcDbParams.getProperty("password") != null) && (!srcDbParams.getProperty("password").isEmpty())) ? srcDbParams.getProperty("password") : srcDbParams.getProperty("superuserpassword");
            srcDbAdapter.setUpDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), password);
            srcDbAdapter.createDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), password);
            newDBStarted = true;
            dbProperties.remove("superuser_pass");
            srcDbAdapter.initialize(dbProperties);
            oldPg_props.setProperty("db.home", pg_OldHome.getAbsolutePath());
            ((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(oldPg_props);
            // Port must be stored as an Integer; a String makes the cast throw ClassCastException.
            // The old server takes the first free port above it: with 5432, 5433 is tried, then
            // 5434 and so on, and the method throws once the search passes 65535.
            int port = (Integer)srcDbParams.get("Port");
            int newport = (int)port+1;
            while (!Starter.isPortFree(newport)) {
                newport++;
                if (newport > 65535){
                    throw new Exception("Port is not available for starting old postgres");
                }
            }
            LOGGER.log(Level.INFO,"New Port for starting old DB :: "+newport);
            String newURL=srcDbParams.getProperty("url").replaceAll(""+port,""+newport);
            LOGGER.info("Going to initialize Old DB server");
            srcDbAdapter.setUpDB(newURL, srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
            oldDBStarted = true;
            String dbPropsFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
            // The old server's parameters start from database_params.conf and then take the new
            // URL and its split parts. Port in oldDbParams is therefore the temporary port the
            // dump connects to.
            oldDbParams = PersistenceInitializer.getDBProps(dbPropsFileName);
            oldDbParams.put("url",newURL);
            oldDbParams.putAll(srcDbAdapter.splitConnectionURL(newURL));
           
            prepareOldDB(oldDbParams);
    
            scriptFileForDump = createScriptFileForDumpAndRestore(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath(),oldDbParams,srcDbParams);
            UpdateManagerUtil.changePermissionOfFile(scriptFileForDump.getParent(), false, "755");
            PGUpdateUtil.showStatus("Migrating data", true, genPatchProps, currentVersSuffix, patchVersSuffix);
            // errflag starts false and is passed to execPgUpgradeScript along with the error
            // markers and the ignore list. A false return aborts the upgrade with a
            // RuntimeException.
            AtomicBoolean errflag = new AtomicBoolean();
            List<String> errMsg = new ArrayList<>();
            errMsg.add(" ignored.");
            errMsg.add("error:");
            errMsg.add("fatal:");
            List<String> ignoreMsg = new ArrayList<>();        
            ignoreMsg.add("owner of extension");
            boolean execStatus = PGUpdateUtil.execPgUpgradeScript(scriptFileForDump, srcDbParams, errMsg, ignoreMsg, errflag);
            if(!execStatus)
            {
               throw new RuntimeException("PostgreSQL upgrade failed.");
            }
            // The row-count comparison runs unless test.sanity is set to a value other than true
            // (case ignored). A mismatch aborts with a RuntimeException, so install rolls back.
            if(Boolean.parseBoolean(genPatchProps.getProperty("test.sanity", "true")))
            {
                if(!testSanity(oldDbParams, srcDbParams))
                {
                    throw new RuntimeException("PostgreSQL upgrade sanity failed.");
                }
            }
            handlePgTimezone(genPatchProps);
        }
        catch(Exception e){
            LOGGER.severe("Problem during upgrade.");
            e.printStackTrace();
            throw e;
        }
        finally {
            // The old server is stopped first, with the initializer switched back to the old home
            // and stopscript set, then the new one. Each flag keeps a server that never started
            // from being shut down.
            if(oldDBStarted)
            {
                LOGGER.info("Going to stop old postgres");
                ((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(oldPg_props);
                System.setProperty("stopscript", "true");
                srcDbAdapter.shutDownDB(oldDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
            }
            if(newDBStarted)
            {
                LOGGER.info("Going to stop new postgres");
                ((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(newPG_props);
                srcDbAdapter.shutDownDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
            }
            // Logs are filed after a failure too. scriptFileForDump is still null when the failure
            // came before the script was written.
            copyUpgradeLogs(scriptFileForDump, pg_OldHome, pg_Home);                
        }
    
        return 1;
    }

    /**
     * Returns false when currentVersion already contains expectedPgVersion. Otherwise, when
     * db.pgsql.migrate.versions is set, only the listed source versions are upgraded; when it is
     * unset, any version is. Both tests match by substring. Example: current "...9.4.26" and
     * expected "11.7" give true with list "9.4.26,9.6.24" and false with list "9.6.24"; a list
     * entry "9.4.2" would also match 9.4.26.
     */
    protected boolean proceedMigration(String currentVersion, String expectedPgVersion, Properties props) {
        boolean proceed = false;

        if (!currentVersion.contains(expectedPgVersion)) {
            /*
            db.pgsql.migrate.versions=9.4.26
             */
            String versions = props.getProperty("db.pgsql.migrate.versions");
            if (versions != null) {
                // The list is split on commas without trimming, so entries must be written without
                // surrounding spaces.
                List<String> versionsToBeMigrated = Arrays.asList(versions.split(","));
                LOGGER.log(Level.INFO, "Versions need to be migrated {0}", versionsToBeMigrated);
                for (String version : versionsToBeMigrated) {
                    if (currentVersion.contains(version)) {
                        proceed = true;
                        break;
                    }
                }
            } else {
                proceed = true;
            }
        }
        LOGGER.log(Level.INFO, "proceedMigration returns ::: {0}", proceed);
        return proceed;
    }

    /**
     * Rewrites the database params file so that it holds one password=<value> line. Each line is
     * trimmed, the first line matching the password pattern is replaced, later matches are
     * dropped, and the line is appended when nothing matched. The result is true on every normal
     * return, and a missing file throws FileNotFoundException.
     */
    private static boolean updatePasswordInDBConf(String password) throws IOException {
        String fileNameWithAbsolutePath = PersistenceInitializer.getDBParamsFilePath();
        File dbparamsPath = new File(fileNameWithAbsolutePath);

        if(!dbparamsPath.exists()){
            throw new FileNotFoundException("Specified File Not Found :: ["+fileNameWithAbsolutePath+"]");
        }


        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw = null;
        boolean addedNewPassword = false;
        try{
            br = new BufferedReader(new FileReader(dbparamsPath));
            String line = br.readLine();

            Pattern.compile("(#*)(password)(=| ).*");
            String regEx = "(#*)(password)(=| ).*";  // matches active or commented password lines

            while (line != null) {

                line = line.trim();

                // matches needs the whole line to fit the pattern. "#password=old" and "password
                // x" match, while "superuserpassword=x" and "passwordfile=x" do not.
                if(line.matches(regEx)){
                    if(!addedNewPassword){
                        buffer.append("password="+password+"\n");
                        addedNewPassword = true;
                    }
                }else{
                    buffer.append(line+"\n");
                }
                line = br.readLine();
            }
            if(!addedNewPassword){
                buffer.append("password="+password+"\n");
                addedNewPassword = true;
            }
            // The file is opened for writing only after it has been read in full, because
            // FileWriter truncates it on open.
            bw = new BufferedWriter(new FileWriter(dbparamsPath));

            bw.write(buffer.toString());

        }catch(Exception ex){
            ex.printStackTrace();
            throw ex;
        }
        finally{
            if(br!=null){
                br.close();
            }

            if(bw!=null){
                bw.close();
            }
        }
        return addedNewPassword;
    }

    /**
     * Finds a superuser password that actually works. A password stored in DBCredentialsAudit for
     * USERNAME postgres, if present, is tried before the given passwords. Each candidate is tried
     * by connecting as postgres, and the first success is kept in srcDbParams. When the stored
     * value was wrong but another candidate worked, the row is updated with the working password
     * and the current time. No match throws.
     */
    private void validatePasswordsForSuperUser(String[] passwords) throws Exception {
        List<String> passwordsList = new ArrayList<>(Arrays.asList(passwords));
        String passwordInDB = null;
        boolean isTablePresent = false;

        try {
            // The database is started to read the audit table and stopped again in finally, before
            // the server is started separately for the password checks.
            UpdateManagerUtil.initializeDB();
            isTablePresent = UpdateManagerUtil.isDBHasTables("DBCredentialsAudit");
            if (isTablePresent) {
                LOGGER.info("Going to fetch super user password from existing DB");
                UpdateManagerUtil.loadMetaDDXML();
                SelectQuery select = new SelectQueryImpl(Table.getTable("DBCredentialsAudit"));
                select.addSelectColumn(Column.getColumn(null, "*"));
                Criteria cri = new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL);
                select.setCriteria(cri);
                DataObject dao = DataAccess.get(select);
                if (!dao.isEmpty()) {
                    Row row = dao.getFirstRow("DBCredentialsAudit");
                    if(row != null){
                        String password = (String)row.get("PASSWORD");
                        srcDbParams.setProperty("superuserpassword", password);
                        passwordsList.add(0, password);
                        passwordInDB = password;
                        LOGGER.info("Successfully fetched super user password from existing DB");
                    }
                }
                
            }
        } catch (Exception e) {
            LOGGER.severe("Postgres Super user password wasn't provided. Hence fetching it from DB also got failed.");
            e.printStackTrace();
            throw e;
        }finally{
            UpdateManagerUtil.stopDB();
        }

        boolean isPasswordMatched = false;
        try {
            LOGGER.info("Going to Connect existing DB using default passwords for super user");
            Properties pg_props = new Properties();
            // The shared initializer is pointed at pg_Home before setUpDB starts the server with
            // the application credentials.
            pg_props.setProperty("db.home", pg_Home.getAbsolutePath());
            ((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(pg_props);
            Class.forName(srcDbParams.getProperty("drivername"));

            srcDbAdapter.setUpDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), CryptoUtil.decrypt(srcDbParams.getProperty("password")));
            for (int index = 0; index < passwordsList.size(); index++) {
                String url = srcDbParams.getProperty("url");
                String password = passwordsList.get(index);
                try (Connection conn = DriverManager.getConnection(url, "postgres", password);) {
                    srcDbParams.setProperty("superuserpassword", password);
                    isPasswordMatched = true;
                    if (isTablePresent && passwordInDB != null && !passwordInDB.equals(password)) {
                        UpdateQuery updateQuery = new UpdateQueryImpl("DBCredentialsAudit");
                        updateQuery.setUpdateColumn("PASSWORD", password);
                        updateQuery.setUpdateColumn("LAST_MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
                        updateQuery.setCriteria(new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL));
                        String updateSQL = srcDbAdapter.getSQLGenerator().getSQLForUpdate(updateQuery.getTableName(), updateQuery.getUpdateColumns(), updateQuery.getCriteria());
                        LOGGER.log(Level.FINE, "Actual password for postgres user doesn't match. Update SQL :: {0}", updateSQL);
                        try (Statement statement = conn.createStatement();){
                            statement.executeUpdate(updateSQL);
                            LOGGER.log(Level.WARNING,"Changed password in DBCredentialsAudit with actual password");
                        }
                    }
                    // break stops at the first password that connects, so a later candidate never
                    // replaces it.
                    break;
                } catch (SQLException excep) { // SQLException that is thrown due to the password is wrong
                    LOGGER.warning("Exception occurred :: "+excep);
                    isPasswordMatched = false;
                }
            }
        } finally {
            // The server is shut down whether or not any password matched.
            srcDbAdapter.shutDownDB(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), CryptoUtil.decrypt(srcDbParams.getProperty("password")));
        }

        if (!isPasswordMatched) {
            throw new Exception("Postgres upgrade can not be proceeded. Since super user password not given");
        }

    }

    /**
     * Returns 1 when the upgrade is done or skipped and 9 on failure. The steps run in this order:
     * setup and 7-Zip lookup, configuration read, version checks, extraction, ranking with
     * validatePgVersion, the stopped-server check and superuser password, the folder swap, then
     * data migration. An exception after the swap reaches the catch block, which restores
     * pgsql_old.
     */
    public int install(Properties props) {

    	isPPMInvokedUsingGUI = Boolean.valueOf(props.getProperty("mode"));
    	pgFolderMoveRetriesCount = Integer.parseInt(props.getProperty("PostgresFolderMoveRetries", "10"));

    	// Setting this value so that we can identify the Update operaion (install/revert) in the DB connection establishing process.
        System.setProperty("UpdateOperation", String.valueOf(1));
        String currentVersion = null;
        String patchVersion = null;
        boolean pgMajorUpgrade = false;
        String patchVersSuffix = null;
        File oldDataDir = null;
        try {
            UpdateManagerUtil.init(props);
            loadSysProps();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            cleanUp();
            return 9;
        }
        backUpDir = Paths.get(serverHome.getAbsolutePath(), "Patch",
                props.getProperty("patchversion"), props.getProperty("context"), "PreInstall");
        // 7-Zip is looked up under backUpDir first, then under the server home. If both miss on
        // 64-bit non-Windows, a trailing "_64" or "_mac" is cut from the file name and that file
        // is used, so .../7za_64 becomes .../7za.
        Path _7zaFilePath = Paths.get(backUpDir.toString(), UpdateManagerUtil.get7zipPath(props, OSNAME.toLowerCase(Locale.ENGLISH)));
        File _7zaFile = _7zaFilePath.toFile();
        if (!_7zaFile.exists()) {
            _7zaFilePath = Paths.get(serverHome.getAbsolutePath(), UpdateManagerUtil.get7zipPath(props, OSNAME.toLowerCase(Locale.ENGLISH)));
            _7zaFile = _7zaFilePath.toFile();
            if (!_7zaFile.exists() && !isWindows && architecture.equals("64")) {
                String fileName = _7zaFile.getName();
                if (_7zaFile.getName().endsWith("_64")) {
                    fileName = fileName.substring(0, fileName.length() - 3);
                } else if (_7zaFile.getName().endsWith("_mac")) {
                    fileName = fileName.substring(0, fileName.length() - 4);
                }
                _7zaFilePath = Paths.get(_7zaFile.getParentFile().getPath(), fileName);
                _7zaFile = _7zaFilePath.toFile();
            }
        }
        // Same db home rule as in revert: db.home, else server.home/pgsql, replaced by
        // serverHome/pgsql unless the canonical path ends in "pgsql".
        pg_Home = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "pgsql").toString())).toFile();

        try {
            if (!pg_Home.getCanonicalPath().endsWith("pgsql")) {
                pg_Home = Paths.get(serverHome.getPath(), "pgsql").toFile();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            cleanUp();
            return 9;
        }
        LOGGER.log(Level.INFO, "serverHome ::: {0}", serverHome.getAbsolutePath());
        LOGGER.log(Level.INFO, "dbHome ::: {0}", pg_Home.getAbsolutePath());
        LOGGER.log(Level.INFO, "Architecture ::: {0}", architecture);
        try{
            // The 7-Zip binary is copied to serverHome/tools/archiver only when the package names
            // no custom path for this OS. The extraction itself uses _7zaFile where it was found.
            if(isDefault7zBinFile(props)){
                copy7zbinary(_7zaFile, Paths.get(serverHome.getAbsolutePath(), "tools", "archiver").toFile());
            }
        }catch(IOException ex){
            cleanUp();
            LOGGER.log(Level.SEVERE, "Exception occured while copying 7z binary file",ex);
            return 9;
        }
        String dbName = null;
        boolean startDBServer = false;
        Path pers_conf_xml_Path = Paths.get(serverHome.getPath(), "conf", "Persistence", "persistence-configurations.xml");
        ConfigurationParser cp = null;
        
        try {
            cp = new ConfigurationParser(pers_conf_xml_Path.toString());
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception occured while parsing persistence-configurations.xml",ex);
            cleanUp();
            return 9;
        }

        dbName = cp.getConfigurationValue("DBName");
        startDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer"));
        LOGGER.log(Level.INFO, "DBName ::: {0}", dbName);
        LOGGER.log(Level.INFO, "startDBServer ::: {0}", startDBServer);
        LOGGER.log(Level.INFO, "isWindows ::: {0}", isWindows);
        // pgsql_old receives the running installation so revert can restore it. The archive
        // unpacks into Patch/<patchversion>, so its top-level pgsql folder lands at pg_newHome.
        File pg_OldHome = Paths.get(serverHome.getAbsolutePath(), "Patch", props.getProperty("patchversion"), "pgsql_old").toFile();
        File pg_newHome = Paths.get(serverHome.getAbsolutePath(), "Patch", props.getProperty("patchversion"), "pgsql").toFile();

        String currentVersSuffix = null;
        String expectedPgVersion = props.getProperty("pgsql.patch.version");
        // With skip.migration.nopgsql=true, a product whose DBName is not postgres leaves its
        // pgsql folder untouched.
        boolean skipUpgrade = Boolean.valueOf(props.getProperty("skip.migration.nopgsql","false"));
        Path zipFilePath = Paths.get(backUpDir.toString(), "pgsql_patch", getZipFileName());
        if (skipUpgrade && !dbName.equalsIgnoreCase("postgres")) {
            LOGGER.info("Skip migration for non pgsql-db set as true, hence ignoring DB migration steps.");
            return 1;
        }
        int returnVal;
        try {
            // Without pgsql.patch.version there is nothing to check the package against. The throw
            // reaches the catch, which finds no pgsql_old yet and returns 9.
            if (expectedPgVersion == null) {
                printErrorMessage("Skipping pgsql migration..the patch version not specified in the genpatch xml ");
                showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, null);
                throw new Exception("Skipping pgsql migration..the patch version not specified in the genpatch xml ");
            }
            // When pg_Home does not exist, the archive is unpacked straight into its parent, so
            // the patch build becomes pg_Home and there is nothing to migrate.
            if(!pg_Home.exists()){
                extractZip(_7zaFile, zipFilePath.toString(), pg_Home.getParent(), props);
                LOGGER.info("Skipping Pgsql migration.. since it is not bundled postgres");
                return 1;
            }

            currentVersion = UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath());
            // A null currentVersion gives an empty suffix and skips the proceedMigration test
            // below. validatePgVersion later returns INVALID for it, and install returns 1.
            currentVersSuffix = (currentVersion != null)?currentVersion.substring(22, currentVersion.length()):"";
            
            LOGGER.log(Level.INFO, "Current Postgres version before DB migration ::: {0}", currentVersion);
            if (currentVersion != null && !proceedMigration(currentVersion, expectedPgVersion, props)) {
                LOGGER.info("Postgres database already migrated/proceedMigration() returned false, hence ignoring DB migration steps.");
                return 1;
            }
            if (!handleDBMigration(serverHome.getCanonicalPath(), pg_Home.getCanonicalPath())) {
                LOGGER.info("Postgres database migration skipped, dbHome located outside of the serverHome.");
                return 1;
            }
            showStatus("Extracting patch pgsql", false, props, currentVersSuffix, null);
            // Remove any previously extracted patch pgsql directory.
            if (pg_newHome.exists()) {
                deleteDir(pg_newHome);
            }
            extractZip(_7zaFile, zipFilePath.toString(), pg_newHome.getParent(), props);
            patchVersion = UpdateManagerUtil.getPostgresVersion(pg_newHome.getAbsolutePath());
            patchVersSuffix = patchVersion.substring(22, patchVersion.length());
            // contains lets expectedPgVersion appear anywhere in the version string, so a string
            // ending in 11.7 matches "11.7".
            if (!patchVersion.contains(expectedPgVersion)) {
                printErrorMessage(new StringBuilder().append("Skipping pgsql migration..the patch version [")
                        .append(patchVersion).append("] in the ppm ")
                        .append("is not the expected pgsql version {").append(expectedPgVersion).append("} specified.").toString());
                showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, null);
                throw new Exception(new StringBuilder().append("Skipping pgsql migration..the patch version [").append(patchVersion)
                        .append("] in the ppm ").append("is not the expected pgsql version {").append(expectedPgVersion)
                        .append("} specified.").toString());
            }
            showStatus("Completed extracting", true, props, currentVersSuffix, null);
            // The patch build is ranked against the running one. MAJOR chooses the
            // dump-and-restore path and MINOR the data folder move. INVALID (a null current
            // version) ends with 1 before anything moves, and LOWER refuses a downgrade by
            // throwing.
            switch (validatePgVersion(patchVersion, currentVersion)) {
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
                    printErrorMessage("Skipping pgsql migration..the patch version [" + patchVersion + "] is older to the current version [" + currentVersion + "]");
                    throw new Exception("Skipping pgsql migration..the patch version [" + patchVersion + "] is older to the current version [" + currentVersion + "]");
            }
            // Only a product that runs the bundled server itself (StartDBServer true, DBName
            // postgres) needs the stopped-server check and, for MAJOR, a superuser password for
            // the dump and restore.
            if (startDBServer && dbName.equalsIgnoreCase("postgres")) {
                checkPostgresServerStatus();
                
                String userName = srcDbParams.getProperty("username");
                String superUserPassword = null;
                // For major version migration, the superuser password is needed.
                if (pgMajorUpgrade) {
                    // Super user and user that configured in the database_parms.conf are different
                    if (!userName.equals("postgres")) {
                        // The hook's value is used when it is non-empty. Otherwise
                        // validatePasswordsForSuperUser tries the stored audit password and the
                        // default candidates, and stores the one that works.
                        superUserPassword = getPostgresSuperUserPassword();
                        if(superUserPassword !=null && !superUserPassword.isEmpty()){
                            srcDbParams.setProperty("superuserpassword",superUserPassword);
                        } else {
                            validatePasswordsForSuperUser(PostgresUtil.getDefaultPostgresPasswords());
                        }

                    } else {
                        superUserPassword = srcDbParams.getProperty("password");
                        /* If param is commented password parm would be null. For postgres password may or may not be there */
                        if (superUserPassword == null || superUserPassword.isEmpty()) {
                            superUserPassword = getPostgresSuperUserPassword();
                            if (superUserPassword == null) {
                                // With no password from the configuration or the hook, a fixed
                                // fallback value is used. It is written into database_params.conf
                                // after the file is backed up under
                                // backUpDir/dbparams/PostgresPre, which revert restores.
                                superUserPassword = "43fcf3b3c4dce3dc624eefb03af3cf47";
                            }
                            File backUpdbParamsFileForPPP = Paths.get(backUpDir.toString(), "dbparams", "PostgresPre", "database_params.conf").toFile();
                            LOGGER.info("Creating backup of dbparams before updating new set password in postgres pre");
                            //Keep backup here
                            FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile(), backUpdbParamsFileForPPP);
                            // update db conf
                            if (updatePasswordInDBConf(superUserPassword)) {
                                // Password successfully updated in dbparams
                            } else {
                                // Unable to Update Password in database params
                                throw new Exception("Unable to Update Password in database paramss");
                            }                            
                        }
                        // CryptoUtil.decrypt turns the stored form into the value used as
                        // superuserpassword.
                        superUserPassword = CryptoUtil.decrypt(superUserPassword);
                        srcDbParams.setProperty("superuserpassword", superUserPassword);
                    }
                }
                // First the running installation is renamed to pgsql_old. A failure here leaves
                // everything as it was, so 9 is returned directly. After the rename, oldDataDir
                // points at the cluster inside pgsql_old.
                boolean isMoved = movePgDirectory(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath());
                if (!isMoved) {
                    LOGGER.severe("Unable to rename existing Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
                    printErrorMessage("Postgres DB migration failed. The action can't be completed because the folder or a file in it is open in another program. \nClose the folder or file and try again.");
                    return 9;
                }
                LOGGER.log(Level.INFO, currentVersion + " successfully renamed to {0}", pg_OldHome.getAbsolutePath());
                oldDataDir = Paths.get(pg_OldHome.getPath(), "data").toFile();

                // If the patch build cannot take pg_Home, pgsql_old is moved back to restore the
                // running setup before 9 is returned.
                isMoved = movePgDirectory(pg_newHome.getAbsolutePath(), pg_Home.getAbsolutePath());
                if (!isMoved) {
                    LOGGER.severe("Unable to move Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
                    printErrorMessage("Postgres DB migration failed. The action can't be completed because the folder or a file in it is open in another program. \nClose the folder or file and try again.");
                    movePgDirectory(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath());
                    return 9;
                }
                LOGGER.log(Level.INFO, patchVersion + " successfully moved to {0}", pg_Home.getAbsolutePath());
            } else if(dbName.equalsIgnoreCase("mysql") || dbName.equalsIgnoreCase("mssql")){
                boolean isMoved = movePgDirectory(pg_Home.getAbsolutePath(), pg_OldHome.getAbsolutePath());
                if (!isMoved) {
                    LOGGER.severe("Unable to rename existing Postgres directory.");
                    return 1;
                }
                LOGGER.log(Level.INFO, currentVersion + " successfully renamed to {0}", pg_OldHome.getAbsolutePath());
                isMoved = movePgDirectory(pg_newHome.getAbsolutePath(), pg_Home.getAbsolutePath());

                if (isMoved) {
                    LOGGER.log(Level.INFO, patchVersion + " successfully moved to {0}", pg_Home.getAbsolutePath());
                } else {
                    LOGGER.severe("Unable to move new Postgres from backup directory to pg home");
                    movePgDirectory(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath());
                }
            }

            // Data migration needs the old cluster. Only the postgres branch above sets
            // oldDataDir, so other setups go to the else branch and return 1.
            if(oldDataDir != null && oldDataDir.exists() && startDBServer && dbName.equalsIgnoreCase("postgres")){
                // initPgsql is replaced with the package's version before either migration path
                // runs it.
                updateInitPgsqlToLatest(props);
                if (pgMajorUpgrade) {
                    // upgradeUsingDump's 1 is returned directly, skipping the final status
                    // message; its exceptions reach the rollback catch below.
                    int dumpUpgradeStatus = upgradeUsingDump(props,currentVersSuffix, patchVersSuffix,pg_OldHome, pg_newHome);
                    return dumpUpgradeStatus;
                }else if (!pgMajorUpgrade) {                    
                    showStatus("Migrating data", true, props, currentVersSuffix, patchVersSuffix);
                    Path dataDirPath = Paths.get(pg_Home.getPath(), "data");
                    
                    //Delete the data folder shipped with the patch pgsql
                    if(dataDirPath.toFile().exists()){                      
                        // A data folder left here would block the move, because Files.move does
                        // not replace an existing target. A failed delete aborts into the
                        // rollback.
                        if(!deleteDir(dataDirPath.toFile())){
                            LOGGER.severe("Unable to remove the patch pgsql/data folder before migrating[minor] to "+patchVersSuffix);
                            showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, patchVersSuffix);
                            throw new Exception("Unable to remove the patch pgsql/data folder before migrating[minor] to "+patchVersSuffix);
                        } else{
                            LOGGER.info("Removed patch pgsql/data folder before migrating[minor] to "+patchVersSuffix);
                        }                        
                    }
                    // Within one PostgreSQL major version the on-disk cluster format stays the
                    // same, so the old data folder is moved into the new build as it is.
                    boolean moveDirectory = movePgDirectory(oldDataDir.getAbsolutePath(), dataDirPath.toFile().getAbsolutePath());
                    if(moveDirectory){
                        LOGGER.info("Data directory successfully moved.");
                        LOGGER.info("Excecuting initPgsql script to change data directory permission");
                        // initPgsql without a password keeps the moved cluster and, per its log
                        // line, resets data folder permissions. preInvokeMigration then carries
                        // postgres_ext.conf across.
                        executeInitPgsqlScript(false);
                        preInvokeMigration(pg_OldHome, pg_Home);
                        // pgsql.patch.install.status=true is set as a JVM system property once the
                        // minor migration has succeeded.
                        System.setProperty("pgsql.patch.install.status", "true");
                        returnVal = 1;
                        LOGGER.log(Level.INFO, "Current Postgres version after DB migration ::: {0}", UpdateManagerUtil.getPostgresVersion(pg_Home.getAbsolutePath()));
                    }else{
                        LOGGER.severe("Data directory movement failed, hence reverting to "+currentVersion + "The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
                        printErrorMessage("Postgres DB migration failed. The action can't be completed because the folder or a file in it is open in another program. \nClose the folder or file and try again.");
                        showStatus("Data migration failed", false, props, currentVersSuffix, patchVersSuffix);
                        // Reverses the swap in the opposite order: the patch build goes back to
                        // pg_newHome first, which frees pg_Home for pgsql_old. The old data folder
                        // is still in pgsql_old, because the move that failed was the move of that
                        // folder.
                        movePgDirectory(pg_Home.getAbsolutePath(), pg_newHome.getAbsolutePath());
                        movePgDirectory(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath());
                        returnVal = 9;
                    }
                }
                else{

                    Float pgVersion = Float.parseFloat(currentVersSuffix.substring(0, currentVersSuffix.lastIndexOf('.')));
                    if(pgMajorUpgrade && (pgVersion < 9.4f)){
                        prepareExistingSetupForUpgrade(pg_OldHome, currentVersSuffix);
                    }

                    showStatus("Setting folder permissions", true, props, currentVersSuffix, patchVersSuffix);
                    LOGGER.info("Executing initPgsql for the patch pgsql for setting directory permissions");
                    executeInitPgsqlScript(true);                    
                    preInvokeMigration(pg_OldHome, pg_Home);
                    copyDLLFiles(pg_OldHome, pg_Home);
                    createPostgresExtensions("template1");
                    String changePermScriptPath = getChangeDirScriptPath();
                    if (!(new File(changePermScriptPath)).exists()) {
                        printErrorMessage("change_datadir_perm(.sh/.bat) which is required for changing directory permissions is missing.Kindly add the necessary files and Try again.");
                        showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, patchVersSuffix);
                        throw new FileNotFoundException("The file " + changePermScriptPath + " which is required for changing directory permissions is missing.");
                    }

                    UpdateManagerUtil.changePermissionOfFile(changePermScriptPath, false, "755");
                    executeChangeDirPermsScript(changePermScriptPath, Paths.get(pg_OldHome.getPath(), "data").toString());

                    Path extConfPath = Paths.get(pg_Home.getPath(), "ext_conf");
                    if(extConfPath.toFile().exists()){
                        LOGGER.log(Level.INFO, "pgsql/ext_conf folder exists :: setting permissions");
                        executeChangeDirPermsScript(changePermScriptPath, extConfPath.toString());
                    }
                    File scriptFileToBeExecuted = createScriptFileForPgUpgrade(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath(), props);                    
                    UpdateManagerUtil.changePermissionOfFile(scriptFileToBeExecuted.getParent(), false, "757");
                    if(isWindows) {
                        executeChangeDirPermsScript(changePermScriptPath, scriptFileToBeExecuted.getParent());
                    }

                    showStatus("Migrating data", true, props, currentVersSuffix, patchVersSuffix);
                    try {
                        if(!execPgUpgrade(scriptFileToBeExecuted)){
                            showStatus("PostgreSQL upgradation failed", false, props, currentVersSuffix, patchVersSuffix);
                            throw new Exception("Postgres Migration failed while upgrading data from "+currentVersion + "..refer pgupgrade logs for more information");
                        }
                        handlePgTimezone(props);
                    } finally {
                        copyUpgradeLogs(scriptFileToBeExecuted, pg_OldHome, pg_Home);            
                        if(!isPostgresStopped()){
                            throw new Exception("Postgres is not stopped after pg_upgrade");
                        }
                    }

                    System.setProperty("pgsql.patch.install.status", "true");
                    createPostgresExtensions(srcDbParams.getProperty("DBName"));
                    postInvokeMigration(pg_OldHome, pg_Home);                    
                    returnVal = 1;
                }
            } else {
                // Reached by setups that have no bundled cluster to migrate. Only a missing data
                // folder in the old build is logged, and the result is still 1.
                if(oldDataDir != null && !oldDataDir.exists()){
                    LOGGER.severe("Data directory not exists in postgres " + currentVersSuffix+".");
                }
                returnVal = 1;
            }
            showStatus("Successfully migrated", true, props, currentVersSuffix, patchVersSuffix);
        } catch (Exception e) {
            // Rollback moves a moved data directory back, deletes whatever else is at pg_Home and
            // moves pgsql_old back. The result is 9 even when the restore succeeds.
            LOGGER.log(Level.SEVERE, "{0}", e);
            try {
                if (pg_OldHome.exists()) {
                    if (pg_Home.exists()) {
                        File movedDataDir = Paths.get(pg_Home.getPath(), "data").toFile();
                        // The moved cluster is brought back into pgsql_old only on the minor path,
                        // and only when it is in pg_Home and not already in pgsql_old. If that
                        // move fails, 9 is returned before deleteDir, so the only copy of the data
                        // is not deleted along with pg_Home.
                        if (!pgMajorUpgrade && oldDataDir != null && !oldDataDir.exists() && movedDataDir.exists()
                                && !movePgDirectory(movedDataDir.getAbsolutePath(), oldDataDir.getAbsolutePath())) {
                            LOGGER.severe("Unable to move data directory back to " + pg_OldHome.getAbsolutePath());
                            return 9;
                        }
                        // Whatever is at pg_Home now is the patch build with its own or its fresh
                        // cluster, and it is discarded. If the delete leaves anything behind, the
                        // move below fails and the result is 9.
                        deleteDir(pg_Home);
                    }
                    LOGGER.severe("Restoring " + currentVersion + " database");
                    /* Move the backedUp pgsql to pg_home. */
                    boolean isMoved = movePgDirectory(pg_OldHome.getAbsolutePath(), pg_Home.getAbsolutePath());
                    if (isMoved) {
                        // The restored build gets its saved initPgsql back before the script runs
                        // to reset permissions.
                        revertInitPgsqlScript();
                        LOGGER.info("Excecuting initPgsql script to change data directory permission after reverting");
                        executeInitPgsqlScript(false);
                        return 9;
                    } else {
                        LOGGER.severe("Unable to move Postgres directory from backup directory to db home");
                        return 9;
                    }
                } else {
                    // No pgsql_old means the failure came before the swap, so pg_Home is
                    // untouched.
                    return 9;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "{0}", ex);
                return 9;
            }
        } finally {
            cleanUp();
        }
        return returnVal;
    }

    /**
     * Copies binFile as destDir/7za (7za.exe on Windows), creating destDir as needed. When the
     * destination already exists, it is kept and the copy is skipped.
     */
    private void copy7zbinary(File binFile, File destDir) throws IOException{
        File destFile = Paths.get(destDir.getPath(), "7za" + (isWindows ? ".exe":""))
        .toFile();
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
        try {
            in = new FileInputStream(binFile);
            out = new FileOutputStream(destFile.getAbsolutePath());
            int availableLength = in.available();
            byte[] totalBytes = new byte[availableLength];
            in.read(totalBytes);
            out.write(totalBytes);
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
     * True when the package gives no custom 7-Zip path. tools.7zip.win.path is checked on Windows
     * and tools.7zip.lin.path on every other OS, macOS included.
     */
    private boolean isDefault7zBinFile(Properties props){
        return isWindows ? (props.getProperty("tools.7zip.win.path") == null) : (props.getProperty("tools.7zip.lin.path") == null);
    }
}
