/*
 * Edits the XML diff that the update manager applies for each configuration file, holding rows
 * back from one file and replaying them while a later file is processed. preInvoke passes each
 * file's diff DataObject through three handlers and then to IAMDOXMLChangeListener. Held rows sit
 * in static fields, so the handlers depend on the files arriving in order. On install, deletes of
 * two CVCreation views move from viewconfigurations.xml to menuconfiguration.xml. Otherwise,
 * OpenViewInContentArea inserts move from menuconfiguration.xml to viewconfigurations.xml,
 * FetchTableExample rows move from tableviews.xml to uicomponents.xml, and the name
 * Nonavig_Top_10_20 in ACTableViewConfig rows becomes a numeric id.
 */
package com.zoho.mickeyclient.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.zoho.iam.migration.IAMDOXMLChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Class to handle the do xml changes of updatemanager for mickeyclient product.
 *
 */
public class MickeyClientDOXMLChangeListener extends IAMDOXMLChangeListener {
        private static final Logger OUT = Logger.getLogger(MickeyClientDOXMLChangeListener.class.getName());
        /**
         * Set only when getNoNavig_Top_10_20_id inserts the navigation row itself; it then makes
         * viewconfigurations.xml drop its own insert of that row.
         */
        private static boolean isNoNavigEntryAdded = false;
        /**
         * Cached NAME_NO of Nonavig_Top_10_20; once set, later calls return it without reading the
         * database.
         */
        private static Long noNavigTop_10_20_Id = null;

        /**
         * FetchTableExample rows taken out of the tableviews.xml inserts, kept until
         * uicomponents.xml provides the ACFetchTable component id.
         */
        private static Row fetchTable_viewConfigurationRow = null;
        private static Row fetchTable_webViewConfigRow = null;
        private static Row fetchTable_acTableViewConfigRow = null;
        private static Row fetchTable_acTabChildConfigRow = null;

        /**
         * ViewConfiguration delete rows held back from viewconfigurations.xml on install, then
         * deleted again while menuconfiguration.xml is processed.
         */
        private static Row viewConfigRow_CVCreationAddViewForm = null;
        private static Row viewConfigRow_CVCreationEditViewForm = null;
        /**
         * OpenViewInContentArea insert actions held back from menuconfiguration.xml until viewconfigurations.xml is processed
         */
        private static List<ActionInfo> openViewInContentAreaInfos = null;
        /**
         * Each handler checks the file name and the install mode itself, so all three run for
         * every file and edit diffDO in place before the parent sees it.
         */
        @Override
        public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception {
                OUT.info("Entering into MickeyClientDOXMLChangeListener preInvoke method.");
                DataObject diffDO = doXmlChangeNotifyObject.getXMLDiffDO();
                handleForOpenViewInContentArea(xmlFileName, diffDO);
                handleForFetchTable(xmlFileName, diffDO);
                handleForNoNavigEntry(xmlFileName, diffDO);
                return super.preInvoke(xmlFileName, doXmlChangeNotifyObject);
        }
        /**
         * Delegates to the install or uninstall handling of the OpenViewInContentArea entries migration
         * @param xmlFileName
         * @param diffDO
         * @throws DataAccessException 
         */
		private void handleForOpenViewInContentArea(String xmlFileName, DataObject diffDO) throws DataAccessException {
			// Any run that is not an install takes the uninstall path.
			if(UpdateManagerUtil.isInstall()) {
				installHandlingForCVCreationMigration(xmlFileName, diffDO);
			}else {
				uninstallHandlingForCVCreationMigration(xmlFileName, diffDO);
			}
		}
		
		
		
