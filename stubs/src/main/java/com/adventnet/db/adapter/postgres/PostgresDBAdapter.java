// Stand-in for the framework's PostgreSQL adapter (com.adventnet.db.adapter.postgres), with the generic SQL generator.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

public class PostgresDBAdapter extends DBAdapter {

    public PostgresDBAdapter() {
        setSQLGenerator(new SQLGenerator());
    }

    /** Servers before PostgreSQL 9 are refused. */
    protected int getMinimumMajorVersion() {
        return 9;
    }
}
