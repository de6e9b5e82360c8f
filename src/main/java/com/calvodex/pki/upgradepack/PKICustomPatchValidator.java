package com.calvodex.pki.upgradepack;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.PatchValidator;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Refuses a patch upgrade while Patch/ppm.err exists under the home directory.
 */
public class PKICustomPatchValidator implements PatchValidator {
	/**
	 * This method validates the previous patch installation and uninstallation status 
	 * @return <code>boolean</code> status of previous patch installation and uninstallation
	 */
	protected boolean isPreviousPatchAppliedSucessfully()
	{
		Path ppmErrorFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", "ppm.err");
		File ppmErrorFile = ppmErrorFilePath.toFile();
		// Only the file's existence is checked, and its contents are ignored. It has to be deleted
		// by hand before an upgrade is allowed.
		if(ppmErrorFile.exists())
		{
			String errMsg = "Problem occurred during previous patch installation / uninstallation and has not benn reverted to actual state.\n"+
							"Hence, the setup becomes inconsistent. Please contact support to resolve the problem.\n" + 
							" Delete ppm.err file under Patch folder and try again";
			ConsoleOut.println(errMsg);
			return false;
		}
		
		return true;
	}
	
	/**
 	 *  Allows the patch upgrade only if the previous patch was applied successfully
 	 */
	public boolean allowPatchUpgrade(XmlData xmlData) {
		// xmlData is not consulted.
		return isPreviousPatchAppliedSucessfully();
	}
}
