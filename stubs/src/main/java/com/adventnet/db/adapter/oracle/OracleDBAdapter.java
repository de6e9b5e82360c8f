// Stand-in for the framework's Oracle adapter (com.adventnet.db.adapter.oracle). No such server runs here: it makes the
// generic JDBC calls of DBAdapter.
package com.adventnet.db.adapter.oracle;

import com.adventnet.db.adapter.DBAdapter;

public class OracleDBAdapter extends DBAdapter {

    public OracleDBAdapter() {
        setSQLGenerator(new OracleSQLGenerator());
    }
}
