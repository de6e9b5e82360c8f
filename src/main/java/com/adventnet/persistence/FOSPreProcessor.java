/*
 * Before a patch is installed with FOS enabled, this checks that the install may proceed. This
 * node must hold the highest build number in FOSNodeDetails, and every master health detector must
 * report any live peer as down. It then finishes pending file replication, unless replication is
 * disabled or this node was the last serving node. Revert pushes the reverted installation to the
 * peer, using the peer IP, remote directory and exclusion lists that FOSPostProcessor.install
 * saved in pushChanges.txt. If a jre_migrated file exists in the backup directory, a use_old_jre
 * marker is present during that push. Revert then sets both nodes' build numbers from the
 * VersionHandler. Both methods return 1 or 9 and stop the database in finally.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.FOSUtil;
import com.adventnet.persistence.fos.filereplication.FileReplicationHandler;
import com.adventnet.persistence.fos.slave.CoreMasterHealthDetector;
import com.adventnet.persistence.fos.slave.MasterHealthDetector;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSPreProcessor implements PrePostProcessInterface {
	private static final Logger OUT = Logger.getLogger(FOSPreProcessor.class.getName());
	@Override
	public int install(Properties props) {
		OUT.info("Entering FOSPreProcessor");
		int returnValue = 0;
		try{
			OUT.info("Initializing mickey");
			// This runs first, ahead of every FOS lookup and database query below.
			UpdateManagerUtil.initializeForInstall(props);
			OUT.info("Initializing mickey Completed");
			if(!FOS.isEnabled()){
				OUT.info("FOS is not enabled in the current system. Hence skipping the handling");
				// This early return of 1 still passes through the finally block, so stopDB runs.
				return 1;
			} else {
			    OUT.info("FOS is enabled.Initializing FOS for preprocessor");
			    FOS fos = new FOS();
			    fos.initialize();
			    // The health detectors must be initialized here because getMasterHealthDetectors
			    // reads them later.
			    fos.initializeMasterHealthDetectors();
			    // The first row's BUILD_NUMBER is taken as the latest, and this node passes only
			    // if some returned row carries its own IP.
			    DataObject maxDO = DBUtil.getMaxBuildNumberDO();
			    Criteria cr = new Criteria(new Column("FOSNodeDetails", "IP"), fos.getFOSConfig().ipaddr(),QueryConstants.EQUAL);
			    // An empty result fails install with 9 before any peer check is made.
			    if(maxDO.isEmpty()) throw new IllegalStateException("Fos node details are missng");
			    // The value is parsed through toString(), so a non-numeric BUILD_NUMBER throws
			    // NumberFormatException and install returns 9.
			    Long latestBuildNumber = Long.parseLong(maxDO.getFirstValue("FOSNodeDetails","BUILD_NUMBER").toString());
                            OUT.log(Level.INFO, "Latest build number in DB {0}", new Object[]{latestBuildNumber});
			    // If the result holds rows for both nodes, for example both at 105, either node
			    // may proceed.
			    boolean highestVersionKept = maxDO.getRow("FOSNodeDetails",cr) != null;
			    if(!highestVersionKept){
					// No returned row matched this node, so the first row names another node, and
					// that IP is reported.
					String ip = (String)maxDO.getFirstValue("FOSNodeDetails", "IP");
	        		throw new Exception("Other node :["+ip+"]"+"in the system has higher build number :"+"["+latestBuildNumber+"]. PPM can be applied only to latest node");
			    }
				//get the other alive node in the fos cluster
				String peerIP = fos.getOtherAliveNode();
				if (peerIP == null) {
					OUT.info("No other live node present in the system");
				} else {
					List<MasterHealthDetector> detectorList = fos.getMasterHealthDetectors();
					// The first detector is cast to CoreMasterHealthDetector. Here false from
					// checkMasterStatus means the peer is alive, while for the later detectors
					// false from isMasterDown means the same.
					CoreMasterHealthDetector detector = (CoreMasterHealthDetector) detectorList.get(0);
					if (!detector.checkMasterStatus(peerIP, true)) {
						throw new Exception("Other node : [" + peerIP + "] is alive. PPM can be applied only if both nodes are down");
					} else {
						// The loop starts at index 1 because detector 0 was already checked. Every
						// remaining detector must report the peer down, and the first that does
						// not ends install with 9.
						for (int index = 1; index < detectorList.size(); index++) {
							if (!detectorList.get(index).isMasterDown(peerIP)) {
								OUT.log(Level.INFO, "Master Health Detector: [ "+detectorList.get(index).getName()+" ] isMasterDown:[ false ]");
								throw new Exception("Other node : [" + peerIP + "] is alive. PPM can be applied only if both nodes are down");
							}
						}
					}
				}
				//complete the pending replication here 
				if(!fos.getFOSConfig().replicationEnabled() || fos.isLastServingNode()) {
				    OUT.log(Level.INFO, "Complete pending replication skipped");
				} else {
				    OUT.log(Level.INFO, "completing pending replication process begin");
	    			// The handler class is named in the FOS config and is built with a no-argument
	    			// constructor. It must be initialized with the config and replConf before
	    			// completePendingReplication is called.
	    			Class replHandlerClass = Class.forName(fos.getFOSConfig().ReplicationHandler());
	    			FileReplicationHandler replHandler = (FileReplicationHandler) replHandlerClass.newInstance();
	    			replHandler.initialize(fos.getFOSConfig(), fos.getFOSConfig().replConf());
	    			replHandler.completePendingReplication();
	    	        // The serving time is updated only after replication completes without an
	    	        // exception.
	    	        DBUtil.updateServingTime(fos.getFOSConfig().ipaddr());
				}
			}
			returnValue = 1;
		}catch(Exception exp){
			exp.printStackTrace();
			returnValue = 9;
		} finally {
             		// stopDB runs on every path, and a failure here turns any result into 9.
             		try {
				PersistenceInitializer.stopDB();
			} catch (Exception exp) {
				exp.printStackTrace();
				returnValue = 9;
			}
		}
		OUT.info("Returing from FOSPreProcessor");
		return returnValue;
	}

	@Override
	public int revert(Properties props) {
		OUT.info("Entering revert in FOSPreProcessor");
		int returnVal = 0;
		try {
			OUT.info("Initializing mickey for FOS revert in Preprocessor");
			UpdateManagerUtil.initializeForRevert(props);
			if (FOS.isEnabled()) {
				//get the other node's ip
				FOS fos = new FOS();
				fos.initialize();
				// Unlike install, this uses getOtherNode, so the peer is found whether or not it
				// is running. The same value is used for the push and for the peer's build-number
				// update.
				String peerIP = fos.getOtherNode();
				OUT.log(Level.INFO, "Peer ip obtained {0}", new Object[]{peerIP});
				//check if the replication .bat file is modified. if yes then use the repl bat of old patch version and proceed
				UpdateManagerUtil.loadPPMFileList(props);
				// This makes the same copy from tools/fos/bin into bin as
				// FOSPostProcessor.install, and it happens only when the PPM file list contains
				// the script.
				if(UpdateManagerUtil.isExistInPPM("tools/fos/bin/ReplicateFiles.bat")){
					OUT.info("Revering new replicatefiles.bat back to original");
					String prefix = UpdateManagerUtil.getServerDir() + File.separator;
					String source = prefix + "tools" + File.separator + "fos" + File.separator+ "bin"+File.separator+"ReplicateFiles.bat";
					String dest = prefix + "bin" + File.separator+ "ReplicateFiles.bat";
					FileUtils.copyFile(source, dest);
					OUT.info("Replication bat file reverted successfully");
				}
                                // The folder comes from UpdateManagerUtil.getPatchVersion rather
                                // than props. pushChanges.txt exists only if install found a peer
                                // and completed the patch-folder push.
                                String patchFolder = UpdateManagerUtil.getServerDir() + File.separator + "patch" + File.separator + UpdateManagerUtil.getPatchVersion();
				File mirrorTouchFile = new File(patchFolder+File.separator+"pushChanges.txt");
				if(mirrorTouchFile.exists()){
                                    //jre handling start
                                    String jre_migrated_file_location = UpdateManagerUtil.getBackUpDir() + File.separator +"jre_migrated";
                                    String serverHome = props.getProperty("home");
                                    String change_to_old_jre_file_location = serverHome +File.separator+"use_old_jre";
                                    File jre_migrated_file = new File(jre_migrated_file_location);
                                    File change_to_old_jre_file = new File(change_to_old_jre_file_location);
                                    // use_old_jre is created under the "home" property only when
                                    // jre_migrated exists, and it is deleted after the push. If
                                    // the push throws, that delete is skipped.
                                    if (jre_migrated_file.exists()) {
                                        OUT.log(Level.INFO, "Creating {0} file for jre handling with FOS", new Object[]{change_to_old_jre_file});
                                        change_to_old_jre_file.createNewFile();
                                    }
                                    //jre handling end
					//Take the install dir changes and push it to remote node
                                        Properties mirrorProps = FileUtils.readPropertyFile(mirrorTouchFile);
					String fosConf = PersistenceInitializer.getConfigurationValue("fos.conf.file") != null ? UpdateManagerUtil.getServerDir() + File.separator + PersistenceInitializer.getConfigurationValue("fos.conf.file") : UpdateManagerUtil.getServerDir() + File.separator + "conf" + File.separator + "fos.conf";
	                        OUT.info("Loading fos conf");
					Properties fosProps = FileUtils.readPropertyFile(new File(fosConf));
                                        fosProps.getProperty("repl.remoteinstallationDir");
					// A missing key defaults to false, and only a case-insensitive "true" turns
					// credentials on.
					Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));
					String netusePrefix = null;
					String netuseSuffix = null;
					if(useCredentials){
						String shareName = fosProps.getProperty("repl.sharename");
						String userName = fosProps.getProperty("repl.username");
						String password = fosProps.getProperty("repl.password");
						// The mapping uses the peer IP stored in pushChanges.txt, not the peerIP
						// found above.
						netusePrefix = "net use \""+"\\\\"+mirrorProps.getProperty("peerIP")+"\\"+shareName+"\""+" /user:"+userName+" "+password;
						netuseSuffix = "net use \""+"\\\\"+mirrorProps.getProperty("peerIP")+"\\"+shareName+"\""+" /d";
					}
					if(useCredentials){
						UpdateManagerUtil.executeNetUseCommand(netusePrefix);
					}
					try {
                                        File syncPatch = new File(UpdateManagerUtil.getServerDir()+File.separator+"sync_patch_dir");
                                        // The marker is created only if absent, so one left in
                                        // place from an earlier run is reused.
                                        if(!syncPatch.exists()){
                                            OUT.info("creating sync_patch_dir touch file");
                                            syncPatch.createNewFile();
					}
					OUT.info("Pushing changes to remote node..mirror file properties :["+mirrorProps+"]");
					String serverDir = UpdateManagerUtil.getServerDir();
					serverDir = serverDir.replace("/", "\\");
					// The stored toExcludeFiles already begins with jre.lock, added during
					// install. Both lists use the backslash form of the server directory as their
					// prefix.
					List<String> toExclude = FOSUtil.getList(serverDir+"\\", mirrorProps.getProperty("toExclude"));
					List<String> toExcludeFiles = FOSUtil.getList(serverDir+"\\", mirrorProps.getProperty("toExcludeFiles"));
					// The push target is peerIP from getOtherNode, and the remote directory comes
					// from pushChanges.txt.
					UpdateManagerUtil.pushChanges(peerIP, mirrorProps.getProperty("remoteInstallationDir"),"", toExclude, toExcludeFiles);
					OUT.info("deleting sync_patch_dir touch file");
					// The marker is deleted only after the push returns normally, and the finally
					// block still unmaps the share.
					syncPatch.delete();
					} finally {
					if(useCredentials){
						UpdateManagerUtil.executeNetUseCommand(netuseSuffix);
					}
					}
					//jre handling start
                                        if (change_to_old_jre_file.exists()) {
                                            OUT.log(Level.INFO, "Deleting {0} file for jre handling with FOS", new Object[]{change_to_old_jre_file});
                                            change_to_old_jre_file.delete();
                                        }
                                        //jre handling end
				} else {
					OUT.info("pushChanges.txt not found. Hence skip pushing the reverted changes to remote node");
				}
				//use the version handler's build number to update FOSNodeDetails
				OUT.info("Reverting build Number");
				// A versionHandler entry in props takes precedence over the configured
				// VersionHandler, and if neither is set, revert returns 9.
				String versionHandlerClass = props.getProperty("versionHandler") != null ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");
	                        if(versionHandlerClass == null) {
	                            throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when fos is enabled");
	                        }
	                        VersionHandler handler = (VersionHandler)Class.forName(versionHandlerClass).newInstance();
				// Both rows get the same number, so after reverting to build 104 both nodes show
				// 104.
				DBUtil.updateBuildNumber(fos.getFOSConfig().ipaddr(), handler.getCurrentBuildNumber());
				OUT.info("Reverting build number for peer node");
				// The peer's row is updated even when pushChanges.txt was absent and nothing was
				// pushed.
				DBUtil.updateBuildNumber(peerIP, handler.getCurrentBuildNumber());
			}
			// Status 7 is set both when FOS is disabled and after a complete revert.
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
		OUT.info("Exiting revert in FOSPreProcessor");
		return returnVal;
	}
	
	@Override
	public String getErrorMsg() {
		// No error text, file list or backup request is reported, so callers rely on the 1 or 9
		// returned.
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
