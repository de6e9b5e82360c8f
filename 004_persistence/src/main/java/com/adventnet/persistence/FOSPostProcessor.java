/*
 * After a patch is installed with FOS enabled, this pushes the installation to the peer node and
 * records this node's build number. If the patch's file list contains the replication script, the
 * script is first copied into bin. It pushes the patch folder, then writes pushChanges.txt, which
 * FOSPreProcessor.revert reads to push reverted files back, and then pushes the whole server
 * directory. The build number comes from a VersionHandler and is stored for this node's IP. Revert
 * makes no changes and only fails if the peer health check reports true. Both return 1 on success
 * or 9 on any exception, and both stop the database in a finally block.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.FOSUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSPostProcessor implements PrePostProcessInterface {
	private static final Logger OUT = Logger.getLogger(FOSPostProcessor.class.getName());
	//Push the patched installation to the peer node and update the build number
	public int install(Properties props) {
		String version = props.getProperty("patchversion");
		OUT.info("Entering FOS post processor. Patch version"+props.getProperty("patchversion"));
		int returnVal = 0;
		try{
			//initialize mickey
			OUT.info("Initializing mickey");
			// This runs first, ahead of every FOS and configuration lookup below.
			UpdateManagerUtil.initializeForInstall(props);
			OUT.info("Initializing mickey Completed");
			if(FOS.isEnabled()){
				OUT.info("FOS enabled. Initializing fos for post processor");
				FOS fos = new FOS();
				fos.initialize();
				//get other ip
				//push changes to other node
				String peerIP = fos.getOtherNode();
                                // With no peer, both pushes and pushChanges.txt are skipped, so a
                                // later revert pushes nothing, but the build number below is still
                                // updated.
                                if(peerIP != null){
                                    //push changes from install dir to peer node
                                    String fosConf = PersistenceInitializer.getConfigurationValue("fos.conf.file") != null ? UpdateManagerUtil.getServerDir() + File.separator + PersistenceInitializer.getConfigurationValue("fos.conf.file") : UpdateManagerUtil.getServerDir() + File.separator + "conf" + File.separator + "fos.conf";
                                    OUT.info("Loading fos conf");
                                    Properties fosProps = FileUtils.readPropertyFile(new File(fosConf));
                                    //check if the replication .bat file is modified. if yes then use the repl bat of new patch version and proceed
                                    UpdateManagerUtil.loadPPMFileList(props);
                                    // isExistInPPM is called only after loadPPMFileList has loaded
                                    // the list for these props.
                                    if(UpdateManagerUtil.isExistInPPM("tools/fos/bin/ReplicateFiles.bat")){
                                            OUT.info("Replication bat file modified. Hence replace it to with old replication bat");
                                            String prefix = UpdateManagerUtil.getServerDir() + File.separator;
                                            String source = prefix + "tools" + File.separator + "fos" + File.separator+ "bin"+File.separator+"ReplicateFiles.bat";
                                            String dest = prefix + "bin" + File.separator+ "ReplicateFiles.bat";
                                            // The script under tools/fos/bin overwrites
                                            // bin/ReplicateFiles.bat, so bin holds the patch's
                                            // copy from here on.
                                            FileUtils.copyFile(source, dest);
                                            OUT.info("Replication bat file modified successfully");
                                    }
                                    String remoteInstallationDir = fosProps.getProperty("repl.remoteinstallationDir");
                                    // A missing key defaults to false, and any value other than a
                                    // case-insensitive "true" leaves credentials off.
                                    Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));
                                    String netusePrefix = null;
                                    String netuseSuffix = null;
                                    if(useCredentials){
                                        String shareName = fosProps.getProperty("repl.sharename");
                                        String userName = fosProps.getProperty("repl.username");
                                        String password = fosProps.getProperty("repl.password");
                                        netusePrefix = "net use \""+"\\\\"+peerIP+"\\"+shareName+"\""+" /user:"+userName+" "+password;
                                        netuseSuffix = "net use \""+"\\\\"+peerIP+"\\"+shareName+"\""+" /d";
                                    }
                                    // The share is mapped before both pushes and unmapped after
                                    // them. The /d command runs even if either push throws.
                                    if(useCredentials){
                                        UpdateManagerUtil.executeNetUseCommand(netusePrefix);
                                    }
                                    try {
                                    String patchFolder = UpdateManagerUtil.getServerDir() + File.separator + "patch" + File.separator + version;
                                    // The first push sends only the patch subdirectory, with no
                                    // exclusion lists.
                                    UpdateManagerUtil.pushChanges(peerIP, remoteInstallationDir,"patch", null,null);
                                    String toExclude = props.getProperty("toExclude","");
                                    String toExcludeFiles = props.getProperty("toExcludeFiles","");
                                    // jre.lock is always excluded: "a.log" becomes
                                    // "jre.lock,a.log", and an empty value becomes "jre.lock,".
                                    toExcludeFiles = "jre.lock," + toExcludeFiles;
                                    File touchFile = new File(patchFolder + File.separator + "pushChanges.txt");
                                    Properties mirrorProps = new Properties();
                                    mirrorProps.put("peerIP", peerIP);
                                    mirrorProps.put("remoteInstallationDir", remoteInstallationDir);
                                    mirrorProps.put("toExclude", toExclude);
                                    mirrorProps.put("toExcludeFiles", toExcludeFiles);
                                    // This file is written after the patch-folder push, so that
                                    // push does not carry it.
                                    FileUtils.writeToFile(touchFile, mirrorProps, "Mirror Properties");
                                    OUT.info("creating sync_patch_dir touch file");
                                    File syncPatch = new File(UpdateManagerUtil.getServerDir()+File.separator+"sync_patch_dir");
                                    // The marker exists while the full push runs; if the push
                                    // throws, the delete is skipped and the file stays.
                                    syncPatch.createNewFile();
                                    String serverHome = UpdateManagerUtil.getServerDir();
                                    // C:/app/server becomes C:\app\server, and the exclusion
                                    // prefixes are built with a trailing backslash.
                                    serverHome = serverHome.replace("/", "\\");
                                    // An empty subpath pushes the whole server directory, minus
                                    // the two exclusion lists.
                                    UpdateManagerUtil.pushChanges(peerIP, remoteInstallationDir,"", FOSUtil.getList(serverHome+"\\", toExclude), FOSUtil.getList(serverHome+"\\", toExcludeFiles));
                                    OUT.info("deleting sync_patch_dir touch file");
                                    syncPatch.delete();
                                    } finally {
                                    if(useCredentials){
                                        UpdateManagerUtil.executeNetUseCommand(netuseSuffix);
                                    }
                                    }
                                } else {
                                 OUT.info("No other node is present in the system. Hence pushing changes to remote node is skipped");
                                }
                                //update build number for the current node
				String versionHandlerClass = props.getProperty("versionHandler") != null ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");
	                        if(versionHandlerClass == null) {
	                            throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when fos is enabled");
	                        }
				// Only this node's row is updated here. The peer's build number is left unchanged.
				updateBuildNumber(fos.getFOSConfig().ipaddr(),versionHandlerClass);
			} else {
				OUT.info("FOS is not enabled. Hence skipping FOSPostProcessor");
			}
			// This is reached both when FOS is disabled and after a successful push, so status 7
			// is set on either path.
			UpdateManagerUtil.updateStatus(7);
			returnVal = 1;
		}catch(Exception exp){
			// Any exception gives 9, and nothing already pushed to the peer is undone here.
			exp.printStackTrace();
			returnVal = 9;
		} finally {
			try {
				// A failure to stop the database also sets the result to 9, even after an
				// otherwise successful run.
				PersistenceInitializer.stopDB();
			} catch (Exception exp) {
				exp.printStackTrace();
				returnVal = 9;
			}
		}
		OUT.info("Returing from FOSPostProcessor");
		return returnVal;
	}
	
	private void updateBuildNumber(String ipaddr,String versionHandler ) throws Exception {
            OUT.log(Level.INFO, "Entering updateBuildNumber.. Version Handler class :" + versionHandler);
            // The class is loaded by name and built with its no-argument constructor. A class that
            // is not a VersionHandler throws ClassCastException, which install turns into 9.
            VersionHandler handler = (VersionHandler)Class.forName(versionHandler).newInstance();
            DBUtil.updateBuildNumber(ipaddr, handler.getCurrentBuildNumber());
    	}
	
	public int revert(Properties props) {
		OUT.info("Entering FOSPostProcessor Revert");
		int returnVal = 0;
		try {
			OUT.info("Initializing mickey for FOS revert in PostProcessor");
			UpdateManagerUtil.initializeForRevert(props);
			if (FOS.isEnabled()) {
				OUT.info("checking whether peer node is alive");
				// A true result is treated as the peer being alive, which makes revert return 9.
				if (FOS.standAloneMasterHealthCheck()) {
					throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
				} else {
					OUT.info("Peer node is down");
				}
			}
			UpdateManagerUtil.updateStatus(7);
			returnVal = 1;
		} catch (Exception exp) {
			exp.printStackTrace();
			returnVal = 9;
		} finally {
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
		// No error text, file list or backup request is reported, so callers see only the 1 or 9
		// from install and revert.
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
