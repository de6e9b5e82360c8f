/*
 * Finishes a patch on a failover (FOS) setup. On install, when FOS is enabled and a peer node is
 * known, it pushes the patch folder and then the rest of the server directory to the peer, and it
 * records this node's new build number. Revert refuses to go on while the peer node passes the
 * health check. Both methods initialize the update environment, write migration status 7 on
 * success and stop the database in a finally block. They return 1 on success and 9 on any failure,
 * including a failed stop.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.FOSUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSPostProcessor implements PrePostProcessInterface {
	private static final Logger OUT = Logger.getLogger(FOSPostProcessor.class.getName());
	@Override
	public int install(Properties props) {
		String version = props.getProperty("patchversion");
		OUT.info("Entering FOS post processor. Patch version" +props.getProperty("patchversion"));
		int returnVal = 0 ;
		try {
			OUT.info("Initializing mickey");
			// The boolean result is ignored; only an exception stops the post processing.
			UpdateManagerUtil.initializeForInstall(props);
			OUT.info("Initializing mickey Completed");
			if(FOS.isEnabled()){
				OUT.info("FOS enabled. Initializing fos for post processor");
				FOS fos = new FOS();
				fos.initialize();
				String peerIP = fos.getOtherNode();
				// A null peer skips all pushing, but the build number is still updated below.
				if(peerIP != null){
					Path fosConfPath;
					// A configured fos.conf.file is resolved against the server home; otherwise
					// conf/fos.conf is used.
					if(PersistenceInitializer.getConfigurationValue("fos.conf.file") !=null){
						fosConfPath = Paths.get(UpdateManagerUtil.getServerDir(),PersistenceInitializer.getConfigurationValue("fos.conf.file"));	
					}else{
                        fosConfPath = Paths.get(UpdateManagerUtil.getServerDir(),"conf","fos.conf");
					}
					OUT.info("Loading fos conf");
					java.util.Properties fosProps = FileUtils.readPropertyFile(fosConfPath.toFile());
					UpdateManagerUtil.loadPPMFileList(props);
					// If the patch contains tools/fos/bin/ReplicateFiles.bat, that file is copied
					// over bin/ReplicateFiles.bat before anything is pushed.
					if(UpdateManagerUtil.isExistInPPM("tools/fos/bin/ReplicateFiles.bat")){
						OUT.info("Replication bat file modified. Hence replace it to with old replication bat");
						Path homeDirPath = Paths.get(UpdateManagerUtil.getServerDir());
						Path sourcePath = Paths.get(homeDirPath.toString(),"tools","fos","bin","ReplicateFiles.bat");
						Path destPath = Paths.get(homeDirPath.toString(),"bin","ReplicateFiles.bat");
						FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
						OUT.info("Replication bat file modified successfully");
					}
					String remoteInstallationDir  = fosProps.getProperty("repl.remoteinstallationDir");
					Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));
					String netusePrefix = null;
					String netuseSuffix = null;
					// With repl.usecredentials true, it builds net use commands that map
					// \\peer\share with the configured user and later remove that mapping.
					if(useCredentials){
						String shareName = fosProps.getProperty("repl.sharename");
						String userName = fosProps.getProperty("repl.username");
						String password = fosProps.getProperty("repl.password");
						netusePrefix = "net use \"\\\\"+peerIP+"\\"+shareName+"\" /user:"+userName+" "+password;
						netuseSuffix = "net use \"\\\\"+peerIP+"\\"+shareName+"\" /d";
					}
					// push changes in patch folder first
					if(useCredentials){
						UpdateManagerUtil.executeNetUseCommand(netusePrefix);
					}
					try {
					// The patch folder goes first, with no exclusions; the second push covers the
					// whole server directory.
					UpdateManagerUtil.pushChanges(peerIP, remoteInstallationDir, "patch",null,null);

					//push changes under bin and all other folder
					String toExclude = props.getProperty("toExclude","");
					String toExcludeFiles = props.getProperty("toExcludeFiles","");
					// jre.lock is always excluded ahead of the caller's list; for example, "a.txt"
					// becomes "jre.lock,a.txt".
					toExcludeFiles = "jre.lock,"+toExcludeFiles;
	                // The push settings are also written to pushChanges.txt under
	                // patch/<patchversion>.
	                Path touchFilePath = Paths.get(UpdateManagerUtil.getServerDir(),"patch",version,"pushChanges.txt");
	                File touchFile = touchFilePath.toFile();
	                java.util.Properties mirrorProps = new java.util.Properties();
	                mirrorProps.put("peerIP", peerIP);
	                mirrorProps.put("remoteInstallationDir", remoteInstallationDir);
	                mirrorProps.put("toExclude", toExclude);
	                mirrorProps.put("toExcludeFiles", toExcludeFiles);
	                com.zoho.framework.utils.FileUtils.writeToFile(touchFile, mirrorProps, "Mirror Properties");
	                OUT.info("creating sync_patch_dir touch file");
	                // sync_patch_dir exists only while the full push runs. If the push throws, the
	                // file is left in place; any share mapping is removed even then.
	                File syncPatch = Paths.get(UpdateManagerUtil.getServerDir(),"sync_patch_dir").toFile();
	                syncPatch.createNewFile();
					String serverHome = UpdateManagerUtil.getServerDir();
					// The server home is switched to backslash separators, and each exclusion list
					// entry is prefixed with it plus a backslash.
					serverHome = serverHome.replace("/", "\\");
					UpdateManagerUtil.pushChanges(peerIP, remoteInstallationDir, "",FOSUtil.getList(serverHome+"\\",toExclude),FOSUtil.getList(serverHome+"\\",toExcludeFiles));
					OUT.info("deleting sync_patch_dir touch file");
					syncPatch.delete();
					} finally {
					if(useCredentials){
						UpdateManagerUtil.executeNetUseCommand(netuseSuffix);
					}
					}
				}
				else{
					OUT.info("No other node is present in the system. Hence pushing changes to remote node is skipped");
				}
				// A versionHandler property overrides the configured VersionHandler. With neither,
				// the exception makes install return 9 before the status update.
				String versionHandlerClass = null;
				if(props.getProperty("versionHandler")!= null){
					versionHandlerClass = props.getProperty("versionHandler");
				}else{
					versionHandlerClass = PersistenceInitializer.getConfigurationValue("VersionHandler");
				}
				if(versionHandlerClass == null){
					throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when fos is enabled");
				}
				// Records the build number against this node's own address from the FOS config.
				updateBuildNumber(fos.getFOSConfig().ipaddr(),versionHandlerClass);
			}
			else{
				OUT.info("FOS is not enabled. Hence skipping FOSPostProcessor");
			}
			// 7: MIGRATION_COMPLETED
			UpdateManagerUtil.updateStatus(7);
			returnVal =1;
		} catch(Exception e) {
			e.printStackTrace();
			returnVal = 9;
		}finally {
			// A failed stop turns even a successful run into 9.
			try {
				PersistenceInitializer.stopDB();
			} catch (Exception exp) {
				exp.printStackTrace();
				returnVal = 9;
			}
		}
		OUT.info("Returing from FOSPostProcessor");
		return returnVal;
	}
	/**
	 * Updates build number for the given node
	 * @param ipaddr {@link String}
	 * @param versionHandlerClass {@link String}
	 * @throws Exception
	 */
	private void updateBuildNumber(String ipaddr, String versionHandlerClass) throws Exception {
		OUT.log(Level.INFO, "Entering updateBuildNumber.. Version Handler class :" + versionHandlerClass);
		// The handler class must have a public no-argument constructor. Its current build number
		// is stored for the given address.
		VersionHandler handler = (VersionHandler) Class.forName(versionHandlerClass).newInstance();
		DBUtil.updateBuildNumber(ipaddr,handler.getCurrentBuildNumber());
	}

	@Override
	public int revert(Properties props) {
		OUT.info("Entering FOSPostProcessor Revert");
		int returnVal = 0;
		try {
			OUT.info("Initializing mickey for FOS revert in PostProcessor");
			UpdateManagerUtil.initializeForRevert(props);
			if(FOS.isEnabled()){
				OUT.info("checking whether peer node is alive");
				// A healthy peer raises an exception, so revert returns 9 without updating the
				// migration status.
				if(FOS.standAloneMasterHealthCheck()){
					throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
				}
				OUT.info("Peer node is down");
			}
			// 7: MIGRATION_COMPLETED
			UpdateManagerUtil.updateStatus(7);
			returnVal = 1;
		} catch(Exception e) {
			e.printStackTrace();
			returnVal = 9;
		}finally {
			try {
				PersistenceInitializer.stopDB();
			} catch (Exception exp) {
				exp.printStackTrace();
				returnVal = 9;
			}
		}
		OUT.info("Exiting revert in FOSPostProcessor");
		return returnVal;
	}

	@Override
	public String getErrorMsg() {
		return null;
	}

	@Override
	public Object[] getFilesToModify() {
		return null;
	}

	@Override
	public boolean isFilesToBeBackedUp() {
		return false;
	}

}
