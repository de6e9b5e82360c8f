// Stand-in for the framework's column definition: name, data type, max length, default, nullability and the column's rules.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition implements Cloneable {

    private String tableName;
    private String columnName;
    private String dataType;
    /** -1: no limit. */
    private int maxLength = -1;
    private Object defaultValue;
    private boolean nullable = true;
    private boolean unique;
    private boolean dynamic;
    private AllowedValues allowedValues;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /** The default as a value of the column's type (Integer, Long, Boolean, String, ...), or null. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    /** Null when the column takes any value. */
    public AllowedValues getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(AllowedValues allowedValues) {
        this.allowedValues = allowedValues;
    }

    /** Null unless the column's values are generated. */
    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    /** The copy has its own allowed values, so adding to them leaves this definition as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ColumnDefinition copy = (ColumnDefinition) super.clone();
        if (allowedValues != null) {
            copy.allowedValues = (AllowedValues) allowedValues.clone();
        }
        return copy;
    }
}
