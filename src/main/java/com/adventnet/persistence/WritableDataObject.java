/*
 * Keeps rows grouped by table name and, beside them, a log of insert, update and delete actions
 * per operation and table. addRow, updateRow, deleteRow, set and merge change the held rows and
 * the log together, and log entries are tied to the exact Row object by identity (==). An update
 * of a row that is still a pending insert rewrites that insert instead of adding an update, and a
 * delete drops any pending insert or update of the row before logging the delete. Lookups read
 * only the held rows, and getDataObject follows foreign keys from one row to gather its dependent
 * rows into a new object with no log.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A DataObject that records the rows added ("insert"), updated ("update") and deleted ("delete") through it, table by
 * table, so that they can be written to the database or read back with getActionsFor.
 */
public class WritableDataObject implements DataObject, Serializable {

    /**
     * Table name to held rows, in first-seen table order; a table's list can become empty after
     * deletes and stays in the map.
     */
    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    /**
     * Operation name to table name to actions; the inner HashMap does not keep table order.
     */
    private final Map<String, HashMap<String, List<ActionInfo>>> operations = new LinkedHashMap<>();

    public WritableDataObject() {
    }

    /** Holds the given rows, with no operation recorded. */
    public WritableDataObject(Iterator rowIterator) {
        while (rowIterator.hasNext()) {
            // Rows loaded here are held but not logged, so a later updateRow on one of them logs
            // an "update".
            hold((Row) rowIterator.next());
        }
    }

    private void hold(Row row) {
        // Holding the same row twice puts it in the list twice.
        rows.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
    }

    private void record(String operation, Row row) {
        // Identity check: a distinct Row with equal values still gets its own entry.
        if (!isRecorded(operation, row)) {
            operations.computeIfAbsent(operation, o -> new HashMap<>()).computeIfAbsent(row.getTableName(), t -> new ArrayList<>())
                    .add(new ActionInfo(operation, row));
        }
    }

    private boolean isRecorded(String operation, Row row) {
        for (ActionInfo info : getActions(operation, row.getTableName())) {
            if (info.getValue() == row) {
                return true;
            }
        }
        return false;
    }

