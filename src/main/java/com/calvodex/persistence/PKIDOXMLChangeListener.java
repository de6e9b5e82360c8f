/*
 * Decides, for each data-object XML file the migration would update, whether to skip it. On a
 * secondary server every file is skipped. On other servers a file is skipped when its path
 * contains any of a fixed set of conf-relative paths, and every other file is updated.
 */
package com.calvodex.persistence;

import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.calvodex.pki.util.PMPSPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PKIDOXMLChangeListener extends DefaultDOXMLChangeListener
{
private static Logger log = Logger.getLogger(PKIDOXMLChangeListener.class.getName());
	@Override
	public boolean skipXML(String fileToBeUpdated) throws Exception
	{
		//Skipping the data-object-xml updation if serverType is secondary
		if(PMPSPUtil.isSecondaryServer()){
			log.info(" DO XML file updation skipped for : "+fileToBeUpdated);
			return true;
		}
		// Matching uses contains, so any prefix such as an install directory still matches, as
		// does a longer path embedding one of these strings. The separators are forward slashes,
		// so the test only succeeds for paths written with forward slashes.
		if(fileToBeUpdated.contains("conf/ClientComponents/menuconfiguration.xml") ||
				fileToBeUpdated.contains("conf/ClientComponents/systeminfo.xml")   ||
				fileToBeUpdated.contains("conf/module.xml") ||
				fileToBeUpdated.contains("conf/ClientComponents/usermgmt.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/usermgmt.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/systeminfo.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/passtrix-data.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/passtrix-data-i18n.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp-i18n.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp-helpdesk.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp-pwdreset-impl.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/pmpworkflow.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/UserOrgnMapping.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/resource-base-view.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/password-base-view.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/report-base-view.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/exportresource-base.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/privacy_settings.xml")  ||
				fileToBeUpdated.contains("conf/PIM/pim-data-msp.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp-commandSet-impl.xml")  ||
				fileToBeUpdated.contains("conf/PassTrix/passtrix-data-msp-commandSeq-impl.xml"))
		{
			// java.util.logging substitutes the path into {0}, so the message is only built when
			// INFO is enabled.
			log.log(Level.INFO, "Going to skip changes made to the file {0}", fileToBeUpdated);
			return true;
		}
		return false;
	}

}
