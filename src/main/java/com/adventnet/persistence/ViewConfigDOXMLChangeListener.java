/*
 * Keeps the stored ACTableColumns rows of table views in step when an XML data change touches
 * ACColumnConfiguration rows. preInvoke loads every ACTableColumns row into the shared
 * tableColumnsDO field. It then applies the diff's inserts, deletes and updates to that in-memory
 * copy, finding the affected views through getViewConfigIterator and editing their rows via
 * addRow, deleteRow or updateRow. postInvoke writes the edited copy back with DataAccess.update
 * and clears the field. Because the field carries state between the two calls, preInvoke must run
 * before postInvoke for the same change.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewConfigDOXMLChangeListener extends DefaultDOXMLChangeListener
{
    private static final Logger OUT = Logger.getLogger(ViewConfigDOXMLChangeListener.class.getName());

    /**
     * Working copy of all ACTableColumns rows, filled by preInvoke only when the diff holds
     * ACColumnConfiguration, otherwise null; a null value tells postInvoke there is nothing to
     * write.
     */
    private DataObject tableColumnsDO = null;

    public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception
    {
        OUT.info("in preInvoke :");

        DataObject dataObject = doXmlChangeNotifyObject.getXMLDiffDO();
        // Only a diff touching ACColumnConfiguration needs view columns adjusted; otherwise the
        // field stays null and postInvoke skips the write.
        if (dataObject.containsTable("ACColumnConfiguration")) {
            // All ACTableColumns rows are loaded with no criteria, so the per-view filters below
            // run in memory against one DataObject that postInvoke saves in a single update.
            SelectQuery columnsQuery = new SelectQueryImpl(Table.getTable("ACTableColumns"));
            columnsQuery.addSelectColumn(Column.getColumn(null, "*"));
            tableColumnsDO = DataAccess.get(columnsQuery);

            try {
                HashMap operInfo;

                // Insert
                operInfo = ((WritableDataObject) dataObject).getActionsFor("insert");
                // A null action map means the diff has no actions of that kind and the step is
                // skipped; inserts, deletes and updates all edit the same copy, in this order.
                if (operInfo != null) {
                    OUT.info("InsertOperation");
                    insertForView(operInfo);
                }

                // Delete
                operInfo = ((WritableDataObject) dataObject).getActionsFor("delete");
                if (operInfo != null) {
                    OUT.info("DeleteOperation");
                    deleteForView(operInfo);
                }

                // Update
                operInfo = ((WritableDataObject) dataObject).getActionsFor("update");
                if (operInfo != null) {
                    OUT.info("UpdateOperation");
                    updateForView(operInfo);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // Clearing the copy on failure stops postInvoke from saving a half-edited set of
                // rows; the exception is rethrown to the caller and the superclass preInvoke is
                // not reached.
                tableColumnsDO = null;
                throw e;
            }
        }
        return super.preInvoke(xmlFileName, doXmlChangeNotifyObject);
    }

    public void postInvoke(String xmlFileName, DataObject dataObject) throws Exception
    {
        if (tableColumnsDO != null) {
            OUT.log(Level.INFO, "Going to populate the DO :: "+ tableColumnsDO);
            // Persists the additions, deletions and modifications made to the copy in preInvoke;
            // resetting the field afterwards stops a later call from writing the same data again.
            DataAccess.update(tableColumnsDO);
            tableColumnsDO = null;
        }
        super.postInvoke(xmlFileName, dataObject);
    }

    /**
     * Finds the views using the column configuration named by the row's CONFIGNAME by
     * inner-joining ViewConfiguration.VIEWNAME_NO to ACTableViewConfig.NAME and filtering on
     * COLUMNCONFIGLIST; only the ViewConfiguration rows are returned, carrying CUSTOMIZETYPE,
     * VIEWNAME and VIEWNAME_NO. A configuration used by no view gives an empty iterator, so the
     * caller does nothing for that row.
     */
    private Iterator getViewConfigIterator(Row configRow) throws Exception
    {
        Long columnConfig = (Long) configRow.get("CONFIGNAME");
        OUT.info("columnConfig from accolumnconfiguration::" + columnConfig);
        SelectQuery viewsQuery = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
        viewsQuery.addSelectColumn(Column.getColumn("ViewConfiguration", "CUSTOMIZETYPE"));
        viewsQuery.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"));
        viewsQuery.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME"));
        viewsQuery.addSelectColumn(Column.getColumn("ACTableViewConfig", "NAME"));
        viewsQuery.addSelectColumn(Column.getColumn("ACTableViewConfig", "COLUMNCONFIGLIST"));
        viewsQuery.addJoin(new Join("ViewConfiguration", "ACTableViewConfig", new String[]{"VIEWNAME_NO"}, new String[]{"NAME"}, Join.INNER_JOIN));
        viewsQuery.setCriteria(new Criteria(Column.getColumn("ACTableViewConfig", "COLUMNCONFIGLIST"), columnConfig, QueryConstants.EQUAL));
        DataObject tableViewConfig = DataAccess.get(viewsQuery);
        OUT.info("tableViewConfig::" + tableViewConfig);
        return tableViewConfig.getRows("ViewConfiguration");
    }

    /**
     * Returns the largest COLUMNINDEX in the sub DataObject. Collections.max throws on an empty
     * list, so callers must pass at least one row; addRow calls this only after checking that its
     * iterator has a next element.
     */
    private Object getMaxIdx(DataObject subDO) throws DataAccessException
    {
        Iterator itr = subDO.get("ACTableColumns", "COLUMNINDEX");
        ArrayList idxList = new ArrayList();
        while (itr.hasNext()) {
            idxList.add(itr.next());
        }
        return Collections.max(idxList);
    }

    private void addRow(Long viewNameNo, Row insertRow) throws Exception
    {
        OUT.info("adding rows::" + insertRow);
        Iterator viewColumns = tableColumnsDO.getRows("ACTableColumns", new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL));

        // A view with no columns in the copy gets no new row, so an insert only extends views that
        // already list columns.
        if (viewColumns.hasNext()) {
            DataObject subDO = new WritableDataObject(viewColumns);
            Object idxMax = getMaxIdx(subDO);
            Row actableColumnsRow = new Row("ACTableColumns");
            actableColumnsRow.set("VIEWNAME", viewNameNo);
            // The new column goes after the last one, so indexes 0, 1 and 4 give 5; the cast
            // requires the maximum to be an Integer.
            actableColumnsRow.set("COLUMNINDEX", (Integer) idxMax + 1);
            actableColumnsRow.set("COLUMNALIAS", insertRow.get("COLUMNALIAS"));
            actableColumnsRow.set("DISPLAYNAME", insertRow.get("DISPLAYNAME"));
            // Added columns start hidden, so the view's visible layout is unchanged until the
            // column is shown.
            actableColumnsRow.set("VISIBLE", false);
            OUT.log(Level.INFO, "Going to add row :: " + actableColumnsRow);
            tableColumnsDO.addRow(actableColumnsRow);
        }
    }

    private void deleteRow(Long viewNameNo, Row deleteRow) throws Exception
    {
        OUT.info("deleting rows::" + deleteRow);
        // Matching on both view and alias removes the column from this view only, keeping the same
        // alias in other views.
        Criteria crit1 = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), deleteRow.get("COLUMNALIAS"), QueryConstants.EQUAL);
        crit1 = crit1.and(crit2);
        tableColumnsDO.deleteRows("ACTableColumns", crit1);
    }

    private void updateRow(Long viewNameNo, Row updateRow, boolean isPersView) throws Exception
    {
        OUT.info("updating rows::" + updateRow);
        Criteria crit1 = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), updateRow.get("COLUMNALIAS"), QueryConstants.EQUAL);
        crit1 = crit1.and(crit2);

        Row rowToModify = tableColumnsDO.getRow("ACTableColumns", crit1);
        // No row for this view and alias means there is nothing to update.
        if (rowToModify != null) {
            // Personalised views only take the display name change
            if (isPersView) {
                // A value is overwritten only when the stored one still equals the value before
                // the change, so a customised value is kept. For example, if the original display
                // name was "Name" and the new one is "Full Name", a stored "Name" becomes "Full
                // Name", while a stored "Client" stays.
                if (rowToModify.get("DISPLAYNAME").equals(updateRow.getOriginalValue("DISPLAYNAME"))) {
                    rowToModify.set("DISPLAYNAME", updateRow.get("DISPLAYNAME"));
                    tableColumnsDO.updateRow(rowToModify);
                }
            }
            else {
                // Non-personalised views take both display name and visibility, each checked
                // separately against its pre-change value; the row is passed to updateRow even
                // when neither changed.
                if (rowToModify.get("DISPLAYNAME").equals(updateRow.getOriginalValue("DISPLAYNAME"))) {
                    rowToModify.set("DISPLAYNAME", updateRow.get("DISPLAYNAME"));
                }
                if (rowToModify.get("VISIBLE").equals(updateRow.getOriginalValue("VISIBLE"))) {
                    rowToModify.set("VISIBLE", updateRow.get("VISIBLE"));
                }
                tableColumnsDO.updateRow(rowToModify);
            }
        }
    }

    /**
     * Adds the column to every view using the inserted row's configuration, whatever its
     * CUSTOMIZETYPE, unlike the delete and update paths.
     */
    private void insertForView(HashMap operInfo) throws Exception
    {
        OUT.info("insertForView called..");
        Set tableNames = operInfo.keySet();
        if (tableNames.contains("ACColumnConfiguration")) {
            // Each ActionInfo holds one changed ACColumnConfiguration row, and views are looked up
            // per row because rows can name different configurations.
            Iterator actionInfos = ((List) operInfo.get("ACColumnConfiguration")).iterator();
            while (actionInfos.hasNext()) {
                ActionInfo info = (ActionInfo) actionInfos.next();
                Row insertRow = info.getValue();

                Iterator views = getViewConfigIterator(insertRow);
                while (views.hasNext()) {
                    Row viewRow = (Row) views.next();
                    Long viewNameNo = (Long) viewRow.get("VIEWNAME_NO");
                    addRow(viewNameNo, insertRow);
                }
            }
        }
    }

    private void deleteForView(HashMap operInfo) throws Exception
    {
        OUT.info("deleteForView called..");
        Set tableNames = operInfo.keySet();
        if (tableNames.contains("ACColumnConfiguration")) {
            Iterator actionInfos = ((List) operInfo.get("ACColumnConfiguration")).iterator();
            while (actionInfos.hasNext()) {
                ActionInfo info = (ActionInfo) actionInfos.next();
                Row deleteRow = info.getValue();

                Iterator views = getViewConfigIterator(deleteRow);
                while (views.hasNext()) {
                    Row viewRow = (Row) views.next();
                    String customizeType = (String) viewRow.get("CUSTOMIZETYPE");
                    String viewName = (String) viewRow.get("VIEWNAME");
                    Long viewNameNo = (Long) viewRow.get("VIEWNAME_NO");

                    // PERSONALIZE denotes that this is a personalised view
                    if (customizeType.equalsIgnoreCase("PERSONALIZE")) {
                        if (viewName.indexOf("_PERSVIEW_") != -1) {
                            deleteRow(viewNameNo, deleteRow);
                        }
                    }
                    else {
                        deleteRow(viewNameNo, deleteRow);
                    }
                }
            }
        }
    }

    /**
     * Selects views the same way as deleteForView; the boolean passed to updateRow limits
     * personalised views to the display name change.
     */
    private void updateForView(HashMap operInfo) throws Exception
    {
        OUT.info("updateForView called..");
        Set tableNames = operInfo.keySet();
        if (tableNames.contains("ACColumnConfiguration")) {
            Iterator actionInfos = ((List) operInfo.get("ACColumnConfiguration")).iterator();
            while (actionInfos.hasNext()) {
                ActionInfo actionInfo = (ActionInfo) actionInfos.next();
                Row updateRow = actionInfo.getValue();

                Iterator views = getViewConfigIterator(updateRow);
                while (views.hasNext()) {
                    Row viewRow = (Row) views.next();
                    String customizeType = (String) viewRow.get("CUSTOMIZETYPE");
                    String viewName = (String) viewRow.get("VIEWNAME");
                    Long viewNameNo = (Long) viewRow.get("VIEWNAME_NO");

                    // PERSONALIZE denotes that this is a personalised view
                    if (customizeType.equalsIgnoreCase("PERSONALIZE")) {
                        if (viewName.indexOf("_PERSVIEW_") != -1) {
                            updateRow(viewNameNo, updateRow, true);
                        }
                    }
                    else {
                        // Views of any other customize type take both the display name and the
                        // visibility change.
                        updateRow(viewNameNo, updateRow, false);
                    }
                }
            }
        }
    }
}
