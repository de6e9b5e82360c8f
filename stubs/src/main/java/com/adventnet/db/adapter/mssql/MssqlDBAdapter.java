// Stand-in for the framework's Mssql adapter (com.adventnet.db.adapter.mssql). No such server runs here: it makes the
// generic JDBC calls of DBAdapter.
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.DBAdapter;

public class MssqlDBAdapter extends DBAdapter {

    public MssqlDBAdapter() {
        setSQLGenerator(new MssqlSQLGenerator());
    }
}
