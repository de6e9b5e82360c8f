// Stand-in for the framework's notice of a DO-XML file's row changes (com.adventnet.persistence.migration.XmlChangeNotifyObject).
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** The rows of a DO-XML file before and after a patch, and the difference between them. */
public class XmlChangeNotifyObject {

    private final DataObject oldDO;
    private final DataObject newDO;
    private WritableDataObject diff;

    public XmlChangeNotifyObject(DataObject oldDO, DataObject newDO) {
        this.oldDO = oldDO;
        this.newDO = newDO;
    }

    /**
     * The rows to insert (new rows), to delete (old rows no new row matches) and to update: a copy of the old row
     * with only the differing columns set, so that its changed columns and their old values can be read from it.
     * Rows match by the primary key of their table (by all columns of the old row when the key is not given).
     */
    public DataObject getXMLDiffDO() throws Exception {
        if (diff != null) {
            return diff;
        }
        diff = new WritableDataObject();
        List<Row> matched = new ArrayList<>();
        for (Iterator<?> it = newDO.getRows(null); it.hasNext();) {
            Row row = (Row) it.next();
            Row old = match(row);
            if (old == null) {
                diff.addRow(row);
                continue;
            }
            matched.add(old);
            Row update = (Row) old.clone();
            for (String column : row.getColumns()) {
                if (!Objects.equals(given(old.get(column)), given(row.get(column)))) {
                    update.set(column, row.get(column));
                }
            }
            if (!update.getChangedColumnIndices().isEmpty()) {
                diff.updateRow(update);
            }
        }
        List<Row> deleted = new ArrayList<>();
        for (Iterator<?> it = oldDO.getRows(null); it.hasNext();) {
            Row old = (Row) it.next();
            if (!matched.contains(old)) {
                deleted.add(old);
            }
        }
        WritableDataObject holder = new WritableDataObject(deleted.iterator());
        for (Row old : deleted) {
            holder.deleteRow(old);
        }
        diff.merge(holder);
        return diff;
    }

    /** The value; none for the generated column of a row the file gives no value for (Row.Pending). */
    private static Object given(Object value) {
        return value instanceof Row.Pending ? null : value;
    }

    private Row match(Row row) throws Exception {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
        List<String> key = td == null || td.getPrimaryKey() == null ? null : td.getPrimaryKey().getColumnList();
        for (Iterator<?> it = oldDO.getRows(row.getTableName()); it.hasNext();) {
            Row old = (Row) it.next();
            boolean keyGiven = key != null && key.stream().allMatch(c -> given(row.get(c)) != null);
            List<String> columns = keyGiven ? key : old.getColumns();
            if (columns.stream().allMatch(c -> Objects.equals(given(old.get(c)), given(row.get(c))))) {
                return old;
            }
        }
        return null;
    }
}
