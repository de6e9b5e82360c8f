/*
 * Filters the XML diff that data-object migration is about to apply, and decides which XML files
 * are skipped entirely. A static initializer fills two shared collections once per class load:
 * key/value pairs from DashboardUVH.properties and the non-comment lines of SkipPPMDOXMLList.conf.
 * skipXML consults both collections. preInvoke removes table entries or single rows from the
 * action maps it obtains from the diff for a few known files, then returns true. Because loading
 * happens in the static block, edits to either file are seen only when the class is loaded again.
 */
package com.adventnet.persistence;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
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

public class OpmDOXMLChangeListener extends DefaultDOXMLChangeListener
{
    /**
     * <p>OpmDOXMLChangeListener logger instance</p>
     */
    private static final Logger LOGGER = Logger.getLogger(OpmDOXMLChangeListener.class.getName());
    
    /**
     * Exact file names compared with String.equals in skipXML, so an entry must match the passed
     * name character for character, separators included; it stays empty if the conf file can't be
     * read.
     */
    private static List<String> skipList = new ArrayList<String>();
    
    /**
     * Maps file names to a flag; a value of true, in any letter case, makes skipXML skip that
     * file, and a missing key counts as false.
     */
    private static Properties dashboardUvhProp = new Properties();

    static {
        // The two loads are independent; a missing or unreadable file only prints a stack trace
        // and leaves its collection empty.
        loadDashboardUVH();
        loadSkipTables();
    }
    
