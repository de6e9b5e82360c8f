package com.adventnet.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of one row of a table, by column name or by column index (from 1). A value set after the row was made
 * or cloned counts as changed, and the value it replaced is kept as its original value.
 */
public class Row implements Serializable, Cloneable {

    private final String tableName;
    private List<String> columns = new ArrayList<>();
    private List<Object> values = new ArrayList<>();
    private Map<Integer, Object> originalValues = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /** The names of the row's columns, in index order. */
    public List<String> getColumns() {
        return columns;
    }

    public Object get(String columnName) {
        int index = columns.indexOf(columnName);
        return index < 0 ? null : values.get(index);
    }

    public Object get(int columnIndex) {
        return values.get(columnIndex - 1);
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }

    public void set(String columnName, Object value) {
        if (!columns.contains(columnName)) {
            columns.add(columnName);
            values.add(null);
        }
        set(columns.indexOf(columnName) + 1, value);
    }

    public void set(int columnIndex, Object value) {
        if (!originalValues.containsKey(columnIndex)) {
            originalValues.put(columnIndex, values.get(columnIndex - 1));
        }
        values.set(columnIndex - 1, value);
    }

    /** The value the column had before it was first changed; its value when it was not changed. */
    public Object getOriginalValue(String columnName) {
        int columnIndex = columns.indexOf(columnName) + 1;
        return originalValues.containsKey(columnIndex) ? originalValues.get(columnIndex) : get(columnName);
    }

    /** The indices (from 1) of the columns set since the row was made or cloned. */
    public List<Integer> getChangedColumnIndices() {
        return new ArrayList<>(originalValues.keySet());
    }

    /** A copy with the same values, none of them changed. */
    @Override
    public Object clone() {
        try {
            Row copy = (Row) super.clone();
            copy.columns = new ArrayList<>(columns);
            copy.values = new ArrayList<>(values);
            copy.originalValues = new LinkedHashMap<>();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(tableName).append(':');
        for (int i = 0; i < columns.size(); i++) {
            text.append(i == 0 ? "{" : ", ").append(columns.get(i)).append('=').append(values.get(i));
        }
        return text.append(columns.isEmpty() ? "{}" : "}").toString();
    }
}
