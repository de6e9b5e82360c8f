// Stand-in for the framework's foreign-key definition: the referring (slave) table, the referenced (master) table and the column pairs.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {

    private String name;
    private String slaveTableName;
    private String masterTableName;
    private final List<ForeignKeyColumnDefinition> fkColumns = new ArrayList<ForeignKeyColumnDefinition>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public void addForeignKeyColumn(ForeignKeyColumnDefinition fkColumn) {
        fkColumns.add(fkColumn);
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return fkColumns;
    }

    /** The local (slave) column names, in key order. */
    public List<String> getFkColumns() {
        List<String> names = new ArrayList<String>();
        for (ForeignKeyColumnDefinition fkc : fkColumns) {
            names.add(fkc.getLocalColumnDefinition().getColumnName());
        }
        return names;
    }

    /** The referenced (master) column names, in key order. */
    public List<String> getFkRefColumns() {
        List<String> names = new ArrayList<String>();
        for (ForeignKeyColumnDefinition fkc : fkColumns) {
            names.add(fkc.getReferencedColumnDefinition().getColumnName());
        }
        return names;
    }

    public List<String> childColumnNames() {
        return getFkColumns();
    }
}
