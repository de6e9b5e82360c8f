// Stand-in for the framework's Oracle SQL generator (com.adventnet.db.adapter.oracle). No such server runs here: it writes
// the generic SQL of SQLGenerator.
package com.adventnet.db.adapter.oracle;

import com.adventnet.db.adapter.SQLGenerator;

public class OracleSQLGenerator extends SQLGenerator {
}
