package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Moves the listed files out of the server home into a per-patch backup folder on install, and
 * moves them back on revert.
 */
public class FileRemover implements PrePostProcessInterface {
	private static final Logger OUT = Logger.getLogger(FileRemover.class
			.getName());
	private static final String SERVERHOME = System.getProperty(
			"server.home", ".");

	/**
	 * install methods move the listed files to partcular location and returns error code 9 if not success. 
	 * @param prprts
	 * @return
	 */

	@Override
	public final int install(Properties prprts) {
		OUT.info("Install invoked with properties : " + prprts.toString());
		// An existing backup folder is kept, so a backup left by an earlier install with the
		// same patchversion and context is preserved.
		File removedFilesBackupDir = new File(getRemovedFilesBackupDirPath(prprts));
		if (removedFilesBackupDir.exists() && !removedFilesBackupDir.isDirectory()) {
			FileUtils.deleteDir(removedFilesBackupDir);
		}
		removedFilesBackupDir.mkdirs();
		List<String> fileNamesToBeRemoved = getFileNamesToBeRemoved();
		for (String fileName : fileNamesToBeRemoved) {
			// File names are relative to the server home. The backup keeps the same layout, for
			// example lib/struts.jar goes to removedFiles/lib/struts.jar, and revert relies on
			// that.
			File fileToBeRemoved = new File(SERVERHOME + File.separator
					+ fileName);
			if (fileToBeRemoved.exists()) {
				boolean fileMoved;
				try {
					String backupFilePath = removedFilesBackupDir
							.getCanonicalPath()
							+ File.separator
							+ fileName;
					fileMoved = moveFile(fileToBeRemoved.getCanonicalPath(),
							backupFilePath);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					fileMoved = false;
				}
				// A true result is not enough: the source must also be gone. The first failure
				// returns 9, and files already moved stay in the backup folder.
				if (!fileMoved || fileToBeRemoved.exists()) {
					OUT.severe("Movement of deleted file \"" + fileName
							+ "\"  to backup dir got failed.");
					return 9;
				}
				OUT.info("Deleted file \"" + fileToBeRemoved.getPath()
						+ "\" moved to \"" + removedFilesBackupDir.getPath()
						+ "\" directory.");
			}
		}
		// Anything moved creates a subfolder such as lib, so an empty folder means nothing was
		// removed.
		if (removedFilesBackupDir.list().length == 0) {
			OUT.info("No jar were deleted, clearing JarBackup directory.");
			FileUtils.deleteDir(removedFilesBackupDir);
		}
		return 1;
	}

	/***
	 * Getter for List of FileNames  to be removed
	 * @return list of FileNames 
	 */

	protected List<String> getFileNamesToBeRemoved() {
		List<String> jarNames = new ArrayList<String>();
		jarNames.add("lib/struts-core-1.3.10.jar");
		jarNames.add("lib/struts-taglib-1.3.10.jar");
		jarNames.add("lib/struts-tiles-1.3.10.jar");
		jarNames.add("lib/struts.jar");
		jarNames.add("lib/itext-1.2.jar");
		return jarNames;
	}

	/***
	 * Getter for Path
	 * @param prprts
	 * @return Path as String
	 */
	private String getRemovedFilesBackupDirPath(Properties prprts) {
		// A missing patchversion or context property becomes the literal path segment "null".
		String backupDirPath = SERVERHOME + File.separator + "Patch"
				+ File.separator + prprts.getProperty("patchversion")
				+ File.separator + prprts.getProperty("context")
				+ File.separator;
		return backupDirPath + File.separator + "removedFiles";
	}


	/***
	 * Moves the removed files from the backup location back to their original location
	 * @param prprts
	 * @return 1 on success, error code 9 if a file could not be moved back
	 */
	@Override
	public final int revert(Properties prprts) {
		OUT.info("Revert invoked with properties : " + prprts.toString());
		File removedFilesBackupDir = new File(getRemovedFilesBackupDirPath(prprts));
		if (!removedFilesBackupDir.exists()) {
			OUT.info("None of jars were during installation.");
			return 1;
		}
		List<String> removedFiles = getFileNamesToBeRemoved();
		for (String fileName : removedFiles) {
			String removedFilePath = removedFilesBackupDir.getPath()
					+ File.separator + fileName;
			File removedFile = new File(removedFilePath);
			File originalFile = new File(SERVERHOME + File.separator + fileName);
			if (removedFile.exists()) {
				boolean fileMoved;
				try {
					fileMoved = moveFile(removedFile.getCanonicalPath(),
							originalFile.getCanonicalPath());
				} catch (IOException ioe) {
					ioe.printStackTrace();
					fileMoved = false;
				}
				// Success requires the original path to exist again afterwards.
				if (!fileMoved || !originalFile.exists()) {
					OUT.severe("Movement of deleted file \"" + fileName
							+ "\"  during installation to original location got failed.");
					return 9;
				}
				OUT.info("Deleted file \"" + fileName + "\" during installtion, moved to original location.");
			}
		}
		return 1;
	}

	/***
	 *  Moves the file from source path to destination path and returns true if file moved to destination path.
	 * @param srcFilePath
	 * @param destFilePath
	 * @return Boolean value
	 * @throws IOException
	 */
	protected boolean moveFile(String srcFilePath, String destFilePath)
			throws IOException {
		File srcFile = new File(srcFilePath);
		if (!srcFile.isFile()) {
			throw new IOException("The file denoted by the path '"
					+ srcFile.getCanonicalPath()
					+ "' either doesn't exists or is not a normal file.");
		}
		File destFile = new File(destFilePath);
		if (destFile.exists()) {
			throw new IOException(
					"Destination directory already contains a file with this name '"
							+ srcFile.getName() + "'.");
		}
		File destDir = destFile.getParentFile();
		if (destDir.isFile()) {
			throw new IOException(
					"The path of destination doesn't denotes a directory.");
		}
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		return srcFile.renameTo(destFile);
	}

	/***
	 * Getter for error message
	 * @return error message as string
	 */

	@Override
	public String getErrorMsg() {
		return "Error Occured in FileRemovalProcessor class.";
	}

	/***
	 * Get the Array of Files to modify
	 * @return always null
	 */

	@Override
	public Object[] getFilesToModify() {
		return null;
	}

	/***
	 * Method to check the file should be moved to backup location or not
	 * @return Boolean value
	 */

	@Override
	public boolean isFilesToBeBackedUp() {
		return true;
	}
}
