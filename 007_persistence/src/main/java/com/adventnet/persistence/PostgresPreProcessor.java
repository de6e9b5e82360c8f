/*
 * Swaps the PostgreSQL directory under the server home during a patch. install renames the current
 * pgsql tree to a sibling pgsql_old, extracts a new tree from a 7z archive under the patch's
 * PreInstall directory, and moves the old data directory into it. revert moves the data back and
 * puts pgsql_old back in place. Both methods set the static pg_Home and serverHome first, and the
 * helpers for version lookup, the initPgsql run and cleanUp read those fields, so the helpers
 * depend on that setup. On non-Windows systems some commands are appended to an ext.sh script and
 * run with sh, and cleanUp deletes that script and the extracted patch folders.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Implements the update tool's pre/post process hooks; install and revert both return 1 when they
 * finish or skip and 9 when a step fails.
 */
public class PostgresPreProcessor implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(PostgresPreProcessor.class.getName());
    /**
     * Set once in the static block below; an os.name containing "windows" is the only case that
     * makes it true.
     */
    private static boolean isWindows = false;
    private static final String OSNAME = System.getProperty("os.name").trim();
    /**
     * The three paths are static, so they are shared by every instance and overwritten at the
     * start of each install or revert call.
     */
    private static File pg_Home = null;
    private static File serverHome = null;
    private static String backUpDir = null;
    /**
     * JVM data model from sun.arch.data.model; getZipFileName treats "64" as 64-bit and any other
     * value as 32-bit.
     */
    protected String architecture = System.getProperty("sun.arch.data.model");

    static {
        if (OSNAME.toLowerCase(Locale.ENGLISH).contains("windows")) {
            isWindows = true;
        } else if (OSNAME.toLowerCase(Locale.ENGLISH).equals("linux") || OSNAME.toLowerCase(Locale.ENGLISH).equalsIgnoreCase("sunos") || OSNAME.toLowerCase(Locale.ENGLISH).contains("mac os")) {
            isWindows = false;
        }
    }

    public int install(Properties props) {

        File _7zPath = null;
        // Writes 1 to the JVM-wide UpdateOperation property; revert writes 2.
        System.setProperty("UpdateOperation", String.valueOf(1));
        boolean startDBServer;
        String currentVersion;
        // Relative to the working directory; for example, patchversion p1 and context ctx give
        // Patch/p1/ctx/PreInstall. A missing property is appended as the text "null" by
        // buildString.
        backUpDir = buildString("Patch", File.separator, props.getProperty("patchversion"), File.separator, props.getProperty("context"), File.separator, "PreInstall");
        _7zPath = new File(buildString(backUpDir, File.separator, UpdateManagerUtil.get7zipPath(props, isWindows)));
        
        try {
        	// init runs before getServerDir; any exception from these checks cleans up and returns
        	// 9 before anything on disk is touched.
        	UpdateManagerUtil.init(props);
        	serverHome = new File(UpdateManagerUtil.getServerDir());
        	UpdateManagerUtil.checkServerStatus();
        	UpdateManagerUtil.checkForPPMErrors();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
            cleanUp();
            return 9;
		}

        // Returns 1 so the patch goes on without the database step.
        if (OSNAME.toLowerCase(Locale.ENGLISH).contains("mac")) {//NO I18N
            LOGGER.log(Level.INFO, "Postgres 9.2.4 DB migration not supported for Mac OSX [{0}], hence ignoring DB migration", OSNAME);
            cleanUp();
            return 1;
        }
        // Uses db.home, defaulting to server.home/pgsql. If the canonical path does not end in
        // "pgsql" (for example db.home=/data/postgres, or a link that resolves elsewhere), it
        // falls back to serverHome/pgsql.
        pg_Home = new File(System.getProperty("db.home", System.getProperty("server.home") + File.separator + "pgsql"));
        try {
            if (!pg_Home.getCanonicalPath().endsWith("pgsql")) {//No I18N
                pg_Home = new File(serverHome + File.separator + "pgsql");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            cleanUp();
            return 9;
        }
        
        LOGGER.log(Level.INFO, "serverHome ::: {0}", serverHome.getAbsolutePath());
        LOGGER.log(Level.INFO, "dbHome ::: {0}", pg_Home.getAbsolutePath());

        try {
            // Copies only when no custom 7-Zip path property is set, placing 7za under
            // serverHome/tools/archiver; extraction below still runs the binary at _7zPath.
            if (isDefault7zBinFile(props)) {
                copy7zbinary(_7zPath, new File(serverHome.getAbsolutePath() + File.separator + "tools" + File.separator + "archiver"));
            }
        } catch (IOException ex) {
            cleanUp();
            LOGGER.log(Level.SEVERE, "Exception occured while copying 7z binary file", ex);
            return 9;
        }
        
        String fileName = System.getProperty("server.home") + "/conf/Persistence/persistence-configurations.xml";
        ConfigurationParser cp;
        try {
            cp = new ConfigurationParser(fileName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while parsing persistence-configurations.xml", ex);
            cleanUp();
            return 9;
        }
        
        String dbName = (String) cp.getConfigurationValue("DBName");
        // Boolean.valueOf gives true only for "true" in any case, so a missing value means the
        // server is not stopped.
        startDBServer = Boolean.valueOf((String)cp.getConfigurationValue("StartDBServer"));
        LOGGER.log(Level.INFO, "DBName ::: {0}", dbName);
        LOGGER.log(Level.INFO, "startDBServer ::: {0}", startDBServer);

        LOGGER.log(Level.INFO, "isWindows ::: {0}", isWindows);
        
        // The moved-aside tree sits next to pg_Home. Its presence is what revert later checks for,
        // and the code below checks it to decide whether there is old data to carry over.
        String newName = pg_Home.getParent() + File.separator + "pgsql_old";
        int returnVal;
        // Tells the catch block whether pg_Home now holds the newly extracted tree rather than the
        // original.
        boolean movedAside = false;

        try {

        	if (pg_Home.exists()) {
                // Runs postgres -V from the current tree; a null result (no output) skips the
                // version filter, so migration goes on.
                currentVersion = getCurrentVersion();
                LOGGER.log(Level.INFO, "Current Postgres version before DB migration ::: {0}", currentVersion);
                
                if(currentVersion != null && !proceedMigration(currentVersion, props)) {
                    LOGGER.info("Postgres database already migrated/proceedMigration() returned false, hence ignoring DB migration steps.");
                    // Early returns inside this try still pass through the finally block, so
                    // cleanUp runs.
                    return 1;
                }
                
                // This is a path component test on the absolute paths. For example, serverHome
                // /opt/app with dbHome /opt/app/pgsql passes, while a dbHome of /data/pgsql or
                // /opt/app2/pgsql makes install return 1 without changing anything.
                if(!handleDBMigration(serverHome.getAbsolutePath(), pg_Home.getAbsolutePath())) {
                    LOGGER.info("Postgres database migration skipped, dbHome located outside of the serverHome.");
                    return 1;
                }

                // The server is stopped only when the configuration starts it and the database is
                // postgres, because the rename below fails while its files are held open.
                if (startDBServer && dbName.equalsIgnoreCase("postgres")) {
                    stopPostgresDBServer();
                }
                // Nothing has moved yet if this rename fails, so returning 9 needs no rollback.
                boolean isMoved = moveDirectory(pg_Home.getAbsolutePath(), newName);
                if(isMoved) {
                    movedAside = true;
                    LOGGER.log(Level.INFO, "Postgres 9.2.1 successfully renamed to {0}", newName);
                } else {
                    LOGGER.severe("Unable to rename existing Postgres directory. "+
                    		"The action can't be completed because the folder or a file in it is open in another program. "+
                    		"Close the folder or file and try again.");
                    printErrorMessage("Postgres DB migration failed. "+
                    		"The action can't be completed because the folder or a file in it is open in another program. "+
                    		"\nClose the folder or file and try again.");
                    return 9;
                }
            }
        	
            // The archive is extracted into pg_Home's parent, so the code relies on it recreating
            // pg_Home's directory name there; a failure throws into the catch block, which rolls
            // back.
            String zipFile = new File(backUpDir + File.separator + "pgsql_patch" + File.separator + getZipFileName()).getAbsolutePath();
            extractZip(_7zPath, zipFile, pg_Home.getParent(), props);

            // Reached with no pgsql_old when pg_Home did not exist at first: the fresh tree is
            // kept and there is no old data to move.
            if (!(new File(newName).exists())) {
                return 1;
            }
            
            File oldDataDir = new File(buildString(newName, File.separator, "data"));
            
            if (oldDataDir.exists()) {
            	// Carries the old cluster data into the new tree; on success initPgsql resets its
            	// permissions, and pgsql.patch.install.status is set to true.
            	boolean moveDirectory = moveDirectory(oldDataDir.getCanonicalPath(), buildString(pg_Home.getAbsolutePath(), File.separator, "data"));
				if (moveDirectory) {
					LOGGER.info("Data directory successfully moved.");
					LOGGER.info("Excecuting initPgsql script to change data directory permission");
					executeInitPgsqlScript();
					System.setProperty("pgsql.patch.install.status", "true");
					returnVal = 1;
					currentVersion = getCurrentVersion();
                    LOGGER.log(Level.INFO, "Current Postgres version after DB migration ::: {0}", currentVersion);
				} else {
					LOGGER.severe("Data directory movement failed, hence reverting to Postgres 9.2.1. "+
                    		"The action can't be completed because the folder or a file in it is open in another program. "+
                    		"Close the folder or file and try again.");
                    printErrorMessage("Postgres DB migration failed. "+
                    		"The action can't be completed because the folder or a file in it is open in another program. "+
                    		"\nClose the folder or file and try again.");
					// Rollback discards the new tree and renames pgsql_old back; the results of
					// these two calls are not checked, and 9 is returned either way.
					deleteDir(pg_Home);
					moveDirectory(newName, pg_Home.getAbsolutePath());
					returnVal = 9;
				}
				
			} else {
				LOGGER.severe("Data directory not exists in older version.");
				// An old tree without data still counts as success, and pgsql_old is left in
				// place.
				returnVal = 1;
			}

        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "{0}", e);
			try {
				LOGGER.severe("Restoring Postgres 9.2.1 database");
				// Restoring Postgres 9.2.1 version upon occurrence of exception
	            if (movedAside) {
	                File newDataDir = new File(buildString(pg_Home.getAbsolutePath(), File.separator, "data"));
	                File restoredDataDir = new File(buildString(newName, File.separator, "data"));
	                if (newDataDir.exists() && !restoredDataDir.exists()) {
	                    moveDirectory(newDataDir.getAbsolutePath(), restoredDataDir.getAbsolutePath());
	                }
	                if (restoredDataDir.exists() || !newDataDir.exists()) {
	                    deleteDir(pg_Home);
	                }
	            }
	            // When nothing was moved aside, pgsql_old usually does not exist, so this rename
	            // fails and is only logged.
	            if (!moveDirectory(newName, pg_Home.getAbsolutePath())) {
	                LOGGER.severe("Unable to restore Postgres 9.2.1 directory.");
	            }
	            LOGGER.info("Excecuting initPgsql script to change data directory permission after reverting");
	            executeInitPgsqlScript();
	            returnVal = 9;
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "{0}", ex);
				returnVal = 9;
			}
	        
		} finally {
            cleanUp();
        }
        return returnVal;
    }

    /**
     * Reverses install: data goes back into pgsql_old, the current tree is renamed with a
     * timestamp, and pgsql_old becomes pg_Home again.
     */
    public int revert(Properties props) {

        System.setProperty("UpdateOperation", String.valueOf(2));
        boolean startDBServer;
        // Unlike install, this does not call UpdateManagerUtil.init or the server status and PPM
        // checks.
        serverHome = new File(UpdateManagerUtil.getServerDir());
        
        if (OSNAME.toLowerCase(Locale.ENGLISH).contains("mac")) {//NO I18N
            LOGGER.log(Level.INFO, "Postgres 9.2.4 DB migration revert not supported for Mac [{0}], hence ignoring DB migration revert.", OSNAME);
            return 1;
        }
        
        pg_Home = new File(System.getProperty("db.home", System.getProperty("server.home") + File.separator + "pgsql"));
        try {
            if (!pg_Home.getCanonicalPath().endsWith("pgsql")) {//No I18N
                pg_Home = new File(serverHome + File.separator + "pgsql");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return 9;
        }
        
        LOGGER.log(Level.INFO, "serverHome ::: {0}", serverHome.getAbsolutePath());
        LOGGER.log(Level.INFO, "dbHome ::: {0}", pg_Home.getAbsolutePath());

        String fileName = System.getProperty("server.home") + "/conf/Persistence/persistence-configurations.xml";
        
        ConfigurationParser cp;
        try {
            cp = new ConfigurationParser(fileName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while parsing persistence-configurations.xml", ex);
            return 9;
        }
        
        String dbName = (String) cp.getConfigurationValue("DBName");
        startDBServer = Boolean.valueOf((String)cp.getConfigurationValue("StartDBServer"));
        LOGGER.log(Level.INFO, "DBName ::: {0}", dbName);
        LOGGER.log(Level.INFO, "startDBServer ::: {0}", startDBServer);
        LOGGER.log(Level.INFO, "isWindows ::: {0}", isWindows);
        
        String oldPgsql = pg_Home.getParent() + File.separator + "pgsql_old";
        int returnVal;
        try {
        	// Without pgsql_old there is nothing to restore, so revert returns 1; cleanUp still
        	// runs from the finally block.
        	if (!(new File(oldPgsql).exists())) {
                LOGGER.log(Level.INFO, "{0} file not found, hence ignoring DB migration steps.", oldPgsql);
                return 1;
            }
			
			// Logged only; revert does not filter by version.
			String currentVersion = getCurrentVersion();
			LOGGER.log(Level.INFO, "Current Postgres version before DB migration revert ::: {0}", currentVersion);
			
			if (!handleDBMigration(serverHome.getAbsolutePath(), pg_Home.getAbsolutePath())) {
				LOGGER.info("Postgres database migration skipped, dbHome located outside of the serverHome.");
				return 1;
			}
			
			if (startDBServer && dbName.equalsIgnoreCase("postgres")) {
				stopPostgresDBServer();
			}
			
			File existingDataDir = new File(buildString(pg_Home.getAbsolutePath(), File.separator, "data"));
			boolean isMoved;
			if (existingDataDir.exists()) {
				// Data is moved back to the old tree first, so the current tree can be swapped out
				// without it.
				isMoved = moveDirectory(existingDataDir.getCanonicalPath(), buildString(oldPgsql, File.separator, "data"));
				if (isMoved) {
					LOGGER.log(Level.INFO, "Postgres data directory moved to 9.2.1 successfully");
				} else {
					LOGGER.severe("Unable to move data directory. "+
                    		"The action can't be completed because the folder or a file in it is open in another program. "+
                    		"Close the folder or file and try again.");
                    printErrorMessage("Postgres DB migration revert failed. \n"+
                    		"The action can't be completed because the data-directory or a file in it is open in another program. "+
                    		"\nClose the folder or file and try again.");
				    return 9;
				}
			} else {
				LOGGER.severe("Data directory not exists in older version.");
			}

			long currentTimeMillis = System.currentTimeMillis();
			// A unique backup name per run, for example pgsql_123456, so an earlier leftover
			// cannot block the rename.
			File _pgsql = new File(pg_Home.getParent() + File.separator + "pgsql_"+ currentTimeMillis);
            boolean bakPgsql = moveDirectory(pg_Home.getAbsolutePath(), _pgsql.getAbsolutePath());
			// If the backup rename failed, pg_Home still exists, so this rename also fails and
			// control takes the else branch.
			isMoved = moveDirectory(oldPgsql, pg_Home.getAbsolutePath());

			if (isMoved) {
				LOGGER.info("Postgres 9.2.4 security patch successfully reverted.");
				LOGGER.info("Excecuting initPgsql script to change data directory permission");
				executeInitPgsqlScript();
				returnVal = 1;
				currentVersion = getCurrentVersion();
				LOGGER.log(Level.INFO, "Deleting {0}", _pgsql.getAbsolutePath());
                // The backup tree is deleted only after a successful swap; a failed delete is just
                // logged and leaves it on disk.
                if(!deleteDir(_pgsql)) {
	                LOGGER.log(Level.SEVERE, "Unable to delete old pgsql[{0}] directory.", _pgsql.getAbsolutePath());
                }
				LOGGER.log(Level.INFO, "Current Postgres version after DB migration ::: {0}", currentVersion);
			} else {
				LOGGER.severe("Reverting Postgres 9.2.4 security patch failed."+
                		"The action can't be completed because the folder or a file in it is open in another program. "+
                		"Close the folder or file and try again.");
                printErrorMessage("Postgres DB migration revert failed. "+
                		"\nThe action can't be completed because the pgsql/ folder or a file in it is open in another program. "+
                		"\nClose the folder or file and try again.");
                // Undoes the swap: the backup goes back to pg_Home if it was made, then the data
                // is moved from pgsql_old back into pg_Home; neither result is checked.
                if(bakPgsql) {
                     moveDirectory(_pgsql.getAbsolutePath(), pg_Home.getAbsolutePath());
                }
                moveDirectory(buildString(oldPgsql, File.separator, "data"), buildString(pg_Home.getAbsolutePath(), File.separator, "data"));
				returnVal = 9;
			}
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "{0}", e);
			try {
				LOGGER.severe("Restoring Postgres 9.2.1 database");
				// Restoring Postgres 9.2.1 version upon occurrence of exception
	            moveDirectory(oldPgsql, pg_Home.getAbsolutePath());
	            LOGGER.info("Excecuting initPgsql script to change data directory permission after reverting");
	            executeInitPgsqlScript();
	            returnVal = 9;
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "{0}", ex);
				returnVal = 9;
			}
        } finally {
            cleanUp();
        }
        return returnVal;
    }

    /**
     * Removes the extracted patch files and the temporary shell script; install and revert call it
     * on every exit from their main try blocks.
     */
    protected void cleanUp() {

        File pgPatchDir = new File(buildString(backUpDir, File.separator, "pgsql_patch"));
        File archiverDir = new File(buildString(backUpDir, File.separator, "tools", File.separator, "archiver"));
        // serverHome is still null when install fails before init sets it, and then ext.sh is
        // skipped.
        File extFile = (serverHome == null) ? null : new File(serverHome.getAbsolutePath() + File.separator + "ext.sh");
        
        // The directories are removed with their contents.
        try {
            deleteDir(pgPatchDir);
            deleteDir(archiverDir);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to delete [{0}]", e.getMessage());
        }

        if (extFile != null && extFile.exists()) {
            extFile.delete();
        }
    }

    /**
     * File.renameTo is platform dependent and reports failure through its boolean result rather
     * than an exception, which is why every caller checks or ignores that value.
     */
    private boolean moveDirectory(String fileTobeRenamed, String newName) {

        File oldFile = new File(fileTobeRenamed);
        File newFile = new File(newName);
        LOGGER.log(Level.INFO, "Move {0} To {1}", new Object[]{oldFile.getAbsolutePath(), newFile.getAbsolutePath()});
        return oldFile.renameTo(newFile);
    }

    /**
     * On Unix the chmod for the binary is only written to ext.sh, and the 7-Zip command is
     * appended after it. The script is then run with sh, so both run in order in one shell. On
     * Windows the binary is started directly.
     */
    private void extractZip(File binaryPath, String zipFileName, String destDir, Properties props) throws InterruptedException, IOException {
        try {
            File zipFile = new File(zipFileName);
            LOGGER.log(Level.INFO, "Zip file to be extracted ::: {0}", zipFileName);
            LOGGER.log(Level.INFO, "Destination directory    ::: {0}", destDir);
            LOGGER.log(Level.INFO, "Is 7zip exists ::: {0}", binaryPath.exists());
            LOGGER.log(Level.INFO, "Is zip file exists ::: {0}", zipFile.exists() );
            if (binaryPath.exists() && zipFile.exists()) {
                changePermissionOfFile(binaryPath.getAbsolutePath(), true);
                List<String> commandList = new ArrayList<>();
                commandList.add(binaryPath.getAbsolutePath());
                commandList.add("x");
                commandList.add(zipFileName);
                // 7-Zip's x command extracts with full paths; -o takes the output directory with
                // no space after it.
                commandList.add("-o" + destDir);
                Process start = executeCommand(commandList, true, true);
                BufferedReader ipBuf = new BufferedReader(new InputStreamReader(start.getInputStream()));
                String line;
                // Standard output is read to the end before waitFor, so the child cannot stall on
                // a full output pipe.
                while ((line = ipBuf.readLine()) != null) {
                    LOGGER.info(line);
                }
                int exitValue = start.waitFor();
                if (exitValue != 0) {
                    // A non-zero exit becomes an IOException, which sends install to its rollback.
                    throw new IOException("7zip extracter exited with code " + exitValue);
                }
                LOGGER.info("7Zip extarcter exit value.");//No I18N
            } else {
                // The binary is checked first, so if both files are missing the message names the
                // binary.
                if (!binaryPath.exists()) {
                    throw new FileNotFoundException("7zip extracter binary not found. ["+ binaryPath.getAbsolutePath() +"]");
                } else {
                    throw new FileNotFoundException("Postgres 9.2.4 patch zip file not found. ["+ zipFile.getAbsolutePath()+"]");
                }
            }
        } catch (InterruptedException ex) {
        	LOGGER.log(Level.SEVERE, "Exception occured while extracting Postgres 9.2.4 zip");
            throw ex;
        } catch (IOException ex) {
        	LOGGER.log(Level.SEVERE, "Exception occured while extracting Postgres 9.2.4 zip");
            throw ex;
        }
    }

    /**
     * Runs serverHome/bin/initPgsql.sh, or .bat on Windows. On Unix the chmod here runs directly,
     * not through ext.sh, because writeCmdToFile is false. The script's exit code is not checked.
     */
    private void executeInitPgsqlScript() throws IOException, InterruptedException {

        // Changing the data directory permission by using initPgsql
        Process initPgsqlProcess;
        List<String> commandList = new ArrayList<>();
        String initPgsql = buildString(serverHome.getAbsolutePath(), File.separator, "bin", File.separator, "initPgsql", (isWindows? ".bat" : ".sh"));
        commandList.add(initPgsql);
        changePermissionOfFile(initPgsql, false);
        initPgsqlProcess = executeCommand(commandList);
        UpdateManagerUtil.dump(initPgsqlProcess, LOGGER);
        initPgsqlProcess.waitFor();
    }
    
    /**
     * Does nothing on Windows. On Unix the recursive 755 is applied even when the path is a single
     * file.
     */
    private void changePermissionOfFile(String filePath, boolean writeCmdToFile) throws IOException {

        if (!isWindows) {
            List<String> commandList = new ArrayList<>();
            commandList.add("chmod");
            commandList.add("-R");
            commandList.add("755");
            commandList.add(filePath);
            executeCommand(commandList, writeCmdToFile, false);
        }
    }

    private Process executeCommand(List<String> commandList) throws IOException {

        return executeCommand(commandList, false, true);
    }

    /**
     * With writeToFile on Unix, the command is appended to ext.sh as one line. Each argument is
     * single-quoted, and an embedded quote becomes '\'' (so it's becomes 'it'\''s'), making sh
     * read it as one literal word. The script is run only when executeCmd is true. In every other
     * case the command is started directly and executeCmd is ignored.
     */
    private Process executeCommand(List<String> commandList, boolean writeToFile, boolean executeCmd) throws IOException {

        if (writeToFile && !isWindows) {
            File extFile = new File(serverHome.getAbsolutePath() + File.separator + "ext.sh");
            LOGGER.log(Level.INFO, "Writing comman to ext.sh file ::: {0}", commandList);
            // Mode "rw" creates the file if needed and starts at offset 0, so the seek and
            // separator are written only when earlier commands exist, keeping one command per
            // line.
            RandomAccessFile f = new RandomAccessFile(extFile.getAbsolutePath(), "rw");
            if (extFile.length() != 0) {
                f.seek(extFile.length());
                f.write(System.getProperty("line.separator").getBytes());
            }
            for (String cmd : commandList) {
                f.write(("'" + cmd.toString().replace("'", "'\\''") + "'").getBytes());
                f.write(" ".getBytes());
            }
            f.close();
            if (executeCmd) {
                LOGGER.info("Executing all commands in ext.sh ");
                List<String> extCmdList = new ArrayList<>();
                extCmdList.add("sh");
                extCmdList.add(extFile.getAbsolutePath());
                LOGGER.log(Level.INFO, "Command to be executed ::: {0}", extCmdList);
                ProcessBuilder processBuilder = new ProcessBuilder(extCmdList);
                return processBuilder.start();
            }
        } else {
            LOGGER.log(Level.INFO, "Command to be executed ::: {0}", commandList);
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            return processBuilder.start();
        }
        // Null only on the Unix write-only path; changePermissionOfFile, the one caller using it,
        // ignores the return value.
        return null;
    }

    protected String getZipFileName() {
        // Picks one of four names from OS and data model; for example, 64-bit Linux gives
        // pgsql_64_lin.7z. The method is protected, so a subclass can return another name.
        String zipFileName = (isWindows) ? ((architecture.equals("64")) ? "pgsql_64_win.7z" : "pgsql_32_win.7z") : ((architecture.equals("64")) ? "pgsql_64_lin.7z" : "pgsql_32_lin.7z");
        LOGGER.log(Level.INFO, "Returning zipFileName ::: {0}", zipFileName);
        return zipFileName;
    }

    private String getCurrentVersion() throws IOException, InterruptedException {

        LOGGER.info("Getting current version using 'postgres' binary.");
        Process postgresProcess;
        BufferedReader ipBuf;
        List<String> commandList = new ArrayList<>();
        // Builds pg_Home/bin/postgres, with .exe on Windows; the tree's binary is run directly, so
        // a missing binary makes start throw an IOException.
        String postgres = buildString(pg_Home.getAbsolutePath(), File.separator, "bin", File.separator, "postgres", (isWindows? ".exe" : ""));
        commandList.add(postgres);
        commandList.add("-V");
        postgresProcess = executeCommand(commandList);
        ipBuf = new BufferedReader(new InputStreamReader(postgresProcess.getInputStream()));
        // Only the first output line is returned, such as "postgres (PostgreSQL) 9.2.1", or null
        // if the process printed nothing.
        String ipStream = ipBuf.readLine();
        int waitFor = postgresProcess.waitFor();
        LOGGER.log(Level.INFO, "postgresProcess waitFor :: {0}", waitFor);
        postgresProcess.destroy();
        LOGGER.log(Level.INFO, "Returning version {0}", ipStream);
        return ipStream;
    }

    /**
     * Reads url, username and password from conf/database_params.conf and builds the adapter named
     * by DSAdapter in the persistence configuration. It sets stopscript to true before asking the
     * adapter to stop the server. Any exception goes to the caller's catch block.
     */
    private void stopPostgresDBServer() throws Exception {
        Properties dbProps = PersistenceInitializer.getDBProps(System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf");
        String url = dbProps.getProperty("url");
        PersistenceInitializer.loadPersistenceConfigurations();
        String adapterType = PersistenceInitializer.getConfigurationValue("DSAdapter");
        Properties configurationProps = PersistenceInitializer.getConfigurationProps(adapterType);
        DBAdapter adapter = PersistenceInitializer.createDBAdapter(configurationProps);
        adapter.initialize(configurationProps);
        LOGGER.info("Stoping Postgres DB server forcefully if it is already running");
        System.setProperty("stopscript", "true");//No I18N
        adapter.stopDB(url, dbProps.getProperty("username"), dbProps.getProperty("password"));
    }

    /**
     * Plain concatenation; a null argument is appended as the text "null".
     */
    private String buildString(String... args) {

        StringBuilder buffer = new StringBuilder();
        for (String str : args) {
            buffer.append(str);
        }
        return buffer.toString();
    }

    protected boolean handleDBMigration(String serverHome, String dbHome) {
        // Path.startsWith matches whole name components as given, without resolving links or
        // relative segments.
        return java.nio.file.Paths.get(dbHome).startsWith(java.nio.file.Paths.get(serverHome));
    }

    protected boolean proceedMigration(String currentVersion, Properties props) {

		/*
		 * This method returns boolean that decides Postgres database migration steps should be executed or not.
		 * It compares the current version of Postgres with the versions available in the property db.pgsql.migrate.versions.
		 * It will return true, when current version contains at least any of the version in the property.
		 * If the current version does not match any of the versions in the property, it will return false.
		 */
		String versions = props.getProperty("db.pgsql.migrate.versions", "9.2.1");//No I18N
        // Split on commas without trimming; with the default "9.2.1", a current version of
        // "postgres (PostgreSQL) 9.2.1" proceeds, while "... 9.2.4" returns false and install
        // skips migration.
        List<String> versionsToBeMigrated = Arrays.asList(versions.split(","));
        LOGGER.log(Level.INFO, "Versions need to be migrated {0} to [9.2.4]", versionsToBeMigrated);

        boolean proceed = false;

        for (String version : versionsToBeMigrated) {
            if (currentVersion.contains(version)) {
                proceed = true;
                break;
            }
        }
        LOGGER.log(Level.INFO, "proceedMigration returns ::: {0}", proceed);
        return proceed;
    }

    public String getErrorMsg() {
        // A fixed message, the same whichever step failed.
        return "Error occured while migrating postgres database.";//No I18N
    }

    public Object[] getFilesToModify() {
        return null;
    }

    public boolean isFilesToBeBackedUp() {
        return true;
    }

    private void copy7zbinary(File binFile, File destDir) throws IOException {
        // Named 7za, plus .exe on Windows; an existing copy is left as it is and not overwritten.
        File destFile = new File(destDir.getAbsolutePath()+ File.separator+ "7za" + ( isWindows?".exe":""));
        if (destFile.exists()) {
            LOGGER.log(Level.WARNING, "7z file [{0}] already exists, hence binary file copying steps ignored.", destFile.getAbsolutePath());
            return;
        }
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        LOGGER.log(Level.INFO, "Copying {0} binary file to {1}", new Object[]{binFile.getAbsolutePath(), destFile.getAbsolutePath()});
        try {
            in = new FileInputStream(binFile);
            out = new FileOutputStream(destFile.getAbsolutePath());
            // The whole source is read into one buffer sized by available() and written in a
            // single call; the finally block closes the input and then the output.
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

    private boolean isDefault7zBinFile(Properties props) {
        // True when the platform's custom 7-Zip path property is absent, which selects the bundled
        // binary.
        return (isWindows)? props.getProperty("tools.7zip.win.path") == null : props.getProperty("tools.7zip.lin.path") == null;
    }

    /**
     * Deletes depth-first, children before the directory itself, and stops at the first child that
     * cannot be deleted, leaving the rest in place. Otherwise it returns the root's own delete
     * result, which is false for a path that does not exist.
     */
    public boolean deleteDir(File fileToDelete) throws Exception {
    	
        if (fileToDelete.isDirectory()) {
        	
            for (File file : fileToDelete.listFiles()) {
            	
                boolean deleteDir = deleteDir(file);
                
                if(!deleteDir) {
                    LOGGER.log(Level.WARNING, "Unable to delete file [{0}]", file.getAbsolutePath());
                    return deleteDir;
                }
            }
            
        }
        
        LOGGER.log(Level.FINE, "{0}", fileToDelete.getAbsoluteFile());

        return fileToDelete.delete();
    }

    protected void printErrorMessage(String message) {
        // With a display, the dialog is modal and blocks the update until the user dismisses it;
        // in headless mode the message is printed to the console.
        if(!GraphicsEnvironment.isHeadless()){
            JOptionPane.showMessageDialog((Component) null, message); //No I18N
        } else {
            ConsoleOut.println(message);
        }
    }
}
