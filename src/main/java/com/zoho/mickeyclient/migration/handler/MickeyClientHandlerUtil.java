/*
 * Static helpers shared by the migration handlers. Several look up PersonalizedViewMap, which
 * links a personalized view (PERSVIEWNAME) to its original view (ORIGVIEWNAME). Others test
 * whether a column of a patch row still matches the stored value, or list a row's changed columns.
 * setOperations replaces a scratch DataObject's pending operations, which the handlers call before
 * merging that object into their diff.
 */
package com.zoho.mickeyclient.migration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

class MickeyClientHandlerUtil
{
    
    /**
     * Returns every personalized view mapped to the given original view, or an empty list when it
     * has none.
     */
    static List<Long> getPersonalizedViews(Long origViewNameNo)
            throws DataAccessException
    {

        Criteria persCrit = new Criteria(
                Column.getColumn("PersonalizedViewMap", "ORIGVIEWNAME"),
                origViewNameNo, QueryConstants.EQUAL);

        Iterator<Row> iterRows = DataAccess.get("PersonalizedViewMap",
                persCrit).getRows("PersonalizedViewMap");

        List<Long> persViews = new ArrayList();

        while (iterRows.hasNext())
        {
            Row pvMapRow = iterRows.next();
            persViews.add((Long) pvMapRow.get("PERSVIEWNAME"));

        }

        return persViews;
    }

    /**
     * Returns the ORIGVIEWNAME of the mapping row for this personalized view, or null when the
     * view has no mapping and so is not personalized.
     */
    static Long getOriginalView(Long personalizedViewNameNo)
            throws DataAccessException
    {
        Criteria persCrit = new Criteria(
                Column.getColumn("PersonalizedViewMap", "PERSVIEWNAME"),
                personalizedViewNameNo, QueryConstants.EQUAL);

        Row pvMapRow = DataAccess.get("PersonalizedViewMap", persCrit)
                .getRow("PersonalizedViewMap");
        
        if(pvMapRow!=null)
        {
        	return (Long) pvMapRow.get("ORIGVIEWNAME");
        }

        return null;
    }
    
    /**
     * Uses the same lookup as getOriginalView, reporting only whether a mapping row exists.
     */
    static boolean isPersonalizedView(Long viewNameNo)
            throws DataAccessException
    {
        Criteria persCrit = new Criteria(
                Column.getColumn("PersonalizedViewMap", "PERSVIEWNAME"),
                viewNameNo, QueryConstants.EQUAL);

        Row pvMapRow = DataAccess.get("PersonalizedViewMap", persCrit)
                .getRow("PersonalizedViewMap");
        
        return pvMapRow!=null;
    }

    /**
     * True when the database value equals the patch row's original value, meaning the stored
     * column was not changed locally. ObjectUtils.equals treats two nulls as equal, so a null
     * column that stayed null counts as non-customized.
     */
    static boolean isColValueNonCustomized(Row existingRow, Row patchRow,
            String columnName){
        Object valueInDB = existingRow.get(columnName);
        Object originalXMLValue = patchRow.getOriginalValue(columnName);

        return ObjectUtils.equals(valueInDB, originalXMLValue);
    }

    /**
     * Changed column indices are 1-based while the column name list is 0-based: index 3 maps to
     * columnNames.get(2).
     */
    static List<String> getChangedColNames(Row row)
    {
        List<Integer> changedColIndices = row.getChangedColumnIndices();
        List<String> columnNames = row.getColumns();

        List<String> changedColNames = new ArrayList();
        for (Integer colIndex : changedColIndices)
        {
            changedColNames.add(columnNames.get(colIndex - 1));
        }

        return changedColNames;
    }

    /**
     * Clears existing operations on dob, then registers adds, updates and deletes in that order,
     * skipping any null list. dob must be a WritableDataObject or the cast fails.
     */
    static void setOperations(DataObject dob, List<Row> addRows,
            List<Row> updateRows, List<Row> deleteRows)
            throws DataAccessException
    {
        ((WritableDataObject) dob).clearOperations();

        if (addRows != null)
        {
            for (Row addRow : addRows)
            {
                dob.addRow(addRow);
            }
        }

        if (updateRows != null)
        {
            for (Row updateRow : updateRows)
            {
                dob.updateRow(updateRow);
            }
        }

        if (deleteRows != null)
        {
            for (Row deleteRow : deleteRows)
            {
                dob.deleteRow(deleteRow);
            }
        }

    }

}
