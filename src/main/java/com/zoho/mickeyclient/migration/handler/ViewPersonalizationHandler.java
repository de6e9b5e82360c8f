/*
 * Mirrors changes to an original view's configuration rows onto each personalized copy of that
 * view. Every handler maps the row's table to its view key column with getViewNameFKColName and
 * lists the personalized views of the original through
 * MickeyClientHandlerUtil.getPersonalizedViews. It then acts once per personalized view. Inserts
 * are cloned under the personalized key, deletes remove the personalized row, and updates copy
 * only the changed columns that the personalized view has not changed itself. Update and delete
 * gather fetched rows in a scratch WritableDataObject, register operations with setOperations and
 * merge it into the caller's DataObject.
 */
package com.zoho.mickeyclient.migration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.migration.TableLevelConfigurationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ViewPersonalizationHandler implements TableLevelConfigurationHandler
{

	private static final Logger OUT = Logger
			.getLogger(ViewPersonalizationHandler.class.getName());

	@Override
	public void handleForInsert(Row insertRow, DataObject doWithOperations)
			throws Exception
	{
		String vnFkColName = getViewNameFKColName(insertRow.getTableName());

		Long viewname_no = (Long) insertRow.get(vnFkColName);
		List<Long> persViewNumbers = MickeyClientHandlerUtil
				.getPersonalizedViews(viewname_no);

		for (Long persViewNameNo : persViewNumbers)
		{
			OUT.info("ViewPersonalization insert handling for view(original,pers) : ("
					+ persViewNameNo
					+ ","
					+ viewname_no
					+ ") in table "
					+ insertRow.getTableName());

			// The clone keeps every value of the inserted row except the view key, which is
			// switched to the personalized view.
			Row persViewRow = (Row) insertRow.clone();
			persViewRow.set(vnFkColName, persViewNameNo);

			doWithOperations.addRow(persViewRow);
		}
	}

	@Override
	public void handleForUpdate(Row updateRow,
			DataObject doWithOperations) throws Exception
	{
		DataObject dummyDO = new WritableDataObject();

		List<Row> deleteRows = new ArrayList<Row>();
		List<Row> updateRows = new ArrayList<Row>();

		String tableName = updateRow.getTableName();
		String vnFkColName = getViewNameFKColName(updateRow.getTableName());

		Long viewname_no = (Long) updateRow.get(vnFkColName);
		List<Long> persViewNumbers = MickeyClientHandlerUtil
				.getPersonalizedViews(viewname_no);
		for (Long persViewNameNo : persViewNumbers)
		{
			OUT.info("ViewPersonalization update handling for view(original,pers) : ("
					+ persViewNameNo
					+ ","
					+ viewname_no
					+ ") in table "
					+ tableName);

			Criteria persViewCriteria = new Criteria(Column.getColumn(
					tableName, vnFkColName), persViewNameNo,
					QueryConstants.EQUAL);
			// The personalized copy is fetched by its own view key, and only one row per table and
			// view is taken.
			Row existingPersViewRow=DataAccess.get(tableName, persViewCriteria).getRow(tableName);
			dummyDO.addRow(existingPersViewRow);
			// The fetched row stays unchanged in dummyDO; the clone collects the new values and
			// becomes its update.
			Row clonedExistingPersViewRow = (Row) existingPersViewRow.clone();
			// sortHandling stays null until the first SORTCOLUMN or SORTORDER change is met; after
			// that the sort branch is not entered again for this row.
			Boolean sortHandling = null;
			List<String> changedColumnNames = MickeyClientHandlerUtil
					.getChangedColNames(updateRow);
			boolean isUpdated = false;
			for (String colName : changedColumnNames)
			{
				Object newColValue = updateRow.get(colName);
				if (tableName.equals("ViewConfiguration")
						&& colName.equals("VIEWNAME"))
				{
					//avoid handling for viewname update
					continue;
				}
				else if (tableName.equals("ViewConfiguration")
						&& colName.equals("CUSTOMIZETYPE"))
				{
					// String.valueOf turns a null value into "null" instead of throwing; only the
					// value "no", in any case, leads to the delete.
					if (String.valueOf(newColValue).equalsIgnoreCase("no"))
					{
						// original view no longer customizable - remove the personalized view
						deleteRows.add(clonedExistingPersViewRow);

						// finish processing further since delete is already set
						break;
					}
				}
				else if (sortHandling == null
						&& tableName.equals("ACTableViewConfig")
						&& (colName.equals("SORTCOLUMN") || colName
								.equals("SORTORDER")))
				{
					// SORTCOLUMN and SORTORDER are handled together, once per row;
					// both are taken over only if neither was personalized

					sortHandling = handleSort(clonedExistingPersViewRow,
							updateRow);
					// isUpdated is set even when handleSort leaves the row unchanged, so the row
					// is still listed as an update.
					isUpdated = true;
				}
				else
				{
					//handling for the col which is non-customized
					if (MickeyClientHandlerUtil.isColValueNonCustomized(clonedExistingPersViewRow,
							updateRow, colName))
					{
						clonedExistingPersViewRow.set(colName, newColValue);
						isUpdated = true;
					}
				}

			}

			// A row is listed for update only when a column was copied or sort handling ran.
			if (isUpdated)
			{
				updateRows.add(clonedExistingPersViewRow);
			}
		}
		MickeyClientHandlerUtil.setOperations(dummyDO, null, updateRows,
				deleteRows);
		doWithOperations.merge(dummyDO);

	}

	@Override
	public void handleForDelete(Row deleteRow, DataObject doWithOperations)
			throws Exception
	{
		OUT.info("ViewPersonalization delete handling row : " + deleteRow);

		DataObject dummyDO = new WritableDataObject();

		List<Row> deleteRows = new ArrayList<Row>();

		String tableName = deleteRow.getTableName();
		String vnFkColName = getViewNameFKColName(tableName);

		Long viewname_no = (Long) deleteRow.get(vnFkColName);
		List<Long> persViewNumbers = MickeyClientHandlerUtil
				.getPersonalizedViews(viewname_no);
		
		for (Long persViewNameNo : persViewNumbers)
		{
			OUT.info("ViewPersonalization delete handling for view(original,pers) : ("
					+ persViewNameNo
					+ ","
					+ viewname_no
					+ ") in table "
					+ tableName);

			Criteria persViewCriteria = new Criteria(Column.getColumn(
					tableName, vnFkColName), persViewNameNo,
					QueryConstants.EQUAL);
			// Each personalized view's matching row in this table is fetched and registered for
			// deletion alongside the original's row.
			Row existingPersViewRow=DataAccess.get(tableName, persViewCriteria).getRow(tableName);
			dummyDO.addRow(existingPersViewRow);
			deleteRows.add(existingPersViewRow);

			
		}
		MickeyClientHandlerUtil.setOperations(dummyDO, null, null,
				deleteRows);
		doWithOperations.merge(dummyDO);

	}
	

	/**
	 * Copies both SORTCOLUMN and SORTORDER from the patch only when the personalized row still
	 * holds the patch's original value for each. If either one was personalized, neither is
	 * copied. It returns true in both cases.
	 */
	private Boolean handleSort(Row existingPersViewRow,
			Row patchRow)
	{

		boolean isSortColPersonalized = !MickeyClientHandlerUtil
				.isColValueNonCustomized(existingPersViewRow, patchRow,
						"SORTCOLUMN");
		boolean isSortOrderPersonalized = !MickeyClientHandlerUtil
				.isColValueNonCustomized(existingPersViewRow, patchRow,
						"SORTORDER");

		
		if (isSortColPersonalized || isSortOrderPersonalized)
		{
			
		}
		else
		{
			existingPersViewRow.set("SORTCOLUMN", patchRow.get("SORTCOLUMN"));
			existingPersViewRow.set("SORTORDER", patchRow.get("SORTORDER"));
			return true;
		}

		return true;
	}

	/**
	 * ViewConfiguration is keyed by VIEWNAME_NO, ACTableViewConfig and ACFormConfig by NAME, and
	 * any other table by VIEWNAME.
	 */
	private String getViewNameFKColName(String tableName)
	{

		switch (tableName)
		{
		case "ViewConfiguration":
			return "VIEWNAME_NO";

		case "ACTableViewConfig":
		case "ACFormConfig":
			return "NAME";
		default:
			return "VIEWNAME";
		}

	}
}
