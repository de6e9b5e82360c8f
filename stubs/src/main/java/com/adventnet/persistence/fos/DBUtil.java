// Stand-in for the framework's fail-over table access (com.adventnet.persistence.fos.DBUtil): the FOSNodeDetails rows.
package com.adventnet.persistence.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and updates FOSNodeDetails through DataAccess; getMaxBuildNumberDO keeps every row tied at
 * the highest BUILD_NUMBER, and updates match rows by IP, stamping SERVING_TIME with the current
 * clock.
 */
public class DBUtil {

    /** The nodes whose BUILD_NUMBER is the highest; empty when none is recorded. */
    public static DataObject getMaxBuildNumberDO() throws Exception {
        List<Row> rows = new ArrayList<>();
        long max = Long.MIN_VALUE;
        for (Iterator it = DataAccess.get("FOSNodeDetails", null).getRows("FOSNodeDetails"); it.hasNext();) {
            Row row = (Row) it.next();
            long build = ((Number) row.get("BUILD_NUMBER")).longValue();
            if (build > max) {
                rows.clear();
                max = build;
            }
            if (build == max) {
                rows.add(row);
            }
        }
        return new WritableDataObject(rows.iterator());
    }

    public static void updateBuildNumber(String ipaddr, long buildNumber) throws Exception {
        update(ipaddr, "BUILD_NUMBER", buildNumber);
    }

    public static void updateServingTime(String ipaddr) throws Exception {
        update(ipaddr, "SERVING_TIME", System.currentTimeMillis());
    }

    private static void update(String ipaddr, String column, long value) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("FOSNodeDetails");
        uq.setUpdateColumn(column, value);
        uq.setCriteria(new Criteria(Column.getColumn("FOSNodeDetails", "IP"), ipaddr, QueryConstants.EQUAL));
        DataAccess.update(uq);
    }
}
