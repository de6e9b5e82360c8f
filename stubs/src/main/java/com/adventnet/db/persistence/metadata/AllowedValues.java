// Stand-in for the framework's allowed values of a column: the only values the column may hold.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class AllowedValues implements Cloneable {

    private List<String> values = new ArrayList<String>();

    public void addValue(String value) {
        values.add(value);
    }

    /** The values in declared order. */
    public List<String> getValueList() {
        return values;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AllowedValues copy = (AllowedValues) super.clone();
        copy.values = new ArrayList<String>(values);
        return copy;
    }
}
