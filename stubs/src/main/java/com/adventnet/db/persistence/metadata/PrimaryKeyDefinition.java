// Stand-in for the framework's primary-key definition: its name and columns in key order.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition extends NamedColumns {

    public List<String> getColumnList() {
        return getColumns();
    }
}
