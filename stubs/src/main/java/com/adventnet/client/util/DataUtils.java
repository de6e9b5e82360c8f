// Stand-in for the client framework's data utilities (com.adventnet.client.util.DataUtils).
package com.adventnet.client.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class DataUtils {

    /** The highest value of the numeric column (its index, from 1) among the table's rows of the DataObject; 0 when none. */
    public static int getMaxIndex(DataObject dataObject, String tableName, int columnIndex) throws Exception {
        int max = 0;
        for (Iterator<?> it = dataObject.getRows(tableName); it.hasNext();) {
            Object value = ((Row) it.next()).get(columnIndex);
            if (value != null) {
                max = Math.max(max, ((Number) value).intValue());
            }
        }
        return max;
    }
}
