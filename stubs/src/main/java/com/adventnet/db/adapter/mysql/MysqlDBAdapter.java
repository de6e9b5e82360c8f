// Stand-in for the framework's MySQL adapter (com.adventnet.db.adapter.mysql); runs on MySQL and MariaDB.
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.DBAdapter;

public class MysqlDBAdapter extends DBAdapter {

    public MysqlDBAdapter() {
        setSQLGenerator(new MysqlSQLGenerator());
    }
}
