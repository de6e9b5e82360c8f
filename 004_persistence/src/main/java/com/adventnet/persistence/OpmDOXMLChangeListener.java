/*
 * Decides, during migration of data-object XML files, which files to skip and how a file's
 * computed diff is adjusted before it is applied. A static initializer fills two shared lookups
 * once per class load: the DashboardUVH.properties entries and the non-comment lines of
 * SkipPPMDOXMLList.conf. skipXML consults both lookups, while preInvoke edits the diff's delete
 * actions and, for UIPages.xml, swaps a registered dynamic value handler before always returning
 * true.
 */
package com.adventnet.persistence;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.persistence.xml.DVHandlerTemplate;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.UIPagesPPMDynamicValueHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/***
 * Invoke method for skipping and invoking the XML Diff objects
 */



public class OpmDOXMLChangeListener extends DefaultDOXMLChangeListener {
	private static final Logger LOGGER = Logger.getLogger(OpmDOXMLChangeListener.class.getName());
	private static List<String> skipList = new ArrayList<String>();
	private static Properties dashboardUvhProp = new Properties();

	static {
		// Both loaders print a stack trace and carry on when reading fails, so a missing file
		// leaves its lookup empty and skipXML then matches nothing from it.
		loadDashboardUVH();
		loadSkipTables();
	}

	public static void loadDashboardUVH() {
		InputStream input = null;
		try {
			String doConfPropFilePath = "conf" + File.separator
					+ "OpManager" + File.separator + "DashboardUVH.properties";
			input = new FileInputStream(PureUtils.rootDir + doConfPropFilePath);
			dashboardUvhProp.load(input);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/***
	 * pre Invoke method for skipping or invoke the XML Diff Object
	 */

	@Override
	public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception {
		DataObject diffDO = doXmlChangeNotifyObject.getXMLDiffDO();
		Map newRows = ((WritableDataObject) diffDO).getActionsFor("delete");
		if (newRows != null) {
			// Drops the entry keyed "AaaModuleService" from the map of delete actions; a null map
			// means the diff holds no deletions.
			newRows.remove("AaaModuleService");
		}
		// The comparison is an exact string match, so the path must use forward slashes as written
		// here.
		if (xmlFileName.equals("conf/OpManager/do/UIPages.xml")) {
			Map handlingRows = ((WritableDataObject) diffDO).getActionsFor("delete");
			if (handlingRows != null) {
				handlingRows.remove("UIPages");
			}
			handlingRows = ((WritableDataObject) diffDO).getActionsFor("update");
			// This runs only when the diff holds update actions and a handler is registered under
			// "MsgGroupToPage:PAGE_ID". The handler object in the static repository is changed in
			// place, so later lookups of that key return the replaced handler.
			if (handlingRows != null && DynamicValueHandlerRepositry.dynamicHandlers.containsKey("MsgGroupToPage:PAGE_ID")) {
				DVHandlerTemplate dvTemp = (DVHandlerTemplate) DynamicValueHandlerRepositry.dynamicHandlers.get("MsgGroupToPage:PAGE_ID");
				dvTemp.setDynamicValueHandler(new UIPagesPPMDynamicValueHandler());
			}
		}
		return true;
	}

	/***
	 * loads Skip Table in buffered reader from the file reader
	 */

	private static void loadSkipTables() {
		File skipTables = new File(FileConstants.CONF_DIR + "SkipPPMDOXMLList.conf");
		BufferedReader b = null;
		try {
			b = new BufferedReader(new FileReader(skipTables));
			String str;
			while ((str = b.readLine()) != null) {
				// Lines are not trimmed, so a line with spaces before "#" is kept as an entry, and
				// so is a line of only spaces.
				if (!str.startsWith("#") && !str.isEmpty()) {
					skipList.add(str);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (b != null) {
					b.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/***
	 * skips the xml file if file present in DashBoard properties or skip table list
	 */
	@Override
	public boolean skipXML(String fileToBeUpdated) throws Exception {
		LOGGER.log(Level.INFO, "OpmDOXMLChangeListener fileToBeUpdated ::::" + fileToBeUpdated);
		if (skipList.contains(fileToBeUpdated)) {
			return true;
		}
		// A file listed in the properties is skipped only when its value is "true" in any letter
		// case; a missing key falls back to "false".
		if (dashboardUvhProp.getProperty(fileToBeUpdated, "false").equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}
}
