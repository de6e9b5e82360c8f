// Stand-in for the framework's Mssql SQL generator (com.adventnet.db.adapter.mssql). No such server runs here: it writes
// the generic SQL of SQLGenerator.
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.SQLGenerator;

public class MssqlSQLGenerator extends SQLGenerator {
}
