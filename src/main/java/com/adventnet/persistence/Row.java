package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.AppResources;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of one row of a table, by column name or by column index (from 1). A value set after the row was made
 * or cloned counts as changed, and the value it replaced is kept as its original value. When the table's dictionary
 * is loaded, the row has its columns in their defined order (with their default values, unless
 * init_default_values_in_constructed_row is false) and a value set is turned into the column's type. A generated
 * column (uniquevalue-generation) of a new row holds a Pending value: set in other rows, it ties them to this one until
 * DataAccess gives every column of the data object that holds it the generated value.
 */
public class Row implements Serializable, Cloneable {

    private final String tableName;
    private List<String> columns = new ArrayList<>();
    private List<Object> values = new ArrayList<>();
    private Map<Integer, Object> originalValues = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                columns.add(cd.getColumnName());
                values.add(cd.getUniqueValueGeneration() != null ? new Pending(tableName, cd.getColumnName())
                        : AppResources.INIT_DEFAULT_VALUES_IN_CONSTRUCTED_ROW ? cd.getDefaultValue() : null);
            }
        }
    }

    /** The value as the column's type of the dictionary, where it can be read as one; else as it is. */
    static Object convert(String tableName, String columnName, Object value) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        if (cd == null || value == null || value instanceof Pending) {
            return value;
        }
        String text = value.toString().trim();
        try {
            switch (DataTypeManager.getBaseType(cd.getDataType())) {
            case "INTEGER": case "TINYINT":
                return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text);
            case "BIGINT":
                return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text);
            case "BOOLEAN":
                return value instanceof Number ? Boolean.valueOf(((Number) value).intValue() != 0) : Boolean.valueOf(text);
            case "FLOAT": case "DOUBLE":
                return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(text);
            case "DECIMAL":
                return new BigDecimal(text);
            case "TIMESTAMP": case "DATETIME":
                return value instanceof Timestamp ? value : value instanceof Number ? new Timestamp(((Number) value).longValue()) : Timestamp.valueOf(text);
            case "CHAR": case "NCHAR": case "SCHAR":
                return value.toString();
            default:
                return value;
            }
        } catch (IllegalArgumentException e) {
            return value;
        }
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
            originalValues.put(columnIndex, values.get(columnIndex - 1) instanceof Pending ? null : values.get(columnIndex - 1));
        }
        values.set(columnIndex - 1, convert(tableName, columns.get(columnIndex - 1), value));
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

    /** The value of a new row's generated column until it is generated: the table and column it is generated for. */
    public static final class Pending implements Serializable {

        final String tableName;
        final String columnName;

        Pending(String tableName, String columnName) {
            this.tableName = tableName;
            this.columnName = columnName;
        }

        @Override
        public String toString() {
            return tableName + "." + columnName + ":pending";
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
