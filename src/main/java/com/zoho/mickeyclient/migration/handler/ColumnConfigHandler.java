/*
 * Carries changes to a column-configuration row into the column lists of every view whose
 * ACTableViewConfig names that configuration in COLUMNCONFIGLIST. Each handler first calls
 * getViewConfigIterator with the row's CONFIGNAME to find those views. It then reads the view's
 * ACTableColumns rows through DataAccess and records new, changed or removed rows in the caller's
 * diff DataObject. Insert adds rows to the diff directly. Delete and update put the fetched rows
 * into a scratch WritableDataObject, register the operations with
 * MickeyClientHandlerUtil.setOperations, and merge that object into the diff.
 */
package com.zoho.mickeyclient.migration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.migration.TableLevelConfigurationHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ColumnConfigHandler implements TableLevelConfigurationHandler
{

	private static final Logger OUT = Logger.getLogger(ColumnConfigHandler.class
			.getName());

	// a newly configured column is appended as a hidden column to every view
	// using this column configuration

	@Override
	public void handleForInsert(Row insertRow, DataObject diffDO)
			throws Exception
	{
		OUT.info("INSERT handling for ACCOLUMNCONFIGURATION row : "
				+ insertRow);

		// CONFIGNAME of the inserted configuration row is matched against
		// ACTableViewConfig.COLUMNCONFIGLIST, so only views built on this column list are visited.
		Iterator viewConfigIter = this.getViewConfigIterator((Long) insertRow
				.get("CONFIGNAME"));
		while (viewConfigIter.hasNext())
		{
			Row viewConfigRow = (Row) viewConfigIter.next();
			Long viewNameNo = (Long) viewConfigRow.get("VIEWNAME_NO");
			DataObject existingDOB = DataAccess.get("ACTableColumns", new Criteria(
					Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL));
			
			
			Iterator rowIter = existingDOB.getRows("ACTableColumns");
			// A view with no ACTableColumns rows yet is skipped; this also keeps getMaxIdx from
			// ever seeing an empty index list, on which Collections.max would throw.
			if(rowIter.hasNext()){
				DataObject subDO = new WritableDataObject(rowIter);
				Integer idxMax = this.getMaxIdx(subDO);
				Row actableColumnsRow = new Row("ACTableColumns");
				actableColumnsRow.set("VIEWNAME", viewNameNo);
				// The new column goes one past the highest existing index, not into a gap: a view
				// with indices 1, 2 and 5 gets index 6.
				actableColumnsRow.set("COLUMNINDEX", idxMax+1);
				actableColumnsRow.set("COLUMNALIAS", insertRow.get("COLUMNALIAS"));
				actableColumnsRow.set("DISPLAYNAME", insertRow.get("DISPLAYNAME"));
				actableColumnsRow.set("VISIBLE", false);
				// The row is added only when findRow locates no matching row already in the diff.
				if(diffDO.findRow(actableColumnsRow) == null)
				{
					diffDO.addRow(actableColumnsRow);					
				}
			}
			
		}

	}
	
    /**
     * Removes the deleted alias's ACTableColumns row from each affected view. For a personalized
     * view it also restores the sort column and order of its original view when the sort pointed
     * at the removed alias or held a numeric value.
     */
    @Override
    public void handleForDelete (Row delColConfigRow, DataObject diffDO) throws Exception
    {
    	OUT.info("DELETE handling for ACCOLUMNCONFIGURATION row : " + delColConfigRow);
        
    	// Rows fetched from the database are collected here, so setOperations can mark them as
    	// deleted or updated before this object is merged into diffDO.
    	DataObject dummyDO = new WritableDataObject();

        List<Row> deleteRows = new ArrayList<Row>();
        List<Row> updateRows = new ArrayList<Row>();
        
        String colToDelete = (String) delColConfigRow.get("COLUMNALIAS");
        
        Iterator viewConfigIter = this.getViewConfigIterator((Long) delColConfigRow.get("CONFIGNAME"));
        while (viewConfigIter.hasNext())
        {
            Row viewConfigRow = (Row) viewConfigIter.next();
            Long viewNameNo = (Long) viewConfigRow.get("VIEWNAME_NO");

            Criteria criteria = new Criteria(
                    Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL);
            Criteria columnCriteria = new Criteria(
                    Column.getColumn("ACTableColumns", "COLUMNALIAS"), delColConfigRow.get("COLUMNALIAS"), QueryConstants.EQUAL);

            criteria = criteria.and(columnCriteria);

            DataObject existingDOB = DataAccess.get("ACTableColumns", criteria);
            Iterator rowIter = existingDOB.getRows("ACTableColumns");
            // At most one row per view is taken, the first match for this view and alias; a view
            // without the alias contributes no delete.
            if (rowIter.hasNext())
            {
                Row row = (Row) rowIter.next();
                dummyDO.addRow(row);
                deleteRows.add(row);
            }

            Criteria acTableViewConfigCriteria = new Criteria(Column
                    .getColumn("ACTableViewConfig", "NAME"), viewNameNo,
                    QueryConstants.EQUAL);
            // getFirstRow is expected to find a row because the view was reached through the inner
            // join on ACTableViewConfig in getViewConfigIterator.
            Row acTableViewConfigRow = DataAccess.get("ACTableViewConfig",
                            acTableViewConfigCriteria).getFirstRow("ACTableViewConfig");
            String sortColConfigured = (String) acTableViewConfigRow
                    .get("SORTCOLUMN");
            
            List<Long> sortColHandledViews = new ArrayList();
            if (MickeyClientHandlerUtil.isPersonalizedView(viewNameNo)
                    && !sortColHandledViews.contains(viewNameNo))
            {
                // Reset happens when SORTCOLUMN equals the deleted alias, or when it is all digits
                // (for example "3") by StringUtils.isNumeric; a null SORTCOLUMN with a non-null
                // alias matches neither test.
                if (ObjectUtils.equals(colToDelete, sortColConfigured)
                        || StringUtils.isNumeric(sortColConfigured))
                {
                    // The fetched row must sit in dummyDO so that its modified clone can be
                    // registered against it as an update.
                    dummyDO.addRow(acTableViewConfigRow);
                    
                    // The original view's ACTableViewConfig supplies the sort values that replace
                    // the personalized ones.
                    Long origViewNameNo = MickeyClientHandlerUtil
                            .getOriginalView(viewNameNo);
                    Criteria acTableViewConfigCriteria_orig = new Criteria(
                            Column.getColumn("ACTableViewConfig", "NAME"),
                            origViewNameNo, QueryConstants.EQUAL);
                    DataObject acTableViewConfigDO_orig = DataAccess.get(
                            "ACTableViewConfig",
                            acTableViewConfigCriteria_orig);
                    Object originalSortColumn = acTableViewConfigDO_orig
                            .getValue("ACTableViewConfig", "SORTCOLUMN",
                                    (Criteria) null);
                    Object originalSortOrder = acTableViewConfigDO_orig
                            .getValue("ACTableViewConfig", "SORTORDER",
                                    (Criteria) null);
                    
                    // The clone carries the new sort values while the fetched row in dummyDO keeps
                    // the stored ones.
                    Row acTableViewConfigRow_clone = (Row) acTableViewConfigRow.clone();

                    // reset the personalized view's sort to the sort of the
                    // original view
                    acTableViewConfigRow_clone.set("SORTCOLUMN", originalSortColumn);
                    acTableViewConfigRow_clone.set("SORTORDER", originalSortOrder);

                    updateRows.add(acTableViewConfigRow_clone);

                    sortColHandledViews.add(viewNameNo);
                }

            }
            
        }

        // There are no added rows here, only updates of view configurations and deletes of column
        // rows.
        MickeyClientHandlerUtil.setOperations(dummyDO, null, updateRows, deleteRows);
        diffDO.merge(dummyDO);
    }
    
    /**
     * Copies DISPLAYNAME and VISIBLE from the updated configuration row onto the ACTableColumns
     * row with the same alias in each non-personalized view that uses the configuration. Views
     * lacking that alias are left alone.
     */
    @Override
    public void handleForUpdate(Row updateRow, DataObject diffDO)
            throws Exception
    {
        OUT.info("UPDATE handling for ACCOLUMNCONFIGURATION row : "
                + updateRow);
        
        DataObject dummyDO = new WritableDataObject();

        List<Row> updateRows = new ArrayList<Row>();

        Row rowToModify = null;
        Iterator viewConfigIter = this.getViewConfigIterator((Long) updateRow.get("CONFIGNAME"));
        while (viewConfigIter.hasNext())
        {
            Row viewConfigRow = (Row) viewConfigIter.next();
            Long viewNameNo = (Long) viewConfigRow.get("VIEWNAME_NO");
            boolean isPersView = MickeyClientHandlerUtil.isPersonalizedView(viewNameNo);
            if(isPersView)
            {
            	// personalized views are skipped here
            	continue;
            }
            Criteria criteria = new Criteria(
                    Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL);
            Criteria columnCriteria = new Criteria(
                    Column.getColumn("ACTableColumns", "COLUMNALIAS"), updateRow.get("COLUMNALIAS"), QueryConstants.EQUAL);

            criteria = criteria.and(columnCriteria);

            DataObject existingDOB = DataAccess.get("ACTableColumns", criteria);
            // The same view-and-alias criteria pick the row out of the fetched result; the result
            // is null when the view has no column with this alias.
            rowToModify = existingDOB.getRow("ACTableColumns", criteria);
            if (rowToModify != null)
            {
                dummyDO.addRow(rowToModify);
                // The fetched row goes into dummyDO unchanged and its clone with the new values is
                // listed as its update.
                Row rowToModify_clone = (Row) rowToModify.clone();
                    rowToModify_clone.set("DISPLAYNAME", updateRow.get("DISPLAYNAME"));
                    rowToModify_clone.set("VISIBLE", updateRow.get("VISIBLE"));
                    updateRows.add(rowToModify_clone);
                    }
            }
        
        MickeyClientHandlerUtil.setOperations(dummyDO, null, updateRows, null);
        diffDO.merge(dummyDO);
        }

	
	/**
	 * Inner-joins ViewConfiguration to ACTableViewConfig on VIEWNAME_NO = NAME and keeps only
	 * views whose COLUMNCONFIGLIST equals the given configuration. It returns the
	 * ViewConfiguration rows, from which callers read VIEWNAME_NO. Views without an
	 * ACTableViewConfig row are excluded by the inner join.
	 */
	private Iterator getViewConfigIterator(Long columnConfigName)
			throws Exception
	{
		SelectQuery selectQuery = new SelectQueryImpl(
				Table.getTable("ViewConfiguration"));
		selectQuery.addSelectColumn(Column.getColumn("ViewConfiguration",
				"CUSTOMIZETYPE"));
		selectQuery.addSelectColumn(Column.getColumn("ViewConfiguration",
				"VIEWNAME_NO"));
		selectQuery.addSelectColumn(Column.getColumn("ViewConfiguration",
				"VIEWNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ACTableViewConfig",
				"NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ACTableViewConfig",
				"COLUMNCONFIGLIST"));
		selectQuery.addJoin(new Join("ViewConfiguration", "ACTableViewConfig",
				new String[]
				{ "VIEWNAME_NO" }, new String[]
				{ "NAME" }, Join.INNER_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ACTableViewConfig", "COLUMNCONFIGLIST"), columnConfigName, QueryConstants.EQUAL));
		DataObject tableViewConfig = DataAccess.get(selectQuery);
		return tableViewConfig.getRows("ViewConfiguration");

	}
	
	/**
	 * Collects every COLUMNINDEX of the given rows as Integer and returns the largest. It needs at
	 * least one row, since Collections.max throws NoSuchElementException on an empty list.
	 */
	private Integer getMaxIdx(DataObject subDO) throws DataAccessException{
		  Iterator itr = subDO.get("ACTableColumns","COLUMNINDEX");
		  ArrayList<Integer> idxList = new ArrayList<Integer>();
		  while(itr.hasNext()) {
			  idxList.add((Integer) itr.next());
		  }
		  return Collections.max(idxList);
	  }
	

}