		/**
		 * This method handles the uninstallation part of OpenViewInContentArea entries migration
		 * @param xmlFileName
		 * @param diffDO
		 * @throws DataAccessException
		 */
		private void uninstallHandlingForCVCreationMigration(String xmlFileName, DataObject diffDO) throws DataAccessException {
			// The OpenViewInContentArea inserts are copied into the static list, then the live
			// list is cleared so that none of them is applied with this file.
			if (xmlFileName.contains("conf/ClientComponents/menuconfiguration.xml")) {
                Map<String, List<ActionInfo>> tableNameVsActionInfosForInsert = ((WritableDataObject) diffDO).getActionsFor("insert");
                List<ActionInfo> infos = tableNameVsActionInfosForInsert == null ? null : tableNameVsActionInfosForInsert.get("OpenViewInContentArea");
                if (infos == null || infos.isEmpty()) {
                	return;
                }
                // The clone is required because clear() below empties the list the diff itself
                // holds; the cast assumes the diff returns an ArrayList.
                openViewInContentAreaInfos = (List<ActionInfo>) ((ArrayList<ActionInfo>) infos).clone();
                OUT.info("Skipped Addition of OpenViewInContentArea rows in menuconfiguration.xml : " + openViewInContentAreaInfos);
                infos.clear();
            } else if (xmlFileName.contains("conf/ClientComponents/viewconfigurations.xml") && openViewInContentAreaInfos!=null) {
                for (ActionInfo info : openViewInContentAreaInfos) {
                        Row openViewInContentAreaRow = info.getValue();
                        Object viewName = openViewInContentAreaRow.get("VIEWNAME");
                        // A String VIEWNAME is a view name and is replaced by that view's
                        // VIEWNAME_NO taken from this same diff; for example, VIEWNAME "X" with a
                        // ViewConfiguration row for X holding VIEWNAME_NO 42 becomes 42. If the
                        // view is absent from the diff, the row is skipped; a non-String value is
                        // added unchanged.
                        if (viewName instanceof String) {
                        	Criteria crit = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"),viewName,QueryConstants.EQUAL);
                            Row viewRow = diffDO.getRow("ViewConfiguration",crit);
                            if( viewRow == null ) {
                                continue;
                            }
                            openViewInContentAreaRow.set("VIEWNAME",viewRow.get("VIEWNAME_NO"));
                        }
                        OUT.info("Adding the skipped OpenViewInContentArea rows in viewconfigurations.xml : " + openViewInContentAreaInfos);
                        // addRow puts the row, with its rewritten reference, into this file's diff
                        // as an insert.
                        diffDO.addRow(openViewInContentAreaRow);
                }
             }
		}