    /**
     * The path is built by plain concatenation onto PureUtils.rootDir, so rootDir must end with a
     * separator. Being public, a second call loads into the same shared Properties, and later
     * values replace earlier ones for the same key.
     */
    public static void loadDashboardUVH() {
        InputStream input = null;
        try {
            String doConfPropFilePath = "conf" + File.separator + "OpManager" + File.separator + "DashboardUVH.properties";
            input = new FileInputStream(PureUtils.rootDir + doConfPropFilePath);
            dashboardUvhProp.load(input);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream on both the success and the failure paths.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns true whenever it completes, after dropping the unwanted actions described below.
     */
    @Override
    public boolean preInvoke(String xmlFileName,XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception {
        DataObject diffDO = doXmlChangeNotifyObject.getXMLDiffDO();
        // Runs for every XML file: the AaaModuleService entry is taken out of the delete actions,
        // whichever file is being migrated.
        Map newRows = ((WritableDataObject) diffDO).getActionsFor("delete");
        if ( newRows != null) {
            newRows.remove("AaaModuleService");
        }
        
        // File names are matched exactly with forward slashes, so a name built with another
        // separator falls through every branch.
        if (xmlFileName.equals("conf/OpManager/do/UIPages.xml")){
            Map handlingRows = ((WritableDataObject) diffDO).getActionsFor("delete");
            if (handlingRows!=null){
                handlingRows.remove("UIPages");
            }
            // When UIPages.xml carries any update actions, the shared repository entry for
            // MsgGroupToPage:PAGE_ID gets UIPagesPPMDynamicValueHandler; the object itself is
            // changed, so the new handler remains set afterwards.
            handlingRows = ((WritableDataObject) diffDO).getActionsFor("update");
            if (handlingRows!=null){
                if(DynamicValueHandlerRepositry.dynamicHandlers.containsKey("MsgGroupToPage:PAGE_ID")) {
                    DVHandlerTemplate dvTemp = DynamicValueHandlerRepositry.dynamicHandlers.get("MsgGroupToPage:PAGE_ID");
                    dvTemp.setDynamicValueHandler(new UIPagesPPMDynamicValueHandler());
                }
            }
            
        }
        
        if (xmlFileName.equals("conf/OpManager/do/MenuTabs.xml")){
            Map handlingRows = ((WritableDataObject) diffDO).getActionsFor("delete");
            if (handlingRows!=null){
                handlingRows.remove("MenuTabToRole");
            }
        }

        if (xmlFileName.equals("conf/Authorization/auth-policy.xml")){
            WritableDataObject dObj=(WritableDataObject)diffDO;
        
            // From each of the insert, update and delete lists, the first AaaAuthorizedRole row
            // whose ACCOUNT_ID is trialuserlogin/System is removed; the break ends the scan, so a
            // second matching row in the same list is left in place.
            if(dObj.getModifiedTables().contains("AaaAuthorizedRole")){
            if(dObj.getActionsFor("insert")!=null && dObj.getActionsFor("insert").containsKey("AaaAuthorizedRole")){
                       List<ActionInfo> actions=(List)dObj.getActionsFor("insert").get("AaaAuthorizedRole");
                       for(int i=0;actions!=null && i<actions.size();i++)
                       {
                       ActionInfo act=(ActionInfo)actions.get(i);
                       Row changeRow=act.getValue();
                       if("trialuserlogin/System".equals(changeRow.get("ACCOUNT_ID"))){
                        actions.remove(i);
                        break;
                       }
                       }
                }
                if(dObj.getActionsFor("update")!=null && dObj.getActionsFor("update").containsKey("AaaAuthorizedRole")){

                       List<ActionInfo>  actions=(List)dObj.getActionsFor("update").get("AaaAuthorizedRole");
                for(int i=0;actions!=null && i<actions.size();i++)
               {
                 ActionInfo act=(ActionInfo)actions.get(i);
                 Row changeRow=act.getValue();
                 if("trialuserlogin/System".equals(changeRow.get("ACCOUNT_ID"))){
                    actions.remove(i);
                    break;
                 }
                }
                }
                if(dObj.getActionsFor("delete")!=null && dObj.getActionsFor("delete").containsKey("AaaAuthorizedRole")){
                      List<ActionInfo>  actions=(List)dObj.getActionsFor("delete").get("AaaAuthorizedRole");
                for(int i=0;actions!=null && i<actions.size();i++)
                {
                 ActionInfo act=(ActionInfo)actions.get(i);
                 Row changeRow=act.getValue();
                 if("trialuserlogin/System".equals(changeRow.get("ACCOUNT_ID"))){
                     actions.remove(i);
                     break;
                 }
                }
                }
            }
        }
        
        return true;
    }
    
    /**
     * <p>Loads the entries to be skipped from SkipPPMDOXMLList.conf;</br>
     * lines starting with # and empty lines are ignored.</p>
     */
    private static void loadSkipTables() {
        // Lines are kept untrimmed, so a line with trailing spaces, or with a space before #, is
        // stored as is and never equals a plain file name.
        File skipTables = new File(FileConstants.CONF_DIR + "SkipPPMDOXMLList.conf");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(skipTables));
            String str;
            while((str=reader.readLine()) != null) {
                if(!str.startsWith("#") && !str.isEmpty()) {
                    skipList.add(str);
                }
            }
        } catch(Exception ex) {
            // Any read failure is printed, and the lines read so far remain in skipList.
            ex.printStackTrace();
        } finally {
            try {
                if(reader != null) {
                    reader.close();
                }
            } catch(Exception e) {
                //Do nothing
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.adventnet.persistence.migration.DefaultDOXMLChangeListener#skipXML(java.lang.String)
     */
    @Override
    public boolean skipXML(String fileToBeUpdated) throws Exception {
        LOGGER.log(Level.INFO, "OpmDOXMLChangeListener fileToBeUpdated ::::" + fileToBeUpdated);
        // For example, an entry conf/x.xml=TRUE in DashboardUVH.properties makes this return true
        // for conf/x.xml; a name found in neither source returns false.
        if(skipList.contains(fileToBeUpdated)){
            return true;
        }
        if (dashboardUvhProp.getProperty(fileToBeUpdated, "false").equalsIgnoreCase("true"))
        {
            return true;
        }
        return false;
    }
}