    private void replaceAction(String operation, Row old, Row row) {
        List<ActionInfo> actions = getActions(operation, row.getTableName());
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getValue() == old) {
                actions.set(i, new ActionInfo(operation, row));
            }
        }
    }

    private void removeAction(String operation, Row row) {
        getActions(operation, row.getTableName()).removeIf(info -> info.getValue() == row);
    }

    /**
     * Only reads the maps; when nothing is recorded it returns a fresh list that is not stored, so
     * adding to it does not change the log, which is why record uses computeIfAbsent.
     */
    private List<ActionInfo> getActions(String operation, String tableName) {
        HashMap<String, List<ActionInfo>> byTable = operations.get(operation);
        List<ActionInfo> actions = byTable == null ? null : byTable.get(tableName);
        return actions == null ? new ArrayList<>() : actions;
    }

    private List<Row> rowsOf(String tableName) {
        List<Row> tableRows = rows.get(tableName);
        return tableRows == null ? new ArrayList<>() : tableRows;
    }

    public void addRow(Row row) {
        hold(row);
        record("insert", row);
    }

    public void updateRow(Row row) {
        // findRow matches by identity first, then by column values.
        Row held = findRow(row);
        if (held == null) {
            hold(row);
        } else if (held != row) {
            List<Row> tableRows = rowsOf(row.getTableName());
            tableRows.set(tableRows.indexOf(held), row);
            replaceAction("insert", held, row);
        }
        // A pending insert needs no update entry; otherwise the row is logged as an update once.
        if (!isRecorded("insert", row)) {
            record("update", row);
        }
    }

    public void deleteRow(Row row) {
        Row held = findRow(row);
        // Deleting a row that is not held does nothing, not even a delete entry.
        if (held != null) {
            rowsOf(held.getTableName()).remove(held);
            // Pending insert and update entries go first, so an inserted-then-deleted row ends
            // with only a delete entry.
            removeAction("insert", held);
            removeAction("update", held);
            record("delete", held);
        }
    }

    public void deleteRows(String tableName, Criteria criteria) {
        // matching returns a new list, so deleteRow can remove from the held list during this
        // loop.
        for (Row row : matching(tableName, criteria)) {
            deleteRow(row);
        }
    }

    public Row findRow(Row row) {
        for (Row held : rowsOf(row.getTableName())) {
            if (held == row) {
                return held;
            }
        }
        // Each probe column compares its original value when set, else its current value; null
        // probe values act as wildcards. Example: a probe with ID 5 and NAME null matches the
        // first held row whose ID is 5.
        for (Row held : rowsOf(row.getTableName())) {
            boolean same = true;
            for (String column : row.getColumns()) {
                Object value = row.getOriginalValue(column) != null ? row.getOriginalValue(column) : row.get(column);
                same &= value == null || Objects.equals(value, held.get(column));
            }
            if (same) {
                return held;
            }
        }
        return null;
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> found = new ArrayList<>();
        // A null table name searches every table in table order; a null criteria matches every
        // row.
        for (Row row : tableName == null ? allRows() : rowsOf(tableName)) {
            if (criteria == null || criteria.matches(row)) {
                found.add(row);
            }
        }
        return found;
    }

    private List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        rows.values().forEach(all::addAll);
        return all;
    }

    public Row getRow(String tableName) {
        return getRow(tableName, (Criteria) null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        List<Row> found = matching(tableName, criteria);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Unlike findRow, there is no identity pass and only current values of the condition are
     * compared.
     */
    public Row getRow(String tableName, Row condition) {
        for (Row row : rowsOf(tableName)) {
            boolean same = true;
            for (String column : condition.getColumns()) {
                Object value = condition.get(column);
                same &= value == null || Objects.equals(value, row.get(column));
            }
            if (same) {
                return row;
            }
        }
        return null;
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    public Row getFirstRow(String tableName, Row condition) {
        return getRow(tableName, condition);
    }

    public Iterator getRows(String tableName) {
        return matching(tableName, null).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    public Iterator get(String tableName, String columnName) {
        List<Object> values = new ArrayList<>();
        rowsOf(tableName).forEach(row -> values.add(row.get(columnName)));
        return values.iterator();
    }

    public Iterator get(String tableName, int columnIndex) {
        List<Object> values = new ArrayList<>();
        rowsOf(tableName).forEach(row -> values.add(row.get(columnIndex)));
        return values.iterator();
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Object getFirstValue(String tableName, int columnIndex) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnIndex);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    public void set(String tableName, String columnName, Object value) {
        // Every held row of the table is changed, and each one that is not a pending insert gets
        // an update entry once.
        for (Row row : rowsOf(tableName)) {
            row.set(columnName, value);
            if (!isRecorded("insert", row)) {
                record("update", row);
            }
        }
    }

    public int size(String tableName) {
        return rowsOf(tableName).size();
    }

    public boolean isEmpty() {
        // True when no table holds a row, even if operations are logged.
        return allRows().isEmpty();
    }

    public boolean containsTable(String tableName) {
        return !rowsOf(tableName).isEmpty();
    }

    public List<String> getTableNames() {
        List<String> tableNames = new ArrayList<>();
        rows.forEach((tableName, tableRows) -> {
            // Tables emptied by deletes remain as keys and are skipped here.
            if (!tableRows.isEmpty()) {
                tableNames.add(tableName);
            }
        });
        return tableNames;
    }

    public void merge(DataObject dataObject) {
        // Only another WritableDataObject can be merged. Matching rows replace the held row in
        // place, others are appended, and the other log's actions are appended without the
        // identity check record applies.
        WritableDataObject other = (WritableDataObject) dataObject;
        for (Row row : other.allRows()) {
            Row held = findRow(row);
            if (held == null) {
                hold(row);
            } else {
                List<Row> tableRows = rowsOf(row.getTableName());
                tableRows.set(tableRows.indexOf(held), row);
            }
        }
        other.operations.forEach((operation, byTable) -> byTable.forEach((tableName, actions) -> operations
                .computeIfAbsent(operation, o -> new HashMap<>()).computeIfAbsent(tableName, t -> new ArrayList<>()).addAll(actions)));
    }

    /** The recorded actions of the operation ("insert", "update" or "delete") by table name; null when there are none. */
    public HashMap<String, List<ActionInfo>> getActionsFor(String operation) {
        return operations.get(operation);
    }

    /** The tables that have a recorded operation. */
    public List<String> getModifiedTables() {
        List<String> tableNames = new ArrayList<>();
        // Tables whose action lists were emptied by removeAction still count, since empty lists
        // stay in the map.
        operations.values().forEach(byTable -> byTable.keySet().forEach(t -> {
            if (!tableNames.contains(t)) {
                tableNames.add(t);
            }
        }));
        return tableNames;
    }

    public void clearOperations() {
        // Held rows are kept; only the log is cleared.
        operations.clear();
    }

    @Override
    public String toString() {
        return "DataObject" + rows.values() + (operations.isEmpty() ? "" : " operations " + operations);
    }

    public DataObject getDataObject(List<String> tableNames, Row row) {
        // The starting row is included even when it is not held.
        List<Row> tied = new ArrayList<>();
        tied.add(row);
        // tied grows while it is scanned, so each added row later acts as a master and slaves of
        // slaves are reached; only tables named in tableNames are searched.
        for (int i = 0; i < tied.size(); i++) {
            Row master = tied.get(i);
            for (String tableName : tableNames) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                // A table with no definition contributes no rows.
                for (ForeignKeyDefinition fk : td == null ? new ArrayList<ForeignKeyDefinition>() : td.getForeignKeyList()) {
                    if (!fk.getMasterTableName().equals(master.getTableName())) {
                        continue;
                    }
                    for (Row slave : rowsOf(tableName)) {
                        // The identity check keeps a row from being added twice and ends cycles
                        // between tables.
                        if (tied.stream().noneMatch(r -> r == slave) && refersTo(slave, fk, master)) {
                            tied.add(slave);
                        }
                    }
                }
            }
        }
        WritableDataObject slice = new WritableDataObject();
        // The new object holds the same Row objects, with no operations logged.
        tied.forEach(slice::hold);
        return slice;
    }

    private static boolean refersTo(Row slave, ForeignKeyDefinition fk, Row master) {
        // Foreign key columns pair by index with getFkRefColumns; a null slave value means no
        // reference.
        List<String> columns = fk.getFkColumns();
        for (int i = 0; i < columns.size(); i++) {
            Object value = slave.get(columns.get(i));
            if (value == null || !value.equals(master.get(fk.getFkRefColumns().get(i)))) {
                return false;
            }
        }
        return true;
    }
}