		/**
		 * This method handles the installation part of OpenViewInContentArea entries migration
		 * @param xmlFileName
		 * @param diffDO
		 * @throws DataAccessException
		 */
		private void installHandlingForCVCreationMigration(String xmlFileName, DataObject diffDO)
				throws DataAccessException {
			// Only the deletes of CVCreationAddViewForm and CVCreationEditViewForm are pulled from
			// this file's ViewConfiguration deletes; all other deletes stay.
			if(xmlFileName.contains("conf/ClientComponents/viewconfigurations.xml")){
				Map<String, List<ActionInfo>> tableNameVsActionInfosForDelete = ((WritableDataObject) diffDO).getActionsFor("delete");
				List<ActionInfo> infos = tableNameVsActionInfosForDelete == null ? null : tableNameVsActionInfosForDelete.get("ViewConfiguration");
				if(infos == null || infos.isEmpty()) {
					return;
				}
				
				Criteria addCrit = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), "CVCreationAddViewForm", QueryConstants.EQUAL);
				Criteria editCrit = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), "CVCreationEditViewForm", QueryConstants.EQUAL);
				
				List<ActionInfo> toBeRemovedRowIndex = new ArrayList<ActionInfo>();
				for(int i=0;i<infos.size();i++) {
					Row row = infos.get(i).getValue();
					
					// If several rows match one name, all of them are removed, but only the last
					// is kept in the static field.
					if(addCrit.matches(row)) {
						viewConfigRow_CVCreationAddViewForm = row;
						toBeRemovedRowIndex.add(infos.get(i));
					}else if (editCrit.matches(row)) {
						viewConfigRow_CVCreationEditViewForm = row;
						toBeRemovedRowIndex.add(infos.get(i));
					}
					
				}
				
				OUT.info("Skipped deletion of viewConfigurations rows : " + viewConfigRow_CVCreationAddViewForm + " & " + viewConfigRow_CVCreationEditViewForm);
				infos.removeAll(toBeRemovedRowIndex);
				
			}else if(xmlFileName.contains("conf/ClientComponents/menuconfiguration.xml")){
				// Both rows must have been captured; if either is missing, nothing is deleted
				// here.
				if(viewConfigRow_CVCreationAddViewForm == null || viewConfigRow_CVCreationEditViewForm == null) {
					return;
				}
				// The rows are first added and clearOperations then drops those inserts, so only
				// the two deletes below reach diffDO through merge.
				DataObject dob = new WritableDataObject();
				dob.addRow(viewConfigRow_CVCreationAddViewForm);
				dob.addRow(viewConfigRow_CVCreationEditViewForm);
				
				((WritableDataObject)dob).clearOperations();
				
				dob.deleteRow(viewConfigRow_CVCreationAddViewForm);
				dob.deleteRow(viewConfigRow_CVCreationEditViewForm);
				OUT.info("Deleting the skipped viewConfigurations rows : " + viewConfigRow_CVCreationAddViewForm + " & " + viewConfigRow_CVCreationEditViewForm);
				diffDO.merge(dob);
					
				
			}
			
		}
		
		/**
		 * This method handles the addition and deletion of Nonavig_Top_10_20 entry for UM operation
		 * @param xmlFileName
		 * @param diffDO
		 * @throws DataAccessException
		 */
        private void handleForNoNavigEntry(String xmlFileName, DataObject diffDO) throws DataAccessException {
				// Only non-install runs rewrite the navigation name.
				if(UpdateManagerUtil.isInstall()) {
					return;
				}
				Map newRows = ((WritableDataObject)diffDO).getActionsFor("insert");
				if(newRows!=null) {
					List<ActionInfo> actionInfoList = (List<ActionInfo>) newRows.get("ACTableViewConfig");
					if(actionInfoList !=null) {
						for(ActionInfo info : actionInfoList) {
							Row acTableViewConfigRow = info.getValue();
							// The name is replaced by the numeric NAME_NO; for example, if the
							// navigation row has NAME_NO 5, NAVIGATIONCONFIG becomes 5.
							if((acTableViewConfigRow.get("NAVIGATIONCONFIG")!=null) && (acTableViewConfigRow.get("NAVIGATIONCONFIG").equals("Nonavig_Top_10_20"))) {
								OUT.info("Started handling for Nonavig_Top_10_20 during INSERT");
								acTableViewConfigRow.set("NAVIGATIONCONFIG", this.getNoNavig_Top_10_20_id());
								diffDO.updateRow(acTableViewConfigRow);
							}
						}
					}
				}

				// Update actions get the same rewrite as inserts.
				Map updateRows = ((WritableDataObject)diffDO).getActionsFor("update");
				if(updateRows!=null) {
					List<ActionInfo> actionInfoList = (List<ActionInfo>) updateRows.get("ACTableViewConfig");
					if(actionInfoList !=null) {
						for(ActionInfo info : actionInfoList) {
							Row acTableViewConfigRow = info.getValue();
							if((acTableViewConfigRow.get("NAVIGATIONCONFIG")!=null) && (acTableViewConfigRow.get("NAVIGATIONCONFIG").equals("Nonavig_Top_10_20"))) {
								OUT.info("Started handling for Nonavig_Top_10_20 during UPDATE");

								acTableViewConfigRow.set("NAVIGATIONCONFIG", this.getNoNavig_Top_10_20_id());
								diffDO.updateRow(acTableViewConfigRow);
							}
						}
					}
				}
				// The remaining step applies only when this run created the navigation row itself;
				// viewconfigurations.xml would otherwise insert it a second time.
				if(!isNoNavigEntryAdded){
					return;
				}
				
				if(xmlFileName.contains("conf/ClientComponents/viewconfigurations.xml")){
					newRows = ((WritableDataObject)diffDO).getActionsFor("insert");
					List<ActionInfo> actionInfoList = newRows == null ? null : (List<ActionInfo>) newRows.get("ACNavigationConfiguration");
					if(actionInfoList!=null) {
						List<ActionInfo> infoToRemove = new ArrayList<ActionInfo>();
						for(ActionInfo info : actionInfoList) {
							Row acNavigationConfigRow = info.getValue();
							// Matching ignores case, and only the first matching insert is
							// removed.
							if(acNavigationConfigRow.get("NAME") !=null && ((String)acNavigationConfigRow.get("NAME")).equalsIgnoreCase("Nonavig_Top_10_20")) {
								infoToRemove.add(info);
								break;
							}
						}
						actionInfoList.removeAll(infoToRemove);
					}

				}
		}
		
		/**
         * Returns the Id for navigation config named as Nonavig_Top_10_20.
         * 
         * @return long
		 * @throws DataAccessException 
         */
        private long getNoNavig_Top_10_20_id() throws DataAccessException {
			// A cached id skips both the lookup and the insert.
			if(noNavigTop_10_20_Id!=null) {
				return noNavigTop_10_20_Id;
			}
			// Looks the row up by NAME; if one exists, its NAME_NO is cached and returned.
			DataObject acNavigationConfigurationDO = DataAccess.get("ACNavigationConfiguration", new Criteria(Column.getColumn("ACNavigationConfiguration", "NAME"), "Nonavig_Top_10_20", QueryConstants.EQUAL));
			Iterator acNavigationConfigurationRows = acNavigationConfigurationDO.getRows("ACNavigationConfiguration");
			if (acNavigationConfigurationRows.hasNext()) {
				Row acNavigationConfigurationRow = (Row) acNavigationConfigurationRows.next();
				noNavigTop_10_20_Id = (Long) acNavigationConfigurationRow.get("NAME_NO");
				return noNavigTop_10_20_Id;
			} else {
				// If the row is absent, one is built, and fillGeneratedValues assigns its NAME_NO
				// before the add so that the value can also go into UVHValues.
				Row row = new Row("ACNavigationConfiguration");
				row.set("NAME", "Nonavig_Top_10_20");
				row.set("NAVIGATIONTYPE", "NONAVIG");
				row.set("ORIENTATION", "TOP");
				DataObject newDO = new WritableDataObject();
				newDO.addRow(row);
				DataAccess.fillGeneratedValues(newDO);
				OUT.info("Adding Nonavig_Top_10_20 entry in UVHValues table");
				// FILEID of the ConfFile whose URL ends with viewconfigurations.xml; getFirstRow
				// requires that such a row exists.
				long fileId = (Long) DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"),"*conf/ClientComponents/viewconfigurations.xml",QueryConstants.LIKE)).getFirstRow("ConfFile").get("FILEID");
				Row uvhRow = new Row("UVHValues");
				uvhRow.set("FILEID", fileId);
				// Records the generated NAME_NO for this pattern under that file, in the UVHValues
				// row added along with the navigation row.
				uvhRow.set("PATTERN", "ACNavigationConfiguration:name_no:Nonavig_Top_10_20");
				uvhRow.set("GENVALUES", row.get("NAME_NO"));
				uvhRow.set("TABLE_NAME", "ACNavigationConfiguration");
				uvhRow.set("COLUMN_NAME", "NAME_NO");
				newDO.addRow(uvhRow);
				// Both rows are written in a single DataAccess.add call before the flag and the
				// cache are set.
				DataAccess.add(newDO);
				isNoNavigEntryAdded = true;
				noNavigTop_10_20_Id = (Long) row.get("NAME_NO");
				return noNavigTop_10_20_Id;
			}
        }
        
        /**
		 * This method handles the part for addition and deletion of FetchTable DS entries
		 * @param xmlFileName
		 * @param diffDO
		 * @throws DataAccessException
		 */
		private void handleForFetchTable(String xmlFileName, DataObject diffDO) throws DataAccessException {
				// Runs only when the update manager is not installing.
				if(UpdateManagerUtil.isInstall()) {
					return;
				}
				// The FetchTableExample ViewConfiguration insert, and the WebViewConfig,
				// ACTableViewConfig and ACTabChildConfig inserts that reference its VIEWNAME_NO,
				// are removed from this file's diff and stored.
				if (xmlFileName.contains("conf/MickeyClientTutorial/examples/tableviews.xml")) {
	                Row viewConfigurationRow = null;
	                Map newRows = ((WritableDataObject)diffDO).getActionsFor("insert");
					List<ActionInfo> actionInfoList = newRows == null ? null : (List<ActionInfo>) newRows.get("ViewConfiguration");
					if(actionInfoList !=null) {
						for(ActionInfo info : actionInfoList) {
							Row row = info.getValue();
							String viewName = (String) row.get("VIEWNAME");
							if( viewName.equals("FetchTableExample")) {
								fetchTable_viewConfigurationRow = row;
								viewConfigurationRow = row;
								OUT.info("Skipped row addition :: "+ viewConfigurationRow);
								// Each removal inside a for-each is followed at once by break, so
								// iteration never continues over the changed list; only the first
								// match per table is taken.
								actionInfoList.remove(info);
								break;
							}
						}
					}
					// Dependent rows are searched for only once the view row was found, since each
					// of them is matched against its VIEWNAME_NO.
					if(viewConfigurationRow!=null) {
						actionInfoList = (List<ActionInfo>) newRows.get("WebViewConfig");
						if(actionInfoList !=null) {
							for(ActionInfo info : actionInfoList) {
								Row webViewConfigRow = info.getValue();
								if( webViewConfigRow.get("VIEWNAME").equals(viewConfigurationRow.get("VIEWNAME_NO"))) {
									fetchTable_webViewConfigRow = webViewConfigRow;
									OUT.info("Skipped row addition :: "+ webViewConfigRow);
									actionInfoList.remove(info);
									break;
								}
							}
						}
						
						actionInfoList = (List<ActionInfo>) newRows.get("ACTableViewConfig");
						if(actionInfoList !=null) {
							for(ActionInfo info : actionInfoList) {
								Row acTableViewConfigRow = info.getValue();
								if( acTableViewConfigRow.get("NAME").equals(viewConfigurationRow.get("VIEWNAME_NO"))) {
									fetchTable_acTableViewConfigRow = acTableViewConfigRow;
									OUT.info("Skipped row addition :: "+ acTableViewConfigRow);
									actionInfoList.remove(info);
									break;
								}
							}
						}
						
						actionInfoList = (List<ActionInfo>) newRows.get("ACTabChildConfig");
						if(actionInfoList !=null) {
							for(ActionInfo info : actionInfoList) {
								Row acTabChildConfigRow = info.getValue();
								if( acTabChildConfigRow.get("CHILDVIEWNAME").equals(viewConfigurationRow.get("VIEWNAME_NO"))) {
									fetchTable_acTabChildConfigRow = acTabChildConfigRow;
									OUT.info("Skipped row addition :: "+ acTabChildConfigRow);
									actionInfoList.remove(info);
									break;
								}
							}
						}
					}
	            }else if(xmlFileName.contains("conf/ClientComponents/uicomponents.xml")){
					// These were stored by an earlier tableviews.xml run and stay null if none
					// ran.
					Row viewConfigurationRow = fetchTable_viewConfigurationRow;
					Row webViewConfigRow = fetchTable_webViewConfigRow;
					Row acTableViewConfigRow = fetchTable_acTableViewConfigRow;
					Row acTabChildConfigRow = fetchTable_acTabChildConfigRow;
					
					Map newRows = ((WritableDataObject)diffDO).getActionsFor("insert");
					List<ActionInfo> actionInfoList = newRows == null ? null : (List<ActionInfo>) newRows.get("UIComponent");
					Row uiComponentRow = null;
					// An empty list stands in when the diff has no UIComponent inserts.
					for(ActionInfo info : actionInfoList != null ? actionInfoList : new ArrayList<ActionInfo>()) {
						Row componentRow = info.getValue();
						if( componentRow.get("NAME").equals("ACFetchTable") ) {
							uiComponentRow = componentRow;
							break;
						}
					}
					// Replay needs both the ACFetchTable insert in this diff and the stored view
					// row; the view's COMPONENTNAME is set to the component's NAME_NO before the
					// four rows are added.
					if((uiComponentRow!=null) && (viewConfigurationRow!=null)) {
						OUT.info("Adding skipped rows");
						viewConfigurationRow.set("COMPONENTNAME", uiComponentRow.get("NAME_NO"));
						OUT.info(""+viewConfigurationRow);
						diffDO.addRow(viewConfigurationRow);
						OUT.info(""+webViewConfigRow);
						diffDO.addRow(webViewConfigRow);
						OUT.info(""+acTableViewConfigRow);
						diffDO.addRow(acTableViewConfigRow);
						OUT.info(""+acTabChildConfigRow);
						diffDO.addRow(acTabChildConfigRow);
					}
	            }
		}
}
